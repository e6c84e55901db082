/* Stand-in for the trading platform's server command:
   one-way booking of a trade built by the client (quote trade, market or limit order).
   Holds the request values that a (stand-in) server reads. */
package com.db.abfx.cash.client.command;

import com.db.abfx.cash.common.domain.trade.Trade;
import java.io.Serializable;

public class BookTradeCommand implements Serializable {
    private Trade trade;
    private boolean usingCompactFormat;
    private String spotRateId;
    private String shadeId;
    private String fwdQuoteSetId;
    private long clientPriceReceivedTimestamp;
    private double clientSpotTraderPriceBid;
    private double clientSpotTraderPriceAsk;
    private String basePositionId;
    private String quotedPositionId;
    private long clientTradeRequestedTimestamp;

    public Trade getTrade() { return trade; }
    public void setTrade(Trade trade) { this.trade = trade; }
    public boolean isUsingCompactFormat() { return usingCompactFormat; }
    public void setUsingCompactFormat(boolean usingCompactFormat) { this.usingCompactFormat = usingCompactFormat; }
    public String getSpotRateId() { return spotRateId; }
    public void setSpotRateId(String spotRateId) { this.spotRateId = spotRateId; }
    public String getShadeId() { return shadeId; }
    public void setShadeId(String shadeId) { this.shadeId = shadeId; }
    public String getFwdQuoteSetId() { return fwdQuoteSetId; }
    public void setFwdQuoteSetId(String fwdQuoteSetId) { this.fwdQuoteSetId = fwdQuoteSetId; }
    public long getClientPriceReceivedTimestamp() { return clientPriceReceivedTimestamp; }
    public void setClientPriceReceivedTimestamp(long clientPriceReceivedTimestamp) { this.clientPriceReceivedTimestamp = clientPriceReceivedTimestamp; }
    public double getClientSpotTraderPriceBid() { return clientSpotTraderPriceBid; }
    public void setClientSpotTraderPriceBid(double clientSpotTraderPriceBid) { this.clientSpotTraderPriceBid = clientSpotTraderPriceBid; }
    public double getClientSpotTraderPriceAsk() { return clientSpotTraderPriceAsk; }
    public void setClientSpotTraderPriceAsk(double clientSpotTraderPriceAsk) { this.clientSpotTraderPriceAsk = clientSpotTraderPriceAsk; }
    public String getBasePositionId() { return basePositionId; }
    public void setBasePositionId(String basePositionId) { this.basePositionId = basePositionId; }
    public String getQuotedPositionId() { return quotedPositionId; }
    public void setQuotedPositionId(String quotedPositionId) { this.quotedPositionId = quotedPositionId; }
    public long getClientTradeRequestedTimestamp() { return clientTradeRequestedTimestamp; }
    public void setClientTradeRequestedTimestamp(long clientTradeRequestedTimestamp) { this.clientTradeRequestedTimestamp = clientTradeRequestedTimestamp; }
}
