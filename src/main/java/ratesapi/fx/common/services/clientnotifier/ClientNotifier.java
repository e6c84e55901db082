package ratesapi.fx.common.services.clientnotifier;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

/**
 * Passes API events to the one FxApiListener given to setClient. Status codes are plain ints:
 * ClientNotifierImpl logs 0 as connected, 1 as disconnected and 2 as unavailable.
 */
public interface ClientNotifier {

	/**
	 * Set the user client that this notifier is to notify.
	 * 
	 * @param client
	 */
	public void setClient(FxApiListener client);

	/**
	 * Notify the client of a connection status change.
	 * 
	 * @param status
	 */
	public void notifyConnectionStatus(int status);

	/**
	 * Notify the client of new quotes.
	 * 
	 * @param quotes
	 */
	public void notifyQuotes(Quotes quotes);

	/**
	 * Notify the client that a subscription has ended.
	 * 
	 * @param subscriptionId
	 */
	public void notifySubscriptionEnded(String subscriptionId);
	/**
	 * Notify the client that a subscription has ended.
	 * 
	 * @param subscriptionId
	 * @param notification
	 * 			additional (optional) information
	 */
	public void notifySubscriptionEnded(String subscriptionId, String notification);

	/**
	 * Notify the client of a API debug.
	 * 
	 * @param message
	 */
	public void notifyDebug(String message);

	/**
	 * Notify the client of a API information.
	 * 
	 * @param message
	 */
	public void notifyInfo(String message);

	/**
	 * Notify the client of a API warning.
	 * 
	 * @param message
	 */
	public void notifyWarning(String message);

	/**
	 * Notify the client of a API error.
	 * 
	 * @param message
	 */
	public void notifyError(String message);

}
