package ratesapi.fx.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quotes;

/**
 * Keeps the latest quotes plus each replaced one for 30 s. An id handed out before a refresh
 * therefore still resolves during that window.
 */
public abstract class Subscription {

    private static final long QUOTES_RETENTION_TIME_MS = 30 * 1000;

    private final SubscriptionRequest request;

    private final List replacedQuotes = new LinkedList();

    private Quotes latestQuotes = null;

    protected Subscription(SubscriptionRequest request) {
        this.request = request;
    }

    public SubscriptionRequest getRequest() {
        return request;
    }

    public String getId() {
        return request.getId();
    }

    public String getCurrencyPair() {
        return request.getCurrencyPair();
    }

    /**
     * Lookup quotes by id.
     */
    public synchronized Quotes getQuotes(String quotesId) {
        // Avoid NPEs: it can be called even before the first cache() which
        // places the first quotes instance into the mailbox.

        if (getLatestQuotes() == null) {
            return null;
        }

        // Optimise the common case

        if (getLatestQuotes().getId().equals(quotesId)) {
            return getLatestQuotes();
        }

        // Find quotes by id.

        for (Iterator iter = replacedQuotes.iterator(); iter.hasNext();) {
            ReplacedQuotes replaced = (ReplacedQuotes) iter.next();
            if (replaced.quotes.getId().equals(quotesId)) {
                return replaced.quotes;
            }
        }

        // Nothing found.

        return null;
    }

    protected synchronized Quotes getLatestQuotes() {
        return latestQuotes;
    }

    public synchronized void cache(Quotes quotes) {
        // Archive existing quotes, if any.

        if (getLatestQuotes() != null) {
            long currentTimeMillis = System.currentTimeMillis();

            // Remove old stuff.

            while ((!replacedQuotes.isEmpty())
                    && (((ReplacedQuotes) replacedQuotes.get(0)).expiryTime < currentTimeMillis)) {
                replacedQuotes.remove(0);
            }

            // Cache existing quotes.

            ReplacedQuotes replaced = new ReplacedQuotes();
            replaced.quotes = getLatestQuotes();
            // Example: quotes replaced at time T stay findable until T + 30000 ms. They stay
            // longer if no later cache() call prunes them.
            replaced.expiryTime = currentTimeMillis + QUOTES_RETENTION_TIME_MS;
            replacedQuotes.add(replaced);
        }

        latestQuotes = quotes;
    }

    public abstract void subscribe() throws FxApiException;

    public abstract void unsubscribe();

    /**
     * A helper class to hold quotes together with their expiration time.
     */
    private static class ReplacedQuotes {
        Quotes quotes;

        long expiryTime;
    }
}
