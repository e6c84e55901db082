/*
 * Describes one priced quote: its pair, side, trading currency and kind (spot, outright or swap),
 * its validity and tradability, and the dates, rates, forward points and amounts of a near and a
 * far leg. It also has methods that trade it. Each trade method returns a TradeResult, and the
 * variants add a partial amount, a client rate, an on-behalf-of name or a mix of these.
 */
package ratesapi.fx;

/**
 * One tradable price for a side, tenor(s), currency and amount.
 */
public interface Quote {

    String getId();

    String getCurrencyPair();

    String getBuySell();

    String getTradingCurrency();

    boolean isSpot();

    boolean isOutright();

    boolean isSwap();

    boolean isValid();

    boolean isTradable();

    String getSpotDate();

    double getSpotRate();

    String getNearTenor();

    String getNearDate();

    double getNearRate();

    double getNearForwardPoints();

    double getNearAmount();

    String getFarTenor();

    String getFarDate();

    double getFarRate();

    double getFarAmount();

    double getFarForwardPoints();

    /**
     * The stream tests check that this equals getFarForwardPoints() minus getNearForwardPoints().
     */
    double getSwapPoints();

    TradeResult trade(String clientReference);

    TradeResult tradeOnBehalf(String clientReference, String onBehalfOf);

    TradeResult partialFill(double amount, String clientReference);

    TradeResult partialFill(double amount, double rate, String clientReference);

    TradeResult partialFillOnBehalf(double amount, String clientReference, String onBehalfOf);

    TradeResult partialFillOnBehalf(double amount, double rate, String clientReference, String onBehalfOf);

    TradeResult tradeOnClientRate(double rate, String clientReference);

    TradeResult tradeOnBehalfOnClientRate(double rate, String clientReference, String onBehalfOf);
}
