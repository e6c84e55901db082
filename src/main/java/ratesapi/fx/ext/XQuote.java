package ratesapi.fx.ext;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

/**
 * Adds trades carrying a client reference and an on-behalf-of party.
 */
public interface XQuote extends Quote {

    TradeResult trade(String clientReference, String onBehalfOf);

    TradeResult trade(String clientReference, String onBehalfOf, String Id);

    TradeResult tradeWithComments(String clientReference, String comments);

}
