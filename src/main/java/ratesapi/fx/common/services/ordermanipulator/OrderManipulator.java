/*
 * Contract for working with B2B orders: querying legs with a filter, sort and index window;
 * toggling, cancelling, requesting, accepting, executing, routing, entering, modifying and
 * replacing orders; and listening for order events. Every method except removeOrderListener
 * reports failure by throwing DefaultB2BOrderException. The batch methods take arrays of order ids
 * and mirror the single-order calls.
 */
package ratesapi.fx.common.services.ordermanipulator;

import java.util.Vector;

public interface OrderManipulator
{

	/**
	 * startIndex and endIndex select a window of the filtered and sorted legs; whether endIndex is
	 * inclusive is up to the implementation.
	 */
	public DefaultB2BOrderLeg[] getRangeOfOrdersWithFilterAndSort(DefaultB2BOrderLegFilter filter, DefaultB2BOrdersSortBy sort, int startIndex, int endIndex) throws DefaultB2BOrderException;

	public void toggleOrder(String orderId) throws DefaultB2BOrderException;
	public void toggleMultipleOrders(String[] orderId) throws DefaultB2BOrderException;

	public void cancelOrder(String orderId, int legNum) throws DefaultB2BOrderException;
	/**
	 * The two arrays are passed separately, and the interface does not say how each legNum is
	 * matched to an order id.
	 */
	public void cancelMultipleOrders(String[] orderId, int[] legNum) throws DefaultB2BOrderException;

	/**
	 * Returns B2BResourceData for a single entry, while the batch form returns only String values,
	 * one array for all orders.
	 */
	public B2BResourceData enterOrder(DefaultB2BOrderDetails orderMods) throws DefaultB2BOrderException;

	public String[] enterMultipleOrders(DefaultB2BOrderDetails[] orderMods) throws DefaultB2BOrderException;

	public void requestOrder(String orderId) throws DefaultB2BOrderException;
	public void requestMultipleOrders(String[] orderId) throws DefaultB2BOrderException;

	/**
	 * Identifies the leg by order id and leg number.
	 */
	public void executeOrder(String orderId, int legNum, String ccyPair, char leftRight, double dealtRate, double dealtAmount) throws DefaultB2BOrderException;

	public void routeOrder(String orderId, int route) throws DefaultB2BOrderException;

	public Vector getClientsIdsAllowToTradeProduct(String ccyPair) throws DefaultB2BOrderException;

	public DefaultB2BOrder modifyOrder(String orderId) throws DefaultB2BOrderException;

	public B2BResourceData replaceOrder(String orderId, DefaultB2BOrderDetails det) throws DefaultB2BOrderException;

	public String[][] getOrderLocations() throws DefaultB2BOrderException;

	public void addOrderListener(B2BOrderListener listener) throws DefaultB2BOrderException;
	/**
	 * Declares no exception, unlike addOrderListener, so removing a listener cannot report failure
	 * through DefaultB2BOrderException.
	 */
	public void removeOrderListener(B2BOrderListener listener);
	
	public void acceptMultipleOrders(String[] orderIds) throws DefaultB2BOrderException;
	public void acceptOrder(String orderId) throws DefaultB2BOrderException;
}
