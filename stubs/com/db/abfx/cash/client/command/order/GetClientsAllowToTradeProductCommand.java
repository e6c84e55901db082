/* Stand-in for the trading platform's server command:
   request for the client ids allowed to trade a pair.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import java.io.Serializable;

public class GetClientsAllowToTradeProductCommand implements Serializable {
    private String ccyPair;
    private String[] clientIds = new String[0];

    public String getCcyPair() { return ccyPair; }
    public void setCcyPair(String ccyPair) { this.ccyPair = ccyPair; }

    // reply, filled in by the server
    public String[] getClientIds() { return clientIds; }
    public void setClientIds(String[] clientIds) { this.clientIds = clientIds; }
}
