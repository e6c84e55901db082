/* Stand-in for the trading platform's server command:
   request for the client's spot and forward liquidity usages held by the server.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.abfx.cash.common.domain.liquidity.LiquidityUsageTO;
import java.io.Serializable;

public class GetLiquidityUsagesCommand implements Serializable {
    private LiquidityUsageTO[] spotLiquidityUsages = new LiquidityUsageTO[0];
    private LiquidityUsageTO[] fwdLiquidityUsages = new LiquidityUsageTO[0];


    // reply, filled in by the server
    public LiquidityUsageTO[] getSpotLiquidityUsages() { return spotLiquidityUsages; }
    public void setSpotLiquidityUsages(LiquidityUsageTO[] spotLiquidityUsages) { this.spotLiquidityUsages = spotLiquidityUsages; }
    public LiquidityUsageTO[] getFwdLiquidityUsages() { return fwdLiquidityUsages; }
    public void setFwdLiquidityUsages(LiquidityUsageTO[] fwdLiquidityUsages) { this.fwdLiquidityUsages = fwdLiquidityUsages; }
}
