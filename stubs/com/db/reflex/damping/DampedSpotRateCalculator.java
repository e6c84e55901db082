/* Stand-in for the Reflex damped spot rate calculator: moves a damped rate linearly towards the market rate over a damping period. */
package com.db.reflex.damping;

public class DampedSpotRateCalculator {

    public DampedSpotRateCalculator() {
    }

    /**
     * The damped rate at time now: the part (now - last update) / dampingPeriod of the gap to the
     * market bid/ask is closed, all of it once the period has passed or when the period is not
     * positive.
     */
    public LadderedDampedSpotRate calculateDampedSpotRate(LadderedDampedSpotRate atLastUpdate,
            double marketBid, double marketAsk, long dampingPeriod, long now) {
        double part = 1.0;
        if (dampingPeriod > 0) {
            part = Math.min(1.0, Math.max(0L, now - atLastUpdate.getTimestamp()) / (double) dampingPeriod);
        }
        return new LadderedDampedSpotRate(
                atLastUpdate.getBid() + (marketBid - atLastUpdate.getBid()) * part,
                atLastUpdate.getAsk() + (marketAsk - atLastUpdate.getAsk()) * part,
                now);
    }
}
