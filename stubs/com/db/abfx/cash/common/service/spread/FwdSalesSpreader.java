/* Stand-in for the platform's forward sales spreader; sales spreads belong to server-fed pricing, not supported here. */
package com.db.abfx.cash.common.service.spread;

import com.db.abfx.cash.common.domain.Price;

public class FwdSalesSpreader {

    public void applyFwdSalesSpread(Price price) {
        throw new UnsupportedOperationException("FwdSalesSpreader.applyFwdSalesSpread");
    }
}
