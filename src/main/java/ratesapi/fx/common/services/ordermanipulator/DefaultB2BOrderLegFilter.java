/*
 * Wraps the library's OrderLegFilter, a set of criteria such as currency pairs, accepting or
 * executing user, status and type. The criteria are set through the constructor or setters and
 * then used in two ways: in memory through isAcceptable, or as a SQL where clause with matching
 * values. State lives only in the delegate, so criteria changed after a clause was built do not
 * affect that clause. The order manipulator takes this filter to choose which legs to return.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.gui.fxplusapplet.screen.OrderLegFilter;
import com.db.tradingplus.common.util.TokenizedString;

public class DefaultB2BOrderLegFilter
{
	private OrderLegFilter delegate;

	/**
	 * Creates a library filter with its default criteria, whatever those are.
	 */
	public DefaultB2BOrderLegFilter()
	{
		delegate = new OrderLegFilter();
	}

	/**
	 * The only way to set buySell, ccy, legStatus, legType and originatorId, because those
	 * criteria have getters but no setters in this wrapper.
	 */
	public DefaultB2BOrderLegFilter(String[] ccyPairs, String acceptedBy, String assignedBy, String buySell, String ccy, String clientId, String clientType, String displayStatus, String executedBy, String legStatus, String legType, String orderTypeString, String originatorId, String watchedBy)
	{
		delegate = new OrderLegFilter(ccyPairs, acceptedBy, assignedBy, buySell, ccy, clientId, clientType, displayStatus, executedBy, legStatus, legType, orderTypeString, originatorId, watchedBy);
	}
	
	OrderLegFilter getDelegate() {
		return delegate;
	}

	/**
	 * Unwraps both arguments and asks the library filter. A null order or leg fails here with
	 * NullPointerException before the library is reached.
	 */
	public boolean isAcceptable(DefaultB2BOrder order, DefaultB2BOrderLeg leg)
	{
		return delegate.isAcceptable(order.getDelegate(), leg.getDelegate());
	}

	public void setAcceptedBy(String acceptedBy)
	{
		delegate.setAcceptedBy(acceptedBy);
	}

	public void setAssignedBy(String assignedBy)
	{
		delegate.setAssignedBy(assignedBy);
	}

	/**
	 * Passes the caller's array straight through. The delegate may keep that same array, so
	 * changing it later could change the filter.
	 */
	public void setCcyPair(String[] ccyPair)
	{
		delegate.setCcyPair(ccyPair);
	}

	public void setClientId(String clientId)
	{
		delegate.setClientId(clientId);
	}

	/**
	 * Client type can be set but has no getter here.
	 */
	public void setClientType(String clientType)
	{
		delegate.setClientType(clientType);
	}

	public void setDisplayStatus(String displayStatus)
	{
		delegate.setDisplayStatus(displayStatus);
	}

	public void setExecutedBy(String executedBy)
	{
		delegate.setExecutedBy(executedBy);
	}

	public void setOrderTypeString(String orderTypeString)
	{
		delegate.setOrderTypeString(orderTypeString);
	}

	public void setWatchedBy(String watchedBy)
	{
		delegate.setWatchedBy(watchedBy);
	}

	public String getAcceptedBy()
	{
		return delegate.getAcceptedBy();
	}

	public String getAssignedBy()
	{
		return delegate.getAssignedBy();
	}

	public String getBuySell()
	{
		return delegate.getBuySell();
	}

	public String getCcy()
	{
		return delegate.getCcy();
	}

	public String[] getCcyPair()
	{
		return delegate.getCcyPair();
	}

	public String getClientId()
	{
		return delegate.getClientId();
	}

	public String getDisplayStatus()
	{
		return delegate.getDisplayStatus();
	}

	public String getExecutedBy()
	{
		return delegate.getExecutedBy();
	}

	/**
	 * The clause and getFilterValues both come from the same delegate state, so build both after
	 * the last setter call to keep them in step.
	 */
	public String getFilterAsSQLWhereClause()
	{
		return delegate.getFilterAsSQLWhereClause();
	}

	public TokenizedString getFilterValues()
	{
		return delegate.getFilterValues();
	}

	public String getLegStatus()
	{
		return delegate.getLegStatus();
	}

	public String getLegType()
	{
		return delegate.getLegType();
	}

	public String getOrderTypeString()
	{
		return delegate.getOrderTypeString();
	}

	public String getOriginatorId()
	{
		return delegate.getOriginatorId();
	}

	public String getWatchedBy()
	{
		return delegate.getWatchedBy();
	}
	
	/**
	 * Watch mode has a getter but no setter or constructor argument here, so its value comes from
	 * the library filter.
	 */
	public String getWatchMode() {
		return delegate.getWatchMode();
	}

}
