/* Stand-in for the platform's price update callback: told when the price of a client's pair and product has to be rebuilt. */
package com.db.abfx.cash.common.service.pricedistributor;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public interface PriceUpdateListener {

    void priceUpdated(ClientPK clientPK, CcyPair ccyPair, Product product);
}
