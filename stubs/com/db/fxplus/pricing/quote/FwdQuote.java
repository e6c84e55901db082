/* Stand-in for the trading platform's forward quote: one tenor of a quote set, holding its points leg. */
package com.db.fxplus.pricing.quote;

import java.io.Serializable;

public class FwdQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PointsLeg pointsLeg;

    public FwdQuote(PointsLeg pointsLeg) {
        this.pointsLeg = pointsLeg;
    }

    /** May be null. */
    public PointsLeg getPointsLeg() {
        return pointsLeg;
    }

    public String toString() {
        return "FwdQuote[" + pointsLeg + "]";
    }
}
