/*
 * Stand-in for the platform's spot liquidity usage: keeps, per client and pair, the base-currency
 * amount used on each side. A trade where the client buys the base currency uses ASK liquidity,
 * a sell uses BID; spot and outright trades count their near leg, swaps the net of both legs.
 * Each change is passed to the "LiquidityUpdateDistributor" and, as pairTraded, to the
 * "PriceUpdateDistributor" (each when registered), so streams re-price.
 */
package com.db.abfx.cash.common.service.liquidity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.service.liquiditydistributor.LiquidityUpdateDistributor;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.system.Registry;

public class SpotLiquidityUsage {

    /** [ClientPK, CcyPair] -> double[] {BID used, ASK used}. */
    private final Map usedByClientPair = new HashMap();

    /** @param ignoreCap false refuses a use beyond the available spot liquidity */
    public void useLiquidity(ClientPK clientPK, Trade trade, boolean ignoreCap) {
        double clientLeft = spotLeftAmount(trade);
        change(clientPK, trade.getCcyPair(), sideOf(clientLeft), Math.abs(clientLeft), ignoreCap, true);
    }

    public void unuseLiquidity(ClientPK clientPK, Trade trade) {
        double clientLeft = spotLeftAmount(trade);
        change(clientPK, trade.getCcyPair(), sideOf(clientLeft), -Math.abs(clientLeft), true, true);
    }

    /**
     * Adds a used amount restored from the server. The user and time stamp are not kept.
     *
     * @param notify whether listeners hear of the change
     */
    public void useLiquidity(ClientPK clientPK, UserPK userPK, CcyPair ccyPair, MarketSide side, double used,
            Date lastUpdate, boolean notify, boolean ignoreCap) {
        change(clientPK, ccyPair, side, used, ignoreCap, notify);
    }

    /** Whether the spot leg amount, in base currency, fits the client's available spot liquidity. */
    public boolean canUseLiquidity(Price price, MarketSide side) {
        SpotLiquidityCalculator calculator = (SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator");
        return baseAmount(price, price.getSpotLeg(), side)
                <= calculator.getLiquidity(price.getClientPK(), price.getCcyPair()).getLiquidityAvailable(side);
    }

    /** As canUseLiquidity; amounts locked for the other subscriptions of the batch are not deducted. */
    public boolean canUseLiquidityForBatch(Price price, MarketSide side, String subscriptionId) {
        return canUseLiquidity(price, side);
    }

    public synchronized void clear() {
        usedByClientPair.clear();
    }

    synchronized double getLiquidityUsed(ClientPK clientPK, CcyPair ccyPair, MarketSide side) {
        double[] used = (double[]) usedByClientPair.get(Arrays.asList(new Object[] {clientPK, ccyPair}));
        return used == null ? 0.0 : used[side == MarketSide.BID ? 0 : 1];
    }

    private void change(ClientPK clientPK, CcyPair ccyPair, MarketSide side, double amount, boolean ignoreCap, boolean notify) {
        if (amount == 0) {
            return;
        }
        if (!ignoreCap && amount > 0) {
            SpotLiquidityCalculator calculator = (SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator");
            if (amount > calculator.getLiquidity(clientPK, ccyPair).getLiquidityAvailable(side)) {
                throw new IllegalStateException("Spot liquidity of " + clientPK + " in " + ccyPair + " " + side + " exceeded by " + amount);
            }
        }
        synchronized (this) {
            addUsed(usedByClientPair, clientPK, ccyPair, side, amount);
        }
        if (notify) {
            notifyChanged(clientPK, ccyPair);
        }
    }

    /** The client's base amount of the spot risk: near leg, plus the far leg for swaps. */
    private static double spotLeftAmount(Trade trade) {
        double left = trade.getClientNearLeftAmount();
        return trade.getProduct() == Product.SWAP ? left + trade.getClientFarLeftAmount() : left;
    }

    /** A client buying the base currency (positive left amount) takes the ask. */
    static MarketSide sideOf(double clientLeftAmount) {
        return clientLeftAmount > 0 ? MarketSide.ASK : MarketSide.BID;
    }

    /** Adds to the side's used amount; a release never takes it below 0. */
    static void addUsed(Map usedByClientPair, ClientPK clientPK, CcyPair ccyPair, MarketSide side, double amount) {
        Object key = Arrays.asList(new Object[] {clientPK, ccyPair});
        double[] used = (double[]) usedByClientPair.get(key);
        if (used == null) {
            used = new double[2];
            usedByClientPair.put(key, used);
        }
        int i = side == MarketSide.BID ? 0 : 1;
        used[i] = Math.max(0.0, used[i] + amount);
    }

    /** The leg's amount in base currency, converted at the spot leg's mid (or side) rate when needed. */
    static double baseAmount(Price price, PriceLeg leg, MarketSide side) {
        double amount = leg == null ? 0.0 : leg.getAmount();
        if (price.getAmountCcy() == null || price.getAmountCcy().equals(price.getCcyPair().getBaseCcy())) {
            return amount;
        }
        PriceLeg spot = price.getSpotLeg();
        double rate = spot.getMidSpot() > 0 ? spot.getMidSpot() : spot.getTraderSpot(side);
        return rate > 0 ? amount / rate : amount;
    }

    static void notifyChanged(ClientPK clientPK, CcyPair ccyPair) {
        Registry registry = Registry.getInstance();
        LiquidityUpdateDistributor liquidityDistributor;
        PriceUpdateDistributor priceDistributor;
        try {
            liquidityDistributor = (LiquidityUpdateDistributor) registry.lookup("LiquidityUpdateDistributor");
        } catch (IllegalArgumentException notRegistered) {
            liquidityDistributor = null;
        }
        try {
            priceDistributor = (PriceUpdateDistributor) registry.lookup("PriceUpdateDistributor");
        } catch (IllegalArgumentException notRegistered) {
            priceDistributor = null;
        }
        if (liquidityDistributor != null) {
            liquidityDistributor.liquidityUpdated(clientPK, ccyPair);
        }
        if (priceDistributor != null) {
            priceDistributor.pairTraded(ccyPair);
        }
    }
}
