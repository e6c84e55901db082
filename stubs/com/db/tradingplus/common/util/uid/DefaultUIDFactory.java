/* Stand-in for the trading platform's unique-id factory: prefix, start time and a running number. */
package com.db.tradingplus.common.util.uid;

public class DefaultUIDFactory {

    private final String prefix;
    private final long started = System.currentTimeMillis();
    private long next;

    public DefaultUIDFactory(String prefix) {
        this.prefix = prefix;
    }

    public synchronized String create() {
        return prefix + "-" + started + "-" + (++next);
    }
}
