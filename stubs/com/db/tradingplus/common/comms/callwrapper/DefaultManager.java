/* Stand-in for the trading platform's remote-call manager: calls to remote objects carried over a
   messaging channel of a session of the stand-in trading server (standin.TradingServer). */
package com.db.tradingplus.common.comms.callwrapper;

import java.util.HashMap;
import java.util.Map;

import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.command.CommandWrapper;
import com.db.tradingplus.common.command.RemoteCommandReceiver;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.threadpool.ThreadPool;
import com.db.tradingplus.common.util.uid.DefaultGUIDFactory;

import standin.TradingServer;

public class DefaultManager {

    private final ChannelFactory channelFactory;
    private final String channelName;
    private final Map bound = new HashMap();

    public DefaultManager(DefaultGUIDFactory guidFactory, ThreadPool threadPool, ChannelFactory channelFactory,
            String channelName, long timeout) {
        this.channelFactory = channelFactory;
        this.channelName = channelName;
    }

    /** The remote object of that name on this manager's channel. */
    public synchronized Object lookup(RemoteReference reference, Class remoteInterface) {
        Object remote = bound.get(reference);
        if (remote == null) {
            if (remoteInterface != RemoteCommandReceiver.class) {
                throw new IllegalArgumentException("No remote " + remoteInterface.getName());
            }
            final TradingServer server = ((ParallelMultiRealmNirvanaChannelFactory) channelFactory).getSession().getServer();
            remote = new RemoteCommandReceiver() {
                public CommandWrapper execute(CommandWrapper commandWrapper) throws ServerCommandException {
                    return server.receive(channelName, commandWrapper);
                }
            };
            bound.put(reference, remote);
        }
        return remote;
    }

    public synchronized void unbind(RemoteReference reference) {
        bound.remove(reference);
    }

    public synchronized void shutdown() {
        bound.clear();
    }

    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }
}
