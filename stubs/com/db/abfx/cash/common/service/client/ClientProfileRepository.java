/* Stand-in for the platform's client profile repository: each client's profile from its configuration element. */
package com.db.abfx.cash.common.service.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.spread.ClientProfile;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.SpotLiquidityCategoryPK;

/**
 * Configuration: <client name="default" interestPricing="false" spotRfsTTL="10000" swapRfsTTL="20000"
 * parent="" parentNode=""/> (TTLs in ms). A client without an element gets the "default" one.
 */
public class ClientProfileRepository implements Configurable {

    private final Map profileByClient = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] clients = configuration.getChildren("client");
        for (int i = 0; i < clients.length; i++) {
            Configuration c = clients[i];
            String parent = c.getAttribute("parent", "");
            profileByClient.put(c.getAttribute("name"), new ClientProfile(
                    parent.length() == 0 ? null : ClientPK.valueOf(parent, c.getAttribute("parentNode", "")),
                    c.getAttributeAsBoolean("interestPricing", false), c.getAttributeAsLong("spotRfsTTL"),
                    c.getAttributeAsLong("swapRfsTTL"), new SpotLiquidityCategoryPK()));
        }
    }

    /** @throws IllegalArgumentException when neither the client nor "default" is configured */
    public ClientProfile findClientProfileByClientPK(ClientPK clientPK) {
        ClientProfile profile = (ClientProfile) profileByClient.get(clientPK.getClientId());
        if (profile == null) {
            profile = (ClientProfile) profileByClient.get("default");
        }
        if (profile == null) {
            throw new IllegalArgumentException("No client profile for " + clientPK);
        }
        return profile;
    }
}
