/* Stand-in for the trading platform's lightweight trade: the booked trade as carried in results and blotters. */
package com.db.fxplus.entitylite;

import java.io.Serializable;

public class TradeLite implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tradeId;

    /** tradeId is the numeric trade id as text. */
    public TradeLite(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getTradeId() {
        return tradeId;
    }

    public String toString() {
        return "TradeLite[tradeId=" + tradeId + "]";
    }
}
