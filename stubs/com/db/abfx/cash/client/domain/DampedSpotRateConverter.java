/* Stand-in for the trading platform's damped spot rate converter: copies a transfer object into the domain object. */
package com.db.abfx.cash.client.domain;

import com.db.abfx.cash.common.domain.DampedSpotRate;

public class DampedSpotRateConverter {

    public static DampedSpotRate convertDampedSpotRateTO(DampedSpotRateTO to) {
        return new DampedSpotRate(to.ccyPair, to.ladderedDampedSpotRate);
    }
}
