/* Stand-in for the trading platform's damped spot rate of a pair: wraps the Reflex laddered damped rate. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.reflex.damping.LadderedDampedSpotRate;
import com.db.tradingplus.common.domain.CcyPair;

public class DampedSpotRate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CcyPair ccyPair;
    private final LadderedDampedSpotRate ladderedDampedSpotRate;

    public DampedSpotRate(CcyPair ccyPair, LadderedDampedSpotRate ladderedDampedSpotRate) {
        this.ccyPair = ccyPair;
        this.ladderedDampedSpotRate = ladderedDampedSpotRate;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public LadderedDampedSpotRate getLadderedDampedSpotRate() {
        return ladderedDampedSpotRate;
    }

    public String toString() {
        return "DampedSpotRate[" + ccyPair + " " + ladderedDampedSpotRate + "]";
    }
}
