/* Stand-in for the trading platform's (unchecked) failure of a remote call made over messaging. */
package com.db.tradingplus.common.comms.callwrapper;

public class CallWrapperException extends RuntimeException {
    public CallWrapperException(String message) {
        super(message);
    }

    public CallWrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
