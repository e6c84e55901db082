/* Stand-in for the trading platform's forced-logout message: the session to log out (0 = every
   session) and the reason (plain data holder, sent packed by MessagePacker). */
package com.db.tradingplus.common.comms.message;

import java.io.Serializable;

public class Logout implements Serializable {
    private long sessionId;
    private String message;

    public Logout(long sessionId, String message) {
        this.sessionId = sessionId;
        this.message = message;
    }

    public long getSessionId() { return sessionId; }
    public String getMessage() { return message; }
}
