/*
 * Stand-in for the platform's forward sales spreader: widens the swap points of the outright or
 * swap legs of a price not dated at spot, on both sides, by the client's forward sales spread in forward points from
 * its configuration element (as for SpotSalesSpreader).
 */
package com.db.abfx.cash.common.service.spread;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.tradingplus.common.domain.MarketSide;

public class FwdSalesSpreader implements Configurable {

    private Configuration configuration;

    public void configure(Configuration configuration) throws ConfigurationException {
        this.configuration = configuration;
    }

    public void applyFwdSalesSpread(Price price) {
        double markup = SpotSalesSpreader.pips(configuration, price) * price.getFwdPipFactor();
        PriceLeg[] legs = {price.getOutrightLeg(), price.getNearSwapLeg(), price.getFarSwapLeg()};
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null && (legs[i].getValueDate() == null || !legs[i].getValueDate().equals(price.getSpotLeg().getValueDate()))) {
                legs[i].setSalesSwapPointsMarkup(markup, MarketSide.BID);
                legs[i].setSalesSwapPointsMarkup(markup, MarketSide.ASK);
            }
        }
    }
}
