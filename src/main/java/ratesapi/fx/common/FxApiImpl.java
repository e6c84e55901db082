package ratesapi.fx.common;

import com.db.abfx.cash.client.service.holidays.HolidayRepository;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultTradeSortBy;
import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.apiconfigurator.ApiConfigurator;
import com.db.tradingplus.common.services.apilogger.ApiLogger;
import com.db.tradingplus.common.services.apilogger.LoggerNotifier;
import com.db.tradingplus.common.services.systemdate.SystemDate;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.HolidaysChangeListener;
import ratesapi.fx.Quote;
import ratesapi.fx.TradeQuery;
import ratesapi.fx.TradeResult;
import ratesapi.fx.TradeResultListener;
import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.common.services.properties.FxApiProperties;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriber;
import ratesapi.fx.common.services.tradebooker.TradeBooker;
import ratesapi.fx.common.services.tradereceiver.TradeReceiver;
import ratesapi.fx.common.services.traderesultsubscriber.TradeResultSubscriber;
import ratesapi.fx.mock.WeightedRandom;
import ratesapi.fx.mock.services.properties.MockProperties;

/**
 * Implements FxApi
 */
public class FxApiImpl extends FxApi {

    public static final Log log = LogFactory.getLog(FxApiImpl.class);

    /**
     * Created eagerly when the class is loaded. Building it also builds clientLoggerNotifier,
     * whose field initializer looks up "fxapi/ClientNotifier" in the Registry at that moment.
     */
    private static FxApi instance = new FxApiImpl();

    private Properties properties;

    /**
     * Guarded by this object's monitor. It is written only in the synchronized startBoot and
     * stopBoot, and read only in synchronized blocks or in checkConnection, so all threads see the
     * last value without volatile.
     */
    private boolean bootStarted = false;

    /**
     * This is the key looked up in FxApiProperties, not the version itself.
     */
    private static final String VERSION = "fxapi.version";

    /**
     * Parallel to CONNECTION_STATUSES, so both arrays must keep the same length. The weights add
     * up to 100, giving 79, 14 and 7 out of 100 as the relative weights of statuses 0, 1 and 2.
     */
    protected static final int[] CONNECTION_STATUSES_WEIGHTS = {79, 14, 7};

    /**
     * Result codes of connect: 0 means a successful boot or already connected, and 1 means a
     * failed boot. Only mock mode can also return 2.
     */
    protected static final int[] CONNECTION_STATUSES = {0, 1, 2};

    /**
     * The same instance is registered in startBoot and removed in stopBoot, so it must not be
     * replaced while connected.
     */
    private ClientLoggerNotifier clientLoggerNotifier = new ClientLoggerNotifier();

    /**
     * Returns the only object of the FxApiImpl class
     *
     * @return FxApi  - object of FxApiImpl class
     */
    public static FxApi getInstance() {
        // Always the single instance created at class load; never null.
        return instance;
    }

    /**
     * Creates component containers and connects to the server
     *
     * @param listener FxApiListener
     * @param properties Properties
     * @return integer which specifies result of connection
     */
    protected int connect(FxApiListener listener, Properties properties) {
        // Stored even on a repeat call. Both loops below also run before the connection check, so
        // a second connect still pushes its properties although its listener is ignored. A null
        // argument throws NullPointerException here, before any lock is taken.
        this.properties = properties;
        ApiConfigurator apiConfigurator = (ApiConfigurator)Registry.getInstance().lookup("commonapi/ApiConfigurator");
        // keySet() holds only entries set directly on this object, while propertyNames() below
        // also includes defaults. So ApiConfigurator never sees default-only keys, but setProperty
        // does. Non-String keys throw ClassCastException.
        for (Iterator it = properties.keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            apiConfigurator.setProperty(key, properties.getProperty(key));
        }
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            setProperty(key, properties.getProperty(key));
        }
        // The check and the boot run under one lock, so two concurrent connect calls cannot both
        // boot.
        synchronized (this) {
            if (bootStarted) {
                log.info("API is already connected. New listener is ignored.");
                // Same code as a successful boot, so a caller cannot tell the two apart.
                return 0;
            }
            return startBoot(listener);
        }
    }

    /**
     * Never throws: every exception becomes return code 1 after stopBoot has run, and that
     * includes a null listener. In mock mode without mockAlwaysConnect, the result is drawn from
     * CONNECTION_STATUSES instead of 0.
     */
    private synchronized int startBoot(FxApiListener listener)  {
        try {
            if (listener == null) {
                // Thrown inside the try, so the caller gets return code 1 rather than this
                // exception.
                throw new IllegalArgumentException("Client callback can not be null");
            }

            Registry registry = Registry.getInstance();
            FxApiProperties fxApiProperties = (FxApiProperties)registry.lookup("fxapi/FxApiProperties");

            String version = fxApiProperties.getValue(VERSION);
            log.info("-------------------------------------------------");
            log.info("Rates API version: " + version);
            log.info("Java version: " + System.getProperty("java.vm.version"));
            log.info("Java vendor: " + System.getProperty("java.vm.vendor"));
            log.info("Platform: " + System.getProperty("os.arch"));
            log.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
            log.info("Classpath: " + System.getProperty("java.class.path"));
            log.info("Library path: " + System.getProperty("java.library.path"));
            log.info("-------------------------------------------------");

            ApiLogger apiLogger = (ApiLogger)registry.lookup("commonapi/Logger");
            ClientNotifier clientNotifier = (ClientNotifier)Registry.getInstance().lookup("fxapi/ClientNotifier");
            // The client and the logger notifier are wired before the boot is started.
            clientNotifier.setClient(listener);
            apiLogger.addLoggerNotifier(clientLoggerNotifier);

            log.info("User supplied properties:" + properties);
            // isMock() is asked only after the user properties have been handed over here.
            fxApiProperties.setProperties(properties);
            if (fxApiProperties.isMock()) {
                MockProperties mockProperties = (MockProperties)registry.lookup("fxapi/mock/MockProperties");
                mockProperties.setProperties(properties);
            }

            // stopBoot repeats this prefix rule; both must pick the same Boot component, or stop
            // would target one that was never started.
            String prefix = fxApiProperties.isMock() ? "fxapi/mock/" : "fxapi/";
            Startable boot = (Startable)registry.lookup(prefix + "Boot");
            boot.start();

            // Set only after start() returns. If start throws, the flag stays false and the catch
            // still calls stopBoot to undo a partial start.
            bootStarted = true;

            // in mock mode the connection result is randomly chosen by weight
            if (fxApiProperties.isMock() && ! fxApiProperties.isMockAlwaysConnect()) {
                // Seeded afresh on every connect, so mock results vary between runs. bootStarted
                // is already true here, so the API counts as connected even when 1 or 2 is
                // returned.
                WeightedRandom wRandom = new WeightedRandom(new Random().nextLong(), CONNECTION_STATUSES_WEIGHTS);
                // The index drawn must lie in 0..2 to fit both arrays.
                return CONNECTION_STATUSES[wRandom.nextInt()];
            }
            return 0;
        } catch (Exception e) {
            try {
                // stopBoot rethrows its own failure. It is logged here so that the original boot
                // failure is still logged and 1 still returned.
                stopBoot();
            } catch (Exception ee) {
                log.error("Stop boot failed", ee);
            }
            log.error("Boot failed", e);
            return 1;
        }
    }

    /**
     * Stops the Boot component and detaches the client logger notifier. bootStarted is cleared in
     * finally, so after any call, failed or not, the API counts as disconnected. Failures,
     * including an interrupted sleep, are logged and rethrown as RuntimeException.
     */
    private synchronized void stopBoot() {
        try {
            Registry registry = Registry.getInstance();
            FxApiProperties fxApiProperties = (FxApiProperties)registry.lookup("fxapi/FxApiProperties");
            String prefix = fxApiProperties.isMock() ? "fxapi/mock/" : "fxapi/";
            Startable boot = (Startable)registry.lookup(prefix + "Boot");
            boot.stop();
            ApiLogger apiLogger = (ApiLogger)registry.lookup("commonapi/Logger");
            apiLogger.removeLoggerNotifier(clientLoggerNotifier);
            Thread.sleep(5);
        } catch (Exception e) {
            log.error("Stop boot failed", e);
            throw new RuntimeException("Stop boot failed", e);
        } finally {
            bootStarted = false;
        }
    }


    /**
     * Disconnects from the server
     */
    public void disconnect() {
        // The check and the stop run under one lock, so concurrent disconnects stop the boot once.
        // A failing stop reaches the caller as RuntimeException, yet the API is still marked
        // disconnected.
        synchronized (this) {
            if (! bootStarted) {
                log.info("API is already disconnected.");
                return;
            }
            stopBoot();
        }
    }


    /**
     * Subscribes for regular SPOT quotes.
     *
     * @param ccyPair         currency pair in ISO4217 format
     * @param clientName      the client name for which the subscription is done
     * @return                subscription id
     * @throws FxApiException couldn't subscribe, client should try to recover
     */
    public String subscribeSpot(String ccyPair, String clientName)
            throws FxApiException {

        // Connection and validation failures are RuntimeExceptions and are wrapped into
        // FxApiException with key "fxapi.subscriptionFailed". Its arguments are ordered product,
        // currency pair, client name. An FxApiException is only logged and rethrown.
        try {
            log.info("Subscribing for spot: ccyPair=" + ccyPair + "; clientName=" + clientName);
            checkConnection();
            validateCurrencyPair(ccyPair);
            // An empty name becomes the logged-in client id. If a later step fails, the catch
            // reports that replaced name.
            clientName = validateClientName(clientName);
            String subId = ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).subscribe(ccyPair, clientName, Product.SPOT);
            log.info("Subscription for spot is successful. SubscriptionID=" + subId);
            return subId;
        } catch (RuntimeException re) {
            final String[] messageArguments = {"SPOT", ccyPair, clientName};
            String message = messageArguments[0] + " subscription failed, ccyPair=" + messageArguments[1] + ", client=" + clientName;
            log.error(message + ": " + re.getMessage());
            throw new FxApiException(message, "fxapi.subscriptionFailed", messageArguments, re);
        } catch (FxApiException fe) {
            log.error("SPOT subscription failed, ccyPair=" + ccyPair + ", client=" + clientName + ": " + fe.getMessage());
            throw fe;
        }
    }


    /**
     * Subscribes for regular FORWARD (Outright) quotes.
     *
     * @param ccyPair         currency pair in ISO4217 format
     * @param clientName      the client name for which the subscription is done
     * @return                subscription id
     * @throws FxApiException couldn't subscribe, client should try to recover
     */
    public String subscribeForward(String ccyPair, String clientName)
            throws FxApiException {

        // Same flow as subscribeSpot, with Product.OUTRIGHT and "FORWARD" as the first message
        // argument.
        try {
            log.info("Subscribing for forward: ccyPair=" + ccyPair + "; clientName=" + clientName);
            checkConnection();
            validateCurrencyPair(ccyPair);
            clientName = validateClientName(clientName);
            String subId = ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).subscribe(ccyPair, clientName, Product.OUTRIGHT);
            log.info("Subscription for forward is successful. SubscriptionID=" + subId);
            return subId;
        } catch (RuntimeException re) {
            final String[] messageArguments = {"FORWARD", ccyPair, clientName};
            String message = messageArguments[0] + " subscription failed, ccyPair=" + messageArguments[1] + ", client=" + clientName;
            log.error(message + ": " + re.getMessage());
            throw new FxApiException(message, "fxapi.subscriptionFailed", messageArguments, re);
        } catch (FxApiException fe) {
            log.error("FORWARD subscription failed, ccyPair=" + ccyPair + ", client=" + clientName + ": " + fe.getMessage());
            throw fe;
        }
    }

  /**
     * Subscribes for regular SWAP quotes.
     *
     * @param ccyPair         currency pair in ISO4217 format
     * @param clientName      the client name for which the subscription is done
     * @return                subscription id
     * @throws FxApiException couldn't subscribe, client should try to recover
     */
    public String subscribeSwap(String ccyPair, String clientName) throws FxApiException {
        // Same flow as subscribeSpot, with Product.SWAP and "SWAP" as the first message argument.
        try {
            log.info("Subscribing for swap: ccyPair=" + ccyPair + "; clientName=" + clientName);
            checkConnection();
            validateCurrencyPair(ccyPair);
            clientName = validateClientName(clientName);
            String subId = ((RateSubscriber) Registry.getInstance().lookup("RateSubscriber")).subscribe(ccyPair, clientName, Product.SWAP);
            log.info("Subscription for swap is successful. SubscriptionID=" + subId);
            return subId;
        } catch (RuntimeException re) {
            final String[] messageArguments = {"SWAP", ccyPair, clientName};
            String message = messageArguments[0] + " subscription failed, ccyPair=" + messageArguments[1] + ", client=" + clientName;
            log.error(message + ": " + re.getMessage());
            throw new FxApiException(message, "fxapi.subscriptionFailed", messageArguments, re);
        } catch (FxApiException fe) {
            log.error("SWAP subscription failed, ccyPair=" + ccyPair + ", client=" + clientName + ": " + fe.getMessage());
            throw fe;
        }
    }


    /**
     * Subscribes for custom rates: spot or outright, depending on the tenor.
     *
     * @param ccyPair         currency pair in ISO4217 format
     * @param buySell         buySell indicator: BUY or SELL
     * @param tenor           tenor or a custom date; SPOT and the spot date result in a spot subscription, anything else in an outright one
     * @param tradingCcy      trading currency in IS04217 format
     * @param amount          trading amount
     * @param clientName      the client name for which the subscription is done
     * @return                subscription id
     * @throws FxApiException couldn't subscribe, client should try to recover
     */
    public String subscribeCustom(
            String ccyPair,
            String buySell,
            String tenor,
            String tradingCcy,
            double amount,
            String clientName) throws FxApiException {

        // Spot versus outright is decided in createCustomRateSubscription. The amount is not
        // checked here. The message arguments are only pair and client name, with no product.
        try {
            log.info("Subscribing for custom spot or forward: ccyPair=" + ccyPair +
                    "; clientName=" + clientName +
                    "; buySell=" + buySell +
                    "; tenor=" + tenor +
                    " ;tradingCcy=" + tradingCcy +
                    "; amount=" + amount);
            checkConnection();
            validateCurrencyPair(ccyPair);
            validateBuySell(buySell);
            validateTenor(tenor);
            validateCurrency(tradingCcy);
            clientName = validateClientName(clientName);
            RateSubscription rateSubscription = createCustomRateSubscription(ccyPair, buySell, tenor, tradingCcy, amount, clientName);
            String subId = ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).subscribeCustom(rateSubscription);
            log.info("Subscription for custom spot or forward is successful. SubscriptionID=" + subId);
            return subId;
        } catch (RuntimeException re) {
            final String[] messageArguments = {ccyPair, clientName};
            String message = "Custom subscription failed, ccyPair=" + messageArguments[0] + ", client=" + messageArguments[1];
            log.error(message + ": " + re.getMessage());
            throw new FxApiException(message, "fxapi.customSubscriptionFailed", messageArguments, re);
        } catch (FxApiException fe) {
            log.error("Custom subscription failed, ccyPair=" + ccyPair + ", client=" + clientName + ": " + fe.getMessage());
            throw fe;
        }
    }

    /**
     * Subscribes for custom swap rates
     *
     * @param ccyPair         currency pair in ISO4217 format
     * @param buySell         buySell indicator: BUY or SELL
     * @param nearTenor       near leg tenor or a custom date
     * @param farTenor        far leg tenor or a custom date
     * @param tradingCcy      trading currency in IS04217 format
     * @param nearAmount      trading amount for near leg
     * @param farAmount       trading amount for far leg
     * @param clientName      the client name for which the subscription is done
     * @return                subscription id
     * @throws FxApiException couldn't subscribe, client should try to recover
     */
    public String subscribeCustomSwap(String ccyPair, String buySell, String nearTenor, String farTenor, String tradingCcy, double nearAmount, double farAmount, String clientName)
            throws FxApiException {
        // Each tenor is only null-checked; their relative order is not checked here.
        try {
            log.info("Subscribing for custom swap: ccyPair=" + ccyPair +
                    " ;clientName=" + clientName +
                    " ;buySell=" + buySell +
                    " ;nearTenor=" + nearTenor +
                    " ;farTenor=" + farTenor +
                    " ;tradingCcy=" + tradingCcy +
                    " ;nearAmount=" + nearAmount +
                    " ;farAmount=" + farAmount);
            checkConnection();
            validateCurrencyPair(ccyPair);
            validateBuySell(buySell);
            validateTenor(nearTenor);
            validateTenor(farTenor);
            validateCurrency(tradingCcy);
            clientName = validateClientName(clientName);
            RateSubscription swapSubscription = RateSubscription.createCustomSwapRateSubscription(ccyPair, buySell, tradingCcy, nearTenor, nearAmount, farTenor, farAmount, clientName);
            String subId = ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).subscribeCustomSwap(swapSubscription);
            log.info("Subscription for custom swap is successful. SubscriptionID=" + subId);
            return subId;
        } catch (RuntimeException re) {
            final String[] messageArguments = {ccyPair, clientName};
            String message = "Custom SWAP subscription failed, ccyPair=" + messageArguments[0] + ", client=" + messageArguments[1];
            log.error(message + ": " + re.getMessage());
            throw new FxApiException(message, "fxapi.customSwapSubscriptionFailed", messageArguments, re);
        } catch (FxApiException fe) {
            log.error("Custom SWAP subscription failed, ccyPair=" + ccyPair + ", client=" + clientName + ": " + fe.getMessage());
            throw fe;
        }
    }

    /**
     * Subscribes for custom spot roll rates
     *
     * @param ccyPair         currency pair in ISO4217 format
     * @param buySell         buySell indicator: BUY or SELL
     * @param tradingCcy      trading currency in IS04217 format
     * @param nearAmount      trading amount for near leg
     * @param farAmount       trading amount for far leg
     * @param preSpotTenor    preSpot tenor or a custom date
     * @param clientName      the client name for which the subscription is done
     * @return                subscription id
     * @throws FxApiException couldn't subscribe, client should try to recover
     */
    public String subscribeCustomSpotRoll(String ccyPair, String buySell, String tradingCcy, double nearAmount, double farAmount, String preSpotTenor, String clientName) throws FxApiException {
        // Logs nothing on success or failure. Any RuntimeException is wrapped with key
        // "fxapi.customSpotRollSubscriptionFailed".
        try {
            checkConnection();
            validateCurrencyPair(ccyPair);
            validateBuySell(buySell);
            validateTenor(preSpotTenor);
            validateCurrency(tradingCcy);
            clientName = validateClientName(clientName);
            RateSubscription spotRollSubscription = RateSubscription.createCustomSpotRollSubscription(ccyPair, buySell, tradingCcy, farAmount, preSpotTenor, nearAmount, clientName);
            String subId = ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).subscribeCustomSpotRoll(spotRollSubscription);
            return subId;
        } catch (RuntimeException re) {
            final String[] messageArguments = {ccyPair, clientName};
            String message = "Custom SPOT ROLL subscribtion failed, ccyPair=" + ccyPair + ", client=" + clientName;
            throw new FxApiException(message, "fxapi.customSpotRollSubscriptionFailed", messageArguments, re);
        }
    }

    /**
     * Unsubscribes from quotes.
     *
     * @param subscriptionId subscription id returned by successful subscription
     */
    public void unsubscribe(String subscriptionId) {

        log.info("Unsubscribing from subscription with id=" + subscriptionId);
        // Unlike the subscribe methods, a failure is rethrown as the original RuntimeException,
        // not wrapped. A disconnected API gives IllegalStateException.
        try {
            checkConnection();
            ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).unsubscribe(subscriptionId);
            log.info("Unsubscribing from subscription with id=" + subscriptionId + " is successfull");
        } catch (RuntimeException e) {
            log.error("Unsubscribing failed:" + e.getMessage());
            throw e;
        }
    }


    /**
     * Refreshes the subscription to obtain the current quotes.
     *
     * @param subscriptionId subscription id
     * @throws FxApiException refresh failed, the client should try to recover
     */
    public void refreshQuotes(String subscriptionId) throws FxApiException {
        // The id is passed on without any check; failures are wrapped with key
        // "fxapi.subscriptionRefreshFailed".
        try {
            checkConnection();
            ((RateSubscriber)Registry.getInstance().lookup("RateSubscriber")).refreshQuotes(subscriptionId);
        } catch (RuntimeException re) {
            throw new FxApiException("Falied to refresh subscription " + subscriptionId, "fxapi.subscriptionRefreshFailed", new String[]{subscriptionId}, re);
        }
    }


    /**
     * Adds trade results listener which will be notified on trade results
     *
     * @param listener trade results listener
     */
    public void addTradeResultListener(TradeResultListener listener) {
        // No connection check, so listeners can be added or removed while disconnected.
        TradeResultSubscriber tradeResultSubscriber = (TradeResultSubscriber)Registry.getInstance().lookup("TradeResultSubscriber");
        tradeResultSubscriber.addTradeResultListener(listener);
    }


    /**
     * Removes the listener from the trade results listeners list
     *
     * @param listener trade results listener
     */
    public void removeTradeResultListener(TradeResultListener listener) {
        TradeResultSubscriber tradeResultSubscriber = (TradeResultSubscriber)Registry.getInstance().lookup("TradeResultSubscriber");
        tradeResultSubscriber.removeTradeResultListener(listener);
    }


    /**
     * Books the spot, outright or swap trade for all amount on the quote.
     *
     * @param clientReference reference of the client for whom the trade is submitted
     * @param quote           the quote to submit trade on
     * @param clientName      the client name for which trade is submitted; if empty, the logged in client id is used
     * @throws FxApiException the trade submission failed,
     */
    public void submitTrade(String clientReference, Quote quote, String clientName) throws FxApiException {

        // Built before the try, so a null quote throws NullPointerException directly instead of
        // FxApiException.
        String quoteReference = "clientReference=" + clientReference + "; quoteId=" + quote.getId();

        String quoteDetails = quoteReference +
                "; currencyPair=" + quote.getCurrencyPair() +
                "; buySell=" + quote.getBuySell() +
                "; tradingCurrency=" + quote.getTradingCurrency();

        String productStr;
        String tenorDetails;
        // A quote that is neither spot, outright nor swap fails with a plain RuntimeException.
        // This happens before the connection is checked, and it is not wrapped.
        if (quote.isSpot() || quote.isOutright()) {
            productStr = quote.isSpot() ? "Spot" : "Outright";
            tenorDetails = quoteDetails +
                    "; tenor=" + quote.getNearTenor() + "/" + quote.getNearDate() +
                    "; amount=" + quote.getNearAmount();
        } else if (quote.isSwap()) {
            productStr = "Swap";
            String nearLegDetails =
                    quoteDetails +
                    "; nearTenor=" + quote.getNearTenor() + "/" + quote.getNearDate() +
                    "; nearAmount=" + quote.getNearAmount();

            String farLegDetails = nearLegDetails +
                    "; farTenor=" + quote.getFarTenor() + "/" + quote.getFarDate() +
                    "; farAmount=" + quote.getFarAmount();
            tenorDetails = farLegDetails + "; swapPoints=" + quote.getSwapPoints();
        }
        else throw new RuntimeException("Unknown product type in quote");
        String clientDetails = tenorDetails + "; clientName=" + clientName;

        log.info("Submitting " + productStr + " trade on quote: " + clientDetails);
        try {
            checkConnection();
            validateClientReference(clientReference);
            clientName = validateClientName(clientName);
            // Rejects quotes that are invalid or not tradable. This runs only after the connection
            // and client name pass.
            validateQuote(quote);
            ((TradeBooker)Registry.getInstance().lookup("TradeBooker")).submitTrade(clientReference, quote, clientName);
            log.info("Successsfully submitted " + productStr + " trade on quote: " + quoteReference);
        } catch (RuntimeException re) {
            log.error("Submitting " + productStr + " trade on quote failed: " + quoteReference, re);
            throw new FxApiException("Submitting trade on quote failed: " + quoteReference, "fxApi.systemError", new String[0], re);
        }
    }


    /**
     * Books the spot or outright trade for partial amount and with entered client rate.
     * Swap quotes are rejected.
     *
     * @param clientReference reference of the client for whom the trade is submitted
     * @param quote           the quote to submit trade on
     * @param partialAmount   the amount to book
     * @param clientRate      the final rate specified by the client
     * @param clientName      the client name for which trade is submitted; if empty, the logged in client id is used
     * @throws FxApiException trade submission failed
     */
    public void submitTrade(String clientReference, Quote quote, double partialAmount, double clientRate, String clientName) throws FxApiException {

        // Checked before anything else, even the connection, so only spot and outright quotes
        // reach TradeBooker.
        if (quote.isSwap()) throw new FxApiException("Partial amounts or client rate are not allowed for Swap quotes", "fxApi.systemError", new String[0]);

        String quoteReference = "clientReference=" + clientReference + "; quoteId=" + quote.getId();

        String quoteDetails = quoteReference +
                "; currencyPair=" + quote.getCurrencyPair() +
                "; buySell=" + quote.getBuySell() +
                "; tradingCurrency=" + quote.getTradingCurrency();

        String productStr;
        String tenorDetails;
        // Any non-swap quote that is not spot is logged as "Outright".
        productStr = quote.isSpot() ? "Spot" : "Outright";
        tenorDetails = quoteDetails +
                "; tenor=" + quote.getNearTenor() + "/" + quote.getNearDate() +
                "; amount=" + quote.getNearAmount();

        String amountsDetails = tenorDetails +
                "; partialAmount=" + partialAmount +
                "; clientRate=" + clientRate;
        String clientDetails = amountsDetails + "; clientName=" + clientName;

        log.info("Submitting " + productStr + " trade on quote: " + clientDetails);
        try {
            checkConnection();
            validateClientReference(clientReference);
            clientName = validateClientName(clientName);
            validateQuote(quote);
            ((TradeBooker)Registry.getInstance().lookup("TradeBooker")).submitTrade(clientReference, quote, partialAmount, clientRate, clientName);
            log.info("Successsfully submitted " + productStr + " trade on quote: " + quoteReference);
        } catch (RuntimeException re) {
            log.error("Submitting " + productStr + " trade on quote failed: " + quoteReference, re);
            throw new FxApiException("Submitting trade on quote failed: " + quoteReference, "fxApi.systemError", new String[0], re);
        }
    }

    /**
     * Places Market Order.
     *
     * @param clientReference reference of the client for whom the order is submitted
     * @param ccyPair         currency pair in ISO4217 format
     * @param buySell         buySell indicator: BUY or SELL
     * @param tenor           tenor or a custom date
     * @param tradingCcy      trading currency in IS04217 format
     * @param amount          trading amount
     * @param clientName      the client name for which the order is submitted; if empty, the logged in client id is used
     * @throws FxApiException order submission failed
     */
    public void submitMarketOrder(String clientReference, String ccyPair, String buySell, String tenor, String tradingCcy, double amount, String clientName) throws FxApiException {

        // Built before the try so the same text goes to the log and to the exception message. Null
        // values print as "null".
        String orderDetails = "clientReference=" + clientReference +
                "; currenyPair=" + ccyPair +
                "; buySell=" + buySell +
                "; tenor=" + tenor +
                "; tradingCurrency=" + tradingCcy +
                "; amount=" + amount +
                "; clientName=" + clientName;
        log.info("Submitting market order: " + orderDetails);
        try {
            checkConnection();
            validateClientReference(clientReference);
            validateCurrencyPair(ccyPair);
            validateBuySell(buySell);
            validateTenor(tenor);
            validateCurrency(tradingCcy);
            clientName = validateClientName(clientName);
            ((TradeBooker) Registry.getInstance().lookup("TradeBooker")).submitMarketOrder(clientReference, ccyPair, buySell, tradingCcy, tenor, amount, clientName);
            log.info("Successsfully submitted market order: " + orderDetails);
        } catch (RuntimeException re) {
            log.error("Submitting market order failed: " + orderDetails, re);
            throw new FxApiException("Submitting market order failed: " + orderDetails, "fxApi.systemError", new String[0], re);
        }
    }

    /**
     * Places Limit Order.
     *
     * @param clientReference reference of the client for whom the order is submitted
     * @param ccyPair         currency pair in ISO4217 format
     * @param buySell         buySell indicator: BUY or SELL
     * @param tenor           tenor or a custom date
     * @param tradingCcy      trading currency in IS04217 format
     * @param amount          trading amount
     * @param rate            rate of the order
     * @param clientName      the client name for which the order is submitted; if empty, the logged in client id is used
     * @throws FxApiException order submission failed
     */
    public void submitLimitOrder(String clientReference, String ccyPair, String buySell, String tenor, String tradingCcy, double amount, double rate, String clientName) throws FxApiException {

        String orderDetails = "clientReference=" + clientReference +
                "; currenyPair=" + ccyPair +
                "; buySell=" + buySell +
                "; tenor=" + tenor +
                "; tradingCurrency=" + tradingCcy +
                "; amount=" + amount +
                "; rate=" + rate +
                "; clientName=" + clientName;
        log.info("Submitting limit order: " + orderDetails);
        try {
            checkConnection();
            validateClientReference(clientReference);
            validateCurrencyPair(ccyPair);
            validateBuySell(buySell);
            validateTenor(tenor);
            validateCurrency(tradingCcy);
            clientName = validateClientName(clientName);
            ((TradeBooker) Registry.getInstance().lookup("TradeBooker")).submitLimitOrder(clientReference, ccyPair, buySell, tradingCcy, tenor, amount, rate, clientName);
            log.info("Successsfully submitted limit order: " + orderDetails);
        } catch (RuntimeException re) {
            log.error("Submitting limit order failed: " + orderDetails, re);
            throw new FxApiException("Submitting limit order failed: " + orderDetails, "fxApi.systemError", new String[0], re);
        }
    }


    /**
     * Returns the executed trades which were placed on client id and within trade date from and to.
     *
     * @param query massed parameters for the query
     * @return the array of the traded deals
     * @throws FxApiException couldn't fetch trades
     */
    public TradeResult[] fetchTrades(TradeQuery query) throws FxApiException {

        try {
            checkConnection();

            DefaultTradeSortBy sortBy=new DefaultTradeSortBy();
            sortBy.addOrderBy((byte) 0,false);
            // Only the trade date range is set; every other filter field is null. A date parse
            // failure is caught below like any other error.
            TradeFilter filter = new TradeFilter(null, null, FxApiUtilities.iso8601ToDate(query.getFromTradeDate()), FxApiUtilities.iso8601ToDate(query.getToTradeDate()),
                    null, null, null, null, null, null, null, null, null, null, null);


            Trade[] trades;
            // A null and an empty client id both query with "", so the two cases behave the same.
            if (query.getClientId() == null || query.getClientId().equals("")) {
            	trades=((TradeReceiver)Registry.getInstance().lookup("TradeReceiver")).getTrades("", "EXTERNAL_BLOTTER_VIEW", filter, sortBy);
            }
            else {
            	trades=((TradeReceiver)Registry.getInstance().lookup("TradeReceiver")).getTrades(query.getClientId(), "EXTERNAL_BLOTTER_VIEW", filter, sortBy);
            }

            // One SuccessfulTradeResult per trade, in the order returned. No trades gives an empty
            // array.
            TradeResult[] tradeList=new TradeResult[trades.length];
            for (int i = 0; i < trades.length; i++) {
                tradeList[i] = new SuccessfulTradeResult(trades[i]);
            }
            return tradeList;

        } catch (Exception e){
        	// Catches Exception, not just RuntimeException, so a disconnected API also ends up as
        	// this FxApiException.
        	throw new FxApiException("Unable to retrieve the Trade History", "tradeBlotter.alert.failTradeHistory", new String[0], e);
        }
    }


    /**
     * Returns today's date in ISO8601 format
     *
     * @return today's date
     */
    public String getToday() {
    	// No connection check. The date is SystemDate's business date, not the machine clock.
    	FinDate today = ((SystemDate)Registry.getInstance().lookup("SystemDate")).getBusinessDate();
        return FxApiUtilities.finDateToIso8601(today);
    }


    /**
       * Returns currency holidays in ISO8601 format
       *
       * @param ccy three letter hollidays currency in ISO format
       * @return currency holidays dates - empty array if there are no holidays
       * @throws FxApiException hollidays data unavailable, the client should try to recover
       */
    public String[] getHolidays(String ccy) throws FxApiException {
        try {
        	checkConnection();
			// The code is passed to Ccy.createCcy as given. Unlike the subscription methods, no
			// length check is done first.
			FinDate[] finDates = ((HolidayRepository)Registry.getInstance().lookup("HolidayRepository")).getHolidays(Ccy.createCcy(ccy));
			List temp = new ArrayList();
			for (int i = 0; i < finDates.length; i++) {
				temp.add(finDates[i].getDate());
			}
			// Dates sort chronologically, so the result is earliest first whatever order the
			// repository returned.
			Collections.sort(temp);
			// Same length as finDates, so a currency without holidays gives an empty array, never
			// null.
			String[] dates = new String[finDates.length];
			for (int i = 0; i < finDates.length; i++) {
				dates[i] = FxApiUtilities.dateToIso8601((Date)temp.get(i));
			}
            return dates;
        } catch (RuntimeException re) {
            final String[] messageArguments = {ccy};
            String message = "Error in retrieving holidays for currency " + ccy;
            throw new FxApiException(message, "server.holidayDataUnavailable", messageArguments, re);
        }
    }


    /**
     * Adds holidays change listener.
     *
     * @param listener listener
     */
    public synchronized void addHolidaysChangeListener(HolidaysChangeListener listener) {
    	// No connection check, so this works while disconnected.
    	HolidayRepository repository = (HolidayRepository)Registry.getInstance().lookup("HolidayRepository");
    	repository.addHolidaysChangeListener(listener);
    }


    /**
     * Removes holidays change listener.
     *
     * @param listener listener
     */
    public synchronized void removeHolidaysChangeListener(HolidaysChangeListener listener) {
    	HolidayRepository repository = (HolidayRepository)Registry.getInstance().lookup("HolidayRepository");
    	repository.removeHolidaysChangeListener(listener);
    }


    /**
     * Synchronized so the read sees the value last written under the lock. The
     * IllegalStateException is wrapped into FxApiException by every caller except unsubscribe.
     */
    private synchronized void checkConnection() {
        if (! bootStarted) {
            throw new IllegalStateException("API is disconnected");
        }
    }


    /**
     * Only null is rejected; an empty reference passes.
     */
    private void validateClientReference(String clientReference) {
        if (clientReference == null) throw new NullPointerException();
    }


    private void validateBuySell(String buySell) {
        if (buySell == null) throw new NullPointerException();
    }


    private void validateTenor(String tenor) {
        if (tenor == null) throw new NullPointerException();
    }


    private void validateCurrency(String currency) {
        if (currency == null) throw new NullPointerException();
        // Only the length is checked: "USD" passes, but so does any three characters.
        if (currency.length() != 3) throw new IllegalArgumentException("currency must be 3 characters: '" + currency + "'");
    }


    private void validateCurrencyPair(String ccyPair) {
        if (ccyPair == null) throw new NullPointerException();
        // Six characters, e.g. "EURUSD", two three-letter codes with no separator; "EUR/USD"
        // fails. Only the length is checked.
        if (ccyPair.length() != 6) throw new IllegalArgumentException("currencyPair must be 6 characters");
    }


    private void validateQuote(Quote quote) {
        // A null quote would throw NullPointerException here, but both callers dereference it
        // earlier.
        if (! quote.isValid()) throw new IllegalArgumentException("Quote is not valid");
        if (! quote.isTradable()) throw new IllegalArgumentException("Quote is not tradable");
    }

    /**
     * Returns the name to use: a non-empty name unchanged, and "" replaced by the logged-in client
     * id. Whitespace is not trimmed, so " " stays a name.
     */
    private String validateClientName(String clientName) {
        if (clientName == null) throw new NullPointerException();
        UserAuthenticator userAuthenticator = (UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator");
        return clientName.equals("") ? userAuthenticator.getClientId() : clientName;
    }


    /**
     * A spot tenor gives a spot subscription; anything else gives outright unless the date rule
     * below applies. The price config is fetched only for date tenors that are not spot, because
     * of short-circuit evaluation.
     */
    private RateSubscription createCustomRateSubscription(String ccyPair, String buySell, String tenor, String tradingCcy, double amount, String clientName) {
        RateComponentsRepository repository = (RateComponentsRepository)Registry.getInstance().lookup("RateComponentsRepository");
        // a date tenor equal to the spot date is treated as spot
        boolean spot = Tenor.valueOf(tenor).isSpot() ||
                    (Tenor.valueOf(tenor).isDate() && repository.getPriceConfig(CcyPair.createCcyPair(ccyPair)).getSpotDate().equals(Tenor.valueOf(tenor).getDate()));
        return spot ?
                RateSubscription.createCustomSpotRateSubscription(ccyPair, buySell, tradingCcy, tenor, amount, clientName) :
                RateSubscription.createCustomOutrightRateSubscription(ccyPair, buySell, tradingCcy, tenor, amount, clientName);
    }


    /**
     * Forwards every ApiLogger message to the client. Its ClientNotifier is looked up once, at
     * construction, under the same name startBoot uses when setting the listener.
     */
    protected class ClientLoggerNotifier implements LoggerNotifier {

        private ClientNotifier clientNotifier = (ClientNotifier)Registry.getInstance().lookup("fxapi/ClientNotifier");

        public void notifyDebug(String message) {
            clientNotifier.notifyDebug(message);
        }


        public void notifyInfo(String message) {
            clientNotifier.notifyInfo(message);
        }


        public void notifyWarning(String message) {
            clientNotifier.notifyWarning(message);
        }


        public void notifyError(String message) {
            clientNotifier.notifyError(message);
        }
    }
}
