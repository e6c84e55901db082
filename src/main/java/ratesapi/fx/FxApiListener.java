package ratesapi.fx;

/**
 * Implemented by the client: connection status (0 connected, 1 disconnected, 2 unavailable), log
 * messages, quotes and the end of a subscription.
 */
public interface FxApiListener {

    void onConnectionChanged(int status);

    void onDebug(String message);

    void onInfo(String message);

    void onWarning(String message);

    void onError(String message);

    void onQuotes(Quotes quotes);

    void onSubscriptionEnded(String subscriptionId);
}
