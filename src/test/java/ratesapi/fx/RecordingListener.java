package ratesapi.fx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ratesapi.fx.ext.XQuote;

/**
 * A caller's listener for the tests: keeps the latest quotes of each subscription, the number
 * received, the ended subscriptions, the connection statuses and the log callbacks.
 */
public class RecordingListener implements FxApiListener {

    final Map latest = new HashMap();
    final Map counts = new HashMap();
    final List ended = new ArrayList();
    final List messages = new ArrayList();
    final List statuses = new ArrayList();

    /** Connects with a properties file of these key, value pairs. */
    static int connect(FxApiListener listener, String[] settings) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        File file = File.createTempFile("fxapi", ".properties");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        props.store(out, null);
        out.close();
        return FxApi.getInstance().connect(listener, file.getPath());
    }

    public synchronized void onQuotes(Quotes quotes) {
        latest.put(quotes.getSubscriptionId(), quotes);
        counts.put(quotes.getSubscriptionId(), new Integer(count(quotes.getSubscriptionId()) + 1));
        notifyAll();
    }

    synchronized int count(String subscriptionId) {
        Integer n = (Integer) counts.get(subscriptionId);
        return n == null ? 0 : n.intValue();
    }

    /** The latest quotes of the subscription once there are more than after quotes; null after 10 s. */
    synchronized Quotes await(String subscriptionId, int after) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (count(subscriptionId) <= after && System.currentTimeMillis() < end) {
            wait(50);
        }
        return count(subscriptionId) > after ? (Quotes) latest.get(subscriptionId) : null;
    }

    /** A valid quote from the stream (the mock market sends an invalid rate now and then). */
    Quote awaitValid(String subscriptionId, String buySell, String tenor, String ccy, double amount) throws Exception {
        for (int n = 0; n < 200; n++) {
            Quotes quotes = await(subscriptionId, n == 0 ? 0 : count(subscriptionId));
            if (quotes == null) {
                throw new AssertionError("no quotes for " + subscriptionId);
            }
            Quote quote = quotes.getQuote(buySell, tenor, ccy, amount);
            if (quote.isValid()) {
                return quote;
            }
        }
        throw new AssertionError("no valid quote for " + subscriptionId);
    }

    /** The quote traded by each trade method of Quote, with references prefix1 to prefix8. */
    static TradeResult[] tradeEveryWay(Quote quote, String prefix, double rate, String onBehalfOf) {
        return new TradeResult[] {quote.trade(prefix + 1), quote.tradeOnBehalf(prefix + 2, onBehalfOf),
            quote.partialFill(100000, prefix + 3), quote.partialFill(100000, rate, prefix + 4),
            quote.partialFillOnBehalf(100000, prefix + 5, onBehalfOf), quote.partialFillOnBehalf(100000, rate, prefix + 6, onBehalfOf),
            quote.tradeOnClientRate(rate, prefix + 7), quote.tradeOnBehalfOnClientRate(rate, prefix + 8, onBehalfOf)};
    }

    /** As above, then the XQuote ones, with references prefix9 to prefix11. */
    static TradeResult[] tradeEveryWay(XQuote quote, String prefix, double rate, String onBehalfOf) {
        TradeResult[] traded = new TradeResult[11];
        System.arraycopy(tradeEveryWay((Quote) quote, prefix, rate, onBehalfOf), 0, traded, 0, 8);
        traded[8] = quote.tradeWithComments(prefix + 9, "note");
        traded[9] = quote.trade(prefix + 10, "CLIENT_TRADE_REQUEST_TYPE");
        traded[10] = quote.trade(prefix + 11, "CLIENT_TRADE_REQUEST_TYPE", "ENTITY");
        return traded;
    }

    public synchronized void onSubscriptionEnded(String subscriptionId) {
        ended.add(subscriptionId);
        notifyAll();
    }

    public synchronized void onConnectionChanged(int status) {
        statuses.add(new Integer(status));
        notifyAll();
    }

    /** Waits up to 10 s for the status to be reported. */
    synchronized boolean awaitStatus(int status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!statuses.contains(new Integer(status)) && System.currentTimeMillis() < end) {
            wait(50);
        }
        return statuses.contains(new Integer(status));
    }

    public synchronized void onDebug(String message) {
        messages.add(message);
    }

    public synchronized void onInfo(String message) {
        messages.add(message);
    }

    public synchronized void onWarning(String message) {
        messages.add(message);
    }

    public synchronized void onError(String message) {
        messages.add(message);
    }
}
