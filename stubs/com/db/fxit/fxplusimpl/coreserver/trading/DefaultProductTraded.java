/* Stand-in for the trading platform's traded product: the product request of a trade and its price-intervention flags. */
package com.db.fxit.fxplusimpl.coreserver.trading;

import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.coreserver.trading.TradeRequest;

public class DefaultProductTraded implements TradeRequest.ProductTraded {

    private static final long serialVersionUID = 1L;

    private final PR pr;
    private boolean spotPI;
    private String spotPIStreamId;
    private boolean fwdPI;
    private String fwdPIStreamId;

    public DefaultProductTraded(PR pr) {
        this.pr = pr;
    }

    public PR getPR() {
        return pr;
    }

    /** Whether the spot rate came from a price intervention (RFS) stream. */
    public synchronized void setSpotPI(boolean spotPI) {
        this.spotPI = spotPI;
    }

    public synchronized void setSpotPIStreamId(String spotPIStreamId) {
        this.spotPIStreamId = spotPIStreamId;
    }

    /** Whether the forward points came from a price intervention (RFS) stream. */
    public synchronized void setFwdPI(boolean fwdPI) {
        this.fwdPI = fwdPI;
    }

    public synchronized void setFwdPIStreamId(String fwdPIStreamId) {
        this.fwdPIStreamId = fwdPIStreamId;
    }

    public synchronized String toString() {
        return "ProductTraded[" + pr + ", spotPI=" + spotPI + "/" + spotPIStreamId + ", fwdPI=" + fwdPI
                + "/" + fwdPIStreamId + "]";
    }
}
