package ratesapi.fx.common.services.connectivitynotifier;

/**
 * Keeps an overall int status and notifies registered ConnectivityStatusListener objects when it
 * changes. productConnected and productDisconnected report changes in the server connection.
 */
public interface ConnectivityNotifier {

	/**
	 * Gets the overall connection status.
	 * 
	 * @return int the overall ConnectionStatus of this class
	 */
	public abstract int getConnectionStatus();

	/**
	 * Register an listener for changes in connectivity status'.<br/><br/>
	 * 
	 * After registration with a ConnectivityNotifier this listener will be notified when 
	 *  the connection state of a monitored component or product has changed.
	 * 
	 * @param cs the connection state listener
	 */
	public abstract void addConnectivityStatusListener(ConnectivityStatusListener cs);

	/**
	 * Removes a registered listener for changes in monitored components or products connectivity status'.
	 * 
	 */
	public abstract void removeConnectivityStatusListener(ConnectivityStatusListener csl);	
	
	/**
	 * Called when the product is connected to the server.
	 */
	public void productConnected();
	
	/**
	 * Called when the product is disconnected from the server.
	 */
	public void productDisconnected();

}
