/* Stand-in for the trading platform's server command:
   request for whether the server currently prices.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import java.io.Serializable;

public class GetPricingStatusCommand implements Serializable {
    private boolean pricingEnabled;


    // reply, filled in by the server
    public boolean isPricingEnabled() { return pricingEnabled; }
    public void setPricingEnabled(boolean pricingEnabled) { this.pricingEnabled = pricingEnabled; }
}
