/* Stand-in for the trading platform's damped spot rate transfer object, as the server sends it in a price components snapshot. */
package com.db.abfx.cash.client.domain;

import java.io.Serializable;

import com.db.reflex.damping.LadderedDampedSpotRate;
import com.db.tradingplus.common.domain.CcyPair;

public class DampedSpotRateTO implements Serializable {

    private static final long serialVersionUID = 1L;

    final CcyPair ccyPair;
    final LadderedDampedSpotRate ladderedDampedSpotRate;

    public DampedSpotRateTO(CcyPair ccyPair, LadderedDampedSpotRate ladderedDampedSpotRate) {
        this.ccyPair = ccyPair;
        this.ladderedDampedSpotRate = ladderedDampedSpotRate;
    }
}
