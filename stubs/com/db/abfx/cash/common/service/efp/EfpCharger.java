/*
 * Stand-in for the platform's EFP charger: an EFP pair's price gets the charge (in forward points)
 * configured for the pair added to the sales swap points of its outright or swap legs, both
 * sides; other pairs are not charged.
 */
package com.db.abfx.cash.common.service.efp;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.tradingplus.common.domain.MarketSide;

/** Configuration: <currencypair name="XAUUSD" points="0.5"/>. */
public class EfpCharger implements Configurable {

    private Configuration configuration;

    public void configure(Configuration configuration) throws ConfigurationException {
        this.configuration = configuration;
    }

    public void applyEfpCharges(Price price) {
        if (price.getRateComponents() == null || price.getRateComponents().getPriceConfig() == null
                || !price.getRateComponents().getPriceConfig().isEfp()) {
            return;
        }
        Configuration[] pairs = configuration.getChildren("currencypair");
        double charge = 0;
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].getAttribute("name", "").equals(price.getCcyPair().getCode())) {
                charge = pairs[i].getAttributeAsDouble("points", 0) * price.getFwdPipFactor();
            }
        }
        PriceLeg[] legs = {price.getOutrightLeg(), price.getNearSwapLeg(), price.getFarSwapLeg()};
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null) {
                legs[i].setSalesSwapPointsMarkup(legs[i].getSalesSwapPointsMarkup(MarketSide.BID) + charge, MarketSide.BID);
                legs[i].setSalesSwapPointsMarkup(legs[i].getSalesSwapPointsMarkup(MarketSide.ASK) + charge, MarketSide.ASK);
            }
        }
    }
}
