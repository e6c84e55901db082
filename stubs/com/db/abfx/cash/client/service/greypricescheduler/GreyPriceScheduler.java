/* Stand-in for the client's grey (stale) price scheduler; the stale-rate timers belong to server-fed pricing, not supported here. */
package com.db.abfx.cash.client.service.greypricescheduler;

import com.db.tradingplus.common.domain.CcyPair;

public class GreyPriceScheduler {

    public void reschedule(CcyPair ccyPair) {
        throw new UnsupportedOperationException("GreyPriceScheduler.reschedule");
    }
}
