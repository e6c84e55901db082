/* Stand-in for the trading platform's forward points leg: tenor, maturity, bid/ask points and their tradability. */
package com.db.fxplus.pricing.quote;

import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;

public class PointsLeg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tenorId;
    private final MaturityDate maturityDate;
    private final double bidPoints;
    private final double askPoints;
    private final boolean bidTradable;
    private final boolean askTradable;
    private final double beforeSpotAdjustedBidPoints;
    private final double beforeSpotAdjustedAskPoints;
    private final boolean beforeSpotAdjustedBidPointsTradable;
    private final boolean beforeSpotAdjustedAskPointsTradable;
    private final String routingInfo;

    /**
     * Points are raw forward points (multiply by the pair's pip factor for a rate difference); the
     * "before spot adjusted" points are the points before any adjustment for the spot date.
     */
    public PointsLeg(String tenorId, MaturityDate maturityDate, double bidPoints, double askPoints,
            boolean bidTradable, boolean askTradable, double beforeSpotAdjustedBidPoints,
            double beforeSpotAdjustedAskPoints, boolean beforeSpotAdjustedBidPointsTradable,
            boolean beforeSpotAdjustedAskPointsTradable, String routingInfo) {
        this.tenorId = tenorId;
        this.maturityDate = maturityDate;
        this.bidPoints = bidPoints;
        this.askPoints = askPoints;
        this.bidTradable = bidTradable;
        this.askTradable = askTradable;
        this.beforeSpotAdjustedBidPoints = beforeSpotAdjustedBidPoints;
        this.beforeSpotAdjustedAskPoints = beforeSpotAdjustedAskPoints;
        this.beforeSpotAdjustedBidPointsTradable = beforeSpotAdjustedBidPointsTradable;
        this.beforeSpotAdjustedAskPointsTradable = beforeSpotAdjustedAskPointsTradable;
        this.routingInfo = routingInfo;
    }

    public String getTenorId() {
        return tenorId;
    }

    public MaturityDate getMaturityDate() {
        return maturityDate;
    }

    public double getBidPoints() {
        return bidPoints;
    }

    public double getAskPoints() {
        return askPoints;
    }

    public boolean isBidTradable() {
        return bidTradable;
    }

    public boolean isAskTradable() {
        return askTradable;
    }

    public double getBeforeSpotAdjustedBidPoints() {
        return beforeSpotAdjustedBidPoints;
    }

    public double getBeforeSpotAdjustedAskPoints() {
        return beforeSpotAdjustedAskPoints;
    }

    public boolean isBeforeSpotAdjustedBidPointsTradable() {
        return beforeSpotAdjustedBidPointsTradable;
    }

    public boolean isBeforeSpotAdjustedAskPointsTradable() {
        return beforeSpotAdjustedAskPointsTradable;
    }

    public String getRoutingInfo() {
        return routingInfo;
    }

    public String toString() {
        return "PointsLeg[tenor=" + tenorId + ", maturity=" + maturityDate + ", bid=" + bidPoints
                + ", ask=" + askPoints + ", bidTradable=" + bidTradable + ", askTradable=" + askTradable
                + ", bsaBid=" + beforeSpotAdjustedBidPoints + ", bsaAsk=" + beforeSpotAdjustedAskPoints
                + ", bsaBidTradable=" + beforeSpotAdjustedBidPointsTradable
                + ", bsaAskTradable=" + beforeSpotAdjustedAskPointsTradable + ", routing=" + routingInfo + "]";
    }
}
