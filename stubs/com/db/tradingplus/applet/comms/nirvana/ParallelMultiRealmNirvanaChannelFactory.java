/* Stand-in for the trading platform's channel factory over several message realms: keeps the realm
   URLs, the session name and the attached session event handlers; the realm connection itself is
   not written yet. */
package com.db.tradingplus.applet.comms.nirvana;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.zalvavio.nirvana.client.nReconnectHandler;
import java.util.ArrayList;
import java.util.List;

public class ParallelMultiRealmNirvanaChannelFactory implements ChannelFactory {
    private final String[] realmUrls;
    private final String sessionName;
    private final List handlers = new ArrayList();
    private boolean shutdown;

    public ParallelMultiRealmNirvanaChannelFactory(String[] realmUrls, String sessionName) {
        this.realmUrls = realmUrls;
        this.sessionName = sessionName;
    }

    public synchronized void addnReconnectHandlerListener(nReconnectHandler handler) {
        handlers.add(handler);
    }

    public synchronized void removenReconnectHandlerListener(nReconnectHandler handler) {
        handlers.remove(handler);
    }

    public String getActiveRealmDetails() {
        throw new UnsupportedOperationException("ParallelMultiRealmNirvanaChannelFactory.getActiveRealmDetails");
    }

    public synchronized void shutdown() {
        handlers.clear();
        shutdown = true;
    }
}
