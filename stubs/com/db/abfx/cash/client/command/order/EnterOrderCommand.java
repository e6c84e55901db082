/* Stand-in for the trading platform's server command:
   entry of one new order.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderDetails;
import com.db.fxplus.orders.OrderEntryStatus;
import java.io.Serializable;

public class EnterOrderCommand implements Serializable {
    private OrderDetails orderDetails;
    private OrderEntryStatus orderEntryStatus;

    public OrderDetails getOrderDetails() { return orderDetails; }
    public void setOrderDetails(OrderDetails orderDetails) { this.orderDetails = orderDetails; }

    // reply, filled in by the server
    public OrderEntryStatus getOrderEntryStatus() { return orderEntryStatus; }
    public void setOrderEntryStatus(OrderEntryStatus orderEntryStatus) { this.orderEntryStatus = orderEntryStatus; }
}
