/* Stand-in for the trading platform's log: writes to a java.util.logging.Logger and hands every message to the ApiLogger's notifiers. */
package com.db.tradingplus.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.db.tradingplus.common.services.apilogger.ApiLogger;

public final class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(Object message) {
        log(Level.FINE, ApiLogger.DEBUG, message, null);
    }

    public void info(Object message) {
        log(Level.INFO, ApiLogger.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log(Level.INFO, ApiLogger.INFO, message, t);
    }

    public void warn(Object message) {
        log(Level.WARNING, ApiLogger.WARNING, message, null);
    }

    public void error(Object message) {
        log(Level.SEVERE, ApiLogger.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.SEVERE, ApiLogger.ERROR, message, t);
    }

    private void log(Level level, int apiLevel, Object message, Throwable t) {
        String text = String.valueOf(message);
        if (logger.isLoggable(level)) {
            logger.logp(level, logger.getName(), null, text, t);
        }
        ApiLogger.dispatch(apiLevel, t == null ? text : text + ": " + t);
    }
}
