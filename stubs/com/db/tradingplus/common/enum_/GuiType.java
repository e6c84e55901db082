/* Stand-in for the trading platform's client GUI type: the canonical B2B_CLIENT instance. */
package com.db.tradingplus.common.enum_;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class GuiType extends Enum {

    private static final long serialVersionUID = 1L;

    private static final Vector values = new Vector();

    public static final GuiType B2B_CLIENT = new GuiType("B2B_CLIENT", 0);

    private GuiType(String name, int ordinal) {
        super(values, name, ordinal);
    }
}
