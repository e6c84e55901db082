/*
 * Simulates heartbeat tracking without receiving any messages. A background thread reports the
 * product connected until heartbeatTimeoutInMillis has passed since the thread began, and after
 * that reports it disconnected. configure must run before start, and a repeated start or stop is
 * logged rather than rejected. setFailToReceiveHeartbeat wakes the thread under the shared lock
 * and changes how often it reports.
 */
package ratesapi.fx.common.services.userauthenticator;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.systemdate.SystemDate;
import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.common.services.connectivitynotifier.ConnectivityNotifier;

/**
 * Mock implementation of FxplusHeartbeatsTracker
 */
public class FxplusHeartbeatsTrackerMock implements FxplusHeartbeatsTracker,
													Configurable,
													Startable,
													Runnable {

    private static final Log log = LogFactory.getLog(FxplusHeartbeatsTrackerMock.class);
	
	/**
	 * Only changes how long the thread waits between connected reports, not when the product turns
	 * disconnected.
	 */
	private boolean failToReceiveHeartbeat;
	
	private boolean running;
	
	private int heartbeatTimeoutInMillis;
	
	/**
	 * Milliseconds between connected reports while failToReceiveHeartbeat is false; a value of 0
	 * makes the wait block until notified.
	 */
	private long productHeartbeatDelay;
	
	private Thread heartbeatsReceiverThread;
	
	private Object heartbeatsTrackerLock = new Object();
	
	private SystemDate systemDate;


	/**
	 * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
	 */
	public void configure(Configuration configuration) throws ConfigurationException {
		heartbeatTimeoutInMillis = configuration.getChild("heartbeatTimeoutInMillis").getValueAsInteger();
		productHeartbeatDelay = configuration.getChild("productHeartbeatDelay").getValueAsLong();
		systemDate
				= (SystemDate) Registry.getInstance().lookup("SystemDate");
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception {
		synchronized (heartbeatsTrackerLock) {
			if (!running) {
				// A restart creates a new thread, whose run takes a fresh start time, so the
				// connected period begins again.
				heartbeatsReceiverThread = new Thread(this, "Heartbeats receiver");
				heartbeatsReceiverThread.start();
				running = true;
			}
			else {
				log.info("Heartbeats receiver thread is already running");
			}
		}
	}
	
	/**
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception {
		synchronized (heartbeatsTrackerLock) {
			if (running) {
				running = false;
				heartbeatsTrackerLock.notify();
			}
			else {
				log.info("Heartbeats receiver thread is already stopped");
			}
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Taken once per thread, and connectivity depends only on time since this point. Example:
		// with a 10000 ms timeout and a 1000 ms delay, the thread reports connected about ten
		// times and then reports disconnected.
		long startTime = systemDate.getTimestamp().getTime();
		try {
			while (true) {
				long currentTime = systemDate.getTimestamp().getTime();
				boolean productConnected;
				synchronized (heartbeatsTrackerLock) {
					productConnected
							= currentTime - startTime < heartbeatTimeoutInMillis;
				}
				updateConnectivity(productConnected);
				synchronized (heartbeatsTrackerLock) {
					// A stop(), or a stop() and a new start(), made while this thread was outside
					// the lock has already notified, so the thread waits only while it is still the
					// running one.
					boolean current = running && heartbeatsReceiverThread == Thread.currentThread();
					if (productConnected && current) {
				        heartbeatsTrackerLock.wait(failToReceiveHeartbeat ? heartbeatTimeoutInMillis : productHeartbeatDelay);
					}
					else if (current) {
						// Elapsed time only grows, so once disconnected the thread reports nothing
						// more until stop() or setFailToReceiveHeartbeat wakes it; after a
						// setFailToReceiveHeartbeat wake it reports disconnected again.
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
		}
		catch (InterruptedException e) {
			log.info("Heartbeats receiver thread is interrupted");
		}
	}
	
	/**
	 * Sets the failToReceiveHeartbeat flag and wakes the receiver thread.
	 */
	public void setFailToReceiveHeartbeat(boolean failToReceiveHeartbeat) {
		synchronized (heartbeatsTrackerLock) {
			this.failToReceiveHeartbeat = failToReceiveHeartbeat;
			// The wake makes a connected thread report again at once and use the new wait length
			// from then on.
			heartbeatsTrackerLock.notify();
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

	public boolean isStartup() {
		// The mock receives no heartbeats, so there is never a startup flag to report.
		return false;
	}
}
