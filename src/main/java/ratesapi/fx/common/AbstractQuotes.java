/*
 * Answers currency-pair and precision queries for a set of quotes from one shared
 * QuotesCommonDetails, and checks client input against the subscription request held there.
 * Precision getters turn decimal counts into rounding units. validateTenor, validateAmount and
 * rejectAmount throw FxApiException with a message key and parameters, so callers can report the
 * reason for a rejection. Subclasses create the quotes themselves; getClientQuote only hands on to
 * getQuote when the request is RFDS.
 */
package ratesapi.fx.common;

import com.db.tradingplus.common.domain.MarketSide;

import java.text.DecimalFormat;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.mock.TradeGuardMock;

public abstract class AbstractQuotes implements Quotes {

	protected final QuotesCommonDetails quotesDetails;
	/**
	 * Built from this instance inside the constructor, so the guard receives an object whose
	 * subclass constructor body has not run yet.
	 */
	protected final TradeGuard guard;

	/**
	 * Shared by every instance; prints amounts in rejection messages with no decimal places.
	 */
	private final static DecimalFormat ZERO_DPS = FxApiUtilities.placesFormat(0);


	protected AbstractQuotes(QuotesCommonDetails quotesDetails) {
		this.quotesDetails = quotesDetails;
		this.guard = new TradeGuardMock(this);
	}

	public String getId() {
		return quotesDetails.getId();
	}

	public String getCurrencyPair() {
		return quotesDetails.getCurrencyPair();
	}


	public int getSpotPriceDecimals() {
		return quotesDetails.getSpotPriceDecimals();
	}

	public int getSpotTickSize() {
		return quotesDetails.getSpotTickSize();
	}

	/**
	 * @return smallest rounding unit for Spot rates
	 */
	public double getSpotPriceRounding() {
		// With 4 spot decimals and tick size 4 the unit is 0.0001. With 5 decimals and tick size 4
		// the two differ, so the unit becomes 0.00001 * 5 = 0.00005.
		double rounding = Math.pow(10, -getSpotPriceDecimals());
		if (getSpotPriceDecimals() != getSpotTickSize()) {
			rounding *= 5;
		}
		return rounding;
	}

	public int getForwardPointsDecimals() {
		return quotesDetails.getForwardPointsDecimals();
	}

	public int getForwardPointsTickSize() {
		return quotesDetails.getForwardPointsTickSize();
	}

	public int getOutrightPriceDecimals() {
		return quotesDetails.getOutrightPriceDecimals();
	}

	/**
	 * @return smallest rounding unit for Outright rates
	 */
	public double getOutrightPriceRounding() {
		// Unlike spot, there is no tick-size adjustment here: 4 outright decimals give 0.0001.
		return Math.pow(10, -getOutrightPriceDecimals());
	}

	public int getCurrencyDecimals(String currency) {
		// The pair code is matched by prefix for the left currency and by suffix for the right
		// one. For "EURUSD", "EUR" gives the left decimals and "USD" the right. A currency that is
		// not three characters long, or that matches neither end, throws IllegalArgumentException.
		if (currency.length() != 3)
			throw new IllegalArgumentException();
		if (getCurrencyPair().startsWith(currency)) {
			return quotesDetails.getLeftCurrencyDecimals();
		} else if (getCurrencyPair().endsWith(currency)) {
			return quotesDetails.getRightCurrencyDecimals();
		} else {
			throw new IllegalArgumentException();
		}
	}

	public String getSubscriptionId() {
		return quotesDetails.getSubscriptionId();
	}

	/**
	 * Validates a near tenor string: it must parse into a Tenor and must match the near tenor from the
	 * quote request or be a spot tenor.
	 */
	protected Tenor validateTenor(String tenorString) throws FxApiException {
		Tenor tenor;
		try {
			tenor = Tenor.valueOf(tenorString);
		} catch (IllegalArgumentException e) {
			throw new FxApiException("Near tenor is not valid.", "server.nearTenorNotValid", new String[0]);
		}
		// A request with an UNSPECIFIED near tenor accepts any tenor that parses. Otherwise only
		// the requested tenor or SPOT passes, and anything else throws the same exception as a
		// parse failure.
		Tenor quotedTenor = quotesDetails.getRequest().getNearTenor();
		if (quotedTenor != Tenor.UNSPECIFIED
				&& tenor != quotedTenor
				&& tenor != Tenor.SPOT) {
			throw new FxApiException("Near tenor is not valid.", "server.nearTenorNotValid", new String[0]);
		} // Else it's the tenor originally requested, so it's OK
		return tenor;
	}

	protected void validateAmount(String amountCurrency, double amount) throws FxApiException {
		SubscriptionRequest request = quotesDetails.getRequest();
		// RFDS requests accept any non-negative amount in any currency. Other requests must repeat
		// exactly the near amount and the currency they subscribed with.
		if (request.isRfds()) {
			if (amount < 0)
				rejectAmount(amountCurrency, amount);
		} else {
			if (amount != request.getNearAmount()
					|| !amountCurrency.equals(request.getCurrency())) {
				rejectAmount(amountCurrency, amount);
			}
		}
	}

	protected void rejectAmount(String amountCurrency, double amount) throws FxApiException {
		// The currency and the amount rounded to whole units become the error parameters. The
		// message joins them with no space, so EUR and 1000000.4 give "Cannot quote for
		// amount:EUR1000000".
		String[] errorParams = new String[] { amountCurrency, ZERO_DPS.format(amount) };
       	String message = new StringBuffer().append("Cannot quote for amount:").append(errorParams[0]).append(errorParams[1]).toString();
		throw new FxApiException(message, "fxapi.cannotQuoteForAmount", errorParams);
	}

	public Quote getClientQuote(String buySell, String tenor, String tradingCurrency, double amount, double rate) throws FxApiException {
		// Non-RFDS subscriptions are refused, with the four inputs as error parameters. The rate
		// argument is not passed on to getQuote.
		if (!quotesDetails.getRequest().isRfds()) {
			String[] errorParams = { buySell, tradingCurrency, tenor, String.valueOf(amount) };
			throw new FxApiException("Client quote is not available for custom subscriptions", "fxapi.quoteUnavailable", errorParams);
		}
		return getQuote(buySell, tenor, tradingCurrency, amount);
	}

	/**
	 * Create current quote using a separate currency pair and market side
	 */
	public abstract Quote createCurrentQuote(String currencyPair, String tenor, final double amount, final MarketSide side);

	/**
	 * Create current quote using a separate currency pair and market side
	 */
	public abstract Quote createCurrentQuote(String currencyPair, String nearTenor, String farTenor, double nearAmount, final double farAmount, final MarketSide side);
}
