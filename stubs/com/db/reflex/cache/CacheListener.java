/* Stand-in for the Reflex cache listener: callbacks a cache makes when a pair's price, ccy config or ARM shade changes. */
package com.db.reflex.cache;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;

public interface CacheListener {

    void priceUpdated(ReflexSpotPrice price, CcyConfig ccyConfig, int updateType);

    void ccyConfigUpdated(ReflexSpotPrice price, CcyConfig ccyConfig, int updateType);

    void armShadeUpdated(ReflexSpotPrice price, CcyConfig ccyConfig, int updateType);
}
