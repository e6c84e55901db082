/* Stand-in for the trading platform's interest stack of a pair: the priced interest rungs with the ids, precision and value date of the rate components they came from, plus liquidity capping and amount interpolation. */
package com.db.abfx.cash.common.domain.interestapi;

import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.reflex.interestapi.InterestRung;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;

/**
 * Rung limits are base-currency amounts: the amount tradable at that rung's rate. Rungs are
 * ordered by increasing limit.
 */
public class InterestStack implements Cloneable {

    private CcyPair ccyPair;
    private InterestApiRung[] interestApiRungs = new InterestApiRung[0];
    private boolean valid;
    private boolean tradeable;
    private String basePositionId;
    private String quotedPositionId;
    private String shadeId;
    private String spotRateId;
    private long calculatedTimestamp;
    private int spotPriceDecimals;
    private double spotPriceRounding;
    private int spotTickSize;
    private FinDate valueDate;
    private double midSpot;

    /**
     * Takes pair, ids, precision, value date, mid spot, validity and tradeability from the
     * snapshot. The stack is valid when the snapshot is, and tradeable when its spot price is too.
     */
    public void snapshotRateComponentsData(RateComponents rc) {
        ccyPair = rc.getCcyPair();
        PriceConfig config = rc.getPriceConfig();
        BaseSpotRate rate = rc.getBaseSpotRate();
        valid = rc.isValid();
        spotRateId = rate != null ? rate.getUniqueId() : "";
        shadeId = rc.getShade().getUniqueId();
        basePositionId = rc.getBaseCcyPosition() != null ? rc.getBaseCcyPosition().getUniqueId() : "";
        quotedPositionId = rc.getQuotedCcyPosition() != null ? rc.getQuotedCcyPosition().getUniqueId() : "";
        if (config != null) {
            spotPriceDecimals = config.getSpotDecimals();
            spotPriceRounding = config.getSpotRounding() / 100.0;
            spotTickSize = config.getSpotTicksize();
            valueDate = config.getSpotDate();
        }
        ReflexSpotPrice spot = rate != null ? rate.getReflexSpotPrice() : null;
        midSpot = spot != null ? (spot.getBid() + spot.getAsk()) / 2.0 : 0.0;
        tradeable = valid && spot != null && spot.isTradeable();
    }

    /** A copy whose rungs can be changed without touching this stack's. */
    public Object clone() throws CloneNotSupportedException {
        InterestStack c = (InterestStack) super.clone();
        c.interestApiRungs = new InterestApiRung[interestApiRungs.length];
        for (int i = 0; i < interestApiRungs.length; i++) {
            c.interestApiRungs[i] = interestApiRungs[i].copy();
        }
        return c;
    }

    /**
     * Caps every rung limit at the client's available liquidity; a side left with no amount is
     * no longer tradable.
     */
    public void useLiqudity(SpotLiquidity liquidity) {
        double bidAvailable = liquidity.getLiquidityAvailable(MarketSide.BID);
        double askAvailable = liquidity.getLiquidityAvailable(MarketSide.ASK);
        for (int i = 0; i < interestApiRungs.length; i++) {
            InterestApiRung r = interestApiRungs[i];
            r.setBidLimit(Math.min(r.getBidLimit(), bidAvailable));
            r.setAskLimit(Math.min(r.getAskLimit(), askAvailable));
            r.setBidTradable(r.isBidTradable() && r.getBidLimit() > 0);
            r.setAskTradable(r.isAskTradable() && r.getAskLimit() > 0);
        }
    }

    private static double limit(InterestApiRung r, MarketSide side) {
        return side == MarketSide.BID ? r.getBidLimit() : r.getAskLimit();
    }

    private static double rate(InterestApiRung r, MarketSide side) {
        return side == MarketSide.BID ? r.getBidRate() : r.getAskRate();
    }

    private static boolean tradable(InterestApiRung r, MarketSide side) {
        return side == MarketSide.BID ? r.isBidTradable() : r.isAskTradable();
    }

    /** The largest amount, in base currency, tradable on the side: the biggest tradable rung limit. */
    public double getLiquidityLimit(MarketSide side) {
        double max = 0.0;
        for (int i = 0; i < interestApiRungs.length; i++) {
            if (tradable(interestApiRungs[i], side)) max = Math.max(max, limit(interestApiRungs[i], side));
        }
        return max;
    }

    public double getLiquidityLimit(int rungNumber, MarketSide side) {
        return limit(interestApiRungs[rungNumber], side);
    }

    /** The side's liquidity limit in the given currency; quoted-currency amounts use the mid spot. */
    public double getLiquidityLimit(MarketSide side, Ccy ccy) {
        double base = getLiquidityLimit(side);
        return ccy.equals(ccyPair.getBaseCcy()) ? base : base * getMidSpot();
    }

    /**
     * A rung for the amount: each side's rate is interpolated linearly by amount between the two
     * rungs around it (the first rung's rate below it). An amount above the top tradable rung gives
     * an untradable side.
     */
    public InterestApiRung getInterpolatedRung(double amount, Ccy amountCcy) {
        double baseAmount = amountCcy.equals(ccyPair.getBaseCcy()) ? amount : amount / getMidSpot();
        InterestApiRung result = new InterestApiRung();
        result.setInterestRung(new InterestRung());
        result.setInterpolated(true);
        int bidRungs = interpolate(result, MarketSide.BID, baseAmount);
        int askRungs = interpolate(result, MarketSide.ASK, baseAmount);
        result.setNumberOfInterpolatedRungs(Math.max(bidRungs, askRungs));
        return result;
    }

    /** Fills one side of the rung and returns how many stack rungs it spans. */
    private int interpolate(InterestApiRung result, MarketSide side, double baseAmount) {
        double prevLimit = 0.0;
        double prevRate = 0.0;
        int used = 0;
        for (int i = 0; i < interestApiRungs.length; i++) {
            InterestApiRung r = interestApiRungs[i];
            if (!tradable(r, side)) continue;
            used++;
            double lim = limit(r, side);
            double rt = rate(r, side);
            if (baseAmount <= lim) {
                double value = used == 1 || lim <= prevLimit ? rt
                        : prevRate + (rt - prevRate) * (baseAmount - prevLimit) / (lim - prevLimit);
                set(result, side, value, baseAmount, true);
                return used;
            }
            prevLimit = lim;
            prevRate = rt;
        }
        set(result, side, prevRate, baseAmount, false);
        return used;
    }

    private static void set(InterestApiRung r, MarketSide side, double rate, double limit, boolean tradable) {
        if (side == MarketSide.BID) {
            r.setBidRate(rate);
            r.setBidLimit(limit);
            r.setBidTradable(tradable);
        } else {
            r.setAskRate(rate);
            r.setAskLimit(limit);
            r.setAskTradable(tradable);
        }
    }

    /** Client prices carry the spot price decimals. */
    public int getClientPriceDecimals() {
        return spotPriceDecimals;
    }

    /** The spot rounding, or one unit of the last client price decimal when none is set. */
    public double getClientPriceRounding() {
        return spotPriceRounding > 0 ? spotPriceRounding : Math.pow(10, -spotPriceDecimals);
    }

    public CcyPair getCcyPair() { return ccyPair; }
    public void setCcyPair(CcyPair ccyPair) { this.ccyPair = ccyPair; }
    public InterestApiRung[] getInterestApiRungs() { return interestApiRungs; }
    public void setInterestApiRungs(InterestApiRung[] rungs) { this.interestApiRungs = rungs; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    public boolean isTradeable() { return tradeable; }
    public void setTradeable(boolean tradeable) { this.tradeable = tradeable; }
    public String getBasePositionId() { return basePositionId; }
    public void setBasePositionId(String id) { this.basePositionId = id; }
    public String getQuotedPositionId() { return quotedPositionId; }
    public void setQuotedPositionId(String id) { this.quotedPositionId = id; }
    public String getShadeId() { return shadeId; }
    public void setShadeId(String id) { this.shadeId = id; }
    public String getSpotRateId() { return spotRateId; }
    public void setSpotRateId(String id) { this.spotRateId = id; }
    public long getCalculatedTimestamp() { return calculatedTimestamp; }
    public void setCalculatedTimestamp(long timestamp) { this.calculatedTimestamp = timestamp; }
    public int getSpotPriceDecimals() { return spotPriceDecimals; }
    public void setSpotPriceDecimals(int decimals) { this.spotPriceDecimals = decimals; }
    public double getSpotPriceRounding() { return spotPriceRounding; }
    public void setSpotPriceRounding(double rounding) { this.spotPriceRounding = rounding; }
    public int getSpotTickSize() { return spotTickSize; }
    public void setSpotTickSize(int tickSize) { this.spotTickSize = tickSize; }
    public FinDate getValueDate() { return valueDate; }
    public void setValueDate(FinDate valueDate) { this.valueDate = valueDate; }

    /** The snapshot's mid spot; a stack built from rungs alone uses the middle of its first rung. */
    public double getMidSpot() {
        if (midSpot > 0 || interestApiRungs.length == 0) return midSpot;
        return (interestApiRungs[0].getBidRate() + interestApiRungs[0].getAskRate()) / 2.0;
    }

    public String toString() {
        return "InterestStack[" + ccyPair + (valid ? "" : " invalid") + (tradeable ? "" : " untradeable") + " spotRate="
                + spotRateId + " shade=" + shadeId + " rungs=" + java.util.Arrays.asList(interestApiRungs) + "]";
    }
}
