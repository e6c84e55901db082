/* Stand-in for the trading platform's base spot rate: a Reflex spot price with validity and a unique id that orders updates. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.domain.CcyPair;

public class BaseSpotRate implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReflexSpotPrice reflexSpotPrice = new ReflexSpotPrice();
    private boolean valid;
    private String uniqueId;
    private long receivedByClientTimestamp;

    public ReflexSpotPrice getReflexSpotPrice() {
        return reflexSpotPrice;
    }

    public void setReflexSpotPrice(ReflexSpotPrice reflexSpotPrice) {
        this.reflexSpotPrice = reflexSpotPrice;
    }

    /** The pair of the carried spot price. */
    public CcyPair getCcyPair() {
        return CcyPair.createCcyPair(reflexSpotPrice.getCcyPair());
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setReceivedByClientTimestamp(long timestamp) {
        this.receivedByClientTimestamp = timestamp;
    }

    /** Negative when this rate is older than the other one, by the counters of their unique ids. */
    public int compareUID(BaseSpotRate other) {
        long mine = counterOf(uniqueId);
        long theirs = counterOf(other.uniqueId);
        return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
    }

    /**
     * The counter is the number after the last ':' (or the whole id). An empty or missing id is
     * older than any other.
     */
    static long counterOf(String id) {
        if (id == null || id.length() == 0) return -1;
        return Long.parseLong(id.substring(id.lastIndexOf(':') + 1));
    }

    public String toString() {
        return "BaseSpotRate[" + uniqueId + (valid ? " " : " invalid ") + reflexSpotPrice + "]";
    }
}
