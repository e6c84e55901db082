/* Stand-in for the trading platform's profiler: times a piece of work from startTimer to stopTimer
   and logs the elapsed milliseconds (at debug level) under a category and a name. */
package com.db.tradingplus.server.services.profiler;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import java.util.Date;

public class Profiler {
    private static final Log log = LogFactory.getLog(Profiler.class);
    private static final Profiler instance = new Profiler();

    private Profiler() {
    }

    public static Profiler getInstance() {
        return instance;
    }

    /** The start time, to be handed back to stopTimer. */
    public Date startTimer() {
        return new Date();
    }

    public void stopTimer(String category, String name, Date started) {
        long elapsed = System.currentTimeMillis() - started.getTime();
        if (log.isDebugEnabled()) {
            log.debug(category + ": " + name + " took " + elapsed + " ms");
        }
    }
}
