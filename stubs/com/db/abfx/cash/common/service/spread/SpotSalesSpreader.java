/* Stand-in for the platform's spot sales spreader; sales spreads belong to server-fed pricing, not supported here. */
package com.db.abfx.cash.common.service.spread;

import com.db.abfx.cash.common.domain.Price;

public class SpotSalesSpreader {

    public void applySpotSalesSpread(Price price) {
        throw new UnsupportedOperationException("SpotSalesSpreader.applySpotSalesSpread");
    }
}
