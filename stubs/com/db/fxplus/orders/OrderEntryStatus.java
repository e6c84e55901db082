/* Stand-in for the trading platform's order entry status: whether an order was accepted, with its message. */
package com.db.fxplus.orders;

import com.db.tradingplus.common.localisation.ResourceData;

import java.io.Serializable;

public class OrderEntryStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean valid;

    private final ResourceData resourceData;

    public OrderEntryStatus(boolean valid, ResourceData resourceData) {
        this.valid = valid;
        this.resourceData = resourceData;
    }

    public boolean isValid() {
        return valid;
    }

    public ResourceData getResourceData() {
        return resourceData;
    }

    public String toString() {
        return "OrderEntryStatus[valid=" + valid + ", " + resourceData + "]";
    }
}
