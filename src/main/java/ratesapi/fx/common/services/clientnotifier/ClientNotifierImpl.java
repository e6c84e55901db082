package ratesapi.fx.common.services.clientnotifier;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;

import java.util.Map;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.PriceQuotes;
import ratesapi.fx.interestapi.InterestQuotes;

/**
 * This class receives notifications from the FX package, adds them to a queue
 * and sends them in order by the point of view of each subscription.
 */
public class ClientNotifierImpl implements ClientNotifier, Runnable, Startable {

	/**
	 * Milliseconds. A client callback that runs longer than this is logged as a warning.
	 */
	private static final long WARNING_CALL_TIME = 100;
	private static final ThreadGroup CLIENT_NOTIFICATION_GROUP = new ThreadGroup("Client Notifiers");
	/**
	 * Shared by all instances and appended to thread names.
	 */
	private static int nextNotificationThreadId;
	private FxApiListener client;
	/**
	 * Holds only keys. The notification for each key is kept in the map below.
	 */
	private LinkedBlockingQueue queue;
	/**
	 * Holds one pending notification per key. A newer one replaces the older, but quotes never
	 * replace an ending. Quotes for A1, B1 and A2 queued before a take leave keys A, B, A. Delivery
	 * is then A2, then B1, and the second A is skipped.
	 */
	private Map notifications;
	private int lastConnectionStatus;
	private Thread notifierThread;
	private CountDownLatch stopLatch;
	/**
	 * Held across the check and the client call, so status changes reach the client in the order
	 * they were recorded.
	 */
	private final Object connectionStatusLock = new Object();
	

	/** Log. */
	private Log log = LogFactory.getLog(ClientNotifier.class);

	public ClientNotifierImpl() {
		queue = new LinkedBlockingQueue();
		notifications = new ConcurrentHashMap();
	}

	/**
	 * Set the user client that this notifier is to notify.
	 * 
	 * @param client
	 */
	public void setClient(FxApiListener client) {
		// Must be set before any notify call. The status and message methods call the client
		// directly.
		this.client = client;
	}

	/**
	 * Throws if already running. Resets the last status to 0, so a first report of 0 is treated as
	 * no change.
	 */
	public synchronized void start() {
		if (notifierThread != null) {
			throw new IllegalStateException("Client notification thread already running");
		}
		else {
			String threadName = "ClientNotificationThread-" + nextNotificationThreadId++;
			notifierThread = new Thread(CLIENT_NOTIFICATION_GROUP, this, threadName);
			stopLatch = new CountDownLatch(1);
			notifierThread.start();
			lastConnectionStatus = 0;
		}
	}

	/**
	 * Waits outside the lock so the exiting thread can still call the synchronized isRunning.
	 * Undelivered keys stay queued for a later start.
	 */
	public void stop() {
		synchronized (this) {
			if (notifierThread == null) {
				return;
			}
			notifierThread.interrupt();
			notifierThread = null;
		}
		try {
			// If this wait is interrupted, stop returns before the thread has finished, and the
			// interrupt is kept for the caller.
			stopLatch.await();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Notify the client of a connection status change.
	 * 
	 * @param status
	 */
	public void notifyConnectionStatus(int status) {
		synchronized (connectionStatusLock) {
			// Check and set under the lock so that only one caller reports a given change.
			synchronized (this) {
				if (lastConnectionStatus == status) {
					return;
				}
				lastConnectionStatus = status;
			}

			String statusName;
			switch (status) {
				case 1:
					statusName = "DISCONNECTED";
					break;
				case 2:
					statusName = "UNAVAILABLE";
					break;
				case 0:
					statusName = "CONNECTED";
					break;
				default:
					statusName = "UNKNOWN";
			}
			log.info("Rates API connection status has changed: " + statusName);
			// Runs on the caller's thread, so it is not ordered with queued quotes or subscription
			// endings, but it is ordered with other status changes.
			client.onConnectionChanged(status);
		}
	}	

	/**
	 * Notify the client of a API debug.
	 * 
	 * @param message
	 */
	public void notifyDebug(String message) {
		// These calls also go straight to the client on the calling thread, bypassing the queue.
		client.onDebug(message);
	}

	/**
	 * Notify the client of a API information.
	 * 
	 * @param message
	 */
	public void notifyInfo(String message) {
		client.onInfo(message);
	}

	/**
	 * Notify the client of a API warning.
	 * 
	 * @param message
	 */
	public void notifyWarning(String message) {
		client.onWarning(message);
	}

	/**
	 * Notify the client of a API error.
	 * 
	 * @param message
	 */
	public void notifyError(String message) {
		client.onError(message);
	}

	/**
	 * Notify the client of new quotes.
	 * 
	 * @param quotes
	 */
	public void notifyQuotes(Quotes quotes) {
		// Keyed by subscription id, so this replaces any undelivered quotes for the same
		// subscription. An undelivered ending stays: enqueue drops quotes that come after it.
		enqueue(quotes.getSubscriptionId(), new QuotesNotification(quotes));
	}

	/**
	 * Notify the client that a subscription has ended.
	 * 
	 * @param subscriptionId
	 */
	public void notifySubscriptionEnded(String subscriptionId) {
		notifySubscriptionEnded(subscriptionId, null);
	}
	
	/**
	 * Notify the client that a subscription has ended.
	 * 
	 * @param subscriptionId
	 * @param notification
	 */
	public void notifySubscriptionEnded(String subscriptionId, String notification) {
		enqueue(subscriptionId, new SubscriptionEndedNotification(subscriptionId, notification));
	}

	/**
	 * Enqueue a notification so that a notifier thread can send it off to the
	 * client.
	 * 
	 * @param key
	 * @param notification
	 */
	private void enqueue(Object key, Notification notification) {
		try {
			// The map is written before the key is queued. Otherwise the thread could take the
			// key, find nothing, and leave this notification waiting for another entry with the
			// same key.
			synchronized (notifications) {
				if (notification instanceof QuotesNotification
						&& notifications.get(key) instanceof SubscriptionEndedNotification) {
					return;
				}
				notifications.put(key, notification);
			}
			queue.put(key);
		}
		catch (InterruptedException e) {
			/* Ignore */
		}
	}

	/**
	 * Synchronized so the loop sees the null written by stop, or the new thread of a later start.
	 */
	private synchronized boolean isRunning() {
		return notifierThread == Thread.currentThread();
	}

	/**
	 * Work that the notifier thread does. In this case it does a take on the
	 * queue and whenever an end user thread has finished pushing a new
	 * notification onto it, it tries to take and then send the next queued
	 * notification.
	 */
	public void run() {
		CountDownLatch latch = stopLatch;
		try {
			while (isRunning()) {
				try {
					// Blocks until a key arrives. The interrupt from stop ends the wait.
					Object key = queue.take();
					Notification notification = (Notification)notifications.remove(key);
					// Null means a newer entry for this key was already delivered at an earlier
					// queue position.
					if (notification != null) {
						long startTime = System.currentTimeMillis();
						notification.notifyClient(client);
						if (System.currentTimeMillis() - startTime > WARNING_CALL_TIME) {
							log.warn("Call to " + notification.getMethodName() + " > "+WARNING_CALL_TIME+"ms");
						}
					}
				}
				catch (InterruptedException e) {
					notifierThread = null;
					return;
				}
				catch (Throwable e) {
					// Catches everything so a failing client does not end the delivery thread.
					log.error("Error calling client code.", e);
				}
			}
		}
		finally {
			// Always released, so stop can return however the loop ends.
			latch.countDown();
		}
	}

	/**
	 * Represents a client notification.
	 */
	private static interface Notification {

		/**
		 * Notify the desired client method.
		 * 
		 * @param client
		 */
		public void notifyClient(FxApiListener client);

		/**
		 * @return Returns the name of the client method that will be notified.
		 */
		public String getMethodName();

	}

	private static class SubscriptionEndedNotification implements Notification {
		private final String subscriptionId;
		private String notification;

		SubscriptionEndedNotification(String subscriptionId) {
			this(subscriptionId, null);
		}
		
		SubscriptionEndedNotification(String subscriptionId, String notification) {
			this.subscriptionId = subscriptionId;
			this.notification = notification;
		}

		public void notifyClient(FxApiListener client) {
			// Only FxApiListenerEx receives the optional text, which may be null. Plain listeners
			// get the id alone.
			if (client instanceof FxApiListenerEx) {
				((FxApiListenerEx)client).onSubscriptionEnded(subscriptionId, notification);
			}
			else {
				client.onSubscriptionEnded(subscriptionId);
			}
		}

		public String getMethodName() {
			return "onSubscriptionEnded";
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(50);
			sb.append("SubscriptionEnded[").append(subscriptionId).append("]");
			return sb.toString();
		}

	}

	private static class QuotesNotification implements Notification {
		private final Quotes quotes;
		private long queuedTimeStamp;

		QuotesNotification(Quotes quotes) {
			// Set when the notification is queued, so a replaced quote's wait is not counted.
			this.queuedTimeStamp = System.currentTimeMillis();
			this.quotes = quotes;
		}

		public void notifyClient(FxApiListener client) {
			long startTime = System.currentTimeMillis();
			client.onQuotes(quotes);
			long endTime = System.currentTimeMillis();
			// Timings are logged only for these two quote types.
			if (quotes instanceof PriceQuotes) {
				((PriceQuotes)quotes).logTimestamps(queuedTimeStamp, startTime, endTime);
			}
			else if (quotes instanceof InterestQuotes) {
				((InterestQuotes)quotes).logTimeStamps(queuedTimeStamp, startTime, endTime);
			}
		}

		public String getMethodName() {
			return "onQuotes";
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(50);
			sb.append("Quotes[").append(quotes.getId()).append("]");
			return sb.toString();
		}

	}

}
