/* Stand-in for the platform's price update distributor: listeners per client, pair and product, told of spot, swap-point and trade updates. */
package com.db.abfx.cash.common.service.pricedistributor;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public interface PriceUpdateDistributor {

    void addPriceUpdateListener(ClientPK clientPK, CcyPair ccyPair, Product product, PriceUpdateListener listener);

    void removePriceUpdateListener(ClientPK clientPK, CcyPair ccyPair, Product product, PriceUpdateListener listener);

    void removeAllListeners();

    /** Codes of the USD pairs the listened pairs are priced from. */
    String[] getBaseCcyPairCodes();

    /** A new spot rate for the pair: its listeners and those of crosses built on it re-price. */
    void spotRateUpdated(CcyPair ccyPair);

    /** New forward points for the pair: its non-spot listeners (and those of crosses on it) re-price. */
    void swapPointsUpdated(CcyPair ccyPair);

    /** A trade in the pair changed liquidity: the pair's listeners re-price. */
    void pairTraded(CcyPair ccyPair);
}
