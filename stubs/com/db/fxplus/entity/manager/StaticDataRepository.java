/*
 * Stand-in for the trading platform's static data repository ("fxapi/StaticData"): holds the pair
 * conventions read from its component configuration, one <ccyPair> child per pair:
 * <ccyPair code="EURUSD" spotPriceDecimals="5" spotTickSize="4" forwardPointsDecimals="2"
 *          forwardPointsTickSize="4" outrightPriceDecimals="6"/>
 */
package com.db.fxplus.entity.manager;

import com.db.fxplus.pricing.quote.CcyPairData;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class StaticDataRepository implements Configurable {

    private final Map pairs = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] children = configuration.getChildren("ccyPair");
        Map read = new HashMap();
        for (int i = 0; i < children.length; i++) {
            Configuration c = children[i];
            String code = c.getAttribute("code");
            if (code.length() != 6) {
                throw new ConfigurationException("Currency pair code must have 6 letters: " + code);
            }
            read.put(code, new CcyPairData(code,
                    c.getAttributeAsInteger("spotPriceDecimals"),
                    c.getAttributeAsInteger("spotTickSize"),
                    c.getAttributeAsInteger("forwardPointsDecimals"),
                    c.getAttributeAsInteger("forwardPointsTickSize"),
                    c.getAttributeAsInteger("outrightPriceDecimals")));
        }
        synchronized (pairs) {
            pairs.clear();
            pairs.putAll(read);
        }
    }

    /** Throws IllegalArgumentException for a pair that is not configured. */
    public CcyPairData getCcyPairData(String ccyPairCode) {
        CcyPairData data;
        synchronized (pairs) {
            data = (CcyPairData) pairs.get(ccyPairCode);
        }
        if (data == null) {
            throw new IllegalArgumentException("No static data for currency pair " + ccyPairCode);
        }
        return data;
    }
}
