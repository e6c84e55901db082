/* Stand-in for the trading platform's spot liquidity of one client and pair: a limit and the used amount per side, in base-currency units. */
package com.db.abfx.cash.common.domain.liquidity;

import java.io.Serializable;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class SpotLiquidity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ClientPK clientPk;
    private final CcyPair ccyPair;
    /** The same limit applies to both sides. */
    private final double limit;
    private final double[] used = new double[2];

    public SpotLiquidity(ClientPK clientPk, CcyPair ccyPair, double limit) {
        this.clientPk = clientPk;
        this.ccyPair = ccyPair;
        this.limit = limit;
    }

    static int index(MarketSide side) {
        return side == MarketSide.BID ? 0 : 1;
    }

    public ClientPK getClientPk() {
        return clientPk;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public double getMaxLiquidity(MarketSide side) {
        return limit;
    }

    public double getLiquidityUsed(MarketSide side) {
        return used[index(side)];
    }

    public void setLiquidityUsed(MarketSide side, double amount) {
        used[index(side)] = amount;
    }

    /** The limit less the used amount, never below 0. */
    public double getLiquidityAvailable(MarketSide side) {
        return Math.max(0.0, limit - used[index(side)]);
    }

    public String toString() {
        return "SpotLiquidity[" + clientPk + " " + ccyPair + " limit=" + limit
                + " usedBid=" + used[0] + " usedAsk=" + used[1] + "]";
    }
}
