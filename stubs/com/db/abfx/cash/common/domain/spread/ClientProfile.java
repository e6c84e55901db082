/* Stand-in for the trading platform's client profile: parent client, interest-pricing flag, RFS time-to-live values and spot liquidity category. */
package com.db.abfx.cash.common.domain.spread;

import java.io.Serializable;

import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.SpotLiquidityCategoryPK;

public class ClientProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ClientPK parentClientPK;
    private final boolean interestPricing;
    private final long spotRfsTTL;
    private final long swapRfsTTL;
    private final SpotLiquidityCategoryPK spotLiquidityCategoryPK;

    /**
     * @param parentClientPK null for a top-level client
     * @param spotRfsTTL time to live of spot interventions, in ms
     * @param swapRfsTTL time to live of outright and swap interventions, in ms
     */
    public ClientProfile(ClientPK parentClientPK, boolean interestPricing, long spotRfsTTL, long swapRfsTTL,
            SpotLiquidityCategoryPK spotLiquidityCategoryPK) {
        this.parentClientPK = parentClientPK;
        this.interestPricing = interestPricing;
        this.spotRfsTTL = spotRfsTTL;
        this.swapRfsTTL = swapRfsTTL;
        this.spotLiquidityCategoryPK = spotLiquidityCategoryPK;
    }

    public ClientPK getParentClientPK() {
        return parentClientPK;
    }

    public boolean isInterestPricing() {
        return interestPricing;
    }

    public long getSpotRfsTTL() {
        return spotRfsTTL;
    }

    public long getSwapRfsTTL() {
        return swapRfsTTL;
    }

    public SpotLiquidityCategoryPK getSpotLiquidityCategoryPK() {
        return spotLiquidityCategoryPK;
    }
}
