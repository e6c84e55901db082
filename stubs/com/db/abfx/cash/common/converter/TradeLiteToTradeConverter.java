/* Stand-in for the trading platform's TradeLite-to-Trade converter: a trade holding the summary's fields. */
package com.db.abfx.cash.common.converter;

import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxplus.entitylite.TradeLite;

public class TradeLiteToTradeConverter {

    public static Trade convertTradeLite(TradeLite tradeLite) {
        return tradeLite.toTrade();
    }
}
