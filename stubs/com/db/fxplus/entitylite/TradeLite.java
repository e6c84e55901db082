/* Stand-in for the trading platform's lightweight trade: the booked trade as carried in results, blotters and trade messages, with only the fields clients read (kinds, parties, pair, dates, client rates, bank amounts). */
package com.db.fxplus.entitylite;

import java.io.Serializable;
import java.util.Date;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeAction;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.abfx.cash.common.domain.trade.TradeState;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class TradeLite implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tradeId;
    private final TradeSource source;
    private final TradeAction tradeAction;
    private final TradeState state;
    private final Product product;
    private final String clientReference;
    private final String dealerUserId;
    private final String clientName;
    private final String counterpartyName;
    private final boolean tradeWithParent;
    private final boolean rfs;
    private final boolean orderGenerated;
    private final CcyPair ccyPair;
    private final Ccy tradeCcy;
    private final ClientPK clientPk;
    private final Date tradeInputTime;
    private final FinDate nearValueDate;
    private final FinDate farValueDate;
    private final double nearClientRate;
    private final double farClientRate;
    private final double forwardPoints;
    private final double swapPoints;
    /** Bank amounts: near left, near right, far left, far right. */
    private final double[] bankAmounts;

    /** The summary of a booked trade, which must have its trade id. */
    public TradeLite(Trade trade) {
        tradeId = trade.getTradeId().toString();
        source = trade.getSource();
        tradeAction = trade.getTradeAction();
        state = trade.getState();
        product = trade.getProduct();
        clientReference = trade.getClientReference();
        dealerUserId = trade.getDealerUserId();
        clientName = trade.getClientName();
        counterpartyName = trade.getCounterpartyName();
        tradeWithParent = trade.isTradeWithParent();
        rfs = trade.isRfs();
        orderGenerated = trade.isOrderGenerated();
        ccyPair = trade.getCcyPair();
        tradeCcy = trade.getTradeCcy();
        clientPk = trade.getClientPk();
        tradeInputTime = trade.getTradeInputTime();
        nearValueDate = trade.getNearValueDate();
        farValueDate = trade.getFarValueDate();
        nearClientRate = trade.getNearClientRate();
        farClientRate = trade.getFarClientRate();
        forwardPoints = trade.getForwardPoints();
        swapPoints = trade.getSwapPoints();
        bankAmounts = new double[] {trade.getBankNearLeftAmount(), trade.getBankNearRightAmount(),
            trade.getBankFarLeftAmount(), trade.getBankFarRightAmount()};
    }

    /** The numeric trade id as text. */
    public String getTradeId() {
        return tradeId;
    }

    /** A trade holding these fields. */
    public Trade toTrade() {
        Trade trade = new Trade();
        trade.setTradeId(Long.valueOf(tradeId));
        trade.setSource(source);
        trade.setTradeAction(tradeAction);
        trade.setState(state);
        trade.setProduct(product);
        trade.setClientReference(clientReference);
        trade.setDealerUserId(dealerUserId);
        trade.setClientName(clientName);
        trade.setCounterpartyName(counterpartyName);
        trade.setTradeWithParent(tradeWithParent);
        trade.setRfs(rfs);
        trade.setOrderGenerated(orderGenerated);
        trade.setCcyPair(ccyPair);
        trade.setTradeCcy(tradeCcy);
        trade.setClientPk(clientPk);
        trade.setTradeInputTime(tradeInputTime);
        trade.setNearValueDate(nearValueDate);
        trade.setFarValueDate(farValueDate);
        trade.setNearClientRate(nearClientRate);
        trade.setFarClientRate(farClientRate);
        trade.setForwardPoints(forwardPoints);
        trade.setSwapPoints(swapPoints);
        trade.setBankNearLeftAmount(bankAmounts[0]);
        trade.setBankNearRightAmount(bankAmounts[1]);
        trade.setBankFarLeftAmount(bankAmounts[2]);
        trade.setBankFarRightAmount(bankAmounts[3]);
        return trade;
    }

    public String toString() {
        return "TradeLite[" + tradeId + " " + source + " " + product + " " + ccyPair + " client=" + clientPk
                + " dealer=" + dealerUserId + " ref=" + clientReference + " near=" + nearValueDate + " "
                + bankAmounts[0] + "/" + bankAmounts[1] + " @" + nearClientRate + " far=" + farValueDate + " "
                + bankAmounts[2] + "/" + bankAmounts[3] + " @" + farClientRate + "]";
    }
}
