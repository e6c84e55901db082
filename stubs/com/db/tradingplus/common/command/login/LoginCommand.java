/* Stand-in for the trading platform's server command: login of a user. Holds the request values,
   and the LoginResult that a (stand-in) server fills in. */
package com.db.tradingplus.common.command.login;

import com.db.tradingplus.common.enum_.GuiType;
import com.db.tradingplus.common.login.LoginResult;
import java.io.Serializable;

public class LoginCommand implements Serializable {
    private boolean replaceableSession;
    private String clientVersion;
    private String clientSystemInfo;
    private GuiType guiType;
    private LoginResult result;

    public boolean isReplaceableSession() { return replaceableSession; }
    public void setReplaceableSession(boolean replaceableSession) { this.replaceableSession = replaceableSession; }
    public String getClientVersion() { return clientVersion; }
    public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
    public String getClientSystemInfo() { return clientSystemInfo; }
    public void setClientSystemInfo(String clientSystemInfo) { this.clientSystemInfo = clientSystemInfo; }
    public GuiType getGuiType() { return guiType; }
    public void setGuiType(GuiType guiType) { this.guiType = guiType; }

    // reply, filled in by the server
    public LoginResult getResult() { return result; }
    public void setResult(LoginResult result) { this.result = result; }
}
