/* Stand-in for the platform's client interest config repository: each client's pair categories, from its configuration element. */
package com.db.abfx.cash.common.service.interestapi;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.interestapi.ClientInterestConfig;
import com.db.tradingplus.common.domain.pk.ClientPK;

/**
 * Configuration: <client name="default" category="STANDARD"><currencypair name="USDJPY" category="WIDE"/></client>.
 * A client without an element gets the "default" one.
 */
public class ClientInterestConfigRepository implements Configurable {

    private final Map configByClient = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] clients = configuration.getChildren("client");
        for (int i = 0; i < clients.length; i++) {
            Map categories = new HashMap();
            Configuration[] pairs = clients[i].getChildren("currencypair");
            for (int j = 0; j < pairs.length; j++) {
                categories.put(pairs[j].getAttribute("name"), pairs[j].getAttribute("category"));
            }
            configByClient.put(clients[i].getAttribute("name"), new ClientInterestConfig(clients[i].getAttribute("category"), categories));
        }
    }

    /** Never null. @throws IllegalArgumentException when neither the client nor "default" is configured */
    public ClientInterestConfig findClientInterestConfig(ClientPK clientPK) {
        ClientInterestConfig config = (ClientInterestConfig) configByClient.get(clientPK.getClientId());
        if (config == null) {
            config = (ClientInterestConfig) configByClient.get("default");
        }
        if (config == null) {
            throw new IllegalArgumentException("No interest config for " + clientPK);
        }
        return config;
    }
}
