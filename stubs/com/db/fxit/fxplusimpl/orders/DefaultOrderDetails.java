/* Stand-in for the trading platform's order entry details: holds the order as entered and checks it. */
package com.db.fxit.fxplusimpl.orders;

import com.db.fxplus.orders.OrderDetails;
import com.db.fxplus.orders.OrderLegDetails;

import java.util.Vector;

public class DefaultOrderDetails implements OrderDetails {

    private static final long serialVersionUID = 1L;

    private final String acceptedBy;
    private final int orderType;
    private final int matchType;
    private final String originatorId;
    private final String assignedToDealer;
    private final String boCity;
    private final String boEndTime;
    private final String boStartTime;
    private final String clientId;
    private final String clientName;
    private final String contactAltPhone;
    private final String contactName;
    private final String contactPhone;
    private final String contactUserId;
    private final String expirationCity;
    private final boolean expirationGTC;
    private final String expirationTime;
    private final OrderLegDetails[] legs;
    private String memo;
    private String onBehalfOfClientId;
    private String requestRef;

    /** legs holds OrderLegDetails elements, in leg order. */
    public DefaultOrderDetails(String acceptedBy, int orderType, int matchType, String originatorId,
            String assignedToDealer, String boCity, String boEndTime, String boStartTime, String clientId,
            String clientName, String contactAltPhone, String contactName, String contactPhone,
            String contactUserId, String expirationCity, boolean expirationGTC, String expirationTime,
            Vector legs) {
        this.acceptedBy = acceptedBy;
        this.orderType = orderType;
        this.matchType = matchType;
        this.originatorId = originatorId;
        this.assignedToDealer = assignedToDealer;
        this.boCity = boCity;
        this.boEndTime = boEndTime;
        this.boStartTime = boStartTime;
        this.clientId = clientId;
        this.clientName = clientName;
        this.contactAltPhone = contactAltPhone;
        this.contactName = contactName;
        this.contactPhone = contactPhone;
        this.contactUserId = contactUserId;
        this.expirationCity = expirationCity;
        this.expirationGTC = expirationGTC;
        this.expirationTime = expirationTime;
        this.legs = (OrderLegDetails[]) legs.toArray(new OrderLegDetails[legs.size()]);
    }

    public String getAcceptedBy() {
        return acceptedBy;
    }

    public String getAssignedToDealer() {
        return assignedToDealer;
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isExpirationGTC() {
        return expirationGTC;
    }

    public String getBoCity() {
        return boCity;
    }

    public String getBoEndTime() {
        return boEndTime;
    }

    public String getBoStartTime() {
        return boStartTime;
    }

    public String getClientId() {
        return clientId;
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

    public String getExpirationCity() {
        return expirationCity;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public synchronized String getMemo() {
        return memo;
    }

    public synchronized void setMemo(String memo) {
        this.memo = memo;
    }

    public synchronized String getOnBehalfOfClientId() {
        return onBehalfOfClientId;
    }

    public synchronized void setOnBehalfOfClientId(String onBehalfOfClientId) {
        this.onBehalfOfClientId = onBehalfOfClientId;
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public int getMatchType() {
        return matchType;
    }

    public int getOrderType() {
        return orderType;
    }

    public OrderLegDetails[] getOrderLegDetails() {
        return (OrderLegDetails[]) legs.clone();
    }

    public synchronized void setRequestRef(String requestRef) {
        this.requestRef = requestRef;
    }

    /**
     * Checks the client, the order type (0-9) and match type (0-3) codes, that a non-GTC order has
     * an expiration time, that there is at least one leg, and each leg.
     */
    public String validate() {
        if (clientId == null || clientId.length() == 0) {
            return "Client id is missing";
        }
        if (orderType < 0 || orderType > 9) {
            return "Unknown order type: " + orderType;
        }
        if (matchType < 0 || matchType > 3) {
            return "Unknown match type: " + matchType;
        }
        if (!expirationGTC && (expirationTime == null || expirationTime.length() == 0)) {
            return "Expiration time is missing";
        }
        if (legs.length == 0) {
            return "Order has no legs";
        }
        for (int i = 0; i < legs.length; i++) {
            String problem = legs[i].validate();
            if (problem != null) {
                return "Leg " + (i + 1) + ": " + problem;
            }
        }
        return null;
    }

    public synchronized String toString() {
        return "OrderDetails[ref=" + requestRef + ", client=" + clientId + ", type=" + orderType + ", match="
                + matchType + ", expiry=" + (expirationGTC ? "GTC" : expirationTime) + ", legs="
                + java.util.Arrays.asList(legs) + "]";
    }
}
