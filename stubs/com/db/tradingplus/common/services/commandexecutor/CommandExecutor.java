/* Stand-in for the trading platform's command executor (Registry "CommandExecutor"): sends commands
   to the server for a product and returns them with the reply filled in. Not written yet. */
package com.db.tradingplus.common.services.commandexecutor;

import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.comms.callwrapper.DefaultManager;
import com.db.tradingplus.common.enum_.ProductType;
import java.io.Serializable;

public class CommandExecutor {

    /** Runs the command on the server and returns it (or its copy) carrying the reply. */
    public Object execute(ProductType productType, Serializable command) throws ServerCommandException {
        throw new UnsupportedOperationException("CommandExecutor.execute");
    }

    /** Sends the command without waiting for a reply. */
    public void executeOneWay(ProductType productType, Serializable command) {
        throw new UnsupportedOperationException("CommandExecutor.executeOneWay");
    }

    /** Proxy of the named remote server object. */
    public Object lookup(String name, Class remoteInterface) {
        throw new UnsupportedOperationException("CommandExecutor.lookup");
    }

    /** The remote-call manager the executor sends through. */
    public DefaultManager getManager() {
        throw new UnsupportedOperationException("CommandExecutor.getManager");
    }
}
