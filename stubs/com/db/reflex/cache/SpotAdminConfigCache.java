/* Stand-in for the Reflex spot admin config cache: the CcyConfig (ladders, pip decimals) per pair code. */
package com.db.reflex.cache;

import com.db.reflex.messages.config.CcyConfig;

public interface SpotAdminConfigCache {

    CcyConfig getCcyConfig(String ccyPairCode);

    CcyConfig getConfig(String ccyPairCode, boolean isMonitor);

    void addSpotAdminConfigCacheListener(CacheListener listener);
}
