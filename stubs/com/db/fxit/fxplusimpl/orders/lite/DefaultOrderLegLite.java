/* Stand-in for the trading platform's lightweight order leg: holds one leg and derives its counter amounts and state. */
package com.db.fxit.fxplusimpl.orders.lite;

import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.fxplus.orders.lite.OrderLite;

import java.math.BigDecimal;
import java.util.Date;

public class DefaultOrderLegLite implements OrderLegLite {

    private static final long serialVersionUID = 1L;

    private static final int STATUS_NEW = 0;
    private static final int STATUS_MODIFIED = 1;
    private static final int STATUS_EXECUTED = 3;

    private final String legId;
    private final String parentOrderId;
    private final Date timeStamp;
    private final String ccyPair;
    private final double amount;
    private final char amountSide;
    private final double originalAmount;
    private final char buySell;
    private final String riskPortfolio;
    private final double targetRate;
    private final double dealtRate;
    private final boolean active;
    private final int legNum;
    private final int origLegNum;
    private final char legType;
    private final int legStatus;
    private final String displayStatus;
    private final Date valueDate;
    private final int ccy1AmountDecimals;
    private final int ccy2AmountDecimals;
    private final int rateDecimals;
    private final int tickSize;
    private final boolean failedOrderFlag;
    private final String failedOrderReason;
    private final String executedBy;
    private final String watchedBy;
    private OrderLite parentOrder;
    private String rowState;

    public DefaultOrderLegLite(String legId, String parentOrderId, Date timeStamp, String ccyPair, double amount,
            char amountSide, double originalAmount, char buySell, String riskPortfolio, double targetRate,
            double dealtRate, boolean active, int legNum, int origLegNum, char legType, int legStatus,
            String displayStatus, Date valueDate, int ccy1AmountDecimals, int ccy2AmountDecimals,
            int rateDecimals, int tickSize, boolean failedOrderFlag, String failedOrderReason, String executedBy,
            String watchedBy) {
        this.legId = legId;
        this.parentOrderId = parentOrderId;
        this.timeStamp = timeStamp;
        this.ccyPair = ccyPair;
        this.amount = amount;
        this.amountSide = amountSide;
        this.originalAmount = originalAmount;
        this.buySell = buySell;
        this.riskPortfolio = riskPortfolio;
        this.targetRate = targetRate;
        this.dealtRate = dealtRate;
        this.active = active;
        this.legNum = legNum;
        this.origLegNum = origLegNum;
        this.legType = legType;
        this.legStatus = legStatus;
        this.displayStatus = displayStatus;
        this.valueDate = valueDate;
        this.ccy1AmountDecimals = ccy1AmountDecimals;
        this.ccy2AmountDecimals = ccy2AmountDecimals;
        this.rateDecimals = rateDecimals;
        this.tickSize = tickSize;
        this.failedOrderFlag = failedOrderFlag;
        this.failedOrderReason = failedOrderReason;
        this.executedBy = executedBy;
        this.watchedBy = watchedBy;
    }

    public double getAmount() {
        return amount;
    }

    public char getAmountSide() {
        return amountSide;
    }

    public char getBuySell() {
        return buySell;
    }

    /** The rate the amounts convert at: the dealt rate once executed, else the target rate. */
    private double conversionRate() {
        return (legStatus == STATUS_EXECUTED && dealtRate > 0) ? dealtRate : targetRate;
    }

    private static double round(double value, int decimals) {
        return new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /** The base currency amount: the amount itself when dealt in base ('L'), else amount / rate. */
    public double getCcy1Amount() {
        if (amountSide == 'L') {
            return amount;
        }
        double rate = conversionRate();
        return rate > 0 ? round(amount / rate, ccy1AmountDecimals) : 0;
    }

    public int getCcy1AmountDecimals() {
        return ccy1AmountDecimals;
    }

    /** The quoted currency amount: the amount itself when dealt in it ('R'), else amount * rate. */
    public double getCcy2Amount() {
        if (amountSide == 'R') {
            return amount;
        }
        return round(amount * conversionRate(), ccy2AmountDecimals);
    }

    public int getCcy2AmountDecimals() {
        return ccy2AmountDecimals;
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public double getDealtRate() {
        return dealtRate;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public boolean getFailedOrderFlag() {
        return failedOrderFlag;
    }

    public String getFailedOrderReason() {
        return failedOrderReason;
    }

    /** The last user to change the parent order; null while there is no parent. */
    public String getLastUserId() {
        OrderLite parent = getParentOrder();
        return parent == null ? null : parent.getLastUserId();
    }

    public String getLegId() {
        return legId;
    }

    public int getLegNum() {
        return legNum;
    }

    public int getLegStatus() {
        return legStatus;
    }

    public char getLegType() {
        return legType;
    }

    /** STOPLS, TAKEPR, CALL or STOPLS_OT for leg types S, T, C and O; otherwise the type letter. */
    public String getLegTypeString() {
        switch (legType) {
        case 'S':
            return "STOPLS";
        case 'T':
            return "TAKEPR";
        case 'C':
            return "CALL";
        case 'O':
            return "STOPLS_OT";
        default:
            return String.valueOf(legType);
        }
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public int getOrigLegNum() {
        return origLegNum;
    }

    public String getParentOrderId() {
        return parentOrderId;
    }

    public int getRateDecimals() {
        return rateDecimals;
    }

    public String getRiskPortfolio() {
        return riskPortfolio;
    }

    /** The display grid state of the row (e.g. new, updated, deleted), as last set. */
    public synchronized String getRowState() {
        return rowState;
    }

    public synchronized void setRowState(String rowState) {
        this.rowState = rowState;
    }

    public double getTargetRate() {
        return targetRate;
    }

    public int getTickSize() {
        return tickSize;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public Date getValueDate() {
        return valueDate;
    }

    public String getWatchedBy() {
        return watchedBy;
    }

    public boolean isActive() {
        return active;
    }

    /** A live (new or modified), active leg that has not failed. */
    public boolean isExecutable() {
        return isModifiable() && active && !failedOrderFlag;
    }

    /** A leg that is still live: new or modified, not cancelled, executed or expired. */
    public boolean isModifiable() {
        return legStatus == STATUS_NEW || legStatus == STATUS_MODIFIED;
    }

    public synchronized OrderLite getParentOrder() {
        return parentOrder;
    }

    public synchronized void setParentOrder(OrderLite parentOrder) {
        this.parentOrder = parentOrder;
    }

    /** Legs are equal when their leg ids are (legs without id only to themselves). */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        return legId != null && other instanceof OrderLegLite && legId.equals(((OrderLegLite) other).getLegId());
    }

    public int hashCode() {
        return legId == null ? System.identityHashCode(this) : legId.hashCode();
    }

    public String toString() {
        return "OrderLeg[" + legId + " of " + parentOrderId + " #" + legNum + ": " + ccyPair + " " + buySell + " "
                + amount + amountSide + " " + getLegTypeString() + " @" + targetRate + ", status=" + legStatus + "/"
                + displayStatus + ", active=" + active + ", dealt=" + dealtRate + "]";
    }
}
