package ratesapi.fx.common.services.ratesubscriber;

import com.db.abfx.cash.common.domain.Product;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.RateSubscription;

/**
 * Subscribes to rates server.
 */
public interface RateSubscriber {
    /**
     * Subscribe for rates for given client id and stores result in caches.
     *
     * @param ccyPairCode currency pair code.
     * @param clientId  client id.
     * @param product   product to subscribe for.
     * @return subscription id if subscription was successful.
     * @see ratesapi.fx.main.RoeCache
     * @see RatesMessageLogger
     * @see ratesapi.fx.common.RateData
     */
    String subscribe(String ccyPairCode, String clientId, Product product) throws FxApiException;

    /**
     * Subscribe for rates for given client id and stores result in caches.
     *
     * @return subscription id if subscription was successful.
     * @see ratesapi.fx.main.RoeCache
     * @see RatesMessageLogger
     * @see ratesapi.fx.common.RateData
     */
    String subscribeCustom(RateSubscription subscription) throws FxApiException;

    /**
     * Subscribe for rates for given client id and stores result in caches.
     *
     * @see ratesapi.fx.main.RoeCache
     * @see RatesMessageLogger
     * @see ratesapi.fx.common.RateData
     */
    public String subscribeCustomSwap(RateSubscription subscription) throws FxApiException;

    /**
     * Subscribe for rates for given client id and stores result in caches.
     *
     * @see ratesapi.fx.main.RoeCache
     * @see RatesMessageLogger
     * @see ratesapi.fx.common.RateData
     */
    public String subscribeCustomSpotRoll(RateSubscription subscription) throws FxApiException;

    /**
     * Unsubscribes from rates for given subscription id.
     *
     * @param subscriptionId to unsubscribe for.
     */
    void unsubscribe(String subscriptionId);

    /**
     * Refreshes quotes for given subscription id.
     *
     * @param subscriptionId to refresh quotes for.
     */
    public void refreshQuotes(String subscriptionId);

}
