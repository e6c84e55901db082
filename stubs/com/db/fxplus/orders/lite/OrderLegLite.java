/* Stand-in for the trading platform's lightweight order leg: one leg's amounts, rates, status and display fields. */
package com.db.fxplus.orders.lite;

import java.io.Serializable;
import java.util.Date;

public interface OrderLegLite extends Serializable {

    double getAmount();

    char getAmountSide();

    char getBuySell();

    double getCcy1Amount();

    int getCcy1AmountDecimals();

    double getCcy2Amount();

    int getCcy2AmountDecimals();

    String getCcyPair();

    double getDealtRate();

    String getDisplayStatus();

    String getExecutedBy();

    boolean getFailedOrderFlag();

    String getFailedOrderReason();

    String getLastUserId();

    String getLegId();

    int getLegNum();

    int getLegStatus();

    char getLegType();

    String getLegTypeString();

    double getOriginalAmount();

    int getOrigLegNum();

    String getParentOrderId();

    int getRateDecimals();

    String getRiskPortfolio();

    String getRowState();

    double getTargetRate();

    int getTickSize();

    Date getTimeStamp();

    Date getValueDate();

    String getWatchedBy();

    boolean isActive();

    boolean isExecutable();

    boolean isModifiable();

    OrderLite getParentOrder();
}
