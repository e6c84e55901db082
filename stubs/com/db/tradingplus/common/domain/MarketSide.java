/* Stand-in for the trading platform's market side (BID/ASK): canonical instances with invert(). */
package com.db.tradingplus.common.domain;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class MarketSide extends Enum {

    private static final long serialVersionUID = 1L;

    private static final Vector values = new Vector();

    public static final MarketSide BID = new MarketSide("BID", 0);
    public static final MarketSide ASK = new MarketSide("ASK", 1);

    private MarketSide(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public MarketSide invert() {
        return this == BID ? ASK : BID;
    }
}
