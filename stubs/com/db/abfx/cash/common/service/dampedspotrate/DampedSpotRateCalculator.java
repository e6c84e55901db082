/* Stand-in for the platform's damped spot rate service: the refresh tasks of damped rates are not supported here, so a pair whose config is reloaded has none to clean up. */
package com.db.abfx.cash.common.service.dampedspotrate;

import com.db.abfx.cash.common.domain.DampedSpotRate;
import com.db.tradingplus.common.domain.CcyPair;

public class DampedSpotRateCalculator {

    /** No refresh task is ever scheduled (see below), so there is none to cancel. */
    public void cleanupDampedRate(CcyPair ccyPair) {
    }

    public void scheduleRefreshDampedSpotRateTask(DampedSpotRate dampedSpotRate) {
        throw new UnsupportedOperationException("DampedSpotRateCalculator.scheduleRefreshDampedSpotRateTask");
    }
}
