package ratesapi.fx.common.services.connectivitynotifier;

import com.db.tradingplus.common.util.enum_.Enum;

import java.util.Vector;

/**
 * Type safe enumerator class for the various States that the client can
 * represent.
 */
public class ConnectionStatus extends Enum {

	private static final long serialVersionUID = 1L;

	/**
	 * Must stay above the constants. Static fields initialise in textual order, so constants
	 * declared earlier would register into a null list.
	 */
	private static Vector values = new Vector();

	/**
	 * The network is connected.
	 */
	public static ConnectionStatus NETWORK_CONNECTED = new ConnectionStatus("NETWORK_CONNECTED", 0);

	/**
	 * The network is unavailable.
	 */
	public static ConnectionStatus NETWORK_UNAVAILABLE = new ConnectionStatus("NETWORK_UNAVAILABLE", 1);
	
	/**
	 * The network has been disconnected.
	 */
	public static ConnectionStatus NETWORK_DISCONNECTED = new ConnectionStatus("NETWORK_DISCONNECTED", 2);

	/**
	 * Nirvana is connected. 
	 */
	public static ConnectionStatus NIRVANA_CONNECTED = new ConnectionStatus("NIRVANA_CONNECTED", 3);

	/**
	 * Nirvana has been disconnected.
	 */
	public static ConnectionStatus NIRVANA_DISCONNECTED = new ConnectionStatus("NIRVANA_DISCONNECTED", 4);

	/**
	 * The server connected. 
	 */
	public static ConnectionStatus SERVER_CONNECTED = new ConnectionStatus("SERVER_CONNECTED", 5);

	/**
	 * The server has been disconnected.
	 */
	public static ConnectionStatus SERVER_DISCONNECTED = new ConnectionStatus("SERVER_DISCONNECTED", 6);


	/**
	 * Public, so other code can add statuses to the shared list. Ordinals used here run from 0 to
	 * 6.
	 */
	public ConnectionStatus(String name, int ordinal) {
		super(values, name, ordinal);
	}

	/**
	 * Return a ConnectionStatus by name.
	 */
	public static ConnectionStatus valueOf(String name) {
		// Looks up by the exact name given to the constructor, for example "SERVER_CONNECTED".
		return (ConnectionStatus)Enum.get(values, name);
	}

	/**
	 * Return a ConnectionStatus by ordinal.
	 */
	public static ConnectionStatus valueOf(int ordinal) {
		return (ConnectionStatus)Enum.get(values, ordinal);
	}
}
