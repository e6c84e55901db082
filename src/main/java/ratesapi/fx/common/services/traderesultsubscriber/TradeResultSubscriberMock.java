/*
 * Does the same job as the trade result subscriber but without a message source.
 * enqueueTradeResult queues a result and wakes a daemon notifier thread, which drains the queue
 * and calls tradeAccepted or tradeRejected on each listener. The queue, listeners and running flag
 * share this object's monitor, which is used for wait and notifyAll. start clears both lists and
 * spawns the thread, and stop clears the listeners and wakes the thread so it exits. Results reach
 * listeners exactly as given, with no conversion and no affirmation.
 */
package ratesapi.fx.common.services.traderesultsubscriber;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.server.services.profiler.Profiler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.TradeResult;
import ratesapi.fx.TradeResultListener;

/**
 * Mock implementation of the {@link TradeResultSubscriber}.
 */
public class TradeResultSubscriberMock implements TradeResultSubscriber, Startable, Runnable {

    private static final Log  log = LogFactory.getLog(TradeResultSubscriberMock.class);

    /** Trade result listeners. */
    private List tradeResultListeners = new ArrayList();

    /** List of trade results pending to be delivered to the application. */
    private List tradeResultQueue = new ArrayList();

    /** Notifier thread. */
    private Thread thread;

    /** Is the subscriber currently running. */
    private boolean running = false;

    public synchronized void start() throws Exception {
        if (running) return;
        running = true;

        // Listeners added before start are discarded here, and so are results enqueued before it.
        tradeResultListeners.clear();
        tradeResultQueue.clear();

        thread = new Thread(this, "Trade result notifier");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws Exception {
        if (!running) return;
        running = false;

        tradeResultListeners.clear();
        // Wakes a waiting notifier so it rechecks running and exits. Results still queued are
        // dropped.
        notifyAll();
    }

    /**
     * Duplicates are judged by identity, so the same listener object is registered only once.
     */
    public synchronized void addTradeResultListener(TradeResultListener listener) {
        Iterator it = tradeResultListeners.iterator();
        while(it.hasNext()) {
            TradeResultListener l = (TradeResultListener)it.next();
            if (l == listener) {
                return;
            }
        }
        tradeResultListeners.add(listener);
    }

    public synchronized void removeTradeResultListener(TradeResultListener listener) {
        Iterator it = tradeResultListeners.iterator();
        while(it.hasNext()) {
            if(it.next() == listener) {
                it.remove();
            }
        }
    }

    /**
     * Enqueues new trade result for the notification.
     */
    public void enqueueTradeResult(TradeResult tradeResult) {
        synchronized (this) {
            tradeResultQueue.add(tradeResult);
            // notifyAll wakes the notifier blocked in wait inside run.
            notifyAll();
        }
    }

    /**
     * Spins waiting for arrival of the trade result messages an then deliver
     * trade results to the application.
     */
    public void run() {
        while(true) {
            try {
                TradeResult[] results;
                TradeResultListener[] listeners;

                synchronized (this) {
                    // The loop re-tests after each wakeup, whether it came from
                    // enqueueTradeResult, from stop or was spurious.
                    while(running && tradeResultQueue.isEmpty()) {
                        wait();
                    }
                    // Checked after the wait, so stop ends the thread even while results are
                    // pending.
                    if (!running) break;

                    // Swap queue with the local one.
                    results = new TradeResult[tradeResultQueue.size()];
                    tradeResultQueue.toArray(results);

                    // Copy listeners list.
                    listeners = new TradeResultListener[tradeResultListeners.size()];
                    tradeResultListeners.toArray(listeners);

                    // Cleared together with the copies, so each result is delivered once even
                    // while enqueueTradeResult keeps adding more.
                    tradeResultQueue.clear();
                }

                // Only the listener calls have their own catch. A runtime exception from the
                // profiler or a result's getStatus goes to the outer catch and skips the rest of
                // this batch.
                for (int i = 0; i < results.length; i++) {
                    // Forward trade result to the listeners.
                    Date perfTimestamp = Profiler.getInstance().startTimer();
                    // Status 1 marks an accepted trade.
                    if (results[i].getStatus() == 1) {
                        for(int j = 0; j < listeners.length; j++) {
                            try {
                                listeners[j].tradeAccepted(results[i]);
                            } catch (Exception e) {
                                log.error("Trade result listener has thrown an exception " +
                                          "processing " + results[i], e);
                            }
                        }
                    } else {
                        // Any status other than 1 goes to tradeRejected.
                        for(int j = 0; j < listeners.length; j++) {
                            try {
                                listeners[j].tradeRejected(results[i]);
                            } catch (Exception e) {
                                log.error("Trade result listener has thrown an exception " +
                                          "processing " + results[i], e);
                            }
                        }
                    }
                    Profiler.getInstance().stopTimer("Booking", "Notify trade result to listeners",
                                                             perfTimestamp);
                    log.info("Trade result delivered to the application: " + results[i]);
                }
             } catch(InterruptedException e) {
                 // Interrupts are swallowed, and the thread keeps looping until stop.
                 log.info("Thread was interrupted, ignoring...");
             } catch(RuntimeException e) {
                 log.info("Unexpected runtime exception, ignoring...", e);
             }
        }
        log.info("Trade result notifier thread stopped.");
    }
}
