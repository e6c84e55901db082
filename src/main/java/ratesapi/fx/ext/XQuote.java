package ratesapi.fx.ext;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

/**
 * Adds trades of a given trade type, optionally for a legal entity, and trades with comments.
 */
public interface XQuote extends Quote {

    TradeResult trade(String clientReference, String tradeType);

    TradeResult trade(String clientReference, String tradeType, String legalEntity);

    TradeResult tradeWithComments(String clientReference, String comments);

}
