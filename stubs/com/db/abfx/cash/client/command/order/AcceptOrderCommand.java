/* Stand-in for the trading platform's server command:
   acceptance of one order.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderOperationStatus;
import java.io.Serializable;

public class AcceptOrderCommand implements Serializable {
    private String orderId;
    private OrderOperationStatus status;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    // reply, filled in by the server
    public OrderOperationStatus getStatus() { return status; }
    public void setStatus(OrderOperationStatus status) { this.status = status; }
}
