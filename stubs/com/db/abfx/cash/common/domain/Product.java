/* Stand-in for the trading platform's cash FX product type (SPOT, OUTRIGHT, SWAP, SSP): canonical named instances. */
package com.db.abfx.cash.common.domain;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class Product extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final Product SPOT = new Product("SPOT", 0);
    public static final Product OUTRIGHT = new Product("OUTRIGHT", 1);
    public static final Product SWAP = new Product("SWAP", 2);
    public static final Product SSP = new Product("SSP", 3);

    private Product(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static Product valueOf(String name) {
        return (Product) Enum.get(values, name);
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
