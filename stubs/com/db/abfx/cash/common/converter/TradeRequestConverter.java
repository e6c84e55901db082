/* Stand-in for the trading platform's trade request converter: builds the Trade a booking request amounts to, from its bank price and quoted side (a spot request's amount from the request). */
package com.db.abfx.cash.common.converter;

import java.util.Date;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeAction;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.abfx.cash.common.domain.trade.TradeState;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSpotPR;
import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class TradeRequestConverter {

    /**
     * The request's side is the bank's (BID: the bank buys the base). A swap's near leg deals the
     * opposite side. Rates are the client (sales) rates, or the overridden client rate; points are
     * in the pair's forward pips.
     */
    public static Trade toTrade(TradeRequest request, String nodeId) {
        Price price = request.getPrice();
        MarketSide side = request.getMarketSide();
        ClientPK client = ClientPK.valueOf(price.getClientPK().getClientId(), nodeId);
        Trade trade = new Trade();
        trade.setSource(TradeSource.CLIENT);
        trade.setTradeAction(TradeAction.NEW);
        trade.setState(TradeState.BOOKED);
        trade.setRequestRef(request.getRequestRef());
        trade.setTradeInputTime(new Date());
        trade.setProduct(price.getProduct());
        trade.setCcyPair(request.getCcyPair());
        trade.setTradeCcy(price.getAmountCcy());
        trade.setClientPk(client);
        trade.setPricingClientPk(client);
        trade.setLiquidityUsageClientPk(client);
        PriceLeg spot = price.getSpotLeg();
        if (spot != null) {
            trade.setSpotValueDate(spot.getValueDate());
            trade.setSpotTraderRate(spot.getTraderSpot(side));
            trade.setSpotClientRate(spot.getSalesSpot(side));
        }
        double override = price.isRateOverridden(side) ? price.getOverriddenClientRate(side) : Double.NaN;
        if (price.getProduct() == Product.SWAP) {
            fillLeg(trade, price.getNearSwapLeg(), side.invert(), true, override);
            fillLeg(trade, price.getFarSwapLeg(), side, false, Double.NaN);
            trade.setSwapPoints(price.getSwapPoints(side) / price.getFwdPipFactor());
        } else {
            PriceLeg leg = price.getProduct() == Product.OUTRIGHT ? price.getOutrightLeg() : spot;
            fillLeg(trade, leg, side, true, override);
            trade.setForwardPoints(leg.getSalesSwapPoints(side) / price.getFwdPipFactor());
            if (request.getTradedProduct().getPR() instanceof DefaultSpotPR) {
                // the request's own amount: a partial fill of an interest rung asks less than its price shows
                trade.setBankNearDealtAmount(((DefaultSpotPR) request.getTradedProduct().getPR()).getAmount(), side);
            }
        }
        return trade;
    }

    /** An overridden client rate (NaN when none) replaces the leg's sales rate. */
    private static void fillLeg(Trade trade, PriceLeg leg, MarketSide side, boolean near, double override) {
        double rate = Double.isNaN(override) ? leg.getSalesOutright(side) : override;
        if (near) {
            trade.setNearTenor(leg.getTenor());
            trade.setNearValueDate(leg.getValueDate());
            trade.setNearTraderRate(leg.getTraderOutright(side));
            trade.setNearClientRate(rate);
            trade.setBankNearDealtAmount(leg.getAmount(), side);
        } else {
            trade.setFarValueDate(leg.getValueDate());
            trade.setFarTraderRate(leg.getTraderOutright(side));
            trade.setFarClientRate(rate);
            trade.setBankFarDealtAmount(leg.getAmount(), side);
        }
    }
}
