/* Stand-in for the trading platform's network monitor (Registry "ConnectivityMonitor"): keeps the
   listeners to be told about network delay and loss; the network probing is not written yet. */
package com.db.tradingplus.common.services.connectivitymonitor;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityMonitor {
    private final List listeners = new ArrayList();

    public synchronized void addNetworkConnectionListner(NetworkConnectionListner listener) {
        listeners.add(listener);
    }

    public synchronized void removeNetworkConnectionListner(NetworkConnectionListner listener) {
        listeners.remove(listener);
    }
}
