/*
 * Logs one user into the rates service and keeps the resulting session and comms channel for other
 * components to read. start registers for connectivity updates and then calls connect. connect
 * reads keystore and user settings from the ApiConfigurator, sends a LoginCommand over a
 * short-lived channel in login, and builds the long-lived channel factory from the returned comms
 * session id. It then subscribes this object to messages for this session, or for this user and
 * node, so that onMessage can react to a forced logout. stop removes the subscription and shuts
 * down the channel factory, and the getters return whatever the last connect stored.
 */
package ratesapi.fx.common.services.userauthenticator;

import com.db.abfx.cash.client.service.holidays.HolidayRepository;
import com.db.abfx.cash.client.service.holidays.HolidayRepositoryImpl;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.quote.RateComponentsRepositoryImpl;
import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.command.CommandWrapper;
import com.db.tradingplus.common.command.RemoteCommandReceiver;
import com.db.tradingplus.common.command.login.LoginCommand;
import com.db.tradingplus.common.comms.callwrapper.DefaultManager;
import com.db.tradingplus.common.comms.callwrapper.RemoteReference;
import com.db.tradingplus.common.comms.message.Logout;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.enum_.GuiType;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.login.LoginResult;
import com.db.tradingplus.common.services.apiconfigurator.ApiConfigurator;
import com.db.tradingplus.common.services.commandexecutor.MessagePacker;
import com.db.tradingplus.common.services.security.CertificateExpert;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.threadpool.ThreadPool;
import com.db.tradingplus.common.util.uid.DefaultGUIDFactory;
import com.db.tradingplus.comms.MessageConsumer;
import com.db.tradingplus.comms.MessageSubscriber;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.FxApi;
import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.common.services.connectivitynotifier.ConnectivityNotifier;
import ratesapi.fx.common.services.connectivitynotifier.ConnectivityStatusListener;

/**
 * configure must run before start, because connect and login use the callWrapperTimeout and
 * clientVersion that configure stores.
 */
public class UserAuthenticatorApi implements UserAuthenticator, Configurable, Startable, MessageConsumer, Runnable, ConnectivityStatusListener {

    /**
     * Single-letter header names used to build the subscription selector in connect, for the
     * session id, user id and node id.
     */
    private final static String SESSION_ATTRIBUTE = "S";
    private final static String USER_ATTRIBUTE = "U";
    private final static String NODE_ATTRIBUTE = "I";

    private final static Log log = LogFactory.getLog(UserAuthenticatorApi.class);

    /**
     * Upper-cased, and reset to null at the start of every connect before it is read from the
     * certificate CN or the user.name property.
     */
    private String userId;
    private String clientId;
    private String nodeId;
    private String[] realmUrls;
    private long callWrapperTimeout;
    private ThreadPool threadPool;
    private ParallelMultiRealmNirvanaChannelFactory channelFactory;
    private nReconnectHandler reconnectHandler;
    /**
     * Guarded by the instance lock and set to true only after login and the subscription both
     * succeed.
     */
    private boolean connected = false;
    /**
     * Compared with the session id in incoming Logout messages, where zero in the message matches
     * any session.
     */
    private long sessionId;
    private byte[] sessionKey;
    private String clientVersion;
    private String userSynchChannel;

    public void configure(Configuration configuration) throws ConfigurationException {
        // If a child is missing or its value is not a number, getValueAsLong throws
        // ConfigurationException.
        this.callWrapperTimeout = configuration.getChild("callWrapperTimeout").getValueAsLong();
        this.clientVersion = configuration.getChild("clientVersion").getValue();
    }

    public void start() {

        // The listener is registered before connect, so it stays registered even if connect
        // throws.
        ConnectivityNotifier notifier = (ConnectivityNotifier) Registry.getInstance().lookup("ConnectivityNotifier");
        notifier.addConnectivityStatusListener(this);

        connect();

        // clientId is only set by a successful connect; this block runs for one specific client id
        // and passes that id to the repository implementations.
        if (clientId.equals("TS4206470")) {
            RateComponentsRepository rateComponentsRepository = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
            // The instanceof checks leave any other repository implementation untouched.
            if (rateComponentsRepository instanceof RateComponentsRepositoryImpl) {
                ((RateComponentsRepositoryImpl) rateComponentsRepository).setClientName(this.clientId);
            }
            HolidayRepository holidayRepository = (HolidayRepository) Registry.getInstance().lookup("HolidayRepository");
            if (holidayRepository instanceof HolidayRepositoryImpl) {
                ((HolidayRepositoryImpl) holidayRepository).setClientName(this.clientId);
            }
        }
    }

    public void stop() throws Exception {
        disconnect();
    }

    public void onMessage(String messageType, Map headerProperties, byte[] message) {

        try {
            // The message type is matched case-insensitively, and all other message types are
            // ignored.
            if (!messageType.equalsIgnoreCase("Logout")) {
                return;
            }
            Logout logout = (Logout) MessagePacker.unpackMessage(message);
            long logoutSessionId = logout.getSessionId();

            // For example, with sessionId 42, a Logout carrying 0 or 42 goes ahead, while one
            // carrying 17 is logged and skipped.
            if (logoutSessionId != 0 && logoutSessionId != sessionId) {
                log.info("Skipping force logout message with reason: " + logout.getMessage() + "; session is to log out: " + logoutSessionId + "; user session id: " + sessionId);
                return;
            }
            log.info("Forced logout: " + logout.getMessage());

            // run does the disconnect on a separate thread, so onMessage returns without waiting
            // for it.
            new Thread(this, "Force logout").start();
        } catch (Exception e) {
            // A payload that fails to unpack or cast is logged here and not rethrown.
            log.error("Failed to parse force logout message", e);
        }
    }

    /**
     * Clears connected under the lock, then disconnects the API and reports status 1 to the
     * ClientNotifier.
     */
    public void run() {
        synchronized (this) {
            connected = false;
        }
        ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
        FxApi fxApi = FxApi.getInstance();
        fxApi.disconnect();
        clientNotifier.notifyConnectionStatus(1);
    }

    public synchronized void connect() {

        // A call while already connected is only logged, and the whole login sequence runs again.
        if (connected) {
            log.info("UserAuthenticatorApi: Already connected. Connecting again.");
        }

        String keystoreUrl;
        String password;
        final Registry registry = Registry.getInstance();
        ApiConfigurator apiConfigurator = (ApiConfigurator) registry.lookup("commonapi/ApiConfigurator");

        userId = null;

        nodeId = apiConfigurator.getProperty("server.id").toUpperCase();
        // realm.url is a comma-separated list, so "a,b" yields two realm URLs.
        realmUrls = apiConfigurator.getProperty("realm.url").split(",");
        String alias = apiConfigurator.getProperty("keystore.alias");

        keystoreUrl = null;
        password = null;
        String trustStore = null;
        String trustPass = null;

        // Keystore settings are read unless the alias is "test" with no keystore.url set. The
        // truststore defaults to the keystore file and password unless its own properties override
        // them.
        if (!alias.equalsIgnoreCase("test") || apiConfigurator.hasProperty("keystore.url")) {
            keystoreUrl = apiConfigurator.getProperty("keystore.url");
            password = apiConfigurator.getProperty("keystore.password");
            trustStore = keystoreUrl;
            trustPass = password;
            if (apiConfigurator.hasProperty("truststore.url")) {
                trustStore = apiConfigurator.getProperty("truststore.url");
            }
            if (apiConfigurator.hasProperty("truststore.password")) {
                trustPass = apiConfigurator.getProperty("truststore.password");
            }
        }

        if (keystoreUrl != null) {
            log.info("Activating keystore");
            // The file check throws before any JVM system property is changed.
            if (!new File(keystoreUrl).exists()) {
                throw new RuntimeException("Unable to find keystore file: " + keystoreUrl);
            }

            // These are JVM-wide SSL properties, so they apply to every default SSL connection in
            // the process.
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", trustPass);
            System.setProperty("javax.net.ssl.keyStore", keystoreUrl);
            System.setProperty("javax.net.ssl.keyStorePassword", password);

            // With alias "test" and user.name present, the certificate is skipped. With any other
            // alias, the CN is read even if user.name is set.
            if (!apiConfigurator.hasProperty("user.name") || !alias.equalsIgnoreCase("test")) {
                CertificateExpert expert = (CertificateExpert) registry.lookup("CertificateExpert");
                userId = expert.getCNFromCert(keystoreUrl, password, alias).toUpperCase();
            }
        }

        if (userId == null) {
            // user.name is the fallback and must be present when no certificate CN was read.
            userId = apiConfigurator.getProperty("user.name").toUpperCase();
        }

        // The pool must be set before login, which passes it to the temporary DefaultManager.
        threadPool = (ThreadPool) registry.lookup("DefaultThreadPool");


        // Defaults to "false" and accepts "true" or "false" in any case; any other value throws
        // before a login is attempted.
        String logoutPrevSessionString = apiConfigurator.getProperty("fxapi.replace.session", "false");
        boolean logoutPrevSession;
        if (logoutPrevSessionString.equalsIgnoreCase("true")) {
            logoutPrevSession = true;
        } else if (logoutPrevSessionString.equalsIgnoreCase("false")) {
            logoutPrevSession = false;
        } else {
            throw new IllegalArgumentException("API property logout.previous.session should be either true or false");
        }
        try {
            LoginResult loginResult = login(logoutPrevSession);
            clientId = loginResult.getClientId();
            String commsSessionId = loginResult.getCommsSessionId();
            sessionId = loginResult.getSessionId();
            sessionKey = loginResult.getSessionKey();

            // The long-lived factory is keyed by the comms session id, unlike the temporary one in
            // login, which is keyed by userId.
            channelFactory = new ParallelMultiRealmNirvanaChannelFactory(realmUrls, commsSessionId);

            // tryAgain returns true, so reconnect attempts never stop. disconnected reports status
            // 2 to the ClientNotifier, and reconnected does nothing.
            reconnectHandler = new nReconnectHandler() {
                public boolean tryAgain(nSession nSession) {
                    // Always try to reconnect
                    return true;
                }

                public void reconnected(nSession nSession) {
                }

                public void disconnected(nSession nSession) {
                    ClientNotifier clientNotifier = (ClientNotifier) registry.lookup("ClientNotifier");
                    clientNotifier.notifyConnectionStatus(2);
                }
            };

            channelFactory.addnReconnectHandlerListener(reconnectHandler);
            userSynchChannel = loginResult.getCommsUserSynchChannel();

            // For example, sessionId 42, user ABC and node N1 give the selector S='42' OR (U='ABC'
            // AND I='N1').
            String selector = SESSION_ATTRIBUTE + "='" + sessionId + "' OR " +
                    "(" + USER_ATTRIBUTE + "='" + userId + "' AND " +
                    NODE_ATTRIBUTE + "='" + nodeId + "')";

            ((MessageSubscriber) Registry.getInstance().lookup("CommonMessageSubscriber")).subscribe(channelFactory, this, selector);

            // Any exception from login or subscribe resets connected to false and is rethrown
            // wrapped in a RuntimeException.
            connected = true;
        } catch (Exception e) {
            connected = false;
            throw new RuntimeException("Failed to connect", e);
        }
    }

    /**
     * Builds a temporary channel factory and call wrapper on the node's web synch channel, looks
     * up the remote command receiver, and returns the result of the executed LoginCommand.
     */
    private LoginResult login(boolean logoutPrevSession) throws Exception {

        ParallelMultiRealmNirvanaChannelFactory tempChannelFactory = null;
        DefaultManager tempCallWrapper = null;

        try {
            DefaultGUIDFactory guidFactory = new DefaultGUIDFactory("tplus", "jvm");
            tempChannelFactory = new ParallelMultiRealmNirvanaChannelFactory(realmUrls, userId);

            // Create manager for the temporary call wrapper
            String webSynchChannel = ChannelNameFactory.createWebSynchChannel(nodeId);
            tempCallWrapper = new DefaultManager(guidFactory, threadPool, tempChannelFactory, webSynchChannel, callWrapperTimeout);

            // Lookup command receiver
            RemoteCommandReceiver receiver = (RemoteCommandReceiver) tempCallWrapper.lookup(new RemoteReference("REMOTE_COMMAND_RECEIVER"), RemoteCommandReceiver.class
            );

            LoginCommand command = new LoginCommand();
            command.setReplaceableSession(logoutPrevSession);
            command.setClientVersion(clientVersion);
            // Sends the JVM version, JVM vendor and OS name, read from system properties, as
            // client system info.
            command.setClientSystemInfo("java version: " + System.getProperty("java.vm.version") + ", " +
                    "java vendor: " + System.getProperty("java.vm.vendor") + ", " +
                    "OS: " + System.getProperty("os.name"));
            command.setGuiType(GuiType.B2B_CLIENT);

            return ((LoginCommand) receiver.execute(new CommandWrapper(command, ProductType.TPLUS, null, userId, nodeId, true)).getCommand()).getResult();
        } finally {
            // The cleanup runs whether login succeeds or fails. The null checks cover a failure
            // that happens before these objects are built.
            if (tempCallWrapper != null) {
                tempCallWrapper.unbind(new RemoteReference("REMOTE_COMMAND_RECEIVER"));
                tempCallWrapper.shutdown();
            }
            if (tempChannelFactory != null) {
                tempChannelFactory.shutdown();
            }
        }
    }

    private synchronized void disconnect() {
        ((MessageSubscriber) Registry.getInstance().lookup("CommonMessageSubscriber")).unsubscribe();
        // channelFactory is still null if connect never reached the point where it is created.
        if (channelFactory != null) {
            channelFactory.removenReconnectHandlerListener(reconnectHandler);
            reconnectHandler = null;
            channelFactory.shutdown();
        }
    }

    public UserPK getUserPK() {
        // Built from the values of the last connect, so it holds nulls before the first connect.
        return UserPK.valueOf(userId, nodeId);
    }

    public ClientPK getClientPK() {
        return ClientPK.valueOf(clientId, nodeId);
    }

    public String getUserId() {
        return userId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }

    public Date getLoginGmtTime() {
        return null;
    }

    public String getUserSynchChannel() {
        return userSynchChannel;
    }

    public long getSessionId() {
        return sessionId;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public GuiType getGuiType() {
        return GuiType.B2B_CLIENT;
    }

    /**
     * Status 1 disconnects the API on the caller's thread, and other values are ignored. Unlike
     * run, this path neither clears connected nor notifies the ClientNotifier.
     */
    public void connectivityStatusUpdated(int connectivityStatus) {

        // status 1 means disconnected
        if (connectivityStatus == 1) {
            log.info("Shutting down following disconnect");
            FxApi fxApi = FxApi.getInstance();
            fxApi.disconnect();
        }
    }
}
