/* Stand-in for the trading platform's order leg entry details: holds the leg as entered and checks it. */
package com.db.fxit.fxplusimpl.orders;

import com.db.fxplus.orders.OrderLegDetails;

public class DefaultOrderLegDetails implements OrderLegDetails {

    private static final long serialVersionUID = 1L;

    private final String ccyPair;
    private final double amount;
    private final char amountSide;
    private final char buySell;
    private final char legType;
    private final double targetRate;

    public DefaultOrderLegDetails(String ccyPair, double amount, char amountSide, char buySell, char legType,
            double targetRate) {
        this.ccyPair = ccyPair;
        this.amount = amount;
        this.amountSide = amountSide;
        this.buySell = buySell;
        this.legType = legType;
        this.targetRate = targetRate;
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public double getAmount() {
        return amount;
    }

    public char getAmountSide() {
        return amountSide;
    }

    public char getBuySell() {
        return buySell;
    }

    public char getLegType() {
        return legType;
    }

    public double getTargetRate() {
        return targetRate;
    }

    public String validate() {
        if (ccyPair == null || ccyPair.length() != 6) {
            return "Invalid currency pair: " + ccyPair;
        }
        if (!(amount > 0)) {
            return "Amount must be positive: " + amount;
        }
        if (amountSide != 'L' && amountSide != 'R') {
            return "Amount side must be L or R: " + amountSide;
        }
        if (buySell != 'B' && buySell != 'S') {
            return "Buy/sell must be B or S: " + buySell;
        }
        if ("STCO".indexOf(legType) < 0) {
            return "Unknown leg type: " + legType;
        }
        if (!(targetRate > 0)) {
            return "Target rate must be positive: " + targetRate;
        }
        return null;
    }

    public String toString() {
        return "OrderLegDetails[" + ccyPair + " " + buySell + " " + amount + " " + amountSide + ", type=" + legType
                + ", target=" + targetRate + "]";
    }
}
