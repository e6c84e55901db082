/* Stand-in for the platform's forward components repository: the latest forward-points quote set per pair. */
package com.db.abfx.cash.common.service.fwdcomponentsrepository;

import java.util.HashMap;
import java.util.Map;

import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.tradingplus.common.domain.CcyPair;

public class FwdComponentsRepository {

    private final Map quoteSetByPair = new HashMap();

    public synchronized boolean hasQuoteSet(CcyPair ccyPair) {
        return quoteSetByPair.containsKey(ccyPair);
    }

    /** Null when the pair has none. */
    public synchronized QuoteSet getQuoteSet(CcyPair ccyPair) {
        return (QuoteSet) quoteSetByPair.get(ccyPair);
    }

    public synchronized void putQuoteSet(CcyPair ccyPair, QuoteSet quoteSet) {
        quoteSetByPair.put(ccyPair, quoteSet);
    }

    public synchronized void clear() {
        quoteSetByPair.clear();
    }
}
