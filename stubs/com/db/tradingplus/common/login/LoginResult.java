/* Stand-in for the trading platform's login result: the session values the server hands back
   after a successful login (plain data holder). */
package com.db.tradingplus.common.login;

import java.io.Serializable;

public class LoginResult implements Serializable {
    private String clientId;
    private String commsSessionId;
    private long sessionId;
    private byte[] sessionKey;
    private String commsUserSynchChannel;

    public LoginResult(String clientId, String commsSessionId, long sessionId, byte[] sessionKey,
            String commsUserSynchChannel) {
        this.clientId = clientId;
        this.commsSessionId = commsSessionId;
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.commsUserSynchChannel = commsUserSynchChannel;
    }

    public String getClientId() { return clientId; }
    public String getCommsSessionId() { return commsSessionId; }
    public long getSessionId() { return sessionId; }
    public byte[] getSessionKey() { return sessionKey; }
    public String getCommsUserSynchChannel() { return commsUserSynchChannel; }
}
