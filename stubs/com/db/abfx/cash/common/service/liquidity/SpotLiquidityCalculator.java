/*
 * Stand-in for the platform's spot liquidity calculator: a client's spot liquidity in a pair is
 * its configured limit (base-currency units, both sides) with the amounts SpotLiquidityUsage has
 * recorded as used.
 */
package com.db.abfx.cash.common.service.liquidity;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.system.Registry;

/**
 * Configuration: <limit client="default" currencypair="default" amount="10000000"/>, one per
 * client and pair. A lookup tries client and pair, client and "default", "default" and pair, then
 * "default" twice; with no match the limit is 0.
 */
public class SpotLiquidityCalculator implements Configurable {

    private final Map limits = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        readLimits(configuration, limits);
    }

    public SpotLiquidity getLiquidity(ClientPK clientPK, CcyPair ccyPair) {
        SpotLiquidityUsage usage = (SpotLiquidityUsage) Registry.getInstance().lookup("SpotLiquidityUsage");
        SpotLiquidity liquidity = new SpotLiquidity(clientPK, ccyPair, findLimit(limits, clientPK, ccyPair));
        liquidity.setLiquidityUsed(MarketSide.BID, usage.getLiquidityUsed(clientPK, ccyPair, MarketSide.BID));
        liquidity.setLiquidityUsed(MarketSide.ASK, usage.getLiquidityUsed(clientPK, ccyPair, MarketSide.ASK));
        return liquidity;
    }

    static void readLimits(Configuration configuration, Map limits) throws ConfigurationException {
        Configuration[] entries = configuration.getChildren("limit");
        for (int i = 0; i < entries.length; i++) {
            limits.put(entries[i].getAttribute("client", "default") + "/" + entries[i].getAttribute("currencypair", "default"),
                    new Double(entries[i].getAttributeAsDouble("amount")));
        }
    }

    static double findLimit(Map limits, ClientPK clientPK, CcyPair ccyPair) {
        String client = clientPK.getClientId();
        String[] keys = {client + "/" + ccyPair.getCode(), client + "/default", "default/" + ccyPair.getCode(), "default/default"};
        for (int i = 0; i < keys.length; i++) {
            Double limit = (Double) limits.get(keys[i]);
            if (limit != null) {
                return limit.doubleValue();
            }
        }
        return 0.0;
    }
}
