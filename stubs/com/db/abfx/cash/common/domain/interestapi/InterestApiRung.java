/* Stand-in for the trading platform's interest API rung: a Reflex interest rung (rates, base-currency limits, tradability per side) plus interpolation data. */
package com.db.abfx.cash.common.domain.interestapi;

import com.db.reflex.interestapi.InterestRung;

public class InterestApiRung {

    private InterestRung interestRung;
    private boolean interpolated;
    private int numberOfInterpolatedRungs;

    public void setInterestRung(InterestRung interestRung) {
        this.interestRung = interestRung;
    }

    public void setInterpolated(boolean interpolated) {
        this.interpolated = interpolated;
    }

    /** How many stack rungs an interpolated rung was priced from; 0 for a stack rung. */
    public int getNumberOfInterpolatedRungs() {
        return numberOfInterpolatedRungs;
    }

    void setNumberOfInterpolatedRungs(int n) {
        this.numberOfInterpolatedRungs = n;
    }

    public double getBidRate() {
        return interestRung.getBidRate();
    }

    public void setBidRate(double rate) {
        interestRung.setBidRate(rate);
    }

    public double getAskRate() {
        return interestRung.getAskRate();
    }

    public void setAskRate(double rate) {
        interestRung.setAskRate(rate);
    }

    public double getBidLimit() {
        return interestRung.getBidLimit();
    }

    public void setBidLimit(double limit) {
        interestRung.setBidLimit(limit);
    }

    public double getAskLimit() {
        return interestRung.getAskLimit();
    }

    public void setAskLimit(double limit) {
        interestRung.setAskLimit(limit);
    }

    public boolean isBidTradable() {
        return interestRung.isBidTradable();
    }

    public void setBidTradable(boolean tradable) {
        interestRung.setBidTradable(tradable);
    }

    public boolean isAskTradable() {
        return interestRung.isAskTradable();
    }

    public void setAskTradable(boolean tradable) {
        interestRung.setAskTradable(tradable);
    }

    /** A copy over a new Reflex rung, so changing it leaves this one untouched. */
    InterestApiRung copy() {
        InterestApiRung c = new InterestApiRung();
        c.setInterestRung(new InterestRung());
        c.setBidRate(getBidRate());
        c.setAskRate(getAskRate());
        c.setBidLimit(getBidLimit());
        c.setAskLimit(getAskLimit());
        c.setBidTradable(isBidTradable());
        c.setAskTradable(isAskTradable());
        c.interpolated = interpolated;
        c.numberOfInterpolatedRungs = numberOfInterpolatedRungs;
        return c;
    }

    public String toString() {
        return "InterestApiRung[" + interestRung + (interpolated ? " interpolated from " + numberOfInterpolatedRungs : "") + "]";
    }
}
