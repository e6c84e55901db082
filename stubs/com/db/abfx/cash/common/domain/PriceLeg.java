/* Stand-in for the trading platform's price leg: trader spot, markups and swap points per side, mid, amount, tenor/value date and booking routing; sales and outright rates are computed from them. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;

/**
 * Markups are widenings: a sales BID is the trader BID minus the markups, a sales ASK the trader
 * ASK plus them (a negative markup narrows). Swap points are in rate units (e.g. 0.0012), and an
 * outright rate is spot plus points of the same side.
 */
public class PriceLeg implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private double[] traderSpot = new double[2];
    private double[] unroundedTraderSpot = new double[2];
    private double[] salesSpotMarkup = new double[2];
    private double[] wlcSpotMarkup = new double[2];
    private double[] traderSwapPoints = new double[2];
    private double[] salesSwapPointsMarkup = new double[2];
    private double midSpot;
    private double amount;
    private String tenor;
    private FinDate valueDate;
    private boolean usingOppositeSpotSide;
    private String area;
    private String portfolio;
    private String reflexDealer;

    private static int i(MarketSide side) {
        return side == MarketSide.BID ? 0 : 1;
    }

    /** -1 for BID, +1 for ASK: the direction a markup moves the rate. */
    private static double widen(MarketSide side) {
        return side == MarketSide.BID ? -1.0 : 1.0;
    }

    public double getTraderSpot(MarketSide side) {
        return traderSpot[i(side)];
    }

    public void setTraderSpot(double rate, MarketSide side) {
        traderSpot[i(side)] = rate;
    }

    /** The trader spot before rounding; kept for booking, pricing reads the trader spot. */
    public void setUnroundedTraderSpot(double rate, MarketSide side) {
        unroundedTraderSpot[i(side)] = rate;
    }

    public double getSalesSpotMarkup(MarketSide side) {
        return salesSpotMarkup[i(side)];
    }

    public void setSalesSpotMarkup(double markup, MarketSide side) {
        salesSpotMarkup[i(side)] = markup;
    }

    public double getWlcSpotMarkup(MarketSide side) {
        return wlcSpotMarkup[i(side)];
    }

    public void setWlcSpotMarkup(double markup, MarketSide side) {
        wlcSpotMarkup[i(side)] = markup;
    }

    /** Trader spot widened by the white-label and sales markups. */
    public double getSalesSpot(MarketSide side) {
        int k = i(side);
        return traderSpot[k] + widen(side) * (wlcSpotMarkup[k] + salesSpotMarkup[k]);
    }

    public double getTraderSwapPoints(MarketSide side) {
        return traderSwapPoints[i(side)];
    }

    public void setTraderSwapPoints(double points, MarketSide side) {
        traderSwapPoints[i(side)] = points;
    }

    public double getSalesSwapPointsMarkup(MarketSide side) {
        return salesSwapPointsMarkup[i(side)];
    }

    public void setSalesSwapPointsMarkup(double markup, MarketSide side) {
        salesSwapPointsMarkup[i(side)] = markup;
    }

    /** Trader swap points widened by the sales swap points markup. */
    public double getSalesSwapPoints(MarketSide side) {
        int k = i(side);
        return traderSwapPoints[k] + widen(side) * salesSwapPointsMarkup[k];
    }

    public double getTraderOutright(MarketSide side) {
        return getTraderSpot(side) + getTraderSwapPoints(side);
    }

    public double getSalesOutright(MarketSide side) {
        return getSalesSpot(side) + getSalesSwapPoints(side);
    }

    public double getMidSpot() {
        return midSpot;
    }

    public void setMidSpot(double midSpot) {
        this.midSpot = midSpot;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isTenorSpecified() {
        return tenor != null && tenor.length() > 0;
    }

    /** The tenor mnemonic, null when the leg is dated. */
    public String getTenor() {
        return tenor;
    }

    public void setTenor(String mnemonic) {
        this.tenor = mnemonic;
    }

    public FinDate getValueDate() {
        return valueDate;
    }

    public void setValueDate(FinDate valueDate) {
        this.valueDate = valueDate;
    }

    public void clearTenorAndValueDate() {
        tenor = null;
        valueDate = null;
    }

    public boolean isUsingOppositeSpotSide() {
        return usingOppositeSpotSide;
    }

    public void setUsingOppositeSpotSide(boolean usingOppositeSpotSide) {
        this.usingOppositeSpotSide = usingOppositeSpotSide;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(String portfolio) {
        this.portfolio = portfolio;
    }

    public String getReflexDealer() {
        return reflexDealer;
    }

    public void setReflexDealer(String reflexDealer) {
        this.reflexDealer = reflexDealer;
    }

    /** A deep copy: changing the copy leaves this leg unchanged. */
    public Object clone() {
        try {
            PriceLeg c = (PriceLeg) super.clone();
            c.traderSpot = (double[]) traderSpot.clone();
            c.unroundedTraderSpot = (double[]) unroundedTraderSpot.clone();
            c.salesSpotMarkup = (double[]) salesSpotMarkup.clone();
            c.wlcSpotMarkup = (double[]) wlcSpotMarkup.clone();
            c.traderSwapPoints = (double[]) traderSwapPoints.clone();
            c.salesSwapPointsMarkup = (double[]) salesSwapPointsMarkup.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString() {
        return "PriceLeg[tenor=" + tenor + " valueDate=" + valueDate + " amount=" + amount + " traderSpot="
                + traderSpot[0] + "/" + traderSpot[1] + " unrounded=" + unroundedTraderSpot[0] + "/" + unroundedTraderSpot[1]
                + " salesSpot=" + getSalesSpot(MarketSide.BID) + "/" + getSalesSpot(MarketSide.ASK) + " mid=" + midSpot
                + " traderPoints=" + traderSwapPoints[0] + "/" + traderSwapPoints[1] + " salesPoints="
                + getSalesSwapPoints(MarketSide.BID) + "/" + getSalesSwapPoints(MarketSide.ASK)
                + (usingOppositeSpotSide ? " oppositeSpotSide" : "") + " routing=" + reflexDealer + "/" + area + "/"
                + portfolio + "]";
    }
}
