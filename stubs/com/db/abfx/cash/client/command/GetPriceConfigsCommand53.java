/* Stand-in for the trading platform's server command:
   request for the price configurations of the given pairs.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.tradingplus.common.domain.CcyPair;
import java.io.Serializable;

public class GetPriceConfigsCommand53 implements Serializable {
    private CcyPair[] ccyPairsRequested;
    private PriceConfig[] priceConfigs = new PriceConfig[0];

    public CcyPair[] getCcyPairsRequested() { return ccyPairsRequested; }
    public void setCcyPairsRequested(CcyPair[] ccyPairsRequested) { this.ccyPairsRequested = ccyPairsRequested; }

    // reply, filled in by the server
    public PriceConfig[] getPriceConfigs() { return priceConfigs; }
    public void setPriceConfigs(PriceConfig[] priceConfigs) { this.priceConfigs = priceConfigs; }
}
