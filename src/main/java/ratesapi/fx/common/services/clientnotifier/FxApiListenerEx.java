package ratesapi.fx.common.services.clientnotifier;

import ratesapi.fx.FxApiListener;

/**
 * Extends the api listener to be used inside trading plus.
 */
public interface FxApiListenerEx extends FxApiListener {

	/**
	 * ClientNotifierImpl passes the subscription id first and the optional, possibly null, text
	 * second.
	 */
	public abstract void onSubscriptionEnded(String subscriptionId,
			String notification);

}
