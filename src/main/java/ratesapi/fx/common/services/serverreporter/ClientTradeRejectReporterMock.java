package ratesapi.fx.common.services.serverreporter;

import ratesapi.fx.common.FailedTradeResult;

/**
 * Mock implementation of ClientTradeRejectReporter.
 * <p/>
 *  There is no need to buffer the trade rejects on the client to send to the server since they are remembered on the server for clients pulling the rejects down.
 *  This strategy is only used in mocks where running a server is too heavy.
 */
public class ClientTradeRejectReporterMock implements ClientTradeRejectReporter {

    /**
     * Does nothing.
     * 
     * @param trade not used param
     */
    public void addTradeReject(FailedTradeResult trade) {
    }
}
