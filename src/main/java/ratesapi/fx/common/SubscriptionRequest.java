/*
 * Read-only description of a rate subscription: its identity, currency pair code, direction, near
 * and far tenors and amounts, trading currency, product-kind flags and client id.
 */
package ratesapi.fx.common;

import com.db.tradingplus.common.domain.BuySell;

public interface SubscriptionRequest {

    /**
     * @return The subscription id.
     */
    String getId();

    /**
     * @return The currency pair <b>code</b>.
     */
    String getCurrencyPair();

    BuySell getBuySell();

    Tenor getNearTenor();

    Tenor getFarTenor();

    String getCurrency();

    double getNearAmount();

    double getFarAmount();

    boolean isSpot();

    boolean isOutright();

    boolean isSwap();

    boolean isRfds();

    boolean isSupportingRfs();

    String getClientId();
}
