/* Stand-in for the trading platform's server command:
   request for the logged-in user's profile (client type, GUI user).
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.fxplus.entity.GuiUser;
import java.io.Serializable;

public class GetUserProfileCommand implements Serializable {
    private boolean clientTypeOnly;
    private String clientType;
    private GuiUser guiUser;

    public GetUserProfileCommand(boolean clientTypeOnly) {
        this.clientTypeOnly = clientTypeOnly;
    }

    public boolean isClientTypeOnly() { return clientTypeOnly; }

    // reply, filled in by the server
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public GuiUser getGuiUser() { return guiUser; }
    public void setGuiUser(GuiUser guiUser) { this.guiUser = guiUser; }
}
