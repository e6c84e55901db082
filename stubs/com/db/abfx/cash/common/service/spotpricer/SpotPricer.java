/*
 * Stand-in for the platform's spot pricer: prices the spot side of every leg of a price from its
 * rate components. With a price stack (decimal pricing) the rung for the base amount gives the
 * trader spot; otherwise the base spot rate is widened by half the spread (in pips) of the client's
 * ladder rung for the base amount. Bids round down and asks up to the spot rounding.
 */
package com.db.abfx.cash.common.service.spotpricer;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.abfx.cash.common.service.spread.SpotTraderSpreadRepository;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.system.Registry;

public class SpotPricer {

    public void price(Price price) {
        if (!price.isValid()) {
            return;
        }
        RateComponents components = price.getRateComponents();
        ReflexSpotPrice market = components.getBaseSpotRate().getReflexSpotPrice();
        double mid = getMidSpotForCorePrice(price);
        double amount = price.getSpotLeg().getAmount();
        if (price.getAmountCcy() != null && !price.getAmountCcy().equals(price.getCcyPair().getBaseCcy())) {
            amount = amount / mid;
        }
        double bid;
        double ask;
        boolean tradable;
        PriceStack stack = price.getPriceStack();
        if (stack != null) {
            int rung = rung(stack.getBidAmounts(), amount);
            bid = stack.getBidPrices()[rung];
            ask = stack.getAskPrices()[rung];
            tradable = stack.isTradable();
        } else {
            double half = ladderSpread(price, components.getPriceConfig(), amount) / 2 * Math.pow(10, -price.getSpotTicksize());
            bid = clean(market.getBid() - half);
            ask = clean(market.getAsk() + half);
            tradable = market.isTradeable() && components.getBaseSpotRate().isValid();
        }
        PriceRounder rounder = (PriceRounder) Registry.getInstance().lookup("PriceRounder");
        PriceLeg spotLeg = price.getSpotLeg();
        if (spotLeg.getValueDate() == null) {
            TenorCalculator tenorCalculator = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
            spotLeg.setValueDate(tenorCalculator.resolveTenor(price.getCcyPair(), spotLeg.isTenorSpecified() ? spotLeg.getTenor() : "SPOT"));
        }
        PriceLeg[] legs = {spotLeg, price.getOutrightLeg(), price.getNearSwapLeg(), price.getFarSwapLeg()};
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null) {
                legs[i].setUnroundedTraderSpot(bid, MarketSide.BID);
                legs[i].setUnroundedTraderSpot(ask, MarketSide.ASK);
                legs[i].setTraderSpot(rounder.roundDown(bid, price.getSpotRounding()), MarketSide.BID);
                legs[i].setTraderSpot(rounder.roundUp(ask, price.getSpotRounding()), MarketSide.ASK);
                legs[i].setMidSpot(mid);
            }
        }
        price.setTradable(tradable && price.isTradable(MarketSide.BID), MarketSide.BID);
        price.setTradable(tradable && price.isTradable(MarketSide.ASK), MarketSide.ASK);
        price.setSpotRateId(components.getBaseSpotRate().getUniqueId());
        price.setShadeId(components.getShade().getUniqueId());
    }

    /** The middle of the base spot rate the price was built from. */
    public double getMidSpotForCorePrice(Price price) {
        ReflexSpotPrice market = price.getRateComponents().getBaseSpotRate().getReflexSpotPrice();
        return (market.getBid() + market.getAsk()) / 2;
    }

    /** The value to 10 decimals, so that the binary error of a sum cannot cross a rounding step. */
    private static double clean(double value) {
        return BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP).doubleValue();
    }

    /** The first rung whose amount covers the base amount, else the last. */
    private static int rung(double[] amounts, double amount) {
        for (int i = 0; i < amounts.length - 1; i++) {
            if (amount <= amounts[i]) {
                return i;
            }
        }
        return amounts.length - 1;
    }

    /** Spread in pips of the client's ladder rung for the amount; 0 without a ladder. */
    private static double ladderSpread(Price price, PriceConfig config, double amount) {
        if (config.getCcyConfig() == null) {
            return 0;
        }
        SpotTraderSpreadRepository spreads = (SpotTraderSpreadRepository) Registry.getInstance().lookup("SpotTraderSpreadRepository");
        LadderGroup ladder = config.getCcyConfig().getLadder(spreads.findSpotTraderSpreadByClientPk(price.getClientPK()).getLadderName(price.getCcyPair()));
        if (ladder == null) {
            return 0;
        }
        SubLadder rungs = ladder.getActiveSubLadder();
        double[] limits = new double[rungs.getRungCount()];
        for (int i = 0; i < limits.length; i++) {
            limits[i] = rungs.getRung(i).getMaxTradingLimit();
        }
        return rungs.getRung(rung(limits, amount)).getSpread();
    }
}
