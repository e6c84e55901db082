/* Stand-in for the trading platform's client direction (B, S, BS): canonical instances; market side from whether the dealt ccy is the base ccy. */
package com.db.tradingplus.common.domain;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class BuySell extends Enum {

    private static final long serialVersionUID = 1L;

    private static final Vector values = new Vector();

    public static final BuySell BUY = new BuySell("B", 0);
    public static final BuySell SELL = new BuySell("S", 1);
    public static final BuySell BUY_AND_SELL = new BuySell("BS", 2);

    private BuySell(String name, int ordinal) {
        super(values, name, ordinal);
    }

    /** Accepts "B", "S", "BS" (the names and toString values). */
    public static BuySell valueOf(String name) {
        return (BuySell) Enum.get(values, name);
    }

    /**
     * The client direction that deals on the given market side: dealing on the ASK buys the base
     * ccy, so it is BUY when the dealt ccy is the base ccy and SELL when it is the quoted ccy.
     */
    public static BuySell valueOf(MarketSide marketSide, Ccy dealtCcy, CcyPair ccyPair) {
        boolean buysBase = marketSide == MarketSide.ASK;
        return buysBase == isBase(dealtCcy, ccyPair) ? BUY : SELL;
    }

    public BuySell invert() {
        return this == BUY ? SELL : this == SELL ? BUY : this;
    }

    /**
     * The bank's market side the client deals on: buying the base ccy deals on the ASK, selling it
     * on the BID; buying or selling the quoted ccy is the opposite.
     */
    public MarketSide getMarketSide(Ccy dealtCcy, CcyPair ccyPair) {
        if (this == BUY_AND_SELL) {
            throw new IllegalStateException("BUY_AND_SELL has no single market side");
        }
        boolean buysBase = (this == BUY) == isBase(dealtCcy, ccyPair);
        return buysBase ? MarketSide.ASK : MarketSide.BID;
    }

    private static boolean isBase(Ccy dealtCcy, CcyPair ccyPair) {
        if (dealtCcy.equals(ccyPair.getBaseCcy())) return true;
        if (dealtCcy.equals(ccyPair.getQuotedCcy())) return false;
        throw new IllegalArgumentException("Ccy " + dealtCcy + " is not in " + ccyPair);
    }
}
