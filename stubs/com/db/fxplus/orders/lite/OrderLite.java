/* Stand-in for the trading platform's lightweight order: an order's header fields and its legs. */
package com.db.fxplus.orders.lite;

import java.io.Serializable;
import java.util.Date;

public interface OrderLite extends Serializable {

    String getAcceptedBy();

    String getAssignedBy();

    String getBoTimezone();

    Date getBoEndTimeAsGMT();

    Date getBoEndTimeAsLocal();

    Date getBoStartTimeAsGMT();

    Date getBoStartTimeAsLocal();

    String getChildOrderId();

    String getClientId();

    String getClientName();

    String getContactAltPhone();

    String getContactName();

    String getContactPhone();

    String getContactUserId();

    boolean getCreateBTB();

    Date getEntryTime();

    Date getEntryTimeLocal();

    Date getExpirationTimeAsGMT();

    Date getExpirationTimeAsLocal();

    String getExpirationTimezone();

    String getLastUserId();

    OrderLegLite getLeg(int index);

    OrderLegLite[] getLegs();

    int getMatchType();

    String getMemo();

    int getNumLegs();

    String getOnBehalfOfClientId();

    String getOnBehalfOfClientName();

    String getOrderId();

    int getOrderStatus();

    int getOrderType();

    String getOrderTypeString();

    String getOriginatorId();

    String getParentOrderId();

    String getRowState();

    String getStatusLocation();

    Date getTimeStamp();

    boolean hasOneTouchLeg();

    boolean isBlackedOut();

    boolean isEucOrder();

    boolean isRiskSite();

    boolean isRoutedAbove();

    boolean isRoutedFromBelow();
}
