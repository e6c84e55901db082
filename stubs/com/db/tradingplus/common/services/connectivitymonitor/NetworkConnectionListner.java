/* Stand-in for the trading platform's network state callback (name spelled as the platform does). */
package com.db.tradingplus.common.services.connectivitymonitor;

public interface NetworkConnectionListner {
    void networkDelayUpdated(long delay, boolean networkRealtime);

    void networkDisconnected();
}
