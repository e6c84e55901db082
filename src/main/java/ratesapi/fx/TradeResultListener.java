package ratesapi.fx;

/**
 * Implemented by the client to receive the results of submitted trades and orders.
 */
public interface TradeResultListener {

    void tradeAccepted(TradeResult result);

    void tradeRejected(TradeResult result);
}
