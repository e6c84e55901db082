/* Stand-in for the trading platform's trade source (client, DBMP, order, hedge, upload): canonical named instances whose code is their name. */
package com.db.abfx.cash.common.domain.trade;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class TradeSource extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final TradeSource CLIENT = new TradeSource("CLIENT", 0);
    public static final TradeSource DBMP = new TradeSource("DBMP", 1);
    public static final TradeSource ORDER = new TradeSource("ORDER", 2);
    public static final TradeSource HEDGE = new TradeSource("HEDGE", 3);
    public static final TradeSource UPLOAD = new TradeSource("UPLOAD", 4);

    private TradeSource(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static TradeSource valueOf(String name) {
        return (TradeSource) Enum.get(values, name);
    }

    /** The code sent to the server with a trade request; it is the source's name. */
    public String getCode() {
        return getName();
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
