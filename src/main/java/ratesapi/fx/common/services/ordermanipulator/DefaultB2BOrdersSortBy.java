/*
 * Wraps the library's OrdersSortBy, which builds up ordered sort criteria using the int field
 * codes declared below. Callers add criteria one at a time and then ask for a comparator that
 * sorts by them.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.gui.fxplusapplet.screen.OrdersSortBy;

import java.util.Comparator;
import java.util.Vector;

public class DefaultB2BOrdersSortBy
{
	public static final int ORDER_ID = 0;
	public static final int TARGET_RATE = 1;
	public static final int CCY_PAIR = 2;
	public static final int BUY_SELL = 3;
	public static final int WATCHED_BY = 4;
	public static final int AMOUNT = 5;
	public static final int ORDER_STATUS = 6;
	public static final int ACCEPTED_BY = 7;
	public static final int CUSTOMER_ID = 8;
	public static final int ORIGINATOR_ID = 9;


	private OrdersSortBy delegate;
	
	public DefaultB2BOrdersSortBy() {
		this.delegate = new OrdersSortBy();
	}
	
	OrdersSortBy getDelegate() {
		return delegate;
	}

	/**
	 * Criteria are appended in call order; the library decides how earlier criteria take
	 * precedence over later ones and what happens to a field code outside 0 to 9.
	 */
	public void addSortCriteria(boolean ascending, int field)
	{
		delegate.addSortCriteria(ascending, field);
	}

	/**
	 * Returns a new B2BOrdersComparatorWrapper around the library comparator on each call, so
	 * criteria added later do not change a comparator obtained earlier.
	 */
	public Comparator getComparator()
	{
		return new B2BOrdersComparatorWrapper(delegate.getComparator());
	}

	public Vector getFieldVec()
	{
		return delegate.getFieldVec();
	}

	public Vector getAscVec()
	{
		return delegate.getAscVec();
	}
}
