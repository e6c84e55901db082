/* Stand-in for the trading platform's checked exception for a command the server failed to run. */
package com.db.tradingplus.common.command;

public class ServerCommandException extends Exception {
    public ServerCommandException(String message) {
        super(message);
    }

    public ServerCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
