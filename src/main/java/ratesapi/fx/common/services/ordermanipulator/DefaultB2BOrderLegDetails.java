/*
 * Wraps the library's OrderLegDetails, the small set of values used to describe a leg when
 * entering an order: pair, amount, side, direction, leg type and target rate. The getters and
 * validate all forward to the delegate.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.orders.DefaultOrderLegDetails;
import com.db.fxplus.orders.OrderLegDetails;

public class DefaultB2BOrderLegDetails
{
	private OrderLegDetails delegate;
	
	public DefaultB2BOrderLegDetails(OrderLegDetails delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Builds a DefaultOrderLegDetails from the six values; nothing is checked until validate is
	 * called.
	 */
	public DefaultB2BOrderLegDetails( String ccyPair, double amount, char amountSide, char buySell, char legType, double targetRate )
	{
		delegate = new DefaultOrderLegDetails(ccyPair, amount, amountSide, buySell, legType, targetRate);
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

	public String getCcyPair()
	{
		return delegate.getCcyPair();
	}

	public char getLegType()
	{
		return delegate.getLegType();
	}

	public double getTargetRate()
	{
		return delegate.getTargetRate();
	}
	
	/**
	 * Delegates validation to the library and returns its String result unchanged, so callers read
	 * the library's own result for valid and invalid input.
	 */
	public String validate()
	{
		return delegate.validate();
	}
	
	/**
	 * Package-private so code in this package can pass the raw details to the library.
	 */
	OrderLegDetails getDelegate() {
		return delegate;
	}
	
}
