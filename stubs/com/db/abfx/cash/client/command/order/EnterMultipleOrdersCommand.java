/* Stand-in for the trading platform's server command:
   entry of several new orders.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderDetails;
import java.io.Serializable;

public class EnterMultipleOrdersCommand implements Serializable {
    private OrderDetails[] orderDetails;
    private Throwable exception;
    private int invalidOrder;
    private String[] orderIds = new String[0];

    public OrderDetails[] getOrderDetails() { return orderDetails; }
    public void setOrderDetails(OrderDetails[] orderDetails) { this.orderDetails = orderDetails; }

    // reply, filled in by the server
    public Throwable getException() { return exception; }
    public void setException(Throwable exception) { this.exception = exception; }
    public int getInvalidOrder() { return invalidOrder; }
    public void setInvalidOrder(int invalidOrder) { this.invalidOrder = invalidOrder; }
    public String[] getOrderIds() { return orderIds; }
    public void setOrderIds(String[] orderIds) { this.orderIds = orderIds; }
}
