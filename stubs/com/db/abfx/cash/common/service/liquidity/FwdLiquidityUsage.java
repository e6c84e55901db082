/*
 * Stand-in for the platform's forward liquidity usage: keeps, per client and pair, the
 * base-currency amount used on each side by forward risk: the near leg of outrights and the far
 * leg of swaps (spot trades use none). Sides and notifications as in SpotLiquidityUsage.
 */
package com.db.abfx.cash.common.service.liquidity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.system.Registry;

public class FwdLiquidityUsage {

    /** [ClientPK, CcyPair] -> double[] {BID used, ASK used}. */
    private final Map usedByClientPair = new HashMap();

    /** @param ignoreCap false refuses a use beyond the available forward liquidity */
    public void useLiquidity(ClientPK clientPK, Trade trade, boolean ignoreCap) {
        double clientLeft = fwdLeftAmount(trade);
        FinDate valueDate = trade.getProduct() == Product.SWAP ? trade.getFarValueDate() : trade.getNearValueDate();
        change(clientPK, trade.getCcyPair(), SpotLiquidityUsage.sideOf(clientLeft), Math.abs(clientLeft), ignoreCap ? null : valueDate, true);
    }

    public void unuseLiquidity(ClientPK clientPK, Trade trade) {
        double clientLeft = fwdLeftAmount(trade);
        change(clientPK, trade.getCcyPair(), SpotLiquidityUsage.sideOf(clientLeft), -Math.abs(clientLeft), null, true);
    }

    /**
     * Adds a used amount restored from the server. The user and time stamp are not kept.
     *
     * @param notify whether listeners hear of the change
     */
    public void useLiquidity(ClientPK clientPK, UserPK userPK, CcyPair ccyPair, MarketSide side, double used,
            Date lastUpdate, boolean notify) {
        change(clientPK, ccyPair, side, used, null, notify);
    }

    /**
     * Whether the forward leg (outright leg, swap far leg), in base currency, fits the client's
     * forward liquidity at its value date; a spot price needs none.
     */
    public boolean canUseLiquidity(Price price, MarketSide side) {
        PriceLeg leg = price.getProduct() == Product.OUTRIGHT ? price.getOutrightLeg()
                : price.getProduct() == Product.SWAP ? price.getFarSwapLeg() : null;
        if (leg == null) {
            return true;
        }
        FwdLiquidityCalculator calculator = (FwdLiquidityCalculator) Registry.getInstance().lookup("FwdLiquidityCalculator");
        return SpotLiquidityUsage.baseAmount(price, leg, side)
                <= calculator.getLiquidity(price.getClientPK(), price.getCcyPair()).getLiquidityAvailable(side, leg.getValueDate());
    }

    /** As canUseLiquidity; amounts locked for the other subscriptions of the batch are not deducted. */
    public boolean canUseLiquidityForBatch(Price price, MarketSide side, String subscriptionId) {
        return canUseLiquidity(price, side);
    }

    public synchronized void clear() {
        usedByClientPair.clear();
    }

    synchronized double getLiquidityUsed(ClientPK clientPK, CcyPair ccyPair, MarketSide side) {
        double[] used = (double[]) usedByClientPair.get(java.util.Arrays.asList(new Object[] {clientPK, ccyPair}));
        return used == null ? 0.0 : used[side == MarketSide.BID ? 0 : 1];
    }

    /** @param capDate the value date to check the cap at; null ignores the cap */
    private void change(ClientPK clientPK, CcyPair ccyPair, MarketSide side, double amount, FinDate capDate, boolean notify) {
        if (amount == 0) {
            return;
        }
        if (capDate != null && amount > 0) {
            FwdLiquidityCalculator calculator = (FwdLiquidityCalculator) Registry.getInstance().lookup("FwdLiquidityCalculator");
            if (amount > calculator.getLiquidity(clientPK, ccyPair).getLiquidityAvailable(side, capDate)) {
                throw new IllegalStateException("Forward liquidity of " + clientPK + " in " + ccyPair + " " + side + " exceeded by " + amount);
            }
        }
        synchronized (this) {
            SpotLiquidityUsage.addUsed(usedByClientPair, clientPK, ccyPair, side, amount);
        }
        if (notify) {
            SpotLiquidityUsage.notifyChanged(clientPK, ccyPair);
        }
    }

    private static double fwdLeftAmount(Trade trade) {
        if (trade.getProduct() == Product.OUTRIGHT) {
            return trade.getClientNearLeftAmount();
        }
        return trade.getProduct() == Product.SWAP ? trade.getClientFarLeftAmount() : 0.0;
    }
}
