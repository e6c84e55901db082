/* Stand-in for the trading platform's server command:
   cancellation of one order leg.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderOperationStatus;
import java.io.Serializable;

public class CancelOrderCommand implements Serializable {
    private String orderId;
    private int legNum;
    private int rippleDirection;
    private boolean checkPermissions;
    private OrderOperationStatus status;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public int getLegNum() { return legNum; }
    public void setLegNum(int legNum) { this.legNum = legNum; }
    public int getRippleDirection() { return rippleDirection; }
    public void setRippleDirection(int rippleDirection) { this.rippleDirection = rippleDirection; }
    public boolean isCheckPermissions() { return checkPermissions; }
    public void setCheckPermissions(boolean checkPermissions) { this.checkPermissions = checkPermissions; }

    // reply, filled in by the server
    public OrderOperationStatus getStatus() { return status; }
    public void setStatus(OrderOperationStatus status) { this.status = status; }
}
