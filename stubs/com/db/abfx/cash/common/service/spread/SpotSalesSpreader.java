/*
 * Stand-in for the platform's spot sales spreader: widens the spot of every leg of a price, on
 * both sides, by the client's sales spread in pips from its configuration element.
 */
package com.db.abfx.cash.common.service.spread;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.tradingplus.common.domain.MarketSide;

/** Configuration: <client name="default" pips="0.2"/>; a client without an element gets "default" (else 0). */
public class SpotSalesSpreader implements Configurable {

    private Configuration configuration;

    public void configure(Configuration configuration) throws ConfigurationException {
        this.configuration = configuration;
    }

    public void applySpotSalesSpread(Price price) {
        double markup = pips(configuration, price) * Math.pow(10, -price.getSpotTicksize());
        PriceLeg[] legs = {price.getSpotLeg(), price.getOutrightLeg(), price.getNearSwapLeg(), price.getFarSwapLeg()};
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null) {
                legs[i].setSalesSpotMarkup(markup, MarketSide.BID);
                legs[i].setSalesSpotMarkup(markup, MarketSide.ASK);
            }
        }
    }

    /** The configured pips of the price's client, else of "default", else 0. */
    static double pips(Configuration configuration, Price price) {
        Configuration[] clients = configuration.getChildren("client");
        double pips = 0;
        for (int i = 0; i < clients.length; i++) {
            String name = clients[i].getAttribute("name", "");
            if (name.equals(price.getClientPK().getClientId())) {
                return clients[i].getAttributeAsDouble("pips", 0);
            } else if (name.equals("default")) {
                pips = clients[i].getAttributeAsDouble("pips", 0);
            }
        }
        return pips;
    }
}
