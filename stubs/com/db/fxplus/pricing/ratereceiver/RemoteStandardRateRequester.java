/* Stand-in for the trading platform's remote standard rate requester: the type of a server-side object looked up through the command executor. */
package com.db.fxplus.pricing.ratereceiver;

public interface RemoteStandardRateRequester {
}
