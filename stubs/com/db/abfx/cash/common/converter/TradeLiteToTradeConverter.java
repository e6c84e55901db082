/* Stand-in for the trading platform's TradeLite-to-Trade converter: the server's trade summary is not modelled yet, so conversion is not available. */
package com.db.abfx.cash.common.converter;

import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxplus.entitylite.TradeLite;

public class TradeLiteToTradeConverter {

    public static Trade convertTradeLite(TradeLite tradeLite) {
        throw new UnsupportedOperationException("TradeLiteToTradeConverter.convertTradeLite");
    }
}
