/* Stand-in for the platform's spot trader spread repository: the ladder each client is priced on, per pair, from its configuration element. */
package com.db.abfx.cash.common.service.spread;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.spread.SpotTraderSpread;
import com.db.tradingplus.common.domain.pk.ClientPK;

/**
 * Configuration: <client name="default" ladder="STANDARD"><currencypair name="USDJPY" ladder="WIDE"/></client>.
 * A client without an element gets the "default" one.
 */
public class SpotTraderSpreadRepository implements Configurable {

    private final Map spreadByClient = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] clients = configuration.getChildren("client");
        for (int i = 0; i < clients.length; i++) {
            Map ladders = new HashMap();
            Configuration[] pairs = clients[i].getChildren("currencypair");
            for (int j = 0; j < pairs.length; j++) {
                ladders.put(pairs[j].getAttribute("name"), pairs[j].getAttribute("ladder"));
            }
            spreadByClient.put(clients[i].getAttribute("name"), new SpotTraderSpread(clients[i].getAttribute("ladder"), ladders));
        }
    }

    /** @throws IllegalArgumentException when neither the client nor "default" is configured */
    public SpotTraderSpread findSpotTraderSpreadByClientPk(ClientPK clientPK) {
        SpotTraderSpread spread = (SpotTraderSpread) spreadByClient.get(clientPK.getClientId());
        if (spread == null) {
            spread = (SpotTraderSpread) spreadByClient.get("default");
        }
        if (spread == null) {
            throw new IllegalArgumentException("No spot trader spread for " + clientPK);
        }
        return spread;
    }
}
