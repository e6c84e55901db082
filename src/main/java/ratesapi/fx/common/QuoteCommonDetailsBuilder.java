/*
 * Assembles a QuoteCommonDetails through chained setters, either one field at a time or copied
 * from a Quote by setQuote, and hands out the result through getDetails. Numeric setters reject
 * NaN and infinity. Each numeric field that validate requires has a companion flag, because zero
 * is a legal value and cannot mark the field as missing. getDetails runs validate, which either
 * reports every missing field in one exception or, for a quote marked invalid, forces it
 * untradable with zeroed figures. On success the builder resets, so the next quote starts empty.
 */
package ratesapi.fx.common;

import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.FinDate;

import java.text.ParseException;

import ratesapi.fx.Quote;

public class QuoteCommonDetailsBuilder {
	/**
	 * Object under construction; reset replaces it, so later setter calls never touch an instance
	 * that was already returned.
	 */
	private QuoteCommonDetailsImpl details;
	/**
	 * These flags record whether the matching setter has been called; validate reads them instead
	 * of the field values.
	 */
	private boolean tradableSet;
	private boolean spotRateSet;
	private boolean nearRateSet;
	private boolean nearAmountSet;
	private boolean nearForwardPointsSet;
	private boolean farRateSet;
	private boolean farAmountSet;
	private boolean farForwardPointsSet;
	private boolean validSet;

	public QuoteCommonDetailsBuilder() {
		reset();
	}

	public QuoteCommonDetailsBuilder setCurrencyPair(String currencyPair) {
		details.currencyPair = currencyPair;
		return this;
	}

	public QuoteCommonDetailsBuilder setBuySell(String buySell) {
		return setBuySell(BuySell.valueOf(buySell));
	}

	public QuoteCommonDetailsBuilder setBuySell(BuySell buySell) {
		details.buySell = buySell;
		return this;
	}

	public QuoteCommonDetailsBuilder setTradable(boolean tradable) {
		details.tradable = tradable;
		tradableSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setTradingCurrency(String tradingCurrency) {
		details.tradingCurrency = tradingCurrency;
		return this;
	}

	public QuoteCommonDetailsBuilder setSpotDate(FinDate date) {
		details.spotDate = FxApiUtilities.finDateToIso8601(date);
		return this;
	}

	public QuoteCommonDetailsBuilder setSpotDate(String spotDate) {
		details.spotDate = spotDate;
		return this;
	}

	public QuoteCommonDetailsBuilder setSpotRate(double spotRate) {
		check(spotRate);
		details.spotRate = spotRate;
		spotRateSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setNearTenor(Tenor tenor) {
		details.nearTenor = tenor;
		return this;
	}

	public QuoteCommonDetailsBuilder setNearTenor(String nearTenor) {
		details.nearTenor = Tenor.valueOf(nearTenor);
		return this;
	}

	public QuoteCommonDetailsBuilder setNearDate(FinDate date) {
		details.nearDate = FxApiUtilities.finDateToIso8601(date);
		return this;
	}

	public QuoteCommonDetailsBuilder setNearDate(String nearDate) {
		details.nearDate = nearDate;
		return this;
	}

	public QuoteCommonDetailsBuilder setNearRate(double nearRate) {
		check(nearRate);
		details.nearRate = nearRate;
		nearRateSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setNearForwardPoints(double nearForwardPoints) {
		check(nearForwardPoints);
		details.nearForwardPoints = nearForwardPoints;
		nearForwardPointsSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setNearAmount(double nearAmount) {
		check(nearAmount);
		details.nearAmount = nearAmount;
		nearAmountSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setFarTenor(Tenor tenor) {
		details.farTenor = tenor;
		return this;
	}

	public QuoteCommonDetailsBuilder setFarTenor(String farTenor) {
		details.farTenor = Tenor.valueOf(farTenor);
		return this;
	}

	public QuoteCommonDetailsBuilder setFarDate(FinDate date) {
		details.farDate = FxApiUtilities.finDateToIso8601(date);
		return this;
	}

	public QuoteCommonDetailsBuilder setFarDate(String farDate) {
		details.farDate = farDate;
		return this;
	}

	public QuoteCommonDetailsBuilder setFarRate(double farRate) {
		check(farRate);
		details.farRate = farRate;
		farRateSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setFarAmount(double farAmount) {
		check(farAmount);
		details.farAmount = farAmount;
		farAmountSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setFarForwardPoints(double farForwardPoints) {
		check(farForwardPoints);
		details.farForwardPoints = farForwardPoints;
		farForwardPointsSet = true;
		return this;
	}

	public QuoteCommonDetailsBuilder setSwapPoints(double swapPoints) {
		check(swapPoints);
		details.swapPoints = swapPoints;
		return this;
	}

	public QuoteCommonDetailsBuilder setValid(boolean valid) {
		details.valid = valid;
		validSet = true;
		return this;
	}

	/**
	 * Copies fields from a Quote but not the currency pair, far tenor or validity, so those must
	 * be set separately before getDetails. Forward points are copied only for non-spot quotes, and
	 * far date, rate, amount and forward points only for swaps. A NaN or infinite value makes its
	 * setter throw partway through, leaving the earlier fields set.
	 */
	public QuoteCommonDetailsBuilder setQuote(Quote quote) throws ParseException {
		setBuySell(quote.getBuySell());
		setTradingCurrency(quote.getTradingCurrency());
		setTradable(quote.isTradable());

		setSpotDate(quote.getSpotDate());
		setSpotRate(quote.getSpotRate());

		setNearTenor(Tenor.valueOf(quote.getNearTenor()));
		setNearDate(quote.getNearDate());
		setNearRate(quote.getNearRate());
		setNearAmount(quote.getNearAmount());

		if (!quote.isSpot()) {
			setNearForwardPoints(quote.getNearForwardPoints());
		}

		if (quote.isSwap()) {
			setFarDate(quote.getFarDate());
			setFarRate(quote.getFarRate());
			setFarAmount(quote.getFarAmount());
			setFarForwardPoints(quote.getFarForwardPoints());
		}

		return this;
	}

	/**
	 * If validate throws, nothing is reset, so the caller can add the named fields and call again;
	 * the builder keeps no reference to the returned instance.
	 */
	public QuoteCommonDetails getDetails() {
		validate();
		QuoteCommonDetailsImpl details = this.details;
		reset();
		return details;
	}

	/**
	 * Rejects NaN and both infinities with an IllegalArgumentException that has no message, before
	 * the field or flag changes; e.g. setSpotRate(1.0 / 0.0) throws.
	 */
	private void check(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Gathers the name of every missing field, each with a leading space, and throws once at the
	 * end; e.g. a builder complete except for the near date fails with "Invalid: nearDate".
	 */
	private void validate() {
		StringBuffer buffer = new StringBuffer();

		if (details.currencyPair == null) {
			buffer.append(" currencyPair");
		}

		// Fails for null as well as for any value other than BUY or SELL.
		if (!(details.buySell == BuySell.BUY || details.buySell == BuySell.SELL)) {
			buffer.append(" buy/sell");
		}

		if (details.tradingCurrency == null) {
			buffer.append(" tradingCurrency");
		}

		// nearTenor starts as UNSPECIFIED, so a near tenor that was never set is reported here
		// just like a null one.
		if (details.nearTenor == null || details.nearTenor.isUnspecified()) {
			buffer.append(" nearTenor");
		}

		if (details.nearDate == null) {
			buffer.append(" nearDate");
		}

		// An UNSPECIFIED far tenor marks a single-leg quote, so far-leg fields are demanded only
		// once a far tenor is given.
		if (details.farTenor != Tenor.UNSPECIFIED && details.farDate == null) {
			buffer.append(" farDate");
		}

		// Validity must be set explicitly, because its value decides whether prices are required
		// or overwritten.
		if (!validSet) {
			buffer.append(" valid");
		} else if (details.valid) {
			if (!tradableSet) {
				buffer.append(" tradable");
			}
			
			if (details.spotDate == null) {
				buffer.append(" spotDate");
			}
			
			if (!spotRateSet) {
				buffer.append(" spotRate");
			}
			
			if (!nearRateSet) {
				buffer.append(" nearRate");
			}
			
			if (!nearAmountSet) {
				buffer.append(" nearAmount");
			}
			
			// A spot near tenor needs no forward points, so the flag is required only for other
			// tenors; the same rule applies to the far leg below.
			if (!details.nearTenor.isSpot() && !nearForwardPointsSet) {
				buffer.append(" forwardPoints");
			}
			
			if (details.farTenor != Tenor.UNSPECIFIED) {
				if (!farRateSet) {
					buffer.append(" farRate");
				}
	
				if (!farAmountSet) {
					buffer.append(" farAmount");
				}

				if (!details.farTenor.isSpot() && !farForwardPointsSet) {
					buffer.append(" farForwardPoints");
				}
			}
		} else {
			/*
			 * If the quote is invalid, inhibit trading and set the rates,
			 * amounts and forward points to zero.
			 */
			setTradable(false);
			setSpotRate(0.0);
			setNearRate(0.0);
			setNearAmount(0.0);
			setNearForwardPoints(0.0);
			setFarRate(0.0);
			setFarAmount(0.0);
			setFarForwardPoints(0.0);
		}
		
		// Pair, direction, trading currency, near tenor and near date are checked before the valid
		// branch, so they are enforced even for an invalid quote.
		if (buffer.length() > 0) {
			throw new IllegalStateException("Invalid:" + buffer);
		}
	}

	/**
	 * Starts a fresh details object and clears every flag; called by the constructor and after
	 * each successful getDetails.
	 */
	private void reset() {
		details = new QuoteCommonDetailsImpl();
		tradableSet = false;
		spotRateSet = false;
		nearRateSet = false;
		nearAmountSet = false;
		nearForwardPointsSet = false;
		farRateSet = false;
		farAmountSet = false;
		farForwardPointsSet = false;
		validSet = false;

	}

	/**
	 * Plain holder filled directly by the enclosing builder, whose getters return fields as
	 * stored; swapPoints stays 0.0 when never set, because validate does not require it.
	 */
	private static class QuoteCommonDetailsImpl implements QuoteCommonDetails {

		public String currencyPair;
		private BuySell buySell;
		private boolean tradable;
		public String tradingCurrency;
		private String spotDate;
		private double spotRate;
		private Tenor nearTenor = Tenor.UNSPECIFIED;
		private String nearDate;
		private double nearRate;
		private double nearForwardPoints;
		private double nearAmount;
		private Tenor farTenor = Tenor.UNSPECIFIED;
		private String farDate;
		private double farRate;
		private double farAmount;
		private double farForwardPoints;
		private double swapPoints;
		private boolean valid;

		public String getCurrencyPair() {
			return currencyPair;
		}

		public BuySell getBuySell() {
			return buySell;
		}

		public boolean isTradable() {
			return tradable;
		}

		public boolean isValid() {
			return valid;
		}

		public String getTradingCurrency() {
			return tradingCurrency;
		}

		public String getSpotDate() {
			return spotDate;
		}

		public double getSpotRate() {
			return spotRate;
		}


		public Tenor getNearTenor() {
			return nearTenor;
		}

		public String getNearDate() {
			return nearDate;
		}

		public double getNearRate() {
			return nearRate;
		}

		public double getNearForwardPoints() {
			return nearForwardPoints;
		}

		public double getNearAmount() {
			return nearAmount;
		}

		public Tenor getFarTenor() {
			return farTenor;
		}

		public String getFarDate() {
			return farDate;
		}

		public double getFarRate() {
			return farRate;
		}

		public double getFarAmount() {
			return farAmount;
		}

		public double getFarForwardPoints() {
			return farForwardPoints;
		}

		public double getSwapPoints() {
			return swapPoints;
		}

	}

}
