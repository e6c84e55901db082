/* Stand-in for the trading platform's remote command receiver: the server-side object that runs a
   wrapped command and returns it with its reply filled in (reached through DefaultManager.lookup). */
package com.db.tradingplus.common.command;

public interface RemoteCommandReceiver {
    CommandWrapper execute(CommandWrapper commandWrapper) throws ServerCommandException;
}
