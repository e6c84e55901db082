/* Stand-in for the Reflex interest ccy limits config: how long and how short (amounts in the ccy) the bank may be in one ccy. */
package com.db.reflex.messages.interestapi;

public class InterestCcyLimitsConfig {

    private final double longLimit;
    private final double shortLimit;

    public InterestCcyLimitsConfig(double longLimit, double shortLimit) {
        this.longLimit = longLimit;
        this.shortLimit = shortLimit;
    }

    public double getLongLimit() {
        return longLimit;
    }

    /** Positive amount: the position may go down to -shortLimit. */
    public double getShortLimit() {
        return shortLimit;
    }
}
