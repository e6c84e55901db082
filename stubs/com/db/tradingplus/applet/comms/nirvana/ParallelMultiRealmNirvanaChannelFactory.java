/* Stand-in for the trading platform's channel factory over several message realms: opens a
   session, named by the session name, on the first realm URL that names a stand-in trading server
   (standin.TradingServer), and hands session events to the attached handlers. */
package com.db.tradingplus.applet.comms.nirvana;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.zalvavio.nirvana.client.nReconnectHandler;

import standin.Session;
import standin.TradingServer;

public class ParallelMultiRealmNirvanaChannelFactory implements ChannelFactory {

    private final Session session;

    public ParallelMultiRealmNirvanaChannelFactory(String[] realmUrls, String sessionName) {
        for (int i = 0; i < realmUrls.length; i++) {
            TradingServer server = TradingServer.forRealm(realmUrls[i]);
            if (server != null) {
                session = server.openSession(sessionName);
                return;
            }
        }
        throw new IllegalStateException("No realm reachable at " + java.util.Arrays.asList(realmUrls));
    }

    /** The server session of this factory. */
    public Session getSession() {
        return session;
    }

    public void addnReconnectHandlerListener(nReconnectHandler handler) {
        session.addReconnectHandler(handler);
    }

    public void removenReconnectHandlerListener(nReconnectHandler handler) {
        session.removeReconnectHandler(handler);
    }

    public String getActiveRealmDetails() {
        return session.getServer().getRealm();
    }

    public void shutdown() {
        session.close();
    }
}
