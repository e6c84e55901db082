/*
 * Stand-in trading server. It runs in the client's JVM and is reached only through the stand-in
 * messaging classes (channel factory, remote call manager, command executor, message
 * subscribers); the realm URL in its data file (standin/server.properties) names it. It logs users
 * in, runs the commands the client sends, publishes heartbeats and client messages, answers a
 * request for the holiday calendars of its data (holidays.CCY) with a "holidays" client message, and
 * lets a test push a logout, drop a session or add a holiday (sent to every logged-in client).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.db.abfx.cash.client.command.GetPricingStatusCommand;
import com.db.tradingplus.common.command.CommandWrapper;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.command.connectioninformation.SendConnectionInformationCommand;
import com.db.tradingplus.common.command.login.LoginCommand;
import com.db.tradingplus.common.comms.message.Logout;
import com.db.tradingplus.common.domain.ConnectionInformation;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.login.LoginResult;
import com.db.tradingplus.comms.MessageConsumer;
import com.db.tradingplus.comms.MessageReceiver;
import com.zalvavio.nirvana.client.nReconnectHandler;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;

public class TradingServer {

    /** Channel of logouts and other session messages. */
    public static final String COMMON_CHANNEL = "common";

    /** Channel of product heartbeats. */
    public static final String HEARTBEAT_CHANNEL = "heartbeats";

    /** A request for the holiday calendars, answered by a "holidays" client message to the client named (null: the session's). */
    public static class HolidaysRequest implements Serializable {
        final String clientId;

        public HolidaysRequest(String clientId) {
            this.clientId = clientId;
        }
    }

    /** Runs a command and fills in its reply. */
    public interface Handler {
        void handle(Session session, Serializable command) throws ServerCommandException;
    }

    private static final Logger LOG = Logger.getLogger(TradingServer.class.getName());

    private static final String DATA_FILE = "standin/server.properties";

    private static Properties data;

    private static final Map servers = new HashMap();

    private final Properties config;

    private final String realm;

    private final Map handlers = new HashMap();

    private final List sessions = new ArrayList();

    private final Map pendingLogins = new HashMap();

    private final LinkedBlockingQueue deliveries = new LinkedBlockingQueue();

    private final Random random = new Random();

    private long nextSessionId = 1;

    private boolean heartbeating = true;

    private boolean pricingEnabled = true;

    private final List connectionInformation = new ArrayList();

    /** Currency code -> its holidays, ISO dates separated by spaces. */
    private final Map holidays = new HashMap();

    /**
     * The server the realm URL names, started on first use; null when the data file names no
     * such realm.
     */
    public static synchronized TradingServer forRealm(String url) {
        if (data == null) {
            data = new Properties();
            InputStream in = TradingServer.class.getClassLoader().getResourceAsStream(DATA_FILE);
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " not found");
            }
            try {
                data.load(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + DATA_FILE + ": " + e);
            }
        }
        String realm = url.trim();
        TradingServer server = (TradingServer) servers.get(realm);
        if (server == null && realm.equals(data.getProperty("realm"))) {
            server = new TradingServer(realm, data);
            servers.put(realm, server);
        }
        return server;
    }

    private TradingServer(String realm, Properties config) {
        this.realm = realm;
        this.config = config;
        register(GetPricingStatusCommand.class, new Handler() {
            public void handle(Session session, Serializable command) {
                ((GetPricingStatusCommand) command).setPricingEnabled(isPricingEnabled());
            }
        });
        register(SendConnectionInformationCommand.class, new Handler() {
            public void handle(Session session, Serializable command) {
                synchronized (connectionInformation) {
                    connectionInformation.add(((SendConnectionInformationCommand) command).getConnectionInformation());
                }
            }
        });
        for (Iterator it = config.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            if (key.startsWith("holidays.")) {
                holidays.put(key.substring("holidays.".length()), config.getProperty(key));
            }
        }
        register(HolidaysRequest.class, new Handler() {
            public void handle(Session session, Serializable command) {
                String clientId = ((HolidaysRequest) command).clientId;
                sendClientMessage(clientId != null ? clientId : session.clientId, "holidays", calendars());
            }
        });
        PricingDesk.register(this);
        TradingDesk.register(this);
        OrderDesk.register(this);

        Thread dispatcher = new Thread("Stand-in server " + realm) {
            public void run() {
                while (true) {
                    try {
                        ((Runnable) deliveries.take()).run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "Delivery failed", e);
                    }
                }
            }
        };
        dispatcher.setDaemon(true);
        dispatcher.start();

        long period = Long.parseLong(config.getProperty("heartbeat.millis"));
        new Timer("Stand-in heartbeats", true).schedule(new TimerTask() {
            public void run() {
                if (isHeartbeating()) {
                    // FX, then the flags SERVER_STARTUP, SERVER_SHUTDOWN, PRICING_ENABLED
                    byte[] heartbeat = {0, 0, 0, (byte) (isPricingEnabled() ? 1 : 0)};
                    publish(null, HEARTBEAT_CHANNEL, "ProductHeartbeat", new HashMap(), heartbeat);
                }
            }
        }, 0, period);
    }

    public String getRealm() {
        return realm;
    }

    /** A value from the data file. */
    public String getSetting(String key) {
        return config.getProperty(key);
    }

    public synchronized void register(Class commandClass, Handler handler) {
        handlers.put(commandClass, handler);
    }

    // ---- sessions ----

    public synchronized Session openSession(String name) {
        Session session = new Session(this, name);
        Object[] login = (Object[]) pendingLogins.remove(name);
        if (login != null) {
            session.userId = (String) login[0];
            session.nodeId = (String) login[1];
            session.clientId = (String) login[2];
            session.sessionId = ((Long) login[3]).longValue();
            session.sessionKey = (byte[]) login[4];
        }
        sessions.add(session);
        return session;
    }

    synchronized void closeSession(Session session) {
        session.open = false;
        sessions.remove(session);
    }

    /** The open sessions that are logged in, for a test to act on. */
    public synchronized Session[] getLoggedInSessions() {
        List result = new ArrayList();
        for (int i = 0; i < sessions.size(); i++) {
            Session s = (Session) sessions.get(i);
            if (s.clientId != null) {
                result.add(s);
            }
        }
        return (Session[]) result.toArray(new Session[result.size()]);
    }

    // ---- commands ----

    /** A remote call on a channel: the login on the node's web synch channel. */
    public CommandWrapper receive(String channel, CommandWrapper wrapper) throws ServerCommandException {
        if (!(wrapper.getCommand() instanceof LoginCommand)) {
            throw new ServerCommandException("Not served on " + channel + ": " + wrapper.getCommand());
        }
        login(channel, wrapper.getUserId(), wrapper.getNodeId(), (LoginCommand) wrapper.getCommand());
        return wrapper;
    }

    private void login(String channel, String userId, String nodeId, LoginCommand command) throws ServerCommandException {
        String clientId = config.getProperty("user." + userId + ".client");
        String node = config.getProperty("user." + userId + ".node");
        if (clientId == null || !nodeId.equals(node) || !channel.equals("/" + node + "/websynch")) {
            throw new ServerCommandException("Unknown user " + userId + " at node " + nodeId);
        }
        Session[] open = getLoggedInSessions();
        for (int i = 0; i < open.length; i++) {
            if (open[i].userId.equals(userId)) {
                if (!command.isReplaceableSession()) {
                    throw new ServerCommandException("User " + userId + " is already logged in");
                }
                pushLogout(open[i], open[i].sessionId, "Logged in again");
                closeSession(open[i]);
            }
        }
        long sessionId;
        byte[] key = new byte[16];
        synchronized (this) {
            sessionId = nextSessionId++;
            random.nextBytes(key);
        }
        String commsSessionId = "comms-" + userId + "-" + sessionId;
        synchronized (this) {
            pendingLogins.put(commsSessionId, new Object[] {userId, nodeId, clientId, new Long(sessionId), key});
        }
        command.setResult(new LoginResult(clientId, commsSessionId, sessionId, key, "/" + nodeId + "/user/" + userId));
    }

    /** Runs a command for a logged-in session and fills in its reply. */
    public void execute(Session session, ProductType productType, Serializable command) throws ServerCommandException {
        if (session == null || session.clientId == null || !session.open) {
            throw new ServerCommandException("Not logged in");
        }
        Handler handler;
        synchronized (this) {
            handler = (Handler) handlers.get(command.getClass());
        }
        if (handler == null) {
            throw new ServerCommandException("Command not served: " + command.getClass().getName());
        }
        handler.handle(session, command);
    }

    /** Runs a command later, on the server's own thread, with no reply. */
    public void executeLater(final Session session, final ProductType productType, final Serializable command) {
        deliver(new Runnable() {
            public void run() {
                try {
                    execute(session, productType, command);
                } catch (ServerCommandException e) {
                    LOG.warning("One-way command failed: " + e.getMessage());
                }
            }
        });
    }

    // ---- messages ----

    void deliver(Runnable delivery) {
        deliveries.add(delivery);
    }

    /**
     * Publishes a message on a channel to the subscribers whose selector takes its headers, in
     * one session or (session null) every session.
     */
    public void publish(Session only, String channel, final String subject, final Map headers, Serializable body) {
        final byte[] packed = body instanceof byte[] ? (byte[]) body : pack(body);
        Session[] targets;
        synchronized (this) {
            targets = only != null ? new Session[] {only} : (Session[]) sessions.toArray(new Session[sessions.size()]);
        }
        for (int i = 0; i < targets.length; i++) {
            Object[][] subscriptions;
            synchronized (targets[i]) {
                subscriptions = (Object[][]) targets[i].subscriptions.toArray(new Object[0][]);
            }
            for (int j = 0; j < subscriptions.length; j++) {
                if (channel.equals(subscriptions[j][0]) && Selector.matches((String) subscriptions[j][1], headers)) {
                    final MessageConsumer consumer = (MessageConsumer) subscriptions[j][2];
                    deliver(new Runnable() {
                        public void run() {
                            consumer.onMessage(subject, headers, packed);
                        }
                    });
                }
            }
        }
    }

    /** Sends a client message to the receivers of every session of the client. */
    public void sendClientMessage(String clientId, final String name, final Serializable message) {
        Session[] targets = getLoggedInSessions();
        for (int i = 0; i < targets.length; i++) {
            if (!targets[i].clientId.equals(clientId)) {
                continue;
            }
            MessageReceiver[] receivers;
            synchronized (targets[i]) {
                receivers = (MessageReceiver[]) targets[i].receivers.toArray(new MessageReceiver[0]);
            }
            for (int j = 0; j < receivers.length; j++) {
                final MessageReceiver receiver = receivers[j];
                deliver(new Runnable() {
                    public void run() {
                        receiver.receive(name, message);
                    }
                });
            }
        }
    }

    private static byte[] pack(Serializable body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(body);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot pack " + body + ": " + e);
        }
    }

    // ---- state a test may read or change ----

    /**
     * Sends a Logout for logoutSessionId (0 = every session) to the session's user and node.
     */
    public void pushLogout(Session session, long logoutSessionId, String message) {
        Map headers = new HashMap();
        headers.put("U", session.userId);
        headers.put("I", session.nodeId);
        publish(session, COMMON_CHANNEL, "Logout", headers, new Logout(logoutSessionId, message));
    }

    /** Tells the session's handlers that the link is lost (false) or back (true). */
    public void setLinkUp(final Session session, final boolean up) {
        deliver(new Runnable() {
            public void run() {
                nReconnectHandler[] handlers = session.handlers();
                for (int i = 0; i < handlers.length; i++) {
                    if (up) {
                        handlers[i].reconnected(session);
                    } else {
                        handlers[i].disconnected(session);
                    }
                }
            }
        });
    }

    /** The holiday calendars: currency code -> ISO dates separated by spaces. */
    private synchronized HashMap calendars() {
        return new HashMap(holidays);
    }

    /** Adds a holiday (yyyy-MM-dd) to the currency's calendar and sends the calendars to every logged-in client. */
    public void addHoliday(String ccy, String date) {
        synchronized (this) {
            holidays.put(ccy, holidays.containsKey(ccy) ? holidays.get(ccy) + " " + date : date);
        }
        Set clients = new HashSet();
        Session[] open = getLoggedInSessions();
        for (int i = 0; i < open.length; i++) {
            if (clients.add(open[i].clientId)) {
                sendClientMessage(open[i].clientId, "holidays", calendars());
            }
        }
    }

    public synchronized void setHeartbeating(boolean heartbeating) {
        this.heartbeating = heartbeating;
    }

    public synchronized boolean isHeartbeating() {
        return heartbeating;
    }

    public synchronized void setPricingEnabled(boolean pricingEnabled) {
        this.pricingEnabled = pricingEnabled;
    }

    public synchronized boolean isPricingEnabled() {
        return pricingEnabled;
    }

    /** The connection details the clients have reported, oldest first. */
    public ConnectionInformation[] getConnectionInformation() {
        synchronized (connectionInformation) {
            return (ConnectionInformation[]) connectionInformation.toArray(new ConnectionInformation[0]);
        }
    }
}
