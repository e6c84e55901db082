/* Stand-in for the trading platform's quote listener: the callback a quote set subscriber delivers quote sets to. */
package com.db.fxplus.coreserver;

import com.db.fxplus.pricing.quote.QuoteSet;

public interface QuoteListener {

    void processQuote(String streamId, QuoteSet quoteSet);

    void cancelAllQuotes(String quoteType);
}
