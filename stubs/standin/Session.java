/* Part of the stand-in trading server: one messaging session of a client (a channel factory), with
   its login, its message subscriptions, its client-message receivers and its public pairs. */
package standin;

import java.util.ArrayList;
import java.util.List;

import com.db.tradingplus.comms.MessageConsumer;
import com.db.tradingplus.comms.MessageReceiver;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

public class Session extends nSession {

    final TradingServer server;

    final String name;

    String userId;

    String nodeId;

    String clientId;

    long sessionId;

    byte[] sessionKey;

    boolean open = true;

    /** Each entry: {channel, selector, consumer, owner}. */
    final List subscriptions = new ArrayList();

    final List receivers = new ArrayList();

    final List reconnectHandlers = new ArrayList();

    String[] publicPairs = new String[0];

    Session(TradingServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public TradingServer getServer() {
        return server;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserId() {
        return userId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public synchronized void subscribe(Object owner, String channel, String selector, MessageConsumer consumer) {
        subscriptions.add(new Object[] {channel, selector, consumer, owner});
    }

    public synchronized void unsubscribe(Object owner) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (((Object[]) subscriptions.get(i))[3] == owner) {
                subscriptions.remove(i);
            }
        }
    }

    public synchronized void addReceiver(MessageReceiver receiver) {
        receivers.add(receiver);
    }

    public synchronized void removeReceiver(MessageReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized void setPublicPairs(String[] pairs) {
        publicPairs = pairs;
    }

    public synchronized String[] getPublicPairs() {
        return publicPairs;
    }

    public synchronized void addReconnectHandler(nReconnectHandler handler) {
        reconnectHandlers.add(handler);
    }

    public synchronized void removeReconnectHandler(nReconnectHandler handler) {
        reconnectHandlers.remove(handler);
    }

    synchronized nReconnectHandler[] handlers() {
        return (nReconnectHandler[]) reconnectHandlers.toArray(new nReconnectHandler[reconnectHandlers.size()]);
    }

    public void close() {
        server.closeSession(this);
    }
}
