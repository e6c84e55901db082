/* Stand-in for the trading platform's maturity date: a settlement day compared by calendar day. */
package com.db.fxplus.pricing;

public interface MaturityDate {

    /** Milliseconds since the epoch of the start of the day (GMT). */
    long getTime();

    /** True when both fall on the same GMT calendar day. */
    boolean same(MaturityDate other);

    /** True when this day is strictly earlier than the other's. */
    boolean before(MaturityDate other);

    /** True when this day is strictly later than the other's. */
    boolean after(MaturityDate other);
}
