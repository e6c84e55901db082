/* Stand-in for the trading platform's log listener: receives the API's log messages by level. */
package com.db.tradingplus.common.services.apilogger;

public interface LoggerNotifier {

    void notifyDebug(String message);

    void notifyInfo(String message);

    void notifyWarning(String message);

    void notifyError(String message);
}
