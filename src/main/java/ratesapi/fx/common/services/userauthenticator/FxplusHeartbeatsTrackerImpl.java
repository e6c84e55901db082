/*
 * Reports whether the FX product is connected by watching its heartbeat messages. onMessage
 * records the time and content of each FX heartbeat under a shared lock and wakes a background
 * thread. That thread marks the product disconnected once the gap since the last heartbeat reaches
 * the configured timeout, or once the last heartbeat carries the server-shutdown flag. configure
 * must run before start, since start uses the subscriber, system date and flag pattern that
 * configure sets up; stop clears the running flag, unsubscribes and wakes the thread so it exits.
 * Each heartbeat also passes its pricing-enabled flag to the pricing status provider.
 */
package ratesapi.fx.common.services.userauthenticator;

import com.db.abfx.cash.common.service.pricingstatusprovider.PricingStatusProvider;
import com.db.abfx.cash.common.service.pricingstatusprovider.PricingStatusSource;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.heartbeat.HeartbeatFlagType;
import com.db.tradingplus.common.heartbeat.ProductHeartbeat;
import com.db.tradingplus.common.heartbeat.ProductHeartbeatConverter;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.systemdate.SystemDate;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.MessageConsumer;
import com.db.tradingplus.comms.MessageSubscriber;

import java.util.Map;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.common.services.connectivitynotifier.ConnectivityNotifier;

/**
 * Tracks heartbeat messages from the FX product. If no heartbeat message is received
 * within the configured timeout, or a shutdown heartbeat is received, notifies the
 * ConnectivityNotifier that the product is disconnected.
 */
public class FxplusHeartbeatsTrackerImpl implements FxplusHeartbeatsTracker,
													Configurable,
													Startable,
													Runnable,
													MessageConsumer {
	
    private static final Log log = LogFactory.getLog(FxplusHeartbeatsTrackerImpl.class);
	
	/**
	 * Longest gap in milliseconds allowed between FX heartbeats before the product counts as
	 * disconnected; it also bounds how long run waits while connected.
	 */
	private int heartbeatTimeoutInMillis;
	
	private MessageSubscriber fxplusHeartbeatsSubscriber;
	
	private HeartbeatFlagType[] flagPattern;
	
	/**
	 * Clock time in milliseconds of the last FX heartbeat, or of start() before any heartbeat
	 * arrives; it is read and written only under heartbeatsTrackerLock.
	 */
	private long lastReceivedFxplusHeartbeatTimestamp;
	
	private ProductHeartbeat lastReceivedHeartbeat;
	
	/**
	 * Guards the timestamp, last heartbeat, running flag and thread fields; the receiver thread
	 * waits on it, and onMessage and stop notify it.
	 */
	private final Object heartbeatsTrackerLock = new Object();
	
	private Thread heartbeatsReceiverThread;
	
	private boolean running;
	
	private SystemDate systemDate;	

	/**
	 * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
	 */
	public void configure(Configuration configuration) throws ConfigurationException {
		heartbeatTimeoutInMillis = configuration.getChild("heartbeatTimeoutInMillis").getValueAsInteger();
		fxplusHeartbeatsSubscriber = (MessageSubscriber) Registry.getInstance().lookup(configuration.getChild("fxplusHeartbeatsSubscriberName").getValue());
		Configuration[] children = configuration.getChild("flagPattern").getChildren();
		flagPattern = new HeartbeatFlagType[children.length];
		for (int i = 0; i < children.length; i++) {
			// Each child element's name must match a HeartbeatFlagType constant, or valueOf throws
			// IllegalArgumentException; the array order is what the converter uses to read the
			// flags.
			flagPattern[i] = HeartbeatFlagType.valueOf(children[i].getName());
		}
		systemDate
				= (SystemDate) Registry.getInstance().lookup("SystemDate");
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception {
		synchronized (heartbeatsTrackerLock) {
			if (running) {
				throw new RuntimeException("Heartbeats receiver thread is already running");
			}
			heartbeatsReceiverThread = new Thread(this, "Heartbeats receiver");
			// Starting the timer here gives the product a full timeout to send its first
			// heartbeat, and clearing the last heartbeat drops any earlier shutdown flag.
			lastReceivedFxplusHeartbeatTimestamp = systemDate.getTimestamp().getTime();
			lastReceivedHeartbeat = null;
			// The new thread blocks on this lock until the block exits, so it first sees running
			// as true; if subscribe throws, running stays false and the thread stops after one
			// report.
			heartbeatsReceiverThread.start();
			ChannelFactory channelFactory
					= ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getChannelFactory();
			fxplusHeartbeatsSubscriber.subscribe(channelFactory, this);
			running = true;
		}
	}
	
	/**
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception {
		synchronized (heartbeatsTrackerLock) {
			if (!running) {
				throw new RuntimeException("Heartbeats receiver thread is already stopped");
			}
			running = false;
			fxplusHeartbeatsSubscriber.unsubscribe();
			// Wakes the receiver thread so it sees running as false and leaves its loop instead of
			// waiting out the rest of the timeout.
			heartbeatsTrackerLock.notify();
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while (true) {
			long fxPlusActivityMissedDuration;
			boolean shutdownReceived;
			synchronized (heartbeatsTrackerLock) {
				fxPlusActivityMissedDuration
						= systemDate.getTimestamp().getTime() - lastReceivedFxplusHeartbeatTimestamp;
				shutdownReceived = lastReceivedHeartbeat != null
						&& lastReceivedHeartbeat.getFlag(HeartbeatFlagType.SERVER_SHUTDOWN);
			}
			// Example: with a 5000 ms timeout and the last heartbeat 3000 ms ago, the product
			// counts as connected and the thread waits the remaining 2000 ms; if no heartbeat
			// comes by then, the gap reaches 5000 and the product is reported disconnected.
			boolean productConnected
					= !shutdownReceived && fxPlusActivityMissedDuration < heartbeatTimeoutInMillis;
			// Called on every pass, including each wake by a heartbeat, and outside the lock so
			// notifier work does not hold up onMessage.
			updateConnectivity(productConnected);
			try {
				synchronized (heartbeatsTrackerLock) {
					// A stop(), or a stop() and a new start(), made while this thread was outside
					// the lock has already notified, so the thread waits only while it is still the
					// running one.
					boolean current = running && heartbeatsReceiverThread == Thread.currentThread();
					if (productConnected && current) {
						// A connected product means the gap is below the timeout, so this wait is
						// always positive and never the unbounded wait(0).
						heartbeatsTrackerLock.wait(heartbeatTimeoutInMillis - fxPlusActivityMissedDuration);
					}
					else if (current) {
						// While disconnected there is no deadline to check, so only a heartbeat or
						// stop() wakes the thread.
						heartbeatsTrackerLock.wait();
					}
					if (!running || heartbeatsReceiverThread != Thread.currentThread()) {
						log.info("Heartbeats receiver thread is stopping");
						if (heartbeatsReceiverThread == Thread.currentThread()) {
							heartbeatsReceiverThread = null;
						}
						break;
					}
				}
			}
			catch(InterruptedException e) {
				log.info("Heartbeats receiver thread is interrupted");
				break;
			}
			catch(Exception e) {
				// Only the waiting block is covered here; such exceptions are logged and the loop
				// goes on to the next check.
				log.error("Unexpected exeption in Heartbeats receiver thread", e);
			}
			catch(Throwable e)
			{
				log.error("Unexpected exeption in Heartbeats receiver thread", e);
				// Errors and other throwables are logged and then rethrown as an Error, which ends
				// the thread.
				throw new Error("Unexpected exeption in Heartbeats receiver thread", e);                                          
			}
		}
	}
	
	private void updateConnectivity(boolean connected) {
		ConnectivityNotifier connectivityNotifier
				= (ConnectivityNotifier) Registry.getInstance().lookup("ConnectivityNotifier");
		if (connected) {
			connectivityNotifier.productConnected();
		}
		else {
			connectivityNotifier.productDisconnected();
		}
	}
	
	/**
	 * @see com.db.tradingplus.comms.MessageConsumer#onMessage(java.lang.String, java.util.Map, byte[])
	 */
	public void onMessage(String subject, Map properties, byte[] data) {
		ProductHeartbeat heartbeat = ProductHeartbeatConverter.convert(data, flagPattern);
        if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().append("Product heartbeat received ")
					.append(heartbeat).toString());
        }
		// Heartbeats for other product types are ignored and do not reset the timeout.
		if (heartbeat.getProductType() == ProductType.FX) {
			// equals against a null previous heartbeat is false, so the first heartbeat after
			// start is logged at info; repeats of an unchanged heartbeat are logged only at debug.
			if (!heartbeat.equals(lastReceivedHeartbeat)) {
				log.info(new StringBuffer().append("Product heartbeat received ").append(heartbeat).toString());
			}
			((PricingStatusProvider) Registry.getInstance().lookup("PricingStatusProvider"))
					.setPricingEnabled(PricingStatusSource.HEARTBEAT, heartbeat.getFlag(
							HeartbeatFlagType.PRICING_ENABLED));
			synchronized (heartbeatsTrackerLock) {
				lastReceivedFxplusHeartbeatTimestamp = systemDate.getTimestamp().getTime();
				lastReceivedHeartbeat = heartbeat;
				// Wakes the receiver thread so it re-evaluates connectivity at once and counts its
				// timeout from this heartbeat.
				heartbeatsTrackerLock.notify();
			}
		}
	}

	public boolean isStartup() {
		synchronized (heartbeatsTrackerLock) {
			// False before any FX heartbeat has arrived since the last start().
			return lastReceivedHeartbeat != null && lastReceivedHeartbeat.getFlag(HeartbeatFlagType.SERVER_STARTUP);
		}
	}
}
