/* Stand-in for the Reflex laddered damped spot rate: damped bid/ask of a pair and the time (ms) they were last updated. */
package com.db.reflex.damping;

public class LadderedDampedSpotRate {

    private final double bid;
    private final double ask;
    private final long timestamp;

    public LadderedDampedSpotRate(double bid, double ask, long timestamp) {
        this.bid = bid;
        this.ask = ask;
        this.timestamp = timestamp;
    }

    public double getBid() {
        return bid;
    }

    public double getAsk() {
        return ask;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        return "LadderedDampedSpotRate[bid=" + bid + ", ask=" + ask + ", timestamp=" + timestamp + "]";
    }
}
