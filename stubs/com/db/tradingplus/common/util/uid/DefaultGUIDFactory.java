/* Stand-in for the trading platform's globally-unique-id factory: holds its two name parts (only passed to the call wrapper here). */
package com.db.tradingplus.common.util.uid;

public class DefaultGUIDFactory {

    private final String domain;
    private final String source;

    public DefaultGUIDFactory(String domain, String source) {
        this.domain = domain;
        this.source = source;
    }
}
