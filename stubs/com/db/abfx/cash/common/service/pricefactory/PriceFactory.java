/* Stand-in for the platform's price factory; building laddered prices from server rate components is not supported here. */
package com.db.abfx.cash.common.service.pricefactory;

import com.db.abfx.cash.common.domain.Price;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class PriceFactory {

    public Price createLadderedSpotPrice(CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double amount) {
        throw new UnsupportedOperationException("PriceFactory.createLadderedSpotPrice");
    }

    public Price createLadderedOutrightPrice(CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double amount) {
        throw new UnsupportedOperationException("PriceFactory.createLadderedOutrightPrice");
    }

    public Price createLadderedSwapPrice(CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double nearAmount, double farAmount) {
        throw new UnsupportedOperationException("PriceFactory.createLadderedSwapPrice");
    }

    public void validatePrice(Price price) {
        throw new UnsupportedOperationException("PriceFactory.validatePrice");
    }
}
