/* Stand-in for the trading platform's lightweight order: holds an order's header fields and legs. */
package com.db.fxit.fxplusimpl.orders.lite;

import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.fxplus.orders.lite.OrderLite;

import java.util.Date;
import java.util.Vector;

public class DefaultOrderLite implements OrderLite {

    private static final long serialVersionUID = 1L;

    private final String acceptedBy;
    private final String assignedBy;
    private final String boTimezone;
    private final Date boEndGMT;
    private final Date boEndLocal;
    private final Date boStartGMT;
    private final Date boStartLocal;
    private final String childOrderId;
    private final Date entryTime;
    private final Date entryTimeLocal;
    private final String clientId;
    private final Date expirationGMT;
    private final Date expirationLocal;
    private final String expirationTimezone;
    private final String lastUserId;
    private final String memo;
    private final String onBehalfOfClientId;
    private final String onBehalfOfClientName;
    private final String orderId;
    private final String originatorId;
    private final String parentOrderId;
    private final Date timeStamp;
    private final String statusLocation;
    private final boolean riskSite;
    private final boolean createBackToBack;
    private final int matchType;
    private final int orderStatus;
    private final int orderType;
    private final String contactName;
    private final String contactPhone;
    private final String contactAltPhone;
    private final boolean euc;
    private final String orderTypeString;
    private final String contactUserId;
    private final OrderLegLite[] legs;
    private String clientName;
    private String rowState;

    /** orderLegs holds OrderLegLite elements, in leg order. */
    public DefaultOrderLite(String acceptedBy, String assignedBy, String boTimezone, Date boEndGMT,
            Date boEndLocal, Date boStartGMT, Date boStartLocal, String childOrderId, Date entryTime,
            Date entryTimeLocal, String clientId, Date expirationGMT, Date expirationLocal,
            String expirationTimezone, String lastUserId, String memo, String onBehalfOfClientId,
            String onBehalfOfClientName, String orderId, String originatorId, String parentOrderId,
            Date timeStamp, String statusLocation, boolean riskSite, boolean createBackToBack, int matchType,
            int orderStatus, int orderType, String contactName, String contactPhone, String contactAltPhone,
            boolean euc, String orderTypeString, String contactUserId, Vector orderLegs) {
        this.acceptedBy = acceptedBy;
        this.assignedBy = assignedBy;
        this.boTimezone = boTimezone;
        this.boEndGMT = boEndGMT;
        this.boEndLocal = boEndLocal;
        this.boStartGMT = boStartGMT;
        this.boStartLocal = boStartLocal;
        this.childOrderId = childOrderId;
        this.entryTime = entryTime;
        this.entryTimeLocal = entryTimeLocal;
        this.clientId = clientId;
        this.expirationGMT = expirationGMT;
        this.expirationLocal = expirationLocal;
        this.expirationTimezone = expirationTimezone;
        this.lastUserId = lastUserId;
        this.memo = memo;
        this.onBehalfOfClientId = onBehalfOfClientId;
        this.onBehalfOfClientName = onBehalfOfClientName;
        this.orderId = orderId;
        this.originatorId = originatorId;
        this.parentOrderId = parentOrderId;
        this.timeStamp = timeStamp;
        this.statusLocation = statusLocation;
        this.riskSite = riskSite;
        this.createBackToBack = createBackToBack;
        this.matchType = matchType;
        this.orderStatus = orderStatus;
        this.orderType = orderType;
        this.contactName = contactName;
        this.contactPhone = contactPhone;
        this.contactAltPhone = contactAltPhone;
        this.euc = euc;
        this.orderTypeString = orderTypeString;
        this.contactUserId = contactUserId;
        this.legs = (OrderLegLite[]) orderLegs.toArray(new OrderLegLite[orderLegs.size()]);
    }

    public String getAcceptedBy() {
        return acceptedBy;
    }

    public String getAssignedBy() {
        return assignedBy;
    }

    public String getBoTimezone() {
        return boTimezone;
    }

    public Date getBoEndTimeAsGMT() {
        return boEndGMT;
    }

    public Date getBoEndTimeAsLocal() {
        return boEndLocal;
    }

    public Date getBoStartTimeAsGMT() {
        return boStartGMT;
    }

    public Date getBoStartTimeAsLocal() {
        return boStartLocal;
    }

    public String getChildOrderId() {
        return childOrderId;
    }

    public String getClientId() {
        return clientId;
    }

    public synchronized String getClientName() {
        return clientName;
    }

    public synchronized void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getContactAltPhone() {
        return contactAltPhone;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactUserId() {
        return contactUserId;
    }

    public boolean getCreateBTB() {
        return createBackToBack;
    }

    public Date getEntryTime() {
        return entryTime;
    }

    public Date getEntryTimeLocal() {
        return entryTimeLocal;
    }

    public Date getExpirationTimeAsGMT() {
        return expirationGMT;
    }

    public Date getExpirationTimeAsLocal() {
        return expirationLocal;
    }

    public String getExpirationTimezone() {
        return expirationTimezone;
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public OrderLegLite getLeg(int index) {
        return legs[index];
    }

    public OrderLegLite[] getLegs() {
        return (OrderLegLite[]) legs.clone();
    }

    public int getMatchType() {
        return matchType;
    }

    public String getMemo() {
        return memo;
    }

    public int getNumLegs() {
        return legs.length;
    }

    public String getOnBehalfOfClientId() {
        return onBehalfOfClientId;
    }

    public String getOnBehalfOfClientName() {
        return onBehalfOfClientName;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getOrderTypeString() {
        return orderTypeString;
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public String getParentOrderId() {
        return parentOrderId;
    }

    /** The display grid state of the row (e.g. new, updated, deleted), as last set. */
    public synchronized String getRowState() {
        return rowState;
    }

    public synchronized void setRowState(String rowState) {
        this.rowState = rowState;
    }

    public String getStatusLocation() {
        return statusLocation;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    /** True when a leg is a one-touch stop loss (leg type 'O'). */
    public boolean hasOneTouchLeg() {
        for (int i = 0; i < legs.length; i++) {
            if (legs[i].getLegType() == 'O') {
                return true;
            }
        }
        return false;
    }

    /** True when now lies in the blackout period [start, end) given in GMT. */
    public boolean isBlackedOut() {
        if (boStartGMT == null || boEndGMT == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        return now >= boStartGMT.getTime() && now < boEndGMT.getTime();
    }

    public boolean isEucOrder() {
        return euc;
    }

    public boolean isRiskSite() {
        return riskSite;
    }

    /** True when the order was routed to a location above, which holds it as the child order. */
    public boolean isRoutedAbove() {
        return childOrderId != null && childOrderId.length() > 0;
    }

    /** True when the order was routed here from a location below, which holds the parent order. */
    public boolean isRoutedFromBelow() {
        return parentOrderId != null && parentOrderId.length() > 0;
    }

    /** Orders are equal when their order ids are (orders without id only to themselves). */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        return orderId != null && other instanceof OrderLite && orderId.equals(((OrderLite) other).getOrderId());
    }

    public int hashCode() {
        return orderId == null ? System.identityHashCode(this) : orderId.hashCode();
    }

    public String toString() {
        return "Order[" + orderId + ", client=" + clientId + ", type=" + orderTypeString + "(" + orderType
                + "), status=" + orderStatus + "@" + statusLocation + ", match=" + matchType + ", legs=" + legs.length
                + ", parent=" + parentOrderId + ", child=" + childOrderId + "]";
    }
}
