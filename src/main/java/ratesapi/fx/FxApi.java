package ratesapi.fx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ratesapi.fx.common.FxApiImpl;

/**
 * The FX rates and trading API. Get it with getInstance(), connect with a listener and a
 * properties file, subscribe to quotes, trade on them and disconnect.
 */
public abstract class FxApi {

    /**
     * Every property the API was last connected with, defaults included.
     */
    protected Properties allProperties = new Properties();

    protected FxApi() {
    }

    /**
     * Returns the only API object.
     */
    public static FxApi getInstance() {
        return FxApiImpl.getInstance();
    }

    /**
     * Connects with the properties read from a properties file.
     *
     * @param listener receives connection status, log messages and quotes
     * @param propertiesFile path of a java.util.Properties file
     * @return 0 connected, 1 failed, 2 unavailable (mock mode only)
     * @throws IOException the file cannot be read
     */
    public int connect(FxApiListener listener, String propertiesFile) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(propertiesFile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return connect(listener, props);
    }

    protected abstract int connect(FxApiListener listener, Properties properties);

    protected void setProperty(String key, String value) {
        allProperties.setProperty(key, value);
    }

    public abstract void disconnect();

    public abstract String subscribeSpot(String ccyPair, String clientName) throws FxApiException;

    public abstract String subscribeForward(String ccyPair, String clientName) throws FxApiException;

    public abstract String subscribeSwap(String ccyPair, String clientName) throws FxApiException;

    public abstract String subscribeCustom(String ccyPair, String buySell, String tenor, String tradingCcy, double amount, String clientName) throws FxApiException;

    public abstract String subscribeCustomSwap(String ccyPair, String buySell, String nearTenor, String farTenor, String tradingCcy, double nearAmount, double farAmount, String clientName) throws FxApiException;

    /**
     * Custom quotes for a spot roll: a swap whose near leg is SPOT at the client's spot rate and
     * whose far leg is the tenor.
     *
     * @param amount the amount of both legs, in tradingCcy
     * @param clientSpotRate the client's spot rate for the near leg (no more decimals than the pair's spot rates)
     * @param farTenor the far leg's tenor
     */
    public abstract String subscribeCustomSpotRoll(String ccyPair, String buySell, String tradingCcy, double amount, double clientSpotRate, String farTenor, String clientName) throws FxApiException;

    public abstract void unsubscribe(String subscriptionId);

    public abstract void refreshQuotes(String subscriptionId) throws FxApiException;

    public abstract void addTradeResultListener(TradeResultListener listener);

    public abstract void removeTradeResultListener(TradeResultListener listener);

    public abstract void submitTrade(String clientReference, Quote quote, String clientName) throws FxApiException;

    public abstract void submitTrade(String clientReference, Quote quote, double partialAmount, double clientRate, String clientName) throws FxApiException;

    public abstract void submitMarketOrder(String clientReference, String ccyPair, String buySell, String tenor, String tradingCcy, double amount, String clientName) throws FxApiException;

    public abstract void submitLimitOrder(String clientReference, String ccyPair, String buySell, String tenor, String tradingCcy, double amount, double rate, String clientName) throws FxApiException;

    public abstract TradeResult[] fetchTrades(TradeQuery query) throws FxApiException;

    public abstract String getToday();

    public abstract String[] getHolidays(String ccy) throws FxApiException;

    public abstract void addHolidaysChangeListener(HolidaysChangeListener listener);

    public abstract void removeHolidaysChangeListener(HolidaysChangeListener listener);
}
