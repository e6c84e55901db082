/* Stand-in for the trading platform's server command:
   replacement of an order by new order details.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderDetails;
import com.db.fxplus.orders.OrderEntryStatus;
import java.io.Serializable;

public class ReplaceOrderCommand implements Serializable {
    private String orderId;
    private OrderDetails orderDetails;
    private OrderEntryStatus status;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public OrderDetails getOrderDetails() { return orderDetails; }
    public void setOrderDetails(OrderDetails orderDetails) { this.orderDetails = orderDetails; }

    // reply, filled in by the server
    public OrderEntryStatus getStatus() { return status; }
    public void setStatus(OrderEntryStatus status) { this.status = status; }
}
