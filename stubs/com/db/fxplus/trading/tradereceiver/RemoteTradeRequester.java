/* Stand-in for the trading platform's remote trade requester: the type of a server-side object looked up through the command executor. */
package com.db.fxplus.trading.tradereceiver;

public interface RemoteTradeRequester {
}
