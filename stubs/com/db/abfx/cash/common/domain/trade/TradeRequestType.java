/* Stand-in for the trading platform's trade request type (client trade, market order, limit order): canonical named instances. */
package com.db.abfx.cash.common.domain.trade;

import java.util.Vector;

import com.db.tradingplus.common.util.enum_.Enum;

public final class TradeRequestType extends Enum {

    private static final long serialVersionUID = 1L;

    /** Declared before the constants, which register themselves here. */
    private static final Vector values = new Vector();

    public static final TradeRequestType CLIENT_TRADE_REQUEST_TYPE = new TradeRequestType("CLIENT_TRADE_REQUEST_TYPE", 0);
    public static final TradeRequestType MARKET_ORDER = new TradeRequestType("MARKET_ORDER", 1);
    public static final TradeRequestType LIMIT_ORDER = new TradeRequestType("LIMIT_ORDER", 2);

    private TradeRequestType(String name, int ordinal) {
        super(values, name, ordinal);
    }

    public static TradeRequestType valueOf(String name) {
        return (TradeRequestType) Enum.get(values, name);
    }

    /** Keeps instances canonical across serialization, since callers compare with ==. */
    private Object readResolve() {
        return valueOf(getName());
    }
}
