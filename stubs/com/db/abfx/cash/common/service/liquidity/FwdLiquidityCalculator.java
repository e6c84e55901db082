/*
 * Stand-in for the platform's forward liquidity calculator: a client's forward liquidity in a
 * pair is its configured forward limit (base-currency units, both sides, all value dates) with
 * the amounts FwdLiquidityUsage has recorded as used.
 */
package com.db.abfx.cash.common.service.liquidity;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.system.Registry;

/** Configuration as for SpotLiquidityCalculator: <limit client=".." currencypair=".." amount=".."/>. */
public class FwdLiquidityCalculator implements Configurable {

    private final Map limits = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        SpotLiquidityCalculator.readLimits(configuration, limits);
    }

    public FwdLiquidity getLiquidity(ClientPK clientPK, CcyPair ccyPair) {
        FwdLiquidityUsage usage = (FwdLiquidityUsage) Registry.getInstance().lookup("FwdLiquidityUsage");
        FwdLiquidity liquidity = new FwdLiquidity(clientPK, ccyPair, SpotLiquidityCalculator.findLimit(limits, clientPK, ccyPair));
        liquidity.setLiquidityUsed(MarketSide.BID, usage.getLiquidityUsed(clientPK, ccyPair, MarketSide.BID));
        liquidity.setLiquidityUsed(MarketSide.ASK, usage.getLiquidityUsed(clientPK, ccyPair, MarketSide.ASK));
        return liquidity;
    }
}
