/* Stand-in for the trading platform's log factory: one Log (over java.util.logging) per name. */
package com.db.tradingplus.common.logging;

import java.util.HashMap;
import java.util.Map;

public final class LogFactory {

    private static final Map logs = new HashMap();

    private LogFactory() {
    }

    public static Log getLog(Class clazz) {
        return getLog(clazz.getName());
    }

    public static synchronized Log getLog(String name) {
        Log log = (Log) logs.get(name);
        if (log == null) {
            log = new Log(java.util.logging.Logger.getLogger(name));
            logs.put(name, log);
        }
        return log;
    }
}
