/* Stand-in for the trading platform's base spot rate transfer object, as the server sends it in a price components snapshot. */
package com.db.abfx.cash.client.domain;

import java.io.Serializable;

import com.db.reflex.messages.rates.ReflexSpotPrice;

public class BaseSpotRateTO implements Serializable {

    private static final long serialVersionUID = 1L;

    final ReflexSpotPrice reflexSpotPrice;
    final boolean valid;
    final String uniqueId;

    public BaseSpotRateTO(ReflexSpotPrice reflexSpotPrice, boolean valid, String uniqueId) {
        this.reflexSpotPrice = reflexSpotPrice;
        this.valid = valid;
        this.uniqueId = uniqueId;
    }
}
