/*
 * Delivers trade result messages to listeners on a dedicated daemon thread. receive, called by the
 * message subscriber, appends each TRADE_RESULT payload to a queue and wakes the thread. run
 * drains the whole queue at once, tells listeners whether each trade was accepted or rejected, and
 * sends an affirmation command for accepted trades. The queue, the listener list and the running
 * flag share this object's monitor, which also carries wait and notifyAll between receive, stop
 * and run. start and stop return early when already in the requested state.
 */
package ratesapi.fx.common.services.traderesultsubscriber;

import com.db.abfx.cash.client.command.TradeAffirmationCommand;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeResult;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.DeprecatedMessageSubscriber;
import com.db.tradingplus.comms.MessageReceiver;
import com.db.tradingplus.server.services.profiler.Profiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.TradeResultListener;
import ratesapi.fx.common.FailedTradeResult;
import ratesapi.fx.common.SuccessfulTradeResult;

/**
 * Implementation of the {@link TradeResultSubscriber}.
 */
public class TradeResultSubscriberImpl
implements TradeResultSubscriber, MessageReceiver, Startable, Runnable {

    private static final Log  log = LogFactory.getLog(TradeResultSubscriberImpl.class);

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

        // Both lists are emptied here, so listeners registered before start are dropped and must
        // be added again afterwards.
        tradeResultListeners.clear();
        tradeResultQueue.clear();

        thread = new Thread(this, "Trade result notifier");
        // Daemon, so the notifier thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();

        DeprecatedMessageSubscriber subscriber =
            (DeprecatedMessageSubscriber)Registry.getInstance().lookup("DeprecatedMessageSubscriber");
        // The subscription comes after the thread starts, so the notifier exists by the time
        // receive can queue a result.
        subscriber.subscribeForClientMessages(this);
    }

    public synchronized void stop() throws Exception {
        if (!running) return;
        running = false;

        tradeResultListeners.clear();

        DeprecatedMessageSubscriber subscriber =
            (DeprecatedMessageSubscriber)Registry.getInstance().lookup("DeprecatedMessageSubscriber");
        subscriber.unsubscribeFromClientMessages(this);
        // Wakes the notifier from wait so it sees that running is false and exits. Results still
        // in the queue are not delivered.
        notifyAll();
    }

    /**
     * Duplicates are judged by identity, not equals, so the same object is registered at most
     * once.
     */
    public synchronized void addTradeResultListener(TradeResultListener listener) {
        Iterator it = tradeResultListeners.iterator();
        while (it.hasNext()) {
            TradeResultListener l = (TradeResultListener) it.next();
            if (l == listener) {
                return;
            }
        }
        tradeResultListeners.add(listener);
    }

    public synchronized void removeTradeResultListener(TradeResultListener listener) {
        // Removes every identical entry, while equal but distinct objects stay in the list.
        Iterator it = tradeResultListeners.iterator();
        while (it.hasNext()) {
            if (it.next() == listener) {
                it.remove();
            }
        }
    }

    public void receive(String name, Serializable object) {
        if (!name.equals("TRADE_RESULT")) {
            return;
        }

        log.info("Received trade result: " + object);
        synchronized (this) {
            // The payload is queued unchecked. It is only given its type when run copies the queue
            // into a TradeResult array.
            tradeResultQueue.add(object);
            notifyAll();
        }
    }

    /**
     * Spins waiting for arrival of the trade result messages an then deliver
     * trade results to the application.
     */
    public void run() {
        log.info("Trade result notifier thread started.");
        // Looked up once when the thread starts and reused for every affirmation.
        CommandExecutor cmdExec =
            (CommandExecutor)Registry.getInstance().lookup("CommandExecutor");

        while (true) {
            try {
                TradeResult[] results;
                TradeResultListener[] listeners;

                synchronized (this) {
                    // The loop re-tests after each wakeup, whether it came from receive, from stop
                    // or was spurious.
                    while (running && tradeResultQueue.isEmpty()) {
                        wait();
                    }
                    // Checked after the wait, so stop ends the thread even while results are
                    // queued.
                    if (!running) break;

                    // Swap queue with the local one.
                    results = new TradeResult[tradeResultQueue.size()];
                    tradeResultQueue.toArray(results);

                    // Copy listeners list.
                    listeners = new TradeResultListener[tradeResultListeners.size()];
                    tradeResultListeners.toArray(listeners);

                    // Clearing the queue in the same block as the copy means each result is taken
                    // exactly once. Listeners are then called without the lock, so receive can
                    // keep queueing in the meantime.
                    tradeResultQueue.clear();
                }

                for (int i = 0; i < results.length; i++) {
                    // Each result is isolated, so one that fails is logged and the rest of the
                    // batch is still delivered and affirmed.
                    try {
                        // Forward trade result to the listeners.
                        Date perfTimestamp = Profiler.getInstance().startTimer();
                        Trade trade = results[i].getTrade();
                        // Milliseconds since the client requested the trade, narrowed to int. For
                        // example, a request stamped 1000 ms before now gives 1000, which is
                        // logged and sent with the affirmation.
                        int clientBookingTime =
                            (int)(System.currentTimeMillis() - results[i].getClientTradeRequestedTimestamp());
                        log.info("Trade result for " + trade.getTradeId()
                                 + " received in " + clientBookingTime + "ms");
                        if (results[i].isTraded()) {
                            for (int j = 0; j < listeners.length; j++) {
                                try {
                                    // Each listener call has its own try, so one listener throwing
                                    // does not stop the others or the affirmation.
                                    listeners[j].tradeAccepted(new SuccessfulTradeResult(trade));
                                } catch (Exception e) {
                                    log.error("Trade result listener has thrown an exception " +
                                              "processing " + results[i], e);
                                }
                            }
                            // An affirmation is sent only for traded results, and only after every
                            // listener has been called.
                            TradeAffirmationCommand command = new TradeAffirmationCommand(trade.getTradeId());
                            command.setClientBookingTime(clientBookingTime);
                            cmdExec.executeOneWay(ProductType.APITA, command);
                        } else {
                            for (int j = 0; j < listeners.length; j++) {
                                try {
                                    // A rejection carries the trade's currency pair code, product
                                    // and client reference, plus the result's booking exception.
                                    // No affirmation follows a rejection.
                                    listeners[j].tradeRejected(new FailedTradeResult(2, trade.getCcyPair().getCode(), trade.getProduct(), results[i].getBookingException(), trade.getClientReference()));
                                } catch (Exception e) {
                                    log.error("Trade result listener has thrown an exception " +
                                              "processing " + results[i], e);
                                }
                            }
                        }
                        Profiler.getInstance().stopTimer("Booking", "Notify trade result to listeners",
                                                                 perfTimestamp);
                        log.info("Trade result delivered to the application: " + results[i]);
                    } catch (RuntimeException e) {
                        log.error("Trade result could not be delivered or affirmed: " + results[i], e);
                    }
                }
            } catch (InterruptedException e) {
                // Interruption does not end the thread. The loop goes back to waiting, and only
                // stop makes it exit.
                log.info("Thread was interrupted, ignoring...");
            } catch (RuntimeException e) {
                log.error("Unexpected runtime exception, ignoring...", e);
            }
        }
        log.info("Trade result notifier thread stopped.");
    }
}
