/* Stand-in for the trading platform's forward liquidity of one client and pair: one forward limit and used amount per side, in base-currency units, shared by all value dates. */
package com.db.abfx.cash.common.domain.liquidity;

import java.io.Serializable;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class FwdLiquidity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ClientPK clientPk;
    private final CcyPair ccyPair;
    private final double limit;
    private final double[] used = new double[2];

    public FwdLiquidity(ClientPK clientPk, CcyPair ccyPair, double limit) {
        this.clientPk = clientPk;
        this.ccyPair = ccyPair;
        this.limit = limit;
    }

    public void setLiquidityUsed(MarketSide side, double amount) {
        used[SpotLiquidity.index(side)] = amount;
    }

    /** The forward bucket is one per side, so every value date sees the same availability. */
    public double getLiquidityAvailable(MarketSide side, FinDate valueDate) {
        return Math.max(0.0, limit - used[SpotLiquidity.index(side)]);
    }

    public double getLiquidityAvailable(MarketSide side, String tenorMnemonic) {
        return getLiquidityAvailable(side, (FinDate) null);
    }

    /** Used amount as a percentage of the limit; a zero limit counts as fully used. */
    public double getPercentUsed(MarketSide side) {
        return limit > 0 ? used[SpotLiquidity.index(side)] * 100.0 / limit : 100.0;
    }

    public String toString() {
        return "FwdLiquidity[" + clientPk + " " + ccyPair + " limit=" + limit
                + " usedBid=" + used[0] + " usedAsk=" + used[1] + "]";
    }
}
