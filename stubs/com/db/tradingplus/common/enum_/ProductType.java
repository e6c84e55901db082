/* Stand-in for the trading platform's product routing key: canonical FX, APITA and TPLUS instances. */
package com.db.tradingplus.common.enum_;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class ProductType extends Enum {

    private static final long serialVersionUID = 1L;

    private static final Vector values = new Vector();

    public static final ProductType FX = new ProductType("FX", 0);
    public static final ProductType APITA = new ProductType("APITA", 1);
    public static final ProductType TPLUS = new ProductType("TPLUS", 2);

    private ProductType(String name, int ordinal) {
        super(values, name, ordinal);
    }
}
