/* Stand-in for the trading platform's order entry details: what a client submits to place an order. */
package com.db.fxplus.orders;

import java.io.Serializable;

public interface OrderDetails extends Serializable {

    String getAcceptedBy();

    String getAssignedToDealer();

    String getClientName();

    boolean isExpirationGTC();

    String getBoCity();

    String getBoEndTime();

    String getBoStartTime();

    String getClientId();

    String getContactAltPhone();

    String getContactName();

    String getContactPhone();

    String getContactUserId();

    String getExpirationCity();

    String getExpirationTime();

    String getMemo();

    String getOnBehalfOfClientId();

    String getOriginatorId();

    int getMatchType();

    int getOrderType();

    OrderLegDetails[] getOrderLegDetails();

    /** Null when the details are complete, otherwise a description of the first problem. */
    String validate();

    void setRequestRef(String requestRef);
}
