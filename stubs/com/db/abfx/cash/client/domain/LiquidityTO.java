/* Stand-in for the trading platform's liquidity transfer object sent with an intervention request: spot used/available and forward percent used, per side. */
package com.db.abfx.cash.client.domain;

import java.io.Serializable;

import com.db.tradingplus.common.domain.MarketSide;

public class LiquidityTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double[] spotUsed = new double[2];
    private final double[] spotAvailable = new double[2];
    private final double[] fwdPercentUsed = new double[2];

    private static int index(MarketSide side) {
        return side == MarketSide.BID ? 0 : 1;
    }

    public void setSpotLiquidityUsed(MarketSide side, double amount) {
        spotUsed[index(side)] = amount;
    }

    public void setSpotLiquidityAvailable(MarketSide side, double amount) {
        spotAvailable[index(side)] = amount;
    }

    public void setFwdLiquidityPercentUsed(MarketSide side, double percent) {
        fwdPercentUsed[index(side)] = percent;
    }

    public String toString() {
        return "LiquidityTO[spotUsed=" + spotUsed[0] + "/" + spotUsed[1] + " spotAvailable=" + spotAvailable[0]
                + "/" + spotAvailable[1] + " fwdPercentUsed=" + fwdPercentUsed[0] + "/" + fwdPercentUsed[1] + "]";
    }
}
