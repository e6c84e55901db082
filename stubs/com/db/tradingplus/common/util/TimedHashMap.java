/* Stand-in for the trading platform's expiring cache: a HashMap whose entries vanish a fixed time after they were put. */
package com.db.tradingplus.common.util;

import java.util.HashMap;
import java.util.Map;

public class TimedHashMap extends HashMap {

    private static final long serialVersionUID = 1L;

    private final long timeoutMillis;
    private final Map expiries = new HashMap();

    public TimedHashMap(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public synchronized Object put(Object key, Object value) {
        expiries.put(key, Long.valueOf(System.currentTimeMillis() + timeoutMillis));
        return super.put(key, value);
    }

    /** Null when the key is absent or its entry has expired. */
    public synchronized Object get(Object key) {
        Long expiry = (Long) expiries.get(key);
        if (expiry != null && System.currentTimeMillis() >= expiry.longValue()) {
            expiries.remove(key);
            super.remove(key);
        }
        return super.get(key);
    }
}
