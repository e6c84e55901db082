/* Stand-in for the trading platform's trade action (new trade or aggregation): canonical named instances. */
package com.db.abfx.cash.common.domain.trade;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class TradeAction extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final TradeAction NEW = new TradeAction("NEW", 0);
    public static final TradeAction AGGREGATION = new TradeAction("AGGREGATION", 1);

    private TradeAction(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static TradeAction valueOf(String name) {
        return (TradeAction) Enum.get(values, name);
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
