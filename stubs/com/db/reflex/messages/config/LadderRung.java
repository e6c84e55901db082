/* Stand-in for the Reflex ladder rung config: a rung's maximum trading amount (base ccy) and its bid-ask spread in pips. */
package com.db.reflex.messages.config;

public class LadderRung {

    private final double maxTradingLimit;
    private final double spread;

    public LadderRung(double maxTradingLimit, double spread) {
        this.maxTradingLimit = maxTradingLimit;
        this.spread = spread;
    }

    public double getMaxTradingLimit() {
        return maxTradingLimit;
    }

    /** Whole bid-ask widening of the rung in pips, split evenly over bid and ask. */
    public double getSpread() {
        return spread;
    }

    public String toString() {
        return "LadderRung[maxTradingLimit=" + maxTradingLimit + ", spread=" + spread + "]";
    }
}
