/* Stand-in for the trading platform's API logger (registry "commonapi/Logger"): keeps LoggerNotifiers and hands them every message logged through Log. */
package com.db.tradingplus.common.services.apilogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiLogger {

    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /** Shared by every instance, so Log reaches the notifiers without a registry lookup. */
    private static volatile LoggerNotifier[] notifiers = new LoggerNotifier[0];
    private static final Object lock = new Object();
    /** Set while this thread is inside a notifier, so a notifier that logs does not loop. */
    private static final ThreadLocal dispatching = new ThreadLocal();

    public void addLoggerNotifier(LoggerNotifier notifier) {
        synchronized (lock) {
            List list = new ArrayList(java.util.Arrays.asList(notifiers));
            if (!list.contains(notifier)) list.add(notifier);
            notifiers = (LoggerNotifier[]) list.toArray(new LoggerNotifier[list.size()]);
        }
    }

    public void removeLoggerNotifier(LoggerNotifier notifier) {
        synchronized (lock) {
            List list = new ArrayList(java.util.Arrays.asList(notifiers));
            list.remove(notifier);
            notifiers = (LoggerNotifier[]) list.toArray(new LoggerNotifier[list.size()]);
        }
    }

    /** Hands one message to every registered notifier; a notifier's exception is logged, not thrown. */
    public static void dispatch(int level, String message) {
        LoggerNotifier[] current = notifiers;
        if (current.length == 0 || dispatching.get() != null) return;
        dispatching.set(Boolean.TRUE);
        try {
            for (int i = 0; i < current.length; i++) {
                try {
                    switch (level) {
                        case DEBUG: current[i].notifyDebug(message); break;
                        case INFO: current[i].notifyInfo(message); break;
                        case WARNING: current[i].notifyWarning(message); break;
                        default: current[i].notifyError(message); break;
                    }
                } catch (RuntimeException e) {
                    Logger.getLogger(ApiLogger.class.getName()).log(Level.WARNING, "Logger notifier failed", e);
                }
            }
        } finally {
            dispatching.remove();
        }
    }
}
