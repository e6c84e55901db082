/* Stand-in for the trading platform's server command:
   cancellation of several order legs.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderOperationStatus;
import java.io.Serializable;

public class CancelMultipleOrdersCommand implements Serializable {
    private String[] orderIds;
    private int[] legNums;
    private OrderOperationStatus[] statuses = new OrderOperationStatus[0];

    public String[] getOrderIds() { return orderIds; }
    public void setOrderIds(String[] orderIds) { this.orderIds = orderIds; }
    public int[] getLegNums() { return legNums; }
    public void setLegNums(int[] legNums) { this.legNums = legNums; }

    // reply, filled in by the server
    public OrderOperationStatus[] getStatuses() { return statuses; }
    public void setStatuses(OrderOperationStatus[] statuses) { this.statuses = statuses; }
}
