/* Stand-in for the Reflex ladder price: names a ladder of a spot price and whether that ladder is priced off the damped rate. */
package com.db.reflex.messages.rates;

public class LadderPrice {

    private final String name;
    private final boolean damped;

    public LadderPrice(String name, boolean damped) {
        this.name = name;
        this.damped = damped;
    }

    public String getName() {
        return name;
    }

    public boolean isDamped() {
        return damped;
    }
}
