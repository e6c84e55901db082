/* Stand-in for the Reflex damped spot rate cache: damped rate of a pair as of its last update, with listener registration. */
package com.db.reflex.damping;

public interface DampedSpotRateCache {

    LadderedDampedSpotRate getDampedSpotRateAtLastUpdate(String ccyPairCode);

    void addCacheListener(DampedSpotRateChangeListener listener);

    void removeCacheListener(DampedSpotRateChangeListener listener);
}
