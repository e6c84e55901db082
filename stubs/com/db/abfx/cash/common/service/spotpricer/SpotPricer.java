/* Stand-in for the platform's spot pricer; pricing spot legs from server rate components is not supported here. */
package com.db.abfx.cash.common.service.spotpricer;

import com.db.abfx.cash.common.domain.Price;

public class SpotPricer {

    public void price(Price price) {
        throw new UnsupportedOperationException("SpotPricer.price");
    }

    public double getMidSpotForCorePrice(Price price) {
        throw new UnsupportedOperationException("SpotPricer.getMidSpotForCorePrice");
    }
}
