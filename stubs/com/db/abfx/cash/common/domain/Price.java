/* Stand-in for the trading platform's price: product, pair, client, amount currency, spot/outright/swap legs, validity and tradability per side, client-rate overrides, precision settings, liquidity and the rate components it was priced from. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

/**
 * Precision: spot prices have traderSpotDecimals + salesExtraDecimals (+ wlcExtraDecimals when the
 * white-label spread is applied) decimals; a forward pip is 10^-fwdTickSize and outright prices
 * have fwdTickSize + fwdPointsDecimals decimals. A new price is valid and tradable on both sides
 * until marked otherwise.
 */
public class Price implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Product product;
    private CcyPair ccyPair;
    private Ccy amountCcy;
    private ClientPK clientPK;
    private PriceLeg spotLeg;
    private PriceLeg outrightLeg;
    private PriceLeg nearSwapLeg;
    private PriceLeg farSwapLeg;

    private boolean valid = true;
    private String invalidityReason;
    private boolean[] tradable = { true, true };
    private boolean markupOverridden;
    private boolean[] rateOverridden = new boolean[2];
    private double[] overriddenClientRate = new double[2];
    private boolean corePrice;

    private int spotTicksize;
    private int traderSpotDecimals;
    private int salesExtraDecimals;
    private int wlcExtraDecimals;
    private boolean wlcSpreadApplied;
    private double reflexSpotRounding;
    private int fwdTickSize;
    private int fwdPointsDecimals;

    private SpotLiquidity spotLiquidity;
    private FwdLiquidity fwdLiquidity;
    private QuoteSet quoteSet;
    private RateComponents rateComponents;
    private PriceStack priceStack;
    private String spotRateId;
    private String shadeId;
    private long clientPriceReceivedTimestamp;
    private long clientTradeRequestedTimestamp;

    private static int i(MarketSide side) {
        return side == MarketSide.BID ? 0 : 1;
    }

    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public boolean isSpot() { return product == Product.SPOT; }
    public CcyPair getCcyPair() { return ccyPair; }
    public void setCcyPair(CcyPair ccyPair) { this.ccyPair = ccyPair; }
    public Ccy getAmountCcy() { return amountCcy; }
    public void setAmountCcy(Ccy amountCcy) { this.amountCcy = amountCcy; }
    public ClientPK getClientPK() { return clientPK; }
    public void setClientPK(ClientPK clientPK) { this.clientPK = clientPK; }
    public void setCorePrice(boolean corePrice) { this.corePrice = corePrice; }

    public PriceLeg getSpotLeg() { return spotLeg; }
    public void setSpotLeg(PriceLeg leg) { this.spotLeg = leg; }
    public PriceLeg getOutrightLeg() { return outrightLeg; }
    public void setOutrightLeg(PriceLeg leg) { this.outrightLeg = leg; }
    public PriceLeg getNearSwapLeg() { return nearSwapLeg; }
    public void setNearSwapLeg(PriceLeg leg) { this.nearSwapLeg = leg; }
    public PriceLeg getFarSwapLeg() { return farSwapLeg; }
    public void setFarSwapLeg(PriceLeg leg) { this.farSwapLeg = leg; }

    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    public String getInvalidityReason() { return invalidityReason; }
    public void setInvalidityReason(String reason) { this.invalidityReason = reason; }

    public void setInvalid(String reason) {
        valid = false;
        invalidityReason = reason;
    }

    public boolean isTradable(MarketSide side) { return tradable[i(side)]; }
    public void setTradable(boolean tradable, MarketSide side) { this.tradable[i(side)] = tradable; }
    public boolean isMarkupOverridden() { return markupOverridden; }
    public void setMarkupOverridden(boolean overridden) { this.markupOverridden = overridden; }

    /* ---------------- client rate overrides ---------------- */

    public boolean isRateOverridden(MarketSide side) {
        return rateOverridden[i(side)];
    }

    public void setOverriddenClientRate(double rate, MarketSide side) {
        rateOverridden[i(side)] = true;
        overriddenClientRate[i(side)] = rate;
    }

    public double getOverriddenClientRate(MarketSide side) {
        return overriddenClientRate[i(side)];
    }

    /**
     * The points inside an overridden rate: the leg's sales points for that quote side (the near
     * leg of a swap quotes points from the opposite side); 0 for spot.
     */
    public double getOverriddenSwapPoints(MarketSide side) {
        if (product == Product.OUTRIGHT) return outrightLeg.getSalesSwapPoints(side);
        if (product == Product.SWAP) return nearSwapLeg.getSalesSwapPoints(side.invert());
        return 0.0;
    }

    /** The spot inside an overridden rate: the client rate less its points. */
    public double getOverriddenSpotRate(MarketSide side) {
        return getOverriddenClientRate(side) - getOverriddenSwapPoints(side);
    }

    /** Whether the rate is a whole number of the price's rounding steps (booking rounding for spot). */
    public boolean isClientRateRounded(double rate) {
        double step = product == Product.SPOT ? getBookingTraderRounding() : getOutrightRounding();
        double steps = rate / step;
        return Math.abs(steps - Math.rint(steps)) < 1e-6;
    }

    /* ---------------- precision ---------------- */

    public int getSpotTicksize() { return spotTicksize; }
    public void setSpotTicksize(int ticksize) { this.spotTicksize = ticksize; }
    public int getTraderSpotDecimals() { return traderSpotDecimals; }
    public void setTraderSpotDecimals(int decimals) { this.traderSpotDecimals = decimals; }
    public int getSalesExtraDecimals() { return salesExtraDecimals; }
    public void setSalesExtraDecimals(int decimals) { this.salesExtraDecimals = decimals; }
    public int getWlcExtraDecimals() { return wlcExtraDecimals; }
    public void setWlcExtraDecimals(int decimals) { this.wlcExtraDecimals = decimals; }
    public boolean isWlcSpreadApplied() { return wlcSpreadApplied; }
    public void setWlcSpreadApplied(boolean applied) { this.wlcSpreadApplied = applied; }
    public double getReflexSpotRounding() { return reflexSpotRounding; }
    public void setReflexSpotRounding(double rounding) { this.reflexSpotRounding = rounding; }
    public int getFwdTickSize() { return fwdTickSize; }
    public void setFwdTickSize(int tickSize) { this.fwdTickSize = tickSize; }
    public int getFwdPointsDecimals() { return fwdPointsDecimals; }
    public void setFwdPointsDecimals(int decimals) { this.fwdPointsDecimals = decimals; }

    /** Decimals of client spot prices. */
    public int getSpotDecimals() {
        return traderSpotDecimals + salesExtraDecimals + (wlcSpreadApplied ? wlcExtraDecimals : 0);
    }

    public int getOutrightPriceDecimals() {
        return fwdTickSize + fwdPointsDecimals;
    }

    /** The value of one forward point, e.g. 0.0001 for a tick size of 4. */
    public double getFwdPipFactor() {
        return Math.pow(10, -fwdTickSize);
    }

    /** The Reflex spot rounding step, or one trader spot decimal when none is set. */
    public double getSpotRounding() {
        return reflexSpotRounding > 0 ? reflexSpotRounding : Math.pow(10, -traderSpotDecimals);
    }

    /** Step a spot client rate is booked at: one client spot decimal. */
    public double getBookingTraderRounding() {
        return Math.pow(10, -getSpotDecimals());
    }

    public double getOutrightRounding() {
        return Math.pow(10, -getOutrightPriceDecimals());
    }

    /** From the pair's price config, else the currency's ISO fraction digits. */
    public int getAmountDecimals(Ccy ccy) {
        if (rateComponents != null && rateComponents.getPriceConfig() != null) {
            return rateComponents.getPriceConfig().getAmountDecimals(ccy);
        }
        return java.util.Currency.getInstance(ccy.getCode()).getDefaultFractionDigits();
    }

    /* ---------------- swaps ---------------- */

    /** An even swap: near and far amounts are the same. */
    public boolean isRoundSwap() {
        return product == Product.SWAP && nearSwapLeg.getAmount() == farSwapLeg.getAmount();
    }

    /**
     * A swap whose amounts differ so that the counter-currency flows of the legs offset at the mid
     * outright rates.
     */
    public boolean isZeroNpvSwap() {
        if (product != Product.SWAP || isRoundSwap()) return false;
        double nearRate = midOutright(nearSwapLeg);
        double farRate = midOutright(farSwapLeg);
        boolean base = amountCcy == null || amountCcy.equals(ccyPair.getBaseCcy());
        double nearCounter = base ? nearSwapLeg.getAmount() * nearRate : nearSwapLeg.getAmount() / nearRate;
        double farCounter = base ? farSwapLeg.getAmount() * farRate : farSwapLeg.getAmount() / farRate;
        return Math.abs(nearCounter - farCounter) < 1.0;
    }

    private static double midOutright(PriceLeg leg) {
        return leg.getMidSpot() + (leg.getTraderSwapPoints(MarketSide.BID) + leg.getTraderSwapPoints(MarketSide.ASK)) / 2.0;
    }

    /** Whether the amount is in yen. */
    public boolean isYenTrade() {
        return amountCcy != null && "JPY".equals(amountCcy.getCode());
    }

    /**
     * Swap points of a swap quoted on the side: far points of that side less near points of the
     * opposite side. For an outright, the outright points.
     */
    public double getSwapPoints(MarketSide side) {
        if (product == Product.SWAP) {
            return farSwapLeg.getSalesSwapPoints(side) - nearSwapLeg.getSalesSwapPoints(side.invert());
        }
        return outrightLeg != null ? outrightLeg.getSalesSwapPoints(side) : 0.0;
    }

    public double getTraderSwapPoints(MarketSide side) {
        if (product == Product.SWAP) {
            return farSwapLeg.getTraderSwapPoints(side) - nearSwapLeg.getTraderSwapPoints(side.invert());
        }
        return outrightLeg != null ? outrightLeg.getTraderSwapPoints(side) : 0.0;
    }

    /* ---------------- components, liquidity, ids ---------------- */

    public SpotLiquidity getSpotLiquidity() { return spotLiquidity; }
    public void setSpotLiquidity(SpotLiquidity liquidity) { this.spotLiquidity = liquidity; }
    public FwdLiquidity getFwdLiquidity() { return fwdLiquidity; }
    public void setFwdLiquidity(FwdLiquidity liquidity) { this.fwdLiquidity = liquidity; }
    public QuoteSet getQuoteSet() { return quoteSet; }
    public void setQuoteSet(QuoteSet quoteSet) { this.quoteSet = quoteSet; }
    public RateComponents getRateComponents() { return rateComponents; }
    public void setRateComponents(RateComponents rc) { this.rateComponents = rc; }
    public PriceStack getPriceStack() { return priceStack; }
    public void setPriceStack(PriceStack priceStack) { this.priceStack = priceStack; }
    public String getSpotRateId() { return spotRateId; }
    public void setSpotRateId(String id) { this.spotRateId = id; }
    public String getShadeId() { return shadeId; }
    public void setShadeId(String id) { this.shadeId = id; }
    public long getClientPriceReceivedTimestamp() { return clientPriceReceivedTimestamp; }
    public void setClientPriceReceivedTimestamp(long ts) { this.clientPriceReceivedTimestamp = ts; }
    public void setClientTradeRequestedTimestamp(long ts) { this.clientTradeRequestedTimestamp = ts; }

    /** Id of the forward quote set the price was built from, null when there is none. */
    public String getFwdQuoteSetId() {
        return quoteSet != null ? quoteSet.getId() : null;
    }

    /** Copies legs and per-side state; liquidity, components and quote set stay shared. */
    public Object clone() {
        try {
            Price c = (Price) super.clone();
            c.spotLeg = spotLeg != null ? (PriceLeg) spotLeg.clone() : null;
            c.outrightLeg = outrightLeg != null ? (PriceLeg) outrightLeg.clone() : null;
            c.nearSwapLeg = nearSwapLeg != null ? (PriceLeg) nearSwapLeg.clone() : null;
            c.farSwapLeg = farSwapLeg != null ? (PriceLeg) farSwapLeg.clone() : null;
            c.tradable = (boolean[]) tradable.clone();
            c.rateOverridden = (boolean[]) rateOverridden.clone();
            c.overriddenClientRate = (double[]) overriddenClientRate.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer("Price[");
        s.append(product).append(' ').append(ccyPair).append(" amountCcy=").append(amountCcy).append(" client=").append(clientPK);
        s.append(valid ? " valid" : " invalid(" + invalidityReason + ")");
        s.append(" tradable=").append(tradable[0]).append('/').append(tradable[1]);
        if (rateOverridden[0]) s.append(" overriddenBid=").append(overriddenClientRate[0]);
        if (rateOverridden[1]) s.append(" overriddenAsk=").append(overriddenClientRate[1]);
        if (corePrice) s.append(" core");
        s.append(" spotRateId=").append(spotRateId).append(" shadeId=").append(shadeId);
        if (spotLeg != null) s.append(" spot=").append(spotLeg);
        if (outrightLeg != null) s.append(" outright=").append(outrightLeg);
        if (nearSwapLeg != null) s.append(" near=").append(nearSwapLeg);
        if (farSwapLeg != null) s.append(" far=").append(farSwapLeg);
        return s.append(']').toString();
    }
}
