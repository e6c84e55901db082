/* Stand-in for the platform's damped spot rate service; damped-rate refresh belongs to server-fed pricing, not supported here. */
package com.db.abfx.cash.common.service.dampedspotrate;

import com.db.abfx.cash.common.domain.DampedSpotRate;
import com.db.tradingplus.common.domain.CcyPair;

public class DampedSpotRateCalculator {

    public void cleanupDampedRate(CcyPair ccyPair) {
        throw new UnsupportedOperationException("DampedSpotRateCalculator.cleanupDampedRate");
    }

    public void scheduleRefreshDampedSpotRateTask(DampedSpotRate dampedSpotRate) {
        throw new UnsupportedOperationException("DampedSpotRateCalculator.scheduleRefreshDampedSpotRateTask");
    }
}
