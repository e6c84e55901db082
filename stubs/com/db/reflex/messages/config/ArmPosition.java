/* Stand-in for the Reflex ARM position message: the bank's signed position (long > 0) in one ccy. */
package com.db.reflex.messages.config;

public class ArmPosition {

    private String ccy;
    private double amount;

    public ArmPosition() {
    }

    public String getCcy() {
        return ccy;
    }

    public void setCcy(String ccy) {
        this.ccy = ccy;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String toString() {
        return "ArmPosition[" + ccy + " " + amount + "]";
    }
}
