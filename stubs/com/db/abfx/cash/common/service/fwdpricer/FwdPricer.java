/*
 * Stand-in for the platform's forward pricer: dates the spot, outright or swap legs of a price (a
 * tenor through the "TenorCalculator") and gives each the trader swap points of its date, interpolated
 * linearly by day between the forward quotes of the price's quote set, spot counting as 0 points.
 * Points are rounded to the pair's forward point decimals; a date outside the quotes makes the
 * price invalid. An invalid price is dated all the same, without points.
 */
package com.db.abfx.cash.common.service.fwdpricer;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.fxplus.pricing.quote.FwdQuote;
import com.db.fxplus.pricing.quote.PointsLeg;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.system.Registry;

public class FwdPricer {

    public void price(Price price) {
        if (price.getProduct() == Product.SPOT) {
            return;
        }
        TenorCalculator tenorCalculator = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
        FinDate spotDate = tenorCalculator.resolveTenor(price.getCcyPair(), "SPOT");
        if (price.getSpotLeg().getValueDate() == null) {
            price.getSpotLeg().setValueDate(spotDate);
        }
        PriceLeg[] legs = price.getProduct() == Product.OUTRIGHT ? new PriceLeg[] {price.getOutrightLeg()}
                : new PriceLeg[] {price.getNearSwapLeg(), price.getFarSwapLeg()};
        for (int i = 0; i < legs.length; i++) {
            if (legs[i].getValueDate() == null) {
                legs[i].setValueDate(tenorCalculator.resolveTenor(price.getCcyPair(), legs[i].getTenor()));
            }
        }
        // an invalid price keeps its dates (the holiday check reads them) but gets no points
        for (int i = 0; i < legs.length && price.isValid(); i++) {
            if (!pointsAt(price, legs[i], spotDate)) {
                price.setInvalid("No forward points for " + legs[i].getValueDate());
            }
        }
    }

    /** Sets the leg's points from the two quotes around its date; false when there are none. */
    private static boolean pointsAt(Price price, PriceLeg leg, FinDate spotDate) {
        long day = leg.getValueDate().getDate().getTime();
        // {time, bid, ask, tradable bid, tradable ask} of the nearest quote on or before, and after
        double[] before = null;
        double[] after = null;
        FwdQuote[] quotes = price.getQuoteSet().listFwds();
        double[][] points = new double[quotes.length + 1][];
        points[0] = new double[] {spotDate.getDate().getTime(), 0, 0, 1, 1};
        for (int i = 0; i < quotes.length; i++) {
            PointsLeg p = quotes[i].getPointsLeg();
            points[i + 1] = new double[] {p.getMaturityDate().getTime(), p.getBidPoints(), p.getAskPoints(),
                p.isBidTradable() ? 1 : 0, p.isAskTradable() ? 1 : 0};
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i][0] <= day && (before == null || points[i][0] > before[0])) {
                before = points[i];
            }
            if (points[i][0] > day && (after == null || points[i][0] < after[0])) {
                after = points[i];
            }
        }
        if (before == null || (before[0] < day && after == null)) {
            return false;
        }
        double share = before[0] == day ? 0 : (day - before[0]) / (after[0] - before[0]);
        PriceRounder rounder = (PriceRounder) Registry.getInstance().lookup("PriceRounder");
        double step = PriceRounder.TICKS[price.getFwdPointsDecimals()];
        for (int side = 1; side <= 2; side++) {
            double pips = before[side] + (share == 0 ? 0 : share * (after[side] - before[side]));
            MarketSide marketSide = side == 1 ? MarketSide.BID : MarketSide.ASK;
            leg.setTraderSwapPoints(rounder.round(pips, step) * price.getFwdPipFactor(), marketSide);
            boolean tradable = before[side + 2] == 1 && (share == 0 || after[side + 2] == 1);
            price.setTradable(tradable && price.isTradable(marketSide), marketSide);
        }
        return true;
    }
}
