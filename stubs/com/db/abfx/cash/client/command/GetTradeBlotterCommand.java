/* Stand-in for the trading platform's server command:
   request for the trade blotter of a user, filtered and sorted.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.fxplus.coreserver.trading.TradeSortBy;
import com.db.fxplus.entitylite.TradeLite;
import java.io.Serializable;

public class GetTradeBlotterCommand implements Serializable {
    private String user;
    private TradeFilter filter;
    private TradeSortBy sortBy;
    private String blotterType;
    private TradeLite[] trades = new TradeLite[0];

    public GetTradeBlotterCommand(String user, TradeFilter filter, TradeSortBy sortBy, String blotterType) {
        this.user = user;
        this.filter = filter;
        this.sortBy = sortBy;
        this.blotterType = blotterType;
    }

    public String getUser() { return user; }
    public TradeFilter getFilter() { return filter; }
    public TradeSortBy getSortBy() { return sortBy; }
    public String getBlotterType() { return blotterType; }

    // reply, filled in by the server
    public TradeLite[] getTrades() { return trades; }
    public void setTrades(TradeLite[] trades) { this.trades = trades; }
}
