/* Stand-in for the trading platform's base rate manager: owns the forward pair adapter and its quote set subscriber. */
package com.db.fxit.fxplusimpl.pricing;

import com.db.fxplus.comms.nirvana.quote.QuoteSetSubscriber;

public abstract class BaseRateManager {

    private final FwdCcyPairAdapter parentFwdCcyPairAdapter = new FwdCcyPairAdapter(new QuoteSetSubscriber());

    public FwdCcyPairAdapter getParentFwdCcyPairAdapter() {
        return parentFwdCcyPairAdapter;
    }

    /** Feeds forward quote sets of the subscribed pairs to the price subscriber's listeners. */
    public static class FwdCcyPairAdapter {

        private final QuoteSetSubscriber priceSubscriber;

        public FwdCcyPairAdapter(QuoteSetSubscriber priceSubscriber) {
            this.priceSubscriber = priceSubscriber;
        }

        public QuoteSetSubscriber getPriceSubscriber() {
            return priceSubscriber;
        }
    }
}
