/* Stand-in for the trading platform's liquidity usage transfer object: the amount one client has used on one side of a pair, as the server reports it. */
package com.db.abfx.cash.common.domain.liquidity;

import java.io.Serializable;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class LiquidityUsageTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ClientPK clientPk;
    private final CcyPair ccyPair;
    private final MarketSide marketSide;
    private final double used;

    public LiquidityUsageTO(ClientPK clientPk, CcyPair ccyPair, MarketSide marketSide, double used) {
        this.clientPk = clientPk;
        this.ccyPair = ccyPair;
        this.marketSide = marketSide;
        this.used = used;
    }

    public ClientPK getClientPk() {
        return clientPk;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public MarketSide getMarketSide() {
        return marketSide;
    }

    public double getUsed() {
        return used;
    }

    public String toString() {
        return "LiquidityUsageTO[" + clientPk + " " + ccyPair + " " + marketSide + " used=" + used + "]";
    }
}
