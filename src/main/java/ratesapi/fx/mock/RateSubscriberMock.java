/*
 * Mock rate subscriber that turns each subscribe call into a SubscriptionRequest, wraps it in a
 * MockSubscription, subscribes it and caches it by id. The public subscribe methods differ only in
 * which request fields they fill: single leg, swap, or spot roll with a client rate. unsubscribe
 * and refreshQuotes find the subscription by id, and stop unsubscribes every cached one. start
 * does nothing.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.Product;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.Subscription;
import ratesapi.fx.common.SubscriptionRequest;
import ratesapi.fx.common.SubscriptionRequestBuilder;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriber;

/**
 * The FX API control interface.  This is used to set up subscriptions on behalf of a
 * user of the FX API.
 */
public class RateSubscriberMock implements RateSubscriber, Startable
{
    /**
     * Synchronized map from subscription id to MockSubscription, filled by cacheSubscription and
     * emptied by unsubscribe.
     */
    private final Map subscriptionsById = Collections.synchronizedMap(new HashMap());

    /**
     * Side is fixed to BS, currency empty and amount 0; the near tenor is SPOT only for
     * Product.SPOT, otherwise empty, and a swap also gets an empty far tenor.
     */
    public String subscribe(String ccyPair, String clientId, Product product) throws FxApiException
    {
        SubscriptionRequestBuilder builder = createBuilder(
            ccyPair, "BS", (product == Product.SPOT) ? Tenor.SPOT.getMnemonic() : "", "", 0.0, clientId);
        if (product == Product.SWAP)
           builder.setSwap().setFarTenor("");

        return doSubscribe(builder.getRequest());
    }

    /**
     * Stops the subscription before dropping it from the cache.
     */
    public void unsubscribe(String id)
    {
        ((MockSubscription)subscriptionsById.get(id)).unsubscribe();
        subscriptionsById.remove(id);
    }

    /**
     * Asks the cached subscription to refresh; the cache is unchanged.
     */
    public void refreshQuotes(String id)
    {
        ((MockSubscription)subscriptionsById.get(id)).refresh();
    }

    public String subscribeSwap(String ccyPair,
                                String buySell,
                                String nearTenor,
                                String farTenor,
                                String currency,
                                double nearAmount,
                                double farAmount, String clientId) throws FxApiException
    {
        // Every swap field comes from the caller; the request is marked as a swap.
        SubscriptionRequest request = createSubscriptionRequest(
            ccyPair, buySell, nearTenor, farTenor, currency, nearAmount, farAmount, clientId);
        return doSubscribe(request);
    }

    /**
     * Subscribes before caching, so a subscribe that throws leaves nothing cached.
     */
    private String doSubscribe(SubscriptionRequest request) throws FxApiException
    {
        Subscription subscription = new MockSubscription(request);
        subscription.subscribe();

        cacheSubscription(subscription);

        return request.getId();
    }

    /**
     * Sets the client rate before subscribing; only subscribeCustomSpotRoll uses this variant.
     */
    private String doSubscribe(SubscriptionRequest request, double clientRate) throws FxApiException
    {
        MockSubscription subscription = new MockSubscription(request);
        subscription.setClientRate(clientRate);
        subscription.subscribe();

        cacheSubscription(subscription);

        return request.getId();
    }

    /**
     * Builds a two-leg request and marks it as a swap.
     */
    private SubscriptionRequest createSubscriptionRequest(String ccyPair,
                                                          String buySell,
                                                          String nearTenor,
                                                          String farTenor,
                                                          String currency,
                                                          double nearAmount,
                                                          double farAmount,
                                                          String clientId)
    {
        return new SubscriptionRequestBuilder()
            .setCurrencyPair(ccyPair)
            .setBuySell(buySell)
            .setNearTenor(nearTenor)
            .setFarTenor(farTenor)
            .setCurrency(currency)
            .setNearAmount(nearAmount)
            .setFarAmount(farAmount)
            .setSwap()
            .setClientId(clientId)
            .getRequest();
    }

    /**
     * Returns the builder still open so subscribe can add swap fields before building.
     */
    private SubscriptionRequestBuilder createBuilder(String ccyPair,
                                                     String buySell,
                                                     String nearTenor,
                                                     String currency,
                                                     double nearAmount,
                                                     String clientId)
    {
        return new SubscriptionRequestBuilder()
            .setCurrencyPair(ccyPair)
            .setBuySell(buySell)
            .setNearTenor(nearTenor)
            .setCurrency(currency)
            .setNearAmount(nearAmount)
            .setClientId(clientId);
    }

    private SubscriptionRequest createSubscriptionRequest(String ccyPair,
                                                          String buySell,
                                                          String nearTenor,
                                                          String currency,
                                                          double nearAmount,
                                                          String clientId)
    {
        return createBuilder(ccyPair, buySell, nearTenor, currency, nearAmount, clientId).getRequest();
    }

    /**
     * Keyed by subscription id; a second subscription with the same id replaces the first.
     */
    public void cacheSubscription(Subscription subscription)
    {
        subscriptionsById.put(subscription.getId(), subscription);
    }

    public void start() throws Exception
    {
    }

    public void stop() throws Exception
    {
        // Keys are copied to an array first because unsubscribe removes entries, and removing
        // while iterating the live key set would throw ConcurrentModificationException.
        String[] subscriptionIds = (String[])subscriptionsById.keySet().toArray(new String[0]);
        for (int i = 0; i < subscriptionIds.length; i++)
        {
            unsubscribe(subscriptionIds[i]);
        }
    }
    
    public String subscribe(String ccyPair,
                            String buySell,
                            String nearTenor,
                            String currency,
                            double nearAmount, String clientId) throws FxApiException
    {
        SubscriptionRequest request = createSubscriptionRequest(
            ccyPair, buySell, nearTenor, currency, nearAmount, clientId);
        return doSubscribe(request);
    }

    /**
     * Maps a RateSubscription onto a single-leg request using its near tenor and amount.
     */
    public String subscribeCustom(RateSubscription subscription) throws FxApiException
    {
        return doSubscribe(createSubscriptionRequest(
            subscription.getCcyPair().getCode(),
            subscription.getBuySell().getName(),
            subscription.getTenor().getMnemonic(),
            subscription.getTradingCurrency().getCode(),
            subscription.getAmount(),
            subscription.getClientPK().getClientId()));
    }

    /**
     * Maps a RateSubscription onto a swap request with separate near and far tenors and amounts.
     */
    public String subscribeCustomSwap(RateSubscription subscription) throws FxApiException
    {
        return doSubscribe(createSubscriptionRequest(
            subscription.getCcyPair().getCode(),
            subscription.getBuySell().getName(),
            subscription.getTenor().getMnemonic(),
            subscription.getFarTenor().getMnemonic(),
            subscription.getTradingCurrency().getCode(),
            subscription.getAmount(),
            subscription.getFarAmount(),
            subscription.getClientPK().getClientId()));
    }
    
    /**
     * A spot roll is sent as a swap from SPOT to the subscription's far tenor, using the far
     * amount for both legs and carrying the client rate.
     */
    public String subscribeCustomSpotRoll(RateSubscription subscription) throws FxApiException
    {
        String currencyPair = subscription.getCcyPair().getCode();
        String buySell = subscription.getBuySell().getName();
        String tenor = subscription.getFarTenor().getMnemonic();
        String currency = subscription.getTradingCurrency().getCode();
        double amount = subscription.getFarAmount();
        String clientId = subscription.getClientPK().getClientId();
        double rate = subscription.getClientRate();
        return doSubscribe(createSubscriptionRequest(
            currencyPair, buySell, "SPOT", tenor, currency, amount, amount, clientId),
            rate);
    }
}
