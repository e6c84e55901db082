/* Stand-in for the trading platform's remote-call manager: calls to remote objects carried over a
   messaging channel. Keeps its settings and bindings; the remote calls are not written yet. */
package com.db.tradingplus.common.comms.callwrapper;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.threadpool.ThreadPool;
import com.db.tradingplus.common.util.uid.DefaultGUIDFactory;
import java.util.HashMap;
import java.util.Map;

public class DefaultManager {
    private final DefaultGUIDFactory guidFactory;
    private final ThreadPool threadPool;
    private final ChannelFactory channelFactory;
    private final String channelName;
    private final long timeout;
    /** RemoteReference -> proxy of the remote object. */
    private final Map bound = new HashMap();
    private boolean shutdown;

    public DefaultManager(DefaultGUIDFactory guidFactory, ThreadPool threadPool, ChannelFactory channelFactory,
            String channelName, long timeout) {
        this.guidFactory = guidFactory;
        this.threadPool = threadPool;
        this.channelFactory = channelFactory;
        this.channelName = channelName;
        this.timeout = timeout;
    }

    public Object lookup(RemoteReference reference, Class remoteInterface) {
        throw new UnsupportedOperationException("DefaultManager.lookup");
    }

    public synchronized void unbind(RemoteReference reference) {
        bound.remove(reference);
    }

    public synchronized void shutdown() {
        bound.clear();
        shutdown = true;
    }
}
