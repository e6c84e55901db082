/*
 * Callback for each price update with its monitoring token, and for the end of a subscription with
 * a reason.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Price;

public interface RateListener {

    void onRate(Price rate, String ratesMonitoringToken);

    void onSubscriptionEnded(String subscriptionId, String reason);

}
