/*
 * Tracks three connection states (messaging session, network and server), folds them into one
 * integer status, and pushes that status to registered listeners and the client notifier from a
 * single background thread. The reconnect handler callbacks, network monitor callbacks and product
 * connect/disconnect calls only record a new state, set the updated flag and notify the shared
 * lock. The notifier thread then wakes, snapshots the composite status and a pricing flag under
 * the lock, and does the slower work outside it. configure must run before start, because start
 * and the thread use the collaborators it looks up. On a return to full connectivity, or during
 * startup, it clears volatile rate components and liquidity usage, and it suspends or resumes
 * pricing in several repositories as the pricing flag changes.
 */
package ratesapi.fx.common.services.connectivitynotifier;

import com.db.abfx.cash.client.command.GetPricingStatusCommand;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.FwdComponentsRepository;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityUsage;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityUsage;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributorImpl;
import com.db.abfx.cash.common.service.pricingstatusprovider.PricingStatusProvider;
import com.db.abfx.cash.common.service.pricingstatusprovider.PricingStatusSource;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.connectivitymonitor.ConnectivityMonitor;
import com.db.tradingplus.common.services.connectivitymonitor.NetworkConnectionListner;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.common.services.liquidity.TradeLiquidityUsageBridge;
import ratesapi.fx.common.services.userauthenticator.FxplusHeartbeatsTracker;
import ratesapi.fx.interestapi.services.intereststack.InterestStackRepository;

/**
 * This class is responsible for notifying registered listeners and the client
 * notifier about connection status changes. It uses Observer pattern: listens
 * to Nirvana (connection/disconnection) events and to Network
 * (connection/disconnection) events, creates composite connection status,
 * notifies about updates into connection status.
 *
 * @see ConnectivityNotifier
 */
public class ConnectivityNotifierImpl implements ConnectivityNotifier, Configurable, Runnable, Startable,
        nReconnectHandler, NetworkConnectionListner {
    private static final Log log = LogFactory.getLog(ConnectivityNotifierImpl.class);

    /**
     * Current per-source states, written by the callbacks and by start and read by the notifier
     * thread; every write happens while holding connectivityNotifierLock.
     */
    private ConnectionStatus nirvanaConnectionStatus;
    private ConnectionStatus networkConnectionStatus;
    private ConnectionStatus serverConnectionStatus;
    /**
     * Composite status from the previous pass (0, 1 or 2 as computed by getConnectionStatus);
     * start resets it to 0, and processConnectionStatusUpdate compares against it to detect a
     * transition into 0.
     */
    private int lastConnectionStatus;

    /**
     * Per-source states as of the last info log, used only to decide whether to log, so a
     * sub-state change that leaves the composite value unchanged is still logged.
     */
    private ConnectionStatus lastNotifiedNirvanaConnectionStatus;
    private ConnectionStatus lastNotifiedNetworkConnectionStatus;
    private ConnectionStatus lastNotifiedServerConnectionStatus;

    /**
     * running gates start, stop and the notifier loop; updated is the wake-up flag set by every
     * state change and cleared by the thread once it has taken a snapshot. Both are guarded by
     * connectivityNotifierLock.
     */
    private boolean running;
    private boolean updated;
    /**
     * Monitor for the state fields and for the wait/notify handshake with the notifier thread; the
     * listener collection uses its own monitor instead.
     */
    private Object connectivityNotifierLock = new Object();

    /**
     * Guarded by its own monitor so that adding or removing listeners never contends with state
     * updates; notifyConnectionStatus copies it to an array before calling out.
     */
    private final Collection connectivityListeners = new ArrayList();

    private ClientNotifier clientNotifier;
    private RateComponentsRepository rateComponentsRepository;
    private FwdComponentsRepository fwdComponentsRepository;
    private PriceUpdateDistributor priceUpdateDistributor;
    private FxplusHeartbeatsTracker fxplusHeartbeatsTracker;
    private PricingStatusProvider pricingStatusProvider;

    /**
     * Configure.
     *
     * @param config Configuration
     * @throws org.apache.avalon.framework.configuration.ConfigurationException
     */
    public void configure(Configuration config) throws ConfigurationException {
        // Collaborators are resolved by name from the registry; an entry of another type fails
        // here with a ClassCastException at configure time.
        clientNotifier = (ClientNotifier) Registry.getInstance()
                .lookup("ClientNotifier");
        rateComponentsRepository = (RateComponentsRepository) Registry.getInstance()
                .lookup("RateComponentsRepository");
        fwdComponentsRepository = (FwdComponentsRepository) Registry.getInstance()
                .lookup("FwdComponentsRepository");
        priceUpdateDistributor = (PriceUpdateDistributor) Registry.getInstance()
                .lookup("PriceUpdateDistributor");
        fxplusHeartbeatsTracker = (FxplusHeartbeatsTracker) Registry.getInstance()
                .lookup("FxplusHeartbeatsTracker");
        pricingStatusProvider = (PricingStatusProvider) Registry.getInstance()
                .lookup("PricingStatusProvider");
    }

    /**
     * Start.
     *
     * @throws Exception
     */
    public void start() throws Exception {
        // The reset happens under the lock so the notifier thread, which is only started below,
        // sees a consistent initial state.
        synchronized (connectivityNotifierLock) {
            if (running)
                throw new RuntimeException("ConnectivityNotifier is already started");

            nirvanaConnectionStatus = ConnectionStatus.NIRVANA_CONNECTED;
            networkConnectionStatus = ConnectionStatus.NETWORK_CONNECTED;
            serverConnectionStatus = ConnectionStatus.SERVER_CONNECTED;
            // The initial composite is also 0, so the first pass skips the reconnect cleanup
            // unless the heartbeat tracker reports startup; it still logs, because the last-logged
            // fields are still null, and it notifies listeners.
            lastConnectionStatus = 0;
            running = true;
            updated = true; // to initialize lastConnectionStatus field
        }

        // Asks the command executor for the pricing status and records it on the provider under
        // the HEARTBEAT source before the notifier thread starts; notifyPricingStatus later reads
        // the provider's overall flag.
        GetPricingStatusCommand command = new GetPricingStatusCommand();
        CommandExecutor commandExecutor = (CommandExecutor) Registry.getInstance()
                .lookup("CommandExecutor");
        GetPricingStatusCommand result = (GetPricingStatusCommand) commandExecutor
                .execute(ProductType.FX, command);
        pricingStatusProvider.setPricingEnabled(PricingStatusSource.HEARTBEAT, result
                .isPricingEnabled());

        // The thread is started before the callbacks are registered, so an event arriving right
        // after registration finds a running loop waiting on the lock.
        new Thread(this, "Notifier thread").start();
        UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance()
                .lookup("UserAuthenticator");
        // Registers for session disconnect/reconnect callbacks and for network status callbacks;
        // stop removes both.
        userAuthenticator.getChannelFactory().addnReconnectHandlerListener(this);
        ((ConnectivityMonitor) Registry.getInstance().lookup("ConnectivityMonitor"))
                .addNetworkConnectionListner(this);
    }

    /**
     * Stop.
     *
     * @throws Exception
     */
    public void stop() throws Exception {
        // Clearing running and notifying wakes the notifier thread from its wait so it returns; it
        // exits without processing any update still pending.
        synchronized (connectivityNotifierLock) {
            if (!running)
                throw new RuntimeException("ConnectivityNotifier is not started");
            running = false;
            connectivityNotifierLock.notify();
        }

        // Callbacks are removed only after the thread has been told to stop, so an event arriving
        // in between just sets fields and notifies a lock that nobody waits on.
        UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance()
                .lookup("UserAuthenticator");
        userAuthenticator.getChannelFactory().removenReconnectHandlerListener(this);
        ((ConnectivityMonitor) Registry.getInstance().lookup("ConnectivityMonitor"))
                .removeNetworkConnectionListner(this);
    }

    /**
     * Returns current connection state.
     *
     * @return connection state: 0 when fully connected, 1 when the network is
     *         disconnected, 2 otherwise
     * @see ConnectivityNotifier
     */
    public int getConnectionStatus() {
        // A disconnected network takes priority and gives 1 whatever the other two states are. For
        // example, network NETWORK_UNAVAILABLE with session and server connected gives 2, not 1,
        // because only NETWORK_DISCONNECTED maps to 1.
        synchronized (connectivityNotifierLock) {
            if (networkConnectionStatus == ConnectionStatus.NETWORK_DISCONNECTED)
                return 1;

            if ((networkConnectionStatus == ConnectionStatus.NETWORK_CONNECTED)
                    && (nirvanaConnectionStatus == ConnectionStatus.NIRVANA_CONNECTED)
                    && (serverConnectionStatus == ConnectionStatus.SERVER_CONNECTED))
                return 0;

            return 2;
        }
    }

    /**
     * Called by run while holding connectivityNotifierLock. Pricing is on only when network,
     * session and server are all connected, so NETWORK_UNAVAILABLE turns pricing off even though
     * the composite status reports it as 2.
     */
    private boolean isPricingEnabled() {
        boolean newPricingStatus = networkConnectionStatus == ConnectionStatus.NETWORK_CONNECTED
                && nirvanaConnectionStatus == ConnectionStatus.NIRVANA_CONNECTED;

        if (serverConnectionStatus != ConnectionStatus.SERVER_CONNECTED)
            newPricingStatus = false;

        return newPricingStatus;
    }

    /**
     * Notify about Nirvana connection status changes.
     *
     * @param session Nirvana session
     * @see ConnectivityNotifier
     */
    public void disconnected(nSession session) {
        // Each callback only records the new state and wakes the notifier thread; listener work
        // runs later on that thread, so callers are never blocked by listeners.
        synchronized (connectivityNotifierLock) {
            nirvanaConnectionStatus = ConnectionStatus.NIRVANA_DISCONNECTED;
            updated = true;
            connectivityNotifierLock.notify();
        }
    }

    public void reconnected(nSession session) {
        synchronized (connectivityNotifierLock) {
            nirvanaConnectionStatus = ConnectionStatus.NIRVANA_CONNECTED;
            updated = true;
            connectivityNotifierLock.notify();
        }
    }

    /**
     * Tells the reconnect handler whether to keep retrying: retries stop only while the network is
     * NETWORK_DISCONNECTED and continue for NETWORK_UNAVAILABLE.
     */
    public boolean tryAgain(nSession session) {
        if (networkConnectionStatus == ConnectionStatus.NETWORK_DISCONNECTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Notify about Network connection status changes.
     *
     * @param delay Network delay
     * @param networkRealtime Whether the network is available in realtime
     * @see ConnectivityNotifier
     */
    public void networkDelayUpdated(long delay, boolean networkRealtime) {
        synchronized (connectivityNotifierLock) {
            // networkRealtime false maps to NETWORK_UNAVAILABLE, which is distinct from the
            // NETWORK_DISCONNECTED state set by networkDisconnected.
            networkConnectionStatus = networkRealtime ? ConnectionStatus.NETWORK_CONNECTED
                    : ConnectionStatus.NETWORK_UNAVAILABLE;
            updated = true;
            connectivityNotifierLock.notify();
        }
    }

    public void networkDisconnected() {
        synchronized (connectivityNotifierLock) {
            networkConnectionStatus = ConnectionStatus.NETWORK_DISCONNECTED;
            updated = true;
            connectivityNotifierLock.notify();
        }
    }

    /**
     * Notify about server status.
     *
     * @see ConnectivityNotifier
     */
    public void productConnected() {
        synchronized (connectivityNotifierLock) {
            serverConnectionStatus = ConnectionStatus.SERVER_CONNECTED;
            updated = true;
            connectivityNotifierLock.notify();
        }
    }

    public void productDisconnected() {
        synchronized (connectivityNotifierLock) {
            serverConnectionStatus = ConnectionStatus.SERVER_DISCONNECTED;
            updated = true;
            connectivityNotifierLock.notify();
        }
    }

    /**
     * Process connection status update. Clears volatile rate components and
     * liquidity usages on reconnection or startup, then sends this update to
     * the registered listeners and the client notifier.
     *
     * @param connectionStatus Connection status update
     */
    private void processConnectionStatusUpdate(int connectionStatus) {
        // The cleanup runs on a transition into status 0 from 1 or 2, or on every pass while the
        // heartbeat tracker reports startup. For example, previous 2 and new 0 trigger it, while 0
        // followed by 0 does not.
        if (((connectionStatus == 0) && (this.lastConnectionStatus != connectionStatus))
                || fxplusHeartbeatsTracker.isStartup()) {
            clearVolatileRateComponets();
            SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage) Registry
                    .getInstance().lookup("SpotLiquidityUsage");
            spotLiquidityUsage.clear();
            FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage) Registry
                    .getInstance().lookup("FwdLiquidityUsage");
            fwdLiquidityUsage.clear();
            // Outside startup, liquidity usages are restored through the bridge after being
            // cleared; during startup they are only cleared.
            if (!fxplusHeartbeatsTracker.isStartup()) {
                TradeLiquidityUsageBridge tradeLiquidityUsageBridge = (TradeLiquidityUsageBridge) Registry
                        .getInstance().lookup("fxapi/TradeLiquidityUsageBridge");
                tradeLiquidityUsageBridge.restoreLiquidityUsages();
            }
        }

        // Logging happens when the composite value or any sub-state differs from the last logged
        // snapshot; listeners are notified below on every pass regardless.
        if ((connectionStatus != this.lastConnectionStatus)
                || (nirvanaConnectionStatus != lastNotifiedNirvanaConnectionStatus)
                || (networkConnectionStatus != lastNotifiedNetworkConnectionStatus)
                || (serverConnectionStatus != lastNotifiedServerConnectionStatus)) {
            log.info("Notifying about connection status: " + connectionStatus
                    + ", nirvanaConnectionStatus=" + nirvanaConnectionStatus
                    + ", serverConnectionStatus=" + serverConnectionStatus
                    + ", networkConnectionStatus=" + networkConnectionStatus);

            lastNotifiedNirvanaConnectionStatus = nirvanaConnectionStatus;
            lastNotifiedNetworkConnectionStatus = networkConnectionStatus;
            lastNotifiedServerConnectionStatus = serverConnectionStatus;
        }

        // lastConnectionStatus is assigned only after listeners are notified, so the transition
        // check above always compares against the previous pass.
        notifyConnectionStatus(connectionStatus);
        this.lastConnectionStatus = connectionStatus;
    }

    private void notifyConnectionStatus(int connectionStatus) {
        ConnectivityStatusListener[] listeners;

        // Snapshotting under the collection's monitor lets a listener add or remove listeners from
        // inside its callback without disturbing this loop.
        synchronized (connectivityListeners) {
            listeners = (ConnectivityStatusListener[]) connectivityListeners
                    .toArray(new ConnectivityStatusListener[connectivityListeners
                            .size()]);
        }

        // A listener that throws is logged and skipped, so the remaining listeners and the client
        // notifier still receive the status.
        for (int i = 0; i < listeners.length; i++) {
            try {
                listeners[i].connectivityStatusUpdated(connectionStatus);
            } catch (Exception exception) {
                log.error("Unable to update " + listeners[i]
                        + " with connectivity status update = " + connectionStatus);
            }
        }

        clientNotifier.notifyConnectionStatus(connectionStatus);
        this.lastConnectionStatus = connectionStatus;
    }

    /**
     * Process pricing status update. Suspends or resumes pricing in the rate
     * components repository, the interest stack repository and the price
     * update distributor.
     *
     * @param heartbeatPricingStatus Pricing status
     */
    private void notifyPricingStatus(boolean heartbeatPricingStatus) {
        // Pricing is on only when the connectivity snapshot and the provider's flag are both true.
        // The repository's suspended flag serves as the current state, so a pass whose value
        // already matches returns early. For example, snapshot true, provider true and repository
        // suspended resume all three components.
        boolean pricingEnabled = heartbeatPricingStatus
                && pricingStatusProvider.isPricingEnabled();
        if (pricingEnabled && rateComponentsRepository.isPricingSuspended()) {
            rateComponentsRepository.resumePricing();

            // The interest stack and the price distributor follow the rate repository; the cast
            // requires the registered distributor to be a PriceUpdateDistributorImpl.
            InterestStackRepository intereststackRepository = (InterestStackRepository) Registry
                    .getInstance().lookup("InterestStackRepository");
            intereststackRepository.resumePricing();

            ((PriceUpdateDistributorImpl) priceUpdateDistributor).resumePricing();
        } else if (!pricingEnabled && !rateComponentsRepository.isPricingSuspended()) {
            rateComponentsRepository.suspendPricing();

            InterestStackRepository intereststackRepository = (InterestStackRepository) Registry
                    .getInstance().lookup("InterestStackRepository");
            intereststackRepository.suspendPricing();

            ((PriceUpdateDistributorImpl) priceUpdateDistributor).suspendPricing();
        } else
            return;

        // Reached only after an actual suspend or resume; it resets the unique id of every
        // currency pair's price config to "0".
        CcyPair[] ccyPairs = rateComponentsRepository.getCcyPairs();
        for (int i = 0; i < ccyPairs.length; i++) {
            rateComponentsRepository.getPriceConfig(ccyPairs[i]).setUniqueId("0");
        }
    }

    /**
     * Called only from the reconnect/startup branch; it clears volatile rate components and all
     * forward components.
     */
    private void clearVolatileRateComponets() {
        log.info("Clearing volatile rate componets");
        rateComponentsRepository.clearVolatileRateComponets();
        fwdComponentsRepository.clear();
    }

    /**
     * Loops until stop clears running or the thread is interrupted. Several updates arriving
     * before the thread wakes collapse into one pass, because only the latest field values are
     * read.
     */
    public void run() {
        while (true) {
            try {
                int connectivityStatus;
                boolean pricingStatus;

                synchronized (connectivityNotifierLock) {
                    // The loop condition covers spurious wakeups and a notify sent before the wait
                    // began, since updated stays true until the thread consumes it.
                    while (!updated && running)
                        connectivityNotifierLock.wait();

                    if (!running)
                        return;

                    // Both values come from the same locked snapshot, and the calls below run
                    // outside the lock so callbacks can keep recording changes in the meantime.
                    connectivityStatus = getConnectionStatus();
                    pricingStatus = isPricingEnabled();
                    updated = false;
                }

                processConnectionStatusUpdate(connectivityStatus);
                notifyPricingStatus(pricingStatus);
            } catch (InterruptedException exception) {
                log.error("Connectivity Notifier thread is interrupted", exception);
                return;
            } catch (Exception exception) {
                log.error("Unexpected exception in Connectivity Notifier thread",
                        exception);
            } catch (Throwable throwable) {
                log.error("Unexpected exception in Connectivity Notifier thread",
                        throwable);
                throw new Error("Unexpected exception in Connectivity Notifier thread",
                        throwable);
            }
        }
    }

    /**
     * Listeners can be added before or after start. The ArrayList accepts duplicates, and each
     * entry is notified once.
     */
    public void addConnectivityStatusListener(ConnectivityStatusListener listener) {
        synchronized (connectivityListeners) {
            connectivityListeners.add(listener);
        }
    }

    /**
     * Removes one matching entry; a listener added twice stays registered once.
     */
    public void removeConnectivityStatusListener(ConnectivityStatusListener listener) {
        synchronized (connectivityListeners) {
            connectivityListeners.remove(listener);
        }
    }

    /**
     * Returns the current server state without taking the lock; it is null before start.
     */
    public ConnectionStatus getServerConnectionStatus() {
        return serverConnectionStatus;
    }
}
