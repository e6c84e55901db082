/*
 * Declares subscribing and unsubscribing a currency pair to forward rate updates.
 */
package ratesapi.fx.common.services.fwdratesubscriber;

import com.db.tradingplus.common.domain.CcyPair;

public interface FwdRateSubscriber {
	public void subscribe(CcyPair ccyPair);

	public void unsubscribe(CcyPair ccyPair);
}
