/*
 * Wraps CcyPairData to split the pair code into its currencies, add pips to a rate, and round spot
 * rates away from the customer. Rounding uses a spot rounding unit that starts at one unit of the
 * last spot decimal and can be replaced through setSpotRounding.
 */
package ratesapi.fx.common;

import com.db.fxplus.pricing.quote.CcyPairData;

/**
 * For managing quoting calculations
 */
public class CurrencyPairCalculator {

	private final CcyPairData pairData;
	private double spotRounding;
	/**
	 * Values a hair off a rounding step because of floating-point error stay on that step instead
	 * of moving a whole step.
	 */
	private static final double TOLERANCE_DOUBLE = 0.000000000001;

	public CurrencyPairCalculator(CcyPairData pairData) {
		this.pairData = pairData;
		this.spotRounding = 1 / Math.pow(10, pairData.getSpotPriceDecimals());
	}

	public CcyPairData getPairData() {
		return pairData;
	}

	public String getLeftCurrency() {
		// Takes a six-character code: the first three characters are the left currency and the
		// rest is the right.
		return pairData.getCcyPair().substring(0,3);
	}

	public String getRightCurrency() {
		return pairData.getCcyPair().substring(3);
	}

	/**
	 * @param pips integer number of pips (points)
	 */
	public double addPips(double rate, double pips) {
		// With tick size 4 a pip is 0.0001, so addPips(1.2345, 3) gives 1.2348.
		double pipValue = 1 / Math.pow(10, pairData.getSpotTickSize());
		return rate + pips * pipValue;
	}

	public void setSpotRounding(double spotRounding) {
		this.spotRounding = spotRounding;
	}

	public double getSpotRounding() {
		return spotRounding;
	}

	/**
	 * @return spot rounded away from customer
	 */
	public double roundAskSpot(double spot) {
		// Math.round turns the unit into an exact whole multiplier, so 0.0001 becomes 10000. For
		// 1.23451, the ask is ceil(12345.1) / 10000 = 1.2346 and the bid is floor(12345.1) / 10000
		// = 1.2345.
		double multiplier = Math.round(1.0 / spotRounding);
		return Math.ceil((spot - TOLERANCE_DOUBLE) * multiplier) / multiplier;
	}

	/**
	 * @return spot rounded away from customer
	 */
	public double roundBidSpot(double spot) {
		double multiplier = Math.round(1.0 / spotRounding);
		return Math.floor((spot + TOLERANCE_DOUBLE) * multiplier) / multiplier;
	}
}
