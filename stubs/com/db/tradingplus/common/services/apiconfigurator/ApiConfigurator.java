/* Stand-in for the trading platform's API configurator (registry "commonapi/ApiConfigurator"): a store of String properties. */
package com.db.tradingplus.common.services.apiconfigurator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiConfigurator {

    private final Map properties = Collections.synchronizedMap(new HashMap());

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Null when the key is not set. */
    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }
}
