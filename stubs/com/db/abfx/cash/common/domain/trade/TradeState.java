/* Stand-in for the trading platform's trade booking state (booked, cancelled): canonical named instances. */
package com.db.abfx.cash.common.domain.trade;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class TradeState extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final TradeState BOOKED = new TradeState("BOOKED", 0);
    public static final TradeState CANCELLED = new TradeState("CANCELLED", 1);

    private TradeState(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static TradeState valueOf(String name) {
        return (TradeState) Enum.get(values, name);
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
