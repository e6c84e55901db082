/* Stand-in for the platform's pricing status sources: canonical named instances (HEARTBEAT). */
package com.db.abfx.cash.common.service.pricingstatusprovider;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class PricingStatusSource extends Enum {

    private static final long serialVersionUID = 1L;

    private static final Vector values = new Vector();

    /** The pricing flag carried by the server's product heartbeats. */
    public static final PricingStatusSource HEARTBEAT = new PricingStatusSource("HEARTBEAT", 0);

    private PricingStatusSource(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static PricingStatusSource valueOf(String name) {
        return (PricingStatusSource) Enum.get(values, name);
    }

    private Object readResolve() {
        return valueOf(getName());
    }
}
