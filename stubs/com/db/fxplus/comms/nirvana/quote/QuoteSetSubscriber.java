/* Stand-in for the trading platform's quote set subscriber: keeps the quote listeners; subscribing pairs needs the server's channels. */
package com.db.fxplus.comms.nirvana.quote;

import com.db.fxplus.coreserver.QuoteListener;

import java.util.ArrayList;
import java.util.List;

public class QuoteSetSubscriber {

    private final List listeners = new ArrayList();

    public synchronized void addQuoteListener(QuoteListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeQuoteListener(QuoteListener listener) {
        listeners.remove(listener);
    }

    public void addCcy(String ccyPairCode) {
        throw new UnsupportedOperationException("QuoteSetSubscriber.addCcy");
    }

    public void removeCcy(String ccyPairCode) {
        throw new UnsupportedOperationException("QuoteSetSubscriber.removeCcy");
    }
}
