/*
 * Stand-in for the client permission checker: which products a client may subscribe to, and
 * whether it may stream and trade, from its configuration element; zero limits are read from the
 * client's configured spot liquidity.
 */
package com.db.abfx.cash.client.service.permissionchecker;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.RateSubscription;

/**
 * Configuration: <client name="default" products="SPOT OUTRIGHT SWAP" streaming="true" trading="true"/>.
 * A client without an element gets the "default" one; with neither, nothing is permitted.
 */
public class ClientPermissionChecker implements Configurable {

    /** Client id -> Object[] {" SPOT OUTRIGHT " (padded product names), Boolean streaming, Boolean trading}. */
    private final Map permissionsByClient = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] clients = configuration.getChildren("client");
        for (int i = 0; i < clients.length; i++) {
            Configuration c = clients[i];
            permissionsByClient.put(c.getAttribute("name"), new Object[] {" " + c.getAttribute("products", "") + " ",
                    Boolean.valueOf(c.getAttributeAsBoolean("streaming", true)), Boolean.valueOf(c.getAttributeAsBoolean("trading", true))});
        }
    }

    /** @throws SecurityException when the client may not subscribe to the subscription's product */
    public void checkPermissionsForSubscribe(RateSubscription subscription) {
        Object[] permissions = permissionsOf(subscription);
        Product product = subscription.getProduct();
        if (permissions == null || product == null || ((String) permissions[0]).indexOf(" " + product.getName() + " ") < 0) {
            throw new SecurityException("Client " + subscription.getClientPK().getClientId() + " has no permission for "
                    + product + " in " + subscription.getCcyPair());
        }
    }

    public boolean isStreamingAllowed(RateSubscription subscription) {
        Object[] permissions = permissionsOf(subscription);
        return permissions != null && ((Boolean) permissions[1]).booleanValue();
    }

    public boolean isTradingAllowed(RateSubscription subscription) {
        Object[] permissions = permissionsOf(subscription);
        return permissions != null && ((Boolean) permissions[2]).booleanValue();
    }

    /** True when the client's spot liquidity limit for the pair is zero on both sides. */
    public boolean isZeroLimits(RateSubscription subscription) {
        SpotLiquidity spot = ((SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator"))
                .getLiquidity(subscription.getClientPK(), subscription.getCcyPair());
        return spot.getMaxLiquidity(MarketSide.BID) <= 0 && spot.getMaxLiquidity(MarketSide.ASK) <= 0;
    }

    private Object[] permissionsOf(RateSubscription subscription) {
        Object[] permissions = (Object[]) permissionsByClient.get(subscription.getClientPK().getClientId());
        return permissions != null ? permissions : (Object[]) permissionsByClient.get("default");
    }
}
