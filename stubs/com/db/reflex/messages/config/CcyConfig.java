/* Stand-in for the Reflex ccy pair config: pip decimals, damping period and the named ladders of a pair. */
package com.db.reflex.messages.config;

public class CcyConfig {

    private final int pipDecimals;
    private final long dampingPeriod;
    private final LadderGroup[] ladders;

    /**
     * @param pipDecimals   decimals of one pip, e.g. 4 for EURUSD (pip 0.0001), 2 for USDJPY
     * @param dampingPeriod ms a damped rate takes to reach the market rate
     */
    public CcyConfig(int pipDecimals, long dampingPeriod, LadderGroup[] ladders) {
        this.pipDecimals = pipDecimals;
        this.dampingPeriod = dampingPeriod;
        this.ladders = ladders;
    }

    public int getPipDecimals() {
        return pipDecimals;
    }

    public long getDampingPeriod() {
        return dampingPeriod;
    }

    public LadderGroup[] getLadders() {
        return ladders;
    }

    /** The ladder with that name, or null. */
    public LadderGroup getLadder(String name) {
        for (int i = 0; i < ladders.length; i++) {
            if (ladders[i].getName().equals(name)) {
                return ladders[i];
            }
        }
        return null;
    }
}
