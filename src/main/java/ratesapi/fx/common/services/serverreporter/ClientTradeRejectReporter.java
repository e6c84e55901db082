package ratesapi.fx.common.services.serverreporter;

import ratesapi.fx.common.FailedTradeResult;

/**
 * Interface for reporting client trade rejects to the server. 
 */
public interface ClientTradeRejectReporter {

    /**
     * Adds a trade reject.
     *
     * @param trade the reject details
     */
    void addTradeReject(FailedTradeResult trade);
}
