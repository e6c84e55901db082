/*
 * Decides whether a trade request may go ahead by re-pricing it against the live quotes and
 * comparing the result with what the client was quoted. canTrade is the only public entry point.
 * The first call on a guard passes without any check and marks the guard as traded. Every later
 * call rebuilds a current quote, either from interest rungs or from the bank price's legs, and
 * rejects the request if that quote is invalid or untradable, too small for the amount (interest
 * path only), or priced worse than the traded rate. The traded flag and the Quotes source are
 * shared by all calls on one instance, and synchronization keeps the check-and-set of the flag
 * atomic.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.util.Utilities;

import java.math.BigDecimal;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.domain.TradeRequestParameter;

public class TradeGuard {
	private static final Log log = LogFactory.getLog(TradeGuard.class);
	/**
	 * Set by the first canTrade call and never cleared; it switches the guard from the free first
	 * pass to full rechecking.
	 */
	private boolean traded = false;
	/**
	 * Live quote source; the price-quote path casts it to PriceQuotes, so that path needs that
	 * concrete type.
	 */
	protected Quotes quotes;

	public TradeGuard(Quotes quotes) {
		this.quotes = quotes;
	}

	/**
	 * Re-prices a single spot or outright leg for the given tenor, amount and side.
	 */
	protected Quote createCurrentQuote(String tenor, String currencyCode, double buyAmount, MarketSide buyMarketSide) {
		return ((PriceQuotes)quotes).createLadderedQuote(tenor, currencyCode, buyAmount, buyMarketSide,
			false);
	}

	/**
	 * Swap variant: near and far tenors and amounts are priced together in one laddered quote.
	 */
	protected Quote createCurrentQuote(String tenor, String farTenor, String currencyCode, double buyAmount,
			double sellAmount, MarketSide buyMarketSide) {
		return ((PriceQuotes)quotes).createLadderedQuote(tenor, farTenor, currencyCode, buyAmount, sellAmount,
			buyMarketSide, false);
	}

	/**
	 * A negative rung number selects the single unladdered spot quote for the amount. Zero or more
	 * indexes into the spot ladder for that side and currency, so with three rungs only 0, 1 and 2
	 * succeed and rung 3 throws.
	 */
	protected Quote createCurrentInterestQuote(TradeRequestParameter tradeRequestParameter) throws FxApiException {
		if (tradeRequestParameter.getRungNumber() < 0) {
			// Unladdered quote
			return quotes.getQuote(tradeRequestParameter.getBuySell().getName(), Tenor.SPOT.getMnemonic(),
							tradeRequestParameter.getCurrency().getCode(),
							tradeRequestParameter.getAmount());
		} else {
			// Laddered quote
			Quote[] quoteRungs = quotes.getPriceRungs(tradeRequestParameter.getBuySell().getName(),
					Tenor.SPOT.getMnemonic(), tradeRequestParameter.getCurrency().getCode());
			if (tradeRequestParameter.getRungNumber() < quoteRungs.length)
				return quoteRungs[tradeRequestParameter.getRungNumber()];
			else
				throw new FxApiException("Rung " + tradeRequestParameter.getRungNumber() + " not available",
						"fxapi.quoteUnavailable", new String[0]);
		}
	}

	/**
	 * Renders a double for log text, rounding half up from its exact binary value; for example
	 * 0.125 with 2 decimals gives "0.13".
	 */
	private static String formatDouble(double d, int decimalNum) {
		final BigDecimal bigDecimal = new BigDecimal(d);
		return bigDecimal.setScale(decimalNum, BigDecimal.ROUND_HALF_UP).toString();
	}

    /**
     * When the spot leg uses the opposite side, the side is inverted first, so a BID request reads
     * the ASK figures. An overridden client rate for that side takes precedence over the sales
     * spot.
     */
    private double getRate(Price price, MarketSide marketSide) {
        MarketSide orientedSide = price.getSpotLeg().isUsingOppositeSpotSide()
                ? marketSide.invert()
                : marketSide;

        return price.isRateOverridden(orientedSide)
                ? price.getOverriddenClientRate(orientedSide)
                : price.getSpotLeg().getSalesSpot(orientedSide);
    }

	/**
	 * Any FxApiException raised while re-pricing or checking is logged with the client trade
	 * reference and turned into false; other runtime exceptions still propagate.
	 */
	private boolean canTradeInterestQuote(TradeRequestParameter tradeRequestParameter) {
		final int priceDecimals = quotes.getSpotPriceDecimals();
		try {
			Quote currentOverallQuote = createCurrentInterestQuote(tradeRequestParameter);
			// Rejects when the requested amount exceeds the quote's near amount, compared at one
			// decimal beyond the currency's precision, e.g. precision 3 for a two-decimal
			// currency.
			if (!currentOverallQuote.isValid() || !currentOverallQuote.isTradable()
					|| Utilities.compare(tradeRequestParameter.getAmount(), currentOverallQuote.getNearAmount(),
							quotes.getCurrencyDecimals(tradeRequestParameter.getCurrency().getCode()) + 1) > 0)
				throw new FxApiException(
						"The trade is rejected because recalculated quote is untradable. Most probably amount exceeds the available liquidity.",
						"fxapi.quoteUnavailable", new String[0]);
			// Laddered rungs skip the rate check, so only unladdered requests are compared against
			// the current near rate.
			if (tradeRequestParameter.getRungNumber() < 0) {
				// Check for spot price for unladdered quote only
				final MarketSide buyMarketSide = tradeRequestParameter.getBuySell().getMarketSide(
						tradeRequestParameter.getCurrency(), tradeRequestParameter.getCurrencyPair());
				// On the BID side a requested rate above the current one fails; on the ASK side
				// one below it fails. Both comparisons use two decimals past the spot price
				// precision, e.g. 6 for a 4-decimal pair.
				if ((buyMarketSide == MarketSide.BID && Utilities.compare(tradeRequestParameter.getRate(),
						currentOverallQuote.getNearRate(), priceDecimals+2) > 0)
						|| (buyMarketSide == MarketSide.ASK && Utilities.compare(tradeRequestParameter.getRate(),
								currentOverallQuote.getNearRate(), priceDecimals+2) < 0)) {
					throw new FxApiException(
							"The trade is rejected because spot price is changed by previous trades. Traded quote rate is "
									+ formatDouble(tradeRequestParameter.getRate(), priceDecimals) + ". Current rate is " + formatDouble(currentOverallQuote.getNearRate(), priceDecimals) + ".",
							"fxapi.quoteUnavailable", new String[0]);
				}
			}
			return true;
		} catch (FxApiException fxapie) {
			log.error("Trade guard refused to trade " + tradeRequestParameter.getClientTradeReference(), fxapie);
			return false;
		}
	}

	/**
	 * Unlike the interest path, this returns false with an info log rather than throwing. The
	 * exception is an unknown product, whose RuntimeException reaches the caller.
	 */
	private boolean canTradePriceQuote(TradeRequestParameter tradeRequestParameter) {
		final int priceDecimals = quotes.getSpotPriceDecimals();
		final Price bankPrice = tradeRequestParameter.getBankPrice();
		final MarketSide buyMarketSide = tradeRequestParameter.getBuySell().getMarketSide(
				tradeRequestParameter.getCurrency(), tradeRequestParameter.getCurrencyPair());
		final Product product = bankPrice.getProduct();
		Quote currentOverallQuote;
		// Spot and outright each re-price one leg, chosen by product; swaps re-price near and far
		// legs together.
		if (product == Product.OUTRIGHT || product == Product.SPOT) {
			PriceLeg leg = product == Product.SPOT ? bankPrice.getSpotLeg() : bankPrice.getOutrightLeg();
			currentOverallQuote = createCurrentQuote(getTenorFromPriceLeg(leg),
						bankPrice.getAmountCcy().getCode(), leg.getAmount(),
						buyMarketSide);
		} else if (product == Product.SWAP) {
			PriceLeg nearLeg = bankPrice.getNearSwapLeg();
			PriceLeg farLeg = bankPrice.getFarSwapLeg();
			currentOverallQuote = createCurrentQuote(getTenorFromPriceLeg(nearLeg),
					getTenorFromPriceLeg(farLeg),
					bankPrice.getAmountCcy().getCode(), nearLeg.getAmount(), farLeg.getAmount(),
					buyMarketSide);
		} else {
			throw new RuntimeException("Unknown product");
		}

		// The recalculated spot liquidity is copied onto the request's bank price before the
		// tradability check, so it is updated even when the trade is then rejected. The cast needs
		// the quote to be a PriceQuote.
		final Price resultPrice = tradeRequestParameter.getBankPrice();
		if (resultPrice != null)
			resultPrice.setSpotLiquidity(((PriceQuote)currentOverallQuote).getPrice().getSpotLiquidity());

		if (!currentOverallQuote.isValid() || !currentOverallQuote.isTradable()) {
			log.info("The trade is rejected because recalculated quote is untradable. Most probably amount exceeds the available liquidity.");
			return false;
		}

		// The client's rate is taken from the original bank price and tested against the
		// recalculated quote's spot rate with the same side rule as the interest path.
		double rate = getRate(bankPrice, buyMarketSide);
		double spotPrice = currentOverallQuote.getSpotRate();

		if ((buyMarketSide == MarketSide.BID && Utilities.compare(rate, spotPrice, priceDecimals + 2) > 0)
				|| (buyMarketSide == MarketSide.ASK && Utilities.compare(rate, spotPrice, priceDecimals + 2) < 0)) {
				log.info("The trade is rejected because spot price is changed by previous trades. Traded quote rate is "
								   + formatDouble(rate, priceDecimals) + ". Current rate is " + formatDouble(spotPrice, priceDecimals) + ".");
				return false;
		}

		return true;
	}

	/**
	 * A specified tenor is used as is; otherwise the leg's value date becomes an ISO 8601 date
	 * string.
	 */
	private String getTenorFromPriceLeg(PriceLeg leg) {
		return leg.isTenorSpecified() ? leg.getTenor() : FxApiUtilities.finDateToIso8601(leg.getValueDate());
	}

	/**
	 * The first request on a guard is approved without re-pricing; every later one is routed by
	 * its interest-pricing flag. Because the method is synchronized, two concurrent first calls
	 * cannot both get the free pass.
	 */
	public synchronized boolean canTrade(TradeRequestParameter tradeRequestParameter) {
		if (!traded) {
			this.traded = true;
			return true;
		} else if (tradeRequestParameter.isInterestPricing()) {
			return canTradeInterestQuote(tradeRequestParameter);
		} else {
			return canTradePriceQuote(tradeRequestParameter);
		}
	}

	public synchronized String toString() {
		return traded ? "traded" : "open";
	}
}
