/*
 * Describes a currency pair: its name, its two currencies, and the decimals and tick sizes for
 * spot, forward-point and outright prices.
 */
package ratesapi.fx.common;

public interface CurrencyPair {
	public String getName();
	public int getSpotPriceDecimals();
	public int getSpotTickSize();
	public int getForwardPointsDecimals();
	public int getForwardPointsTickSize();
	public int getOutrightPriceDecimals();

	public String getLeftCurrency();
	public String getRightCurrency();
}
