/* Stand-in for the trading platform's production-credit kind booked with a trade: canonical named instances. */
package com.db.abfx.cash.common.domain.trade;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class ProductionCredit extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final ProductionCredit TWO_WAY_PRODUCTION_CREDIT = new ProductionCredit("TWO_WAY_PRODUCTION_CREDIT", 0);

    private ProductionCredit(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static ProductionCredit valueOf(String name) {
        return (ProductionCredit) Enum.get(values, name);
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
