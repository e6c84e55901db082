/* Stand-in for the Reflex spot rate cache: latest ReflexSpotPrice per pair code, with listener registration. */
package com.db.reflex.cache;

import java.util.Set;

import com.db.reflex.messages.rates.ReflexSpotPrice;

public interface SpotRateCache {

    ReflexSpotPrice getPrice(String ccyPairCode);

    /** Codes held by the cache. */
    Set getCurrencies();

    int size();

    void addCacheListener(CacheListener listener);

    void removeCacheListener(CacheListener listener);

    void addFutureSourceCacheListener(CacheListener listener);
}
