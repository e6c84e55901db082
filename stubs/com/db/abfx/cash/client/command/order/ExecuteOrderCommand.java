/* Stand-in for the trading platform's server command:
   execution of an order leg at a dealt rate and amount.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.OrderOperationStatus;
import java.io.Serializable;

public class ExecuteOrderCommand implements Serializable {
    private String orderId;
    private int legNum;
    private String ccyPair;
    private char leftRight;
    private double dealtRate;
    private double dealtAmount;
    private OrderOperationStatus status;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public int getLegNum() { return legNum; }
    public void setLegNum(int legNum) { this.legNum = legNum; }
    public String getCcyPair() { return ccyPair; }
    public void setCcyPair(String ccyPair) { this.ccyPair = ccyPair; }
    public char getLeftRight() { return leftRight; }
    public void setLeftRight(char leftRight) { this.leftRight = leftRight; }
    public double getDealtRate() { return dealtRate; }
    public void setDealtRate(double dealtRate) { this.dealtRate = dealtRate; }
    public double getDealtAmount() { return dealtAmount; }
    public void setDealtAmount(double dealtAmount) { this.dealtAmount = dealtAmount; }

    // reply, filled in by the server
    public OrderOperationStatus getStatus() { return status; }
    public void setStatus(OrderOperationStatus status) { this.status = status; }
}
