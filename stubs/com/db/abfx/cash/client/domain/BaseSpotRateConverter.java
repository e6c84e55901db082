/* Stand-in for the trading platform's base spot rate converter: copies a transfer object into the domain object. */
package com.db.abfx.cash.client.domain;

import com.db.abfx.cash.common.domain.BaseSpotRate;

public class BaseSpotRateConverter {

    public static BaseSpotRate convertBaseSpotRateTO(BaseSpotRateTO to) {
        BaseSpotRate rate = new BaseSpotRate();
        rate.setReflexSpotPrice(to.reflexSpotPrice);
        rate.setValid(to.valid);
        rate.setUniqueId(to.uniqueId);
        return rate;
    }
}
