package ratesapi.fx.common.services.connectivitynotifier;

public interface ConnectivityStatusListener {
    /**
     * Called when there's a change in the connection status
     */
    void connectivityStatusUpdated(int newConnectivityStatus);
}
