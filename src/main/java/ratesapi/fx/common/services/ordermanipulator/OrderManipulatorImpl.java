/*
 * Adapts order operations on the callers' wrapper types into command objects, runs them through a
 * shared command executor for the FX product, and turns the returned status or data back into
 * wrapper results. Each public operation builds one command, fills it from its arguments, executes
 * it, and reads its results from the instance the executor returns. A failed status becomes a
 * DefaultB2BOrderException, and any other exception is wrapped in one. The batch operations share
 * processStatuses, which chains every invalid status into a single exception. start() must run
 * before any command method because it resolves the executor from the registry, and listeners are
 * kept in a map so they can be unsubscribed later.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.abfx.cash.client.command.order.AcceptMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.AcceptOrderCommand;
import com.db.abfx.cash.client.command.order.CancelMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.CancelOrderCommand;
import com.db.abfx.cash.client.command.order.EnterMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.EnterOrderCommand;
import com.db.abfx.cash.client.command.order.ExecuteOrderCommand;
import com.db.abfx.cash.client.command.order.GetClientsAllowToTradeProductCommand;
import com.db.abfx.cash.client.command.order.GetOrderLocationsCommand;
import com.db.abfx.cash.client.command.order.GetRangeOfOrdersCommand;
import com.db.abfx.cash.client.command.order.ModifyOrderCommand;
import com.db.abfx.cash.client.command.order.ReplaceOrderCommand;
import com.db.abfx.cash.client.command.order.RequestMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.RequestOrderCommand;
import com.db.abfx.cash.client.command.order.RouteOrderCommand;
import com.db.abfx.cash.client.command.order.ToggleMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.ToggleOrderCommand;
import com.db.abfx.cash.common.domain.order.OrderLocation;
import com.db.fxplus.orders.OrderDetails;
import com.db.fxplus.orders.OrderEntryStatus;
import com.db.fxplus.orders.OrderOperationStatus;
import com.db.tradingplus.common.comms.callwrapper.CallWrapperException;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.DeprecatedMessageSubscriber;
import com.db.tradingplus.comms.MessageReceiver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Holds no per-order state; the only mutable state is the listener map, which addOrderListener and
 * removeOrderListener read and write.
 */
public class OrderManipulatorImpl implements OrderManipulator, Configurable, Startable {

    /**
     * Resolved in start(); until then it is null, so a command method called earlier fails with a
     * NullPointerException that the method's catch-all wraps in DefaultB2BOrderException.
     */
    private CommandExecutor commandExecutor;
    private UserAuthenticator userAuthenticator;
    /**
     * Maps each registered B2BOrderListener to the adapter that was subscribed for it, so
     * removeOrderListener can unsubscribe the same adapter instance.
     */
    private Map listenerToSubscriber = new HashMap();

    public void configure(Configuration config) throws ConfigurationException {
    }

    public void start() {
        // Both services come from the process-wide registry by name, so they must be registered
        // before this component is started.
        commandExecutor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
        userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
    }

    public void stop() throws Exception {
    }

    /**
     * Translates an optional filter and sort into SQL fragments on the command and wraps each
     * returned leg, keeping the order the executor returned them in.
     */
    public DefaultB2BOrderLeg[] getRangeOfOrdersWithFilterAndSort(DefaultB2BOrderLegFilter orderLegFilter, DefaultB2BOrdersSortBy orderLegSortBy, int rowFrom, int rowTo)
            throws DefaultB2BOrderException {
        try {
            GetRangeOfOrdersCommand cmd = new GetRangeOfOrdersCommand();
            // A null filter gives an empty where clause and null filter values, so the query is
            // unfiltered rather than failing.
            cmd.setWhereClauses(orderLegFilter == null ? "" : orderLegFilter.getDelegate().getFilterAsSQLWhereClause());
            cmd.setFilterValues(orderLegFilter == null ? null : orderLegFilter.getDelegate().getFilterValues());
            // A null sort gives an empty order-by clause; rowFrom and rowTo are passed through
            // unchanged with no range check here.
            cmd.setOrderBys(orderLegSortBy == null ? "" : orderLegSortBy.getDelegate().getFilterAsSQLOrderByClause());
            cmd.setRowFrom(rowFrom);
            cmd.setRowTo(rowTo);
            // Results are read from the command the executor returns, which is cast back to its
            // own type, not from the instance built above.
            cmd = (GetRangeOfOrdersCommand) commandExecutor.execute(ProductType.FX, cmd);
            // For example, three legs returned give a three-element array whose element i wraps
            // leg i.
            DefaultB2BOrderLeg[] orderLegs = new DefaultB2BOrderLeg[cmd.getOrderLegs().length];
            for (int i = 0; i < orderLegs.length; i++) {
                orderLegs[i] = new DefaultB2BOrderLeg(cmd.getOrderLegs()[i]);
            }
            return orderLegs;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void toggleOrder(String orderId) throws DefaultB2BOrderException {
        try {
            ToggleOrderCommand cmd = new ToggleOrderCommand();
            cmd.setOrderId(orderId);
            // The command's status decides success; an invalid status is turned into an exception
            // carrying its resource data.
            OrderOperationStatus status = ((ToggleOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid())
                throw new DefaultB2BOrderException(status.getResourceData());

        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void toggleMultipleOrders(String[] orderIds) throws DefaultB2BOrderException {
        try {
            ToggleMultipleOrdersCommand cmd = new ToggleMultipleOrdersCommand();
            cmd.setOrderIds(orderIds);
            // Results come from the returned command, and processStatuses throws if any per-order
            // status is invalid.
            cmd = (ToggleMultipleOrdersCommand) commandExecutor.execute(ProductType.FX, cmd);
            processStatuses(cmd.getStatuses());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void cancelOrder(String orderId, int legNum) throws DefaultB2BOrderException {
        try {
            CancelOrderCommand cmd = new CancelOrderCommand();
            cmd.setOrderId(orderId);
            cmd.setLegNum(legNum);
            // The ripple direction is a fixed value, and permission checking is always requested
            // for single-leg cancels.
            cmd.setRippleDirection(3);
            cmd.setCheckPermissions(true);
            OrderOperationStatus status = ((CancelOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid())
                throw new DefaultB2BOrderException(status.getResourceData());

        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    /**
     * orderIds and legNums are passed as two separate arrays; this method does not check that
     * their lengths agree.
     */
    public void cancelMultipleOrders(String[] orderIds, int[] legNums) throws DefaultB2BOrderException {
        try {
            CancelMultipleOrdersCommand cmd = new CancelMultipleOrdersCommand();
            cmd.setOrderIds(orderIds);
            cmd.setLegNums(legNums);
            cmd = (CancelMultipleOrdersCommand) commandExecutor.execute(ProductType.FX, cmd);
            processStatuses(cmd.getStatuses());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    /**
     * Walks the statuses in order and links each invalid one to the previous through
     * setChainedException, then throws the head of the chain. For example, statuses [valid, bad A,
     * valid, bad B] throw the exception for A with B chained after it. An empty array or one with
     * all statuses valid returns normally. A null array throws a NullPointerException, which the
     * callers wrap.
     */
    private void processStatuses(OrderOperationStatus[] statuses) throws DefaultB2BOrderException {
        DefaultB2BOrderException prev = null;
        DefaultB2BOrderException result = null;
        for (int i = 0; i < statuses.length; i++) {
            OrderOperationStatus status = statuses[i];
            if (!status.isValid()) {
                DefaultB2BOrderException next = new DefaultB2BOrderException(status.getResourceData());
                // The first failure becomes both the head that is thrown and the current tail.
                if (result == null) {
                    prev = next;
                    result = prev;
                } else {
                    // Later failures are appended at the tail, so the chain keeps the same order
                    // as the statuses.
                    prev.setChainedException(next);
                    prev = next;
                }
            }
        }
        if (result != null)
            throw result;
    }

    /**
     * On success the entry status's resource data is converted for the caller; on failure the same
     * resource data goes into the exception.
     */
    public B2BResourceData enterOrder(DefaultB2BOrderDetails orderDetails) throws DefaultB2BOrderException {
        try {
            EnterOrderCommand cmd = new EnterOrderCommand();
            // Passes the wrapped domain details, so a null orderDetails fails here and is wrapped
            // by the catch-all.
            cmd.setOrderDetails(orderDetails.getDelegate());
            OrderEntryStatus status = ((EnterOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getOrderEntryStatus();
            if (!status.isValid()) {
                throw new DefaultB2BOrderException(status.getResourceData());
            }
            return B2BResourceData.convert(status.getResourceData());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void requestOrder(String orderId) throws DefaultB2BOrderException {
        try {
            RequestOrderCommand cmd = new RequestOrderCommand();
            cmd.setOrderId(orderId);
            OrderOperationStatus status = ((RequestOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid())
                throw new DefaultB2BOrderException(status.getResourceData());

        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void requestMultipleOrders(String[] orderIds) throws DefaultB2BOrderException {
        try {
            RequestMultipleOrdersCommand cmd = new RequestMultipleOrdersCommand();
            cmd.setOrderIds(orderIds);
            cmd = (RequestMultipleOrdersCommand) commandExecutor.execute(ProductType.FX, cmd);
            processStatuses(cmd.getStatuses());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    /**
     * Every execution parameter is copied onto the command unchanged; no validation of rate,
     * amount or side happens here.
     */
    public void executeOrder(String orderId, int orderLegNum, String ccyPair, char leftRight, double dealtRate, double dealtAmount) throws DefaultB2BOrderException {
        try {
            ExecuteOrderCommand cmd = new ExecuteOrderCommand();
            cmd.setOrderId(orderId);
            cmd.setLegNum(orderLegNum);
            cmd.setCcyPair(ccyPair);
            cmd.setLeftRight(leftRight);
            cmd.setDealtRate(dealtRate);
            cmd.setDealtAmount(dealtAmount);
            OrderOperationStatus status = ((ExecuteOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid())
                throw new DefaultB2BOrderException(status.getResourceData());

        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void routeOrder(String orderId, int route) throws DefaultB2BOrderException {
        try {
            RouteOrderCommand cmd = new RouteOrderCommand();
            cmd.setOrderId(orderId);
            // The route argument is sent as the command's match type.
            cmd.setMatchType(route);
            OrderOperationStatus status = ((RouteOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid())
                throw new DefaultB2BOrderException(status.getResourceData());

        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public Vector getClientsIdsAllowToTradeProduct(String ccyPair) throws DefaultB2BOrderException {
        try {
            GetClientsAllowToTradeProductCommand cmd = new GetClientsAllowToTradeProductCommand();
            cmd.setCcyPair(ccyPair);
            cmd = (GetClientsAllowToTradeProductCommand) commandExecutor.execute(ProductType.FX, cmd);
            // Copies the returned client id array into a new Vector in the same order.
            return new Vector(Arrays.asList(cmd.getClientIds()));
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public DefaultB2BOrder modifyOrder(String orderId) throws DefaultB2BOrderException {
        try {
            ModifyOrderCommand cmd = new ModifyOrderCommand();
            cmd.setOrderId(orderId);
            // A valid status also carries the order, which is wrapped as the return value.
            OrderOperationStatus status = ((ModifyOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid()) {
                throw new DefaultB2BOrderException(status.getResourceData());
            }
            return new DefaultB2BOrder(status.getOrder());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }


    /**
     * Works like enterOrder but targets an existing order id; success returns the converted
     * resource data of the entry status.
     */
    public B2BResourceData replaceOrder(String replaceOrderId, DefaultB2BOrderDetails newOrderDetails) throws DefaultB2BOrderException {
        try {
            ReplaceOrderCommand cmd = new ReplaceOrderCommand();
            cmd.setOrderId(replaceOrderId);
            cmd.setOrderDetails(newOrderDetails.getDelegate());
            OrderEntryStatus status = ((ReplaceOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid()) {
                throw new DefaultB2BOrderException(status.getResourceData());
            }
            return B2BResourceData.convert(status.getResourceData());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }


    /**
     * Each row is a two-element array of the location and the ID of its time zone, so two
     * locations give a String[2][2].
     */
    public String[][] getOrderLocations() throws DefaultB2BOrderException {
        try {
            GetOrderLocationsCommand cmd = new GetOrderLocationsCommand();
            cmd = (GetOrderLocationsCommand) commandExecutor.execute(ProductType.FX, cmd);
            OrderLocation[] orderLocations = cmd.getLocations();
            String[][] result = new String[orderLocations.length][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new String[]{
                        orderLocations[i].getLocation(),
                        orderLocations[i].getTimezone().getID()};
            }
            return result;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }


    /**
     * Wraps the listener in an adapter and subscribes that adapter for client messages. The
     * mapping is stored before subscribing, so if subscription throws, the entry stays and a later
     * remove will still try to unsubscribe it.
     */
    public void addOrderListener(B2BOrderListener orderListener) throws DefaultB2BOrderException {
        try {
            DeprecatedMessageSubscriber deprecatedMessageSubscriber = (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
            B2BOrderListenerAdapter messageReceiver = new B2BOrderListenerAdapter(orderListener);
            // Adding the same listener twice replaces the mapping, so removeOrderListener then
            // unsubscribes only the adapter from the latest call.
            listenerToSubscriber.put(orderListener, messageReceiver);
            deprecatedMessageSubscriber.subscribeForClientMessages(messageReceiver);
        } catch (CallWrapperException e) {
            throw new DefaultB2BOrderException(e);
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    /**
     * An unknown or already removed listener makes remove return null, so nothing is looked up or
     * unsubscribed and no exception is raised.
     */
    public void removeOrderListener(B2BOrderListener orderListener) {
        MessageReceiver messageReceiver = (MessageReceiver) listenerToSubscriber.remove(orderListener);
        if (messageReceiver != null) {
            // The subscriber is looked up again on each call rather than cached.
            DeprecatedMessageSubscriber deprecatedMessageSubscriber = (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
            deprecatedMessageSubscriber.unsubscribeFromClientMessages(messageReceiver);
        }
    }

    public void acceptMultipleOrders(String[] acceptOrderIds) throws DefaultB2BOrderException {
        try {

            Vector orderIds = new Vector();
            for (int i = 0; i < acceptOrderIds.length; i++)
                orderIds.add(acceptOrderIds[i]);
            AcceptMultipleOrdersCommand cmd = new AcceptMultipleOrdersCommand();
            // The caller's array is sent to the command directly, and the per-order statuses are
            // then checked as a batch.
            cmd.setOrderIds(acceptOrderIds);
            cmd = (AcceptMultipleOrdersCommand) commandExecutor.execute(ProductType.FX, cmd);
            processStatuses(cmd.getStatuses());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    public void acceptOrder(String acceptOrderId) throws DefaultB2BOrderException {
        try {
            AcceptOrderCommand cmd = new AcceptOrderCommand();
            cmd.setOrderId(acceptOrderId);
            // Same status handling as the other single-order operations: an invalid status is
            // thrown with its resource data.
            OrderOperationStatus status = ((AcceptOrderCommand) commandExecutor.execute(ProductType.FX, cmd)).getStatus();
            if (!status.isValid())
                throw new DefaultB2BOrderException(status.getResourceData());
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }

    /**
     * Unwraps each details object into a parallel array with the same order; a null element fails
     * and is wrapped by the catch-all.
     */
    public String[] enterMultipleOrders(DefaultB2BOrderDetails[] orderDetails) throws DefaultB2BOrderException {
        try {
            OrderDetails[] details = new OrderDetails[orderDetails.length];
            for (int i = 0; i < orderDetails.length; i++)
                details[i] = orderDetails[i].getDelegate();
            EnterMultipleOrdersCommand emoc = new EnterMultipleOrdersCommand();
            emoc.setOrderDetails(details);
            emoc = (EnterMultipleOrdersCommand) commandExecutor.execute(ProductType.FX, emoc);
            // Failure is reported on the returned command as an exception rather than as a status,
            // and it is thrown together with the order the command marks as invalid.
            if (emoc.getException() != null)
                throw new DefaultB2BOrderException(emoc.getException(), emoc.getInvalidOrder());
            else
                return emoc.getOrderIds();
        } catch (DefaultB2BOrderException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultB2BOrderException(e);
        }
    }


}
