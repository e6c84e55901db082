/* Stand-in for the trading platform's rate type of a trade request (client or server supplied): canonical named instances. */
package com.db.abfx.cash.common.domain;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class RateType extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final RateType CLIENT_SUPPLIED = new RateType("CLIENT_SUPPLIED", 0);
    public static final RateType SERVER_SUPPLIED = new RateType("SERVER_SUPPLIED", 1);

    private RateType(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static RateType valueOf(String name) {
        return (RateType) Enum.get(values, name);
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
