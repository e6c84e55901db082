/* Stand-in for the trading platform's currency pair conventions: the pair code and its price precisions. */
package com.db.fxplus.pricing.quote;

import java.io.Serializable;

public class CcyPairData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ccyPair;

    private final int spotPriceDecimals;

    private final int spotTickSize;

    private final int forwardPointsDecimals;

    private final int forwardPointsTickSize;

    private final int outrightPriceDecimals;

    /**
     * Tick sizes are exponents: a spot tick size of 4 means one pip is 10^-4, and a forward points
     * tick size of 4 means one forward point is 10^-4 of the rate.
     */
    public CcyPairData(String ccyPair, int spotPriceDecimals, int spotTickSize,
            int forwardPointsDecimals, int forwardPointsTickSize, int outrightPriceDecimals) {
        this.ccyPair = ccyPair;
        this.spotPriceDecimals = spotPriceDecimals;
        this.spotTickSize = spotTickSize;
        this.forwardPointsDecimals = forwardPointsDecimals;
        this.forwardPointsTickSize = forwardPointsTickSize;
        this.outrightPriceDecimals = outrightPriceDecimals;
    }

    /** The 6-letter code, base currency first, e.g. "EURUSD". */
    public String getCcyPair() {
        return ccyPair;
    }

    public int getSpotPriceDecimals() {
        return spotPriceDecimals;
    }

    public int getSpotTickSize() {
        return spotTickSize;
    }

    public int getForwardPointsDecimals() {
        return forwardPointsDecimals;
    }

    public int getForwardPointsTickSize() {
        return forwardPointsTickSize;
    }

    public int getOutrightPriceDecimals() {
        return outrightPriceDecimals;
    }

    public String toString() {
        return ccyPair + "[spotDecimals=" + spotPriceDecimals + ", spotTick=" + spotTickSize
                + ", fwdDecimals=" + forwardPointsDecimals + ", fwdTick=" + forwardPointsTickSize
                + ", outrightDecimals=" + outrightPriceDecimals + "]";
    }
}
