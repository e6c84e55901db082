/* Stand-in for the Reflex interest rung: one ladder rung's bid/ask rate, bid/ask limit (base ccy) and per-side tradability. */
package com.db.reflex.interestapi;

public class InterestRung {

    private double bidRate;
    private double askRate;
    private double bidLimit;
    private double askLimit;
    private boolean bidTradable;
    private boolean askTradable;

    public InterestRung() {
    }

    public double getBidRate() {
        return bidRate;
    }

    public void setBidRate(double bidRate) {
        this.bidRate = bidRate;
    }

    public double getAskRate() {
        return askRate;
    }

    public void setAskRate(double askRate) {
        this.askRate = askRate;
    }

    public double getBidLimit() {
        return bidLimit;
    }

    public void setBidLimit(double bidLimit) {
        this.bidLimit = bidLimit;
    }

    public double getAskLimit() {
        return askLimit;
    }

    public void setAskLimit(double askLimit) {
        this.askLimit = askLimit;
    }

    public boolean isBidTradable() {
        return bidTradable;
    }

    public void setBidTradable(boolean bidTradable) {
        this.bidTradable = bidTradable;
    }

    public boolean isAskTradable() {
        return askTradable;
    }

    public void setAskTradable(boolean askTradable) {
        this.askTradable = askTradable;
    }

    public String toString() {
        return "InterestRung[bid " + bidRate + " x " + bidLimit + (bidTradable ? "" : " (untradable)")
                + ", ask " + askRate + " x " + askLimit + (askTradable ? "" : " (untradable)") + "]";
    }
}
