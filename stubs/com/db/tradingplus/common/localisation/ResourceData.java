/* Stand-in for the trading platform's localisable message: key, parameters and an optional chained message. */
package com.db.tradingplus.common.localisation;

import java.io.Serializable;

public class ResourceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] data;
    private final ResourceData chainedMessage;

    public ResourceData(String key, Object[] data, ResourceData chainedMessage) {
        this.key = key;
        this.data = data;
        this.chainedMessage = chainedMessage;
    }

    public String getKey() {
        return key;
    }

    public Object[] getData() {
        return data;
    }

    public ResourceData getChainedMessage() {
        return chainedMessage;
    }
}
