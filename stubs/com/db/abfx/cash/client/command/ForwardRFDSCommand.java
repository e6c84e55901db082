/* Stand-in for the trading platform's server command:
   start (subscribe true) or stop of the server's forward-points stream for a pair.
   Holds the request values that a (stand-in) server reads. */
package com.db.abfx.cash.client.command;

import com.db.tradingplus.common.domain.CcyPair;
import java.io.Serializable;

public class ForwardRFDSCommand implements Serializable {
    private CcyPair ccyPair;
    private boolean subscribe;

    public ForwardRFDSCommand(CcyPair ccyPair, boolean subscribe) {
        this.ccyPair = ccyPair;
        this.subscribe = subscribe;
    }

    public CcyPair getCcyPair() { return ccyPair; }
    public boolean isSubscribe() { return subscribe; }
}
