/*
 * Read-only view of settings shared by a set of quotes: the request and its id, the currency pair,
 * decimals and tick sizes for spot, forward and outright prices and for amounts, and the request's
 * isRfds flag.
 */
package ratesapi.fx.common;

public interface QuotesCommonDetails {

    SubscriptionRequest getRequest();
    
    String getId();

    String getSubscriptionId();

    String getCurrencyPair();

    int getSpotPriceDecimals();

    int getSpotTickSize();

    int getForwardPointsDecimals();

    int getForwardPointsTickSize();

    int getOutrightPriceDecimals();

    int getLeftCurrencyDecimals();

    int getRightCurrencyDecimals();

    int getLimitCurrencyDecimals();

    boolean isRfds();

}
