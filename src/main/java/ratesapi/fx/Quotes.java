package ratesapi.fx;

/**
 * The quotes of one subscription at one moment: gives quotes for a side, tenor, currency and
 * amount, and the pair's decimals.
 */
public interface Quotes {

    String getId();

    String getSubscriptionId();

    String getCurrencyPair();

    Quote getQuote(String buySell, String tenor, String tradingCurrency, double amount) throws FxApiException;

    Quote getClientQuote(String buySell, String tenor, String tradingCurrency, double amount, double rate) throws FxApiException;

    Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String tradingCurrency, double nearAmount, double farAmount) throws FxApiException;

    Quote[] getPriceRungs(String buySell, String tenor, String tradingCurrency) throws FxApiException;

    double getMaxTradable(String buySell, String tenor, String tradingCurrency);

    int getSpotPriceDecimals();

    int getSpotTickSize();

    int getForwardPointsDecimals();

    int getForwardPointsTickSize();

    int getOutrightPriceDecimals();

    double getSpotPriceRounding();

    double getOutrightPriceRounding();

    int getCurrencyDecimals(String currency);
}
