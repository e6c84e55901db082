/* Stand-in for the trading platform's messaging channel factory: the session to the message
   realms, to which session event handlers are attached. */
package com.db.tradingplus.common.comms.nirvana;

import com.zalvavio.nirvana.client.nReconnectHandler;

public interface ChannelFactory {
    void addnReconnectHandlerListener(nReconnectHandler handler);

    void removenReconnectHandlerListener(nReconnectHandler handler);

    String getActiveRealmDetails();
}
