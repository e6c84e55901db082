/* Stand-in for the trading platform's server command:
   synchronous booking of a trade request.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.fxplus.coreserver.trading.TradeResult;
import java.io.Serializable;

public class SubmitTradeRequestCommand implements Serializable {
    private TradeRequest tradeRequest;
    private TradeResult tradeResult;

    public TradeRequest getTradeRequest() { return tradeRequest; }
    public void setTradeRequest(TradeRequest tradeRequest) { this.tradeRequest = tradeRequest; }

    // reply, filled in by the server
    public TradeResult getTradeResult() { return tradeResult; }
    public void setTradeResult(TradeResult tradeResult) { this.tradeResult = tradeResult; }
}
