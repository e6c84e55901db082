/*
 * Test double that only counts subscriptions per pair and logs them, issuing no commands.
 * isSubscribed builds a CcyPair from a pair code string and reports whether its count is above
 * zero, which relies on that new CcyPair being equal to, and hashing like, the instance passed to
 * subscribe.
 */
package ratesapi.fx.common.services.fwdratesubscriber;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

public class FwdRateSubscriberMock implements FwdRateSubscriber {
	private final Log log = LogFactory.getLog(FwdRateSubscriberMock.class);
	private Counter counter = new Counter();

	public synchronized void subscribe(CcyPair ccyPair) {
		log.info("Adding new subscriber for ccypair :" + ccyPair);
		counter.add(ccyPair);
	}

	public synchronized void unsubscribe(CcyPair ccyPair) {
		// Unsubscribing a pair that was never subscribed leaves the counts unchanged but still
		// logs the removal.
		counter.remove(ccyPair);
		log.info("Removed subscription for ccypair :" + ccyPair);
	}

	public synchronized boolean isSubscribed(String ccyPair) {
		return counter.count(CcyPair.createCcyPair(ccyPair)) > 0;
	}
}
