/*
 * Wraps an OrderLegLite from the order library and exposes its fields through forwarding getters,
 * so callers in this package handle one leg of an order without using the library type directly.
 * The wrapper keeps no state besides the delegate reference, and every read goes straight to the
 * delegate, so values reflect whatever the delegate holds at the time of the call. A leg is built
 * either around an existing delegate or from raw field values, which creates a
 * DefaultOrderLegLite. getDelegate lets sibling wrappers, such as the leg filter, hand the
 * underlying object back to the library.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.orders.lite.DefaultOrderLegLite;
import com.db.fxplus.orders.lite.OrderLegLite;

import java.util.Date;

public class DefaultB2BOrderLeg
{
	/**
	 * Six distinct int codes, 0 to 5. The legStatus argument of the full constructor and
	 * getLegStatus use the same int type, but nothing in this class checks one against the other.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_MODIFIED = 1;
	public static final int STATUS_CANCELLED = 2;
	public static final int STATUS_EXECUTED = 3;
	public static final int STATUS_AUTOCANCELLED = 4;
	public static final int STATUS_AUTOEXPIRED = 5;
	
	/**
	 * Single-character codes of the same char type as the legType constructor argument and
	 * getLegType; the class stores and forwards the char without interpreting it.
	 */
	public static final char STOPLS = 'S';
	public static final char TAKEPR = 'T';
	public static final char CALL = 'C';
	public static final char STOPLS_OT = 'O';
	
	/**
	 * Display strings of the same kind as the displayStatus constructor argument and
	 * getDisplayStatus; nothing here maps them to the int codes above.
	 */
	public static final String STATUS_DISPLAY_PENDING = "PENDING";
	public static final String STATUS_DISPLAY_ACCEPTED = "ACCEPTED";
	public static final String STATUS_DISPLAY_CANCELLED = "CANCELLED";
	public static final String STATUS_DISPLAY_EXECUTED = "EXECUTED";
	public static final String STATUS_DISPLAY_EXPIRED = "EXPIRED";
	
	/**
	 * The only state of the wrapper, assigned once by a constructor. It is never null-checked, so
	 * a null delegate makes every getter throw NullPointerException.
	 */
	private OrderLegLite delegate;
	
	/**
	 * Package-private, so only code in this package can wrap an existing library leg, for example
	 * when a parent order hands out its legs.
	 */
	DefaultB2BOrderLeg(OrderLegLite delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Passes all 26 values in the same order to DefaultOrderLegLite, which owns them. There is no
	 * parameter for the last user id or the row state, so those getters return whatever the
	 * library sets.
	 */
	public DefaultB2BOrderLeg( String legId, String parentOrderId, Date timeStamp, String ccyPair, double amount, char amountSide, double originalAmount, char buySell, String riskPortfolio, double targetRate, double dealtRate, boolean active, int legNum, int origLegNum, char legType, int legStatus, String displayStatus, Date valueDate, int ccy1AmountDecimals, int ccy2AmountDecimals, int rateDecimals, int tickSize, boolean failedOrderFlag, String failedOrderReason, String executedBy, String watchedBy )
	{
		delegate = new DefaultOrderLegLite(legId, parentOrderId, timeStamp, ccyPair, amount, amountSide, originalAmount, buySell, riskPortfolio, targetRate, dealtRate, active, legNum, origLegNum, legType, legStatus, displayStatus, valueDate, ccy1AmountDecimals, ccy2AmountDecimals, rateDecimals, tickSize, failedOrderFlag, failedOrderReason, executedBy, watchedBy);
	}
	
	/**
	 * Package-private accessor that returns the wrapped object itself, not a copy, so changes made
	 * through it are visible through this wrapper.
	 */
	OrderLegLite getDelegate() {
		return delegate;
	}

	public double getAmount()
	{
		return delegate.getAmount();
	}

	public char getAmountSide()
	{
		return delegate.getAmountSide();
	}

	public char getBuySell()
	{
		return delegate.getBuySell();
	}

	public double getCcy1Amount()
	{
		return delegate.getCcy1Amount();
	}

	public int getCcy1AmountDecimals()
	{
		return delegate.getCcy1AmountDecimals();
	}

	public double getCcy2Amount()
	{
		return delegate.getCcy2Amount();
	}

	public int getCcy2AmountDecimals()
	{
		return delegate.getCcy2AmountDecimals();
	}

	public String getCcyPair()
	{
		return delegate.getCcyPair();
	}

	public double getDealtRate()
	{
		return delegate.getDealtRate();
	}

	public String getDisplayStatus()
	{
		return delegate.getDisplayStatus();
	}

	public String getExecutedBy()
	{
		return delegate.getExecutedBy();
	}

	public boolean getFailedOrderFlag()
	{
		return delegate.getFailedOrderFlag();
	}

	public String getFailedOrderReason()
	{
		return delegate.getFailedOrderReason();
	}

	public String getLastUserId()
	{
		return delegate.getLastUserId();
	}

	public String getLegId()
	{
		return delegate.getLegId();
	}

	public int getLegNum()
	{
		return delegate.getLegNum();
	}

	public int getLegStatus()
	{
		return delegate.getLegStatus();
	}

	public char getLegType()
	{
		return delegate.getLegType();
	}

	public String getLegTypeString()
	{
		return delegate.getLegTypeString();
	}

	public double getOriginalAmount()
	{
		return delegate.getOriginalAmount();
	}

	public int getOrigLegNum()
	{
		return delegate.getOrigLegNum();
	}

	public String getParentOrderId()
	{
		return delegate.getParentOrderId();
	}

	public int getRateDecimals()
	{
		return delegate.getRateDecimals();
	}

	public String getRiskPortfolio()
	{
		return delegate.getRiskPortfolio();
	}

	public String getRowState()
	{
		return delegate.getRowState();
	}

	public double getTargetRate()
	{
		return delegate.getTargetRate();
	}

	public int getTickSize()
	{
		return delegate.getTickSize();
	}

	public Date getTimeStamp()
	{
		return delegate.getTimeStamp();
	}

	public Date getValueDate()
	{
		return delegate.getValueDate();
	}

	public String getWatchedBy()
	{
		return delegate.getWatchedBy();
	}

	public boolean isActive()
	{
		return delegate.isActive();
	}

	/**
	 * The rule for whether a leg can be executed or modified is decided entirely by the delegate;
	 * this class adds no checks.
	 */
	public boolean isExecutable()
	{
		return delegate.isExecutable();
	}

	public boolean isModifiable()
	{
		return delegate.isModifiable();
	}

	/**
	 * Creates a new DefaultB2BOrder on each call, so two calls give different wrapper objects
	 * around whatever parent the delegate returns. Compare them by their fields, not with ==.
	 */
	public DefaultB2BOrder getParentOrder()
	{
		return new DefaultB2BOrder(delegate.getParentOrder());
	}
	
	/**
	 * Uses the delegate's text, so log output looks the same as for the library object.
	 */
	@Override
	public String toString()
	{
		return delegate.toString();
	}
	
}
