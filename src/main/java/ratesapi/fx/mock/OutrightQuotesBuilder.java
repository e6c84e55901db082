package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;
import com.db.tradingplus.common.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.AbstractQuotes;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.QuoteCommonDetails;
import ratesapi.fx.common.QuoteCommonDetailsBuilder;
import ratesapi.fx.common.QuotesCommonDetails;
import ratesapi.fx.common.SubscriptionRequest;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.services.properties.FxApiProperties;
import ratesapi.fx.mock.domain.ForwardPoints;

/**
 * Builds outright quotes on top of spot quotes and forward points.
 */
class OutrightQuotesBuilder
{

	// -- Instance variables ---------------------------------------------------

	/** The parameters collected for the next quotes instance. */
	private Parameters parameters;

	// -- Construction ---------------------------------------------------------

	/**
	 * Creates an outright quotes builder.
	 */
	OutrightQuotesBuilder()
	{
		// Setters write into the parameters field, so it must exist before the first setter call.
		reset();
	}

	// -- Public methods -------------------------------------------------------

	/**
	 * Sets the subscription parameters.
	 * @param subscription The subscription.
	 * @return This builder.
	 */
	OutrightQuotesBuilder setSubscription(MockSubscription subscription)
	{
		parameters.subscription = subscription;
		return this;
	}

	/**
	 * Sets the spot quotes.
	 * @param spotQuotes The spot quotes.
	 * @return This builder.
	 */
	OutrightQuotesBuilder setSpotQuotes(Quotes spotQuotes)
	{
		parameters.spotQuotes = spotQuotes;
		return this;
	}

	/**
	 * Sets the common details.
	 * @param quotesDetails The quotes details.
	 * @return This builder.
	 */
	OutrightQuotesBuilder setCommonDetails(QuotesCommonDetails quotesDetails)
	{
		parameters.quotesDetails = quotesDetails;
		return this;
	}

	/**
	 * Sets the forward points.
	 * @param forwardPoints The forward points.
	 * @return This builder.
	 */
	OutrightQuotesBuilder setForwardPoints(ForwardPoints forwardPoints)
	{
		parameters.forwardPoints = forwardPoints;
		return this;
	}

	/**
	 * Sets the forward liquidity.
	 * @param fwdLiquidity The forward liquidity.
	 * @return This builder.
	 */
	OutrightQuotesBuilder setLiquidity(FwdLiquidity fwdLiquidity)
	{
		parameters.fwdLiquidity = fwdLiquidity;
		return this;
	}

	/**
	 * Creates a {@link Quotes} instance.
	 * @return The quotes.
	 * @exception IllegalStateException Thrown if the parameters are invalid.
	 */
	Quotes getQuotes()
	{
		// Validation runs before anything is built, so a missing setter call throws
		// IllegalStateException and no quotes object is created.
		parameters.validate();
		OutrightQuotes quotes = new OutrightQuotes(parameters);
		// The new quotes object keeps the old Parameters instance, and the builder starts over
		// with an empty one, so later setter calls cannot change quotes already returned.
		reset();
		return quotes;
	}

	// -- Private methods ------------------------------------------------------

	/**
	 * Resets the parameters.
	 */
	private void reset()
	{
		parameters = new Parameters();
	}

	// -- Inner classes --------------------------------------------------------

	/**
	 * Holds a set of quotes.
	 */
	private static class OutrightQuotes extends AbstractQuotes
	{

		// -- Instance variables -----------------------------------------------

		/** The subscription parameters. */
		private final MockSubscription subscription;

		/** The spot quotes we're basing this outright quotes on. */
		private final Quotes spotQuotes;

		/** The forward points for this currency pair. */
		private final ForwardPoints forwardPoints;

		/** The forward liquidity on this currency pair. */
		private final FwdLiquidity fwdLiquidity;

		/** Used to manipulate tenors. */
		private final TenorCalculator tenorCalculator;

		/** Used to log our quotes into a log file. */
		private static final Log quotesLog = LogFactory.getLog(
			"quotesdetailslog");

		/** The currency pair for this set of quotes. */
		private final CcyPair ccyPair;

		// -- Construction -----------------------------------------------------

		/**
		 * Creates a set of outright quotes from the given spot quotes and forward
		 * points in the given builder.
		 * @param parameters The parameters for these quotes.
		 */
		private OutrightQuotes(Parameters parameters)
		{
			super(parameters.quotesDetails);
			this.subscription = parameters.subscription;
			this.spotQuotes = parameters.spotQuotes;
			this.forwardPoints = parameters.forwardPoints;
			this.fwdLiquidity = parameters.fwdLiquidity;
			// The currency pair is parsed once here and reused for every tenor and side lookup.
			ccyPair = CcyPair.createCcyPair(getCurrencyPair());

			// Looked up once per quotes instance, by name, from the registry.
			tenorCalculator = (TenorCalculator) Registry.getInstance().lookup(
				"TenorCalculator");
		}

		// -- Public methods ---------------------------------------------------

		/**
		 * Returns a quote for a given buy/sell, tenor, currency, and amount.
		 * @param buySell The buy/sell indication.
		 * @param tenor The tenor.
		 * @param ccy The currency of buy/sell.
		 * @param amount The desired trade amount (in 'ccy').
		 * @exception FxApiException if the mnemonic is not valid, or if your buy/sell
		 * indication is incorrect, the currency is invalid or incorrect, or if your trade amount
		 * is incorrect (negative or zero).
		 * @return The quote.
		 */

		public Quote getQuote(String buySell, String tenor, String ccy,
			double amount) throws FxApiException
		{
			// Tenor and amount are validated before the swap check, so those errors are reported
			// first even on swap subscriptions.
			Tenor validTenor = validateTenor(tenor);
			validateAmount(ccy, amount);
			BuySell bs = BuySell.valueOf(buySell);

			MarketSide marketSide = bs.getMarketSide(Ccy.createCcy(ccy),
				CcyPair.createCcyPair(getCurrencyPair()));
			// Swap subscriptions never give single-leg quotes.
			if(subscription.getRequest().isSwap())
			{
				// This is NDS swap or RFDS case.
				String [] values = new String [] {
					buySell, tenor
				};
				throw new FxApiException(
					"Quote not available for buy/sell: " + values [0] +
					" and tenor " + values [1],
					"fxapi.quoteUnavailable", values);
			}
			Quote quote = doGetQuote(marketSide, bs, validTenor, ccy, amount, false);
			quotesLog.info("getQuote(): " + quote);
			return quote;
		}

		/**
		 * Returns a 'current' quote for a given tenor and currency and a given
		 * market side.
		 *
		 * @param tenorMnemonic One of RFDS round mnemonics, imm, or a date (in ISO format)
		 * @param currency An ISO currency code -- one of the two currency codes in the
		 * currency pair.
		 * @param amount Trade amount (unsigned).
		 * @param marketSide {@link MarketSide}.
		 * @return The 'current' quote.
		 */
		public Quote createCurrentQuote(String tenorMnemonic, String currency,
			double amount, MarketSide marketSide)
		{
			try
			{
				BuySell buySell = BuySell.valueOf(marketSide, Ccy.createCcy(currency), ccyPair);
				return doGetQuote(marketSide, buySell, Tenor.valueOf(tenorMnemonic),
					currency, amount, true);
			}
			catch(FxApiException fxae)
			{
				// The checked exception is wrapped, so callers of the 'current' variants see an
				// unchecked RuntimeException.
				throw new RuntimeException(fxae);
			}
		}

		/**
		 * Returns a quote for given market side (ask/bid), buy/sell, tenor, currency,
		 * and amount.
		 * @param marketSide {@link MarketSide}.
		 * @param bs {@link BuySell}.
		 * @param tenor The tenor.
		 * @param currency The currency of buy/sell.
		 * @param nearAmount The desired trade amount (in 'ccy').
		 * @param current Whether to use current quotes or RFDS compliant quotes.
		 * @exception FxApiException if the mnemonic is not valid, or if your buy/sell
		 * indication is incorrect, the currency is invalid or incorrect, or if your trade
		 * amount is incorrect (negative or zero).
		 * @return The outright quote.
		 */

		private Quote doGetQuote(MarketSide marketSide, BuySell bs, Tenor tenor,
			String currency, double nearAmount, boolean current)
		throws FxApiException
		{
			double maxTradable = doGetMaxTradable(marketSide, bs, tenor, currency);
			double tradableAmount = nearAmount;

			SubscriptionRequest request = subscription.getRequest();

			// Only RFDS caps the amount. An amount over the maximum becomes that maximum when
			// partial quotes are allowed, or 0 otherwise. An amount of 0 makes the outright
			// non-tradable below.
			if(request.isRfds() && nearAmount > maxTradable)
			{
				FxApiProperties props = (FxApiProperties) Registry.getInstance().lookup(
					"fxapi/FxApiProperties");
				if(props.isAllowPartialQuotes())
				{
					tradableAmount = maxTradable;
				}
				else
				{
					// non-tradable.
					tradableAmount = 0;
				}
			}

			// 'Current' quotes ask spot for the uncapped nearAmount through AbstractQuotes, so
			// spotQuotes must be an AbstractQuotes in that path.
			Quote spotQuote = current
				? ((AbstractQuotes) spotQuotes).createCurrentQuote(Tenor.SPOT.getMnemonic(),
					currency, nearAmount, marketSide)
				: spotQuotes.getQuote(bs.getName(), Tenor.SPOT.getMnemonic(),
					currency, tradableAmount);
			// A spot tenor, or a date equal to the resolved spot date, returns the spot quote
			// unchanged. No points are added and the checks below are not applied.
			if(tenor.isSpot() || tenor.getMnemonic().equals(FxApiUtilities.finDateToIso8601(
				tenorCalculator.resolveTenor(ccyPair, "SPOT"))))
			{
				return spotQuote;
			}
			else
			{
				boolean isValid = spotQuote.isValid() && forwardPoints.isValid();

				boolean isTradable = tradableAmount > 0 && forwardPoints.isTradable();

				// RFDS outright quotes also require the spot quote to be tradable.
				if(request.isRfds() && !request.isSwap())
				{
					// This is a RFDS quote request.
					boolean canTrade = spotQuote.isTradable();
					isTradable = isTradable && canTrade;
				}

				FinDate maturityDate = FxApiUtilities.getTenorDate(getCurrencyPair(),
					tenor);
				double adjustment;
				// Dated and IMM tenors are interpolated from the pillars. Other mnemonics need an
				// exact pillar.
				if(tenor.isDate())
				{
					adjustment = interpolatePoints(marketSide, tenor.getDate(),
						tenor);
				}
				else if(tenor.isImm())
				{
					// IMM mnemonics are turned into a date by the tenor calculator and then
					// interpolated like dated tenors.
					FinDate date = tenorCalculator.resolveTenor(ccyPair, tenor.getMnemonic());
					adjustment = interpolatePoints(marketSide, date, tenor);
				}
				else
				{
					// Mnemonic tenors without their own forward points cannot be quoted.
					if(forwardPoints.hasPoints(tenor.getMnemonic()))
					{
						adjustment = marketSide
							== MarketSide.ASK
								? forwardPoints.getAskPoints(tenor.getMnemonic())
								: forwardPoints.getBidPoints(tenor.getMnemonic());
					}
					else
					{
						String [] values = new String [] {
							tenor.getMnemonic()
						};
						throw new FxApiException(
							"Cannot quote for tenor: "+values [0],
							"fxapi.cannotQuoteForTenor",values);
					}
				}
				// Converts points to a rate increment. With a tick size of 4 the tick is 0.0001,
				// so 25 points add 0.0025 to the spot rate.
				double forwardPointsTick = 1. / Math.pow(10, getForwardPointsTickSize());
				QuoteCommonDetailsBuilder builder = new QuoteCommonDetailsBuilder()
					.setCurrencyPair(getCurrencyPair())
					.setTradable(isTradable)
					.setTradingCurrency(currency)
					.setBuySell(bs)
					.setNearTenor(tenor)
					.setSpotDate(spotQuote.getSpotDate())
					.setNearDate(maturityDate)
					.setValid(isValid);
				if(isValid)
				{
					// Rates, amount and points are set only on valid quotes. An invalid quote
					// carries dates but no prices, and the amount is 0 when the quote is not
					// tradable.
					builder.setSpotRate(spotQuote.getNearRate())
						.setNearRate(spotQuote.getNearRate()
							+ adjustment * forwardPointsTick)
						.setNearAmount(isTradable ? tradableAmount : 0)
						.setNearForwardPoints(adjustment);
				}
				QuoteCommonDetails details = builder.getDetails();
				return new MockQuote(quotesDetails, details, subscription, guard);

			}
		}

		/**
		 * Interpolates the forward points based on the fwd points provided on a certain
		 * backed up and down dates.
		 * @param marketSide {@link MarketSide}.
		 * @param maturityDate The date for which we're interpolating the fwd points.
		 * @param foreignDate The date mnemonic for which we're interpolating the fwd points.
		 * @exception FxApiException interpolation cannot be done on these dates.
		 * @return The fwd points.
		 */
		private double interpolatePoints(MarketSide marketSide,
			FinDate maturityDate, Tenor foreignDate)
		throws FxApiException
		{
			FinDate backDate = null;
			FinDate forwardDate = null;
			String backTenor = null;
			String forwardTenor = null;

			String [] tenors = forwardPoints.getTenors();
			for(int i=0; i < tenors.length; i++)
			{
				FinDate tenorDate = tenorCalculator.resolveTenor(ccyPair, tenors[i]);

				// Search for the backed fwd points and forward fwd points.
				if((tenorDate.before(maturityDate) || tenorDate.equals(maturityDate))
					&&
					(backDate == null || tenorDate.after(backDate)))
				{
					backDate = tenorDate;
					backTenor = tenors[i];
				}
				if((tenorDate.after(maturityDate) || tenorDate.equals(maturityDate))
					&&
					(forwardDate == null || tenorDate.before(forwardDate)))
				{
					forwardDate = tenorDate;
					forwardTenor = tenors[i];
				}
			}
			// If there are no tenors, or the maturity lies before the first pillar or after the
			// last one, one side stays null and the tenor cannot be quoted.
			if(backDate == null || forwardDate == null)
			{
				String [] values = new String [] {
					foreignDate.getMnemonic()
				};
				throw new FxApiException(
					"Cannot quote for tenor: "+values [0],
					"fxapi.cannotQuoteForTenor",values);
			}

			double backPoints, forwardPoints;
			if(marketSide == MarketSide.ASK)
			{
				backPoints = this.forwardPoints.getAskPoints(backTenor);
				forwardPoints = this.forwardPoints.getAskPoints(forwardTenor);
			}
			else
			{
				backPoints = this.forwardPoints.getBidPoints(backTenor);
				forwardPoints = this.forwardPoints.getBidPoints(forwardTenor);
			}

			// Dates are converted to whole days since the epoch.
			long startDay = backDate.getDate().getTime() / 86400000L;
			long endDay = forwardDate.getDate().getTime() / 86400000L;
			long maturityDay = maturityDate.getDate().getTime() / 86400000L;

			long totalDays = endDay - startDay;
			long maturityDays = maturityDay - startDay;

			// When the maturity falls on a pillar date, both pillars are that date, totalDays is
			// 0, and the pillar's own points are returned.
			double pointsOnMaturity = backPoints;

			// the two starting points are the same (i.e. spot).
			// No need to interpolate and divide by 0.
			if(totalDays != 0 && maturityDays != 0)
			{
				// Linear interpolation between the two pillars by calendar days. For example, back
				// pillar on day 0 with 10 points, forward pillar on day 30 with 40 points, and
				// maturity on day 10 gives 10 + (10 / 30) * 30 = 20 points.
				double percent = (double) maturityDays / totalDays;
				pointsOnMaturity += percent * (forwardPoints - backPoints);
			}
			double roundedPoints;
			if(marketSide == MarketSide.ASK)
			{
				// Ask points are rounded down and bid points are rounded up to
				// getForwardPointsDecimals() decimals.
				roundedPoints = Utilities.roundDown(pointsOnMaturity,
					getForwardPointsDecimals());
			}
			else
			{
				roundedPoints = Utilities.roundUp(pointsOnMaturity,
					getForwardPointsDecimals());
			}
			return roundedPoints;
		}

		/**
		 * Returns a quote for given buy/sell, near tenor, far tenor, currency.
		 * @param buySell The buy/sell indication.
		 * @param nearTenorName The name of the near tenor (one of the RFDS tenors).
		 * @param farTenorName The name of the far tenor (one of the RFDS tenors).
		 * @param currency The currency to sell or buy.
		 * @param nearAmount in 'currency' and indicating which side of the trade will be the near leg
		 * and what the near amount of the swap will be.
		 * @param farAmount The far side amount (in 'ccy').
		 * @exception FxApiException if the buy/sell
		 * indication is incorrect, the currency is invalid or incorrect, or if your trade
		 * amount is incorrect (negative or zero).
		 * @return The outright quote.
		 */

		public Quote getSwapQuote(String buySell,
			String nearTenorName, String farTenorName,
			String currency, double nearAmount, double farAmount)
		throws FxApiException
		{
			Quote quote = doGetSwapQuote(buySell, nearTenorName, farTenorName, currency,
				nearAmount, farAmount, false);
			quotesLog.info("getSwapQuote(): " + quote);
			return quote;
		}


		/**
		 * Returns a 'current' quote in case of RFDS compliance or a quote for
		 * all the amounts in the original subscribe request (unless partial quotes)
		 *	in case of non RFDS.
		 * @param nearTenor One of RFDS round mnemonics, imm, or a date (in ISO format)
		 * @param farTenor One of RFDS round mnemonics.
		 * @param currency An ISO currency code -- one of the two currency codes in the
		 * currency pair.
		 * @param nearAmount in 'currency' and indicating which side of the trade will be the near leg
		 * and what the near amount of the swap will be.
		 * @param farAmount The far side amount (in 'currency').
		 * @param marketSide {@link MarketSide}.
		 * @return A 'current' quote
		 */
		public Quote createCurrentQuote(String nearTenor, String farTenor,
			String currency, double nearAmount, double farAmount, MarketSide marketSide)
		{
			try
			{
				BuySell bs = BuySell.valueOf(marketSide,
					Ccy.createCcy(currency), ccyPair);
				String buySell = bs.toString();
				return doGetSwapQuote(buySell, nearTenor, farTenor, currency,
					nearAmount, farAmount, true);
			}
			catch(FxApiException fxae)
			{
				throw new RuntimeException(fxae);
			}
		}

		/**
		 * Returns a quote for given buy/sell, near tenor, far tenor, currency.
		 * @param buySell The buy/sell indication.
		 * @param nearTenorName The name of the near tenor (one of the RFDS tenors).
		 * @param farTenorName The name of the far tenor (one of the RFDS tenors).
		 * @param currency The currency to sell or buy.
		 * @param nearAmount in 'currency' and indicating which side of the trade will be the near leg
		 * and what the near amount of the swap will be.
		 * @param farAmount The far side amount (in 'ccy').
		 * @param current Whether to use current quotes or RFDS compliant quotes.
		 * @exception FxApiException if the mnemonic is not valid, or if your buy/sell
		 * indication is incorrect, the currency is invalid or incorrect, or if your trade
		 * amount is incorrect (negative or zero).
		 * @return The outright quote.
		 */

		private Quote doGetSwapQuote(String buySell,
			String nearTenorName, String farTenorName,
			String currency, double nearAmount, double farAmount, boolean current)
		throws FxApiException
		{
			Tenor nearTenor, farTenor;
			try
			{
				nearTenor = Tenor.valueOf(nearTenorName);
			}
			catch(IllegalArgumentException iae)
			{
				throw new FxApiException("Near tenor is not valid.",
					"server.nearTenorNotValid", new String [0]);
			}
			try
			{
				farTenor = Tenor.valueOf(farTenorName);
			}
			catch(IllegalArgumentException iae)
			{
				throw new FxApiException("Far tenor is not valid.",
					"server.farTenorNotValid", new String [0]);
			}


			// Outside RFDS, the swap must match the subscribed tenors, amounts and currency
			// exactly. The amounts are compared as exact double values.
			SubscriptionRequest request = quotesDetails.getRequest();

			// The subscription request is not a swap request.
			if(!request.isSwap())
			{
				String [] values = new String []
				{
					buySell, nearTenorName, farTenorName
				};
				throw new FxApiException(
					"Swap quote not available for buy/sell: " + values [0] +
					" and tenors " + values [1] + "/" + values [2],
					"fxapi.swapQuoteUnavailableMock", values);
			}

			if(!quotesDetails.isRfds())
			{
				// This is NDS swap.
				// check amounts/tenors/currency
				if(nearTenor != request.getNearTenor() || farTenor != request.getFarTenor())
				{
					String [] values = new String []
					{
						buySell, nearTenorName, farTenorName
					};
					throw new FxApiException(
						"Swap quote not available for buy/sell: '" + values [0] +
						" and tenors " + values [1] + "/" + values [2],
						"fxapi.swapQuoteUnavailableMock", values);
				}
				if(nearAmount != request.getNearAmount() || farAmount != request.getFarAmount())
				{
					String [] values = new String []
					{
						String.valueOf(nearAmount), String.valueOf(farAmount)
					};
					throw new FxApiException(
						"Swap quote not available for amounts: '" + values [0] +
						"/" + values [1],
						"fxapi.swapQuoteUnavailableAmounts", values);
				}
				if(!request.getCurrency().equals(currency))
				{
					String [] values = new String []
					{
						currency
					};
					throw new FxApiException(
						"Swap quote not available for currency: '" + values [0],
						"fxapi.swapQuoteUnavailableCurrency", values);
				}
			}

			// Check to see if far is after near date.
			FinDate nearDate = FxApiUtilities.getTenorDate(getCurrencyPair(), nearTenor);
			FinDate farDate = FxApiUtilities.getTenorDate(getCurrencyPair(), farTenor);

			// Equal near and far dates are rejected, so the far date must be strictly later.
			if(!nearDate.before(farDate))
			{
				String [] values = new String [] {
					buySell, nearTenorName, farTenorName
				};
				throw new FxApiException(
					"Swap quote not available for buy/sell: '" + values [0]+
					" and tenors " + values [1] + "/" + values [2],
					"fxapi.swapQuoteUnavailableMock", values);
			}

			// Ok, check complete.
			BuySell nearBuySell = BuySell.valueOf(buySell);
			// The market side is the same as the buy sell of the swap from the customer POV.
			MarketSide nearMarketSide =
				nearBuySell.getMarketSide(Ccy.createCcy(currency), ccyPair);

			// By default the spot leg takes the side opposite the near leg. Each of the three
			// checks below can only switch it to the near side, so their order does not matter.
			BuySell spotBuySell = nearBuySell.invert();
			MarketSide spotMarketSide = nearMarketSide.invert();
			if(farTenor.isSpot())
			{
				// Reverse the spot buy sell.
				spotBuySell = nearBuySell;
				spotMarketSide = nearMarketSide;
			}
			if(farAmount > nearAmount)
			{
				// Reverse the spot buy sell.
				spotBuySell = nearBuySell;
				spotMarketSide = nearMarketSide;
			}
			String spotCcy = ccyPair.getBaseCcy().getCode();
			if(isRightHand(currency) && currency.equals("JPY"))
			{
				// Reverse the spot buy sell.
				spotBuySell = nearBuySell;
				spotMarketSide = nearMarketSide;
			}
			// The spot reference is priced at a quarter of the spot maximum in the base currency.
			// For example, a maximum of 4,000,000 gives 1,000,000.
			double referenceSize = .25 * doGetMaxTradable(
				spotMarketSide, spotBuySell, Tenor.SPOT, spotCcy);
			Quote spotQuote = doGetQuote(spotMarketSide, spotBuySell, Tenor.SPOT, spotCcy,
				referenceSize, current);
			// The near leg is quoted on the inverted side and the far leg on the customer's side.
			Quote nearQuote = doGetQuote(nearMarketSide.invert(), nearBuySell.invert(),
				nearTenor, currency, nearAmount, current);
			Quote farQuote = doGetQuote(nearMarketSide, nearBuySell, farTenor,
				currency, farAmount, current);
			// When one leg is spot, that leg's quote replaces the reference spot quote, so
			// spotRate matches that leg's own rate.
			if(nearTenor.isSpot())
			{
				// We have a problem with spot near leg verse spot quotes.
				// The far leg is going to be in the reverse side with respect to spot.
				spotQuote = nearQuote;
			}
			else if(farTenor.isSpot())
			{
				// We will have the same problem...
				spotQuote = farQuote;
			}

			// Each leg may be filled below the requested amount. The smaller fill ratio is applied
			// to both legs. For example, near 600,000 of 1,000,000 gives 0.6 and far 1,500,000 of
			// 2,000,000 gives 0.75. The result is 0.6, so the legs become 600,000 and 1,200,000,
			// rounded down to 2 decimals.
			double riskAmount = nearQuote.getNearAmount() / nearAmount;
			double farBaseRiskAmount = farQuote.getNearAmount() / farAmount;
			riskAmount = Math.min(riskAmount, farBaseRiskAmount);
			double swapRiskAmount = Utilities.roundDown(riskAmount*nearAmount, 2);
			double riskFarAmount = Utilities.roundDown(riskAmount*farAmount, 2);
			boolean isTradable = nearQuote.isTradable() && farQuote.isTradable();
			boolean isValid = spotQuote.isValid() && nearQuote.isValid() &&
				farQuote.isValid();

			QuoteCommonDetailsBuilder builder = new QuoteCommonDetailsBuilder()
				.setCurrencyPair(getCurrencyPair())
				.setTradable(nearQuote.isTradable() && farQuote.isTradable())
				.setValid(isValid)
				.setBuySell(nearBuySell)
				.setTradingCurrency(nearQuote.getTradingCurrency())
				.setSpotDate(spotQuote.getSpotDate())
				.setNearTenor(nearQuote.getNearTenor())
				.setNearDate(nearQuote.getNearDate())
				.setFarTenor(farQuote.getNearTenor())
				.setFarDate(farQuote.getNearDate());
			if(isValid)
			{
				// With a tick size of 4 the factor is 10000. Spot 1.2000 and a near outright of
				// 1.20253 give 25.3 points. The rates are then rebuilt as spot plus rounded points
				// / 10000, so rates and points agree after rounding.
				double tickFactor = Math.pow(10, getForwardPointsTickSize());
				double spotRate = spotQuote.getSpotRate();
				double spotRatePoint = tickFactor;
				double nearFwdPoints = (nearQuote.getNearRate() -
					spotRate) * tickFactor;
				double farFwdPoints = (farQuote.getNearRate() -
					spotRate) * tickFactor;
				nearFwdPoints = Utilities.roundHalfUp(nearFwdPoints,
					getForwardPointsDecimals());
				farFwdPoints = Utilities.roundHalfUp(farFwdPoints,
					getForwardPointsDecimals());
				double nearRate = spotRate + nearFwdPoints / spotRatePoint;
				double farRate = spotRate + farFwdPoints / spotRatePoint;
				int priceDecimals = nearTenor.isSpot()
					? getSpotPriceDecimals()
					: getOutrightPriceDecimals();
				nearRate = Utilities.roundHalfUp(nearRate, priceDecimals);
				priceDecimals = farTenor.isSpot()
					? getSpotPriceDecimals()
					: getOutrightPriceDecimals();
				farRate = Utilities.roundHalfUp(farRate, priceDecimals);
				builder.setSpotRate(spotRate)
					.setNearRate(nearRate)
					.setNearAmount(swapRiskAmount)
					.setNearForwardPoints(nearFwdPoints)
					.setFarRate(farRate)
					.setFarAmount(riskFarAmount)
					.setFarForwardPoints(farFwdPoints)
					.setSwapPoints(farFwdPoints - nearFwdPoints);
			}
			// This replaces the risk-scaled far amount set above. For RFDS the far leg's own
			// filled amount is shown.
			if(quotesDetails.isRfds())
			{
				// Show the full risk amount of the far leg.
				builder.setFarAmount(farQuote.getNearAmount());
			}
			else
			{
				// If the swap is not partial, then it's okay
				// to show the far amount. Otherwise, show 0.
				if(isTradable)
				{
					builder.setFarAmount(request.getFarAmount());
				}
				else
				{
					builder.setFarAmount(0);
				}
			}
			QuoteCommonDetails details = builder.getDetails();
			return new MockQuote(quotesDetails, details, subscription, guard);
		}

		/**
		 * Returns the quote outright maximum tradable contracts-amount of base currency for a given currency and buy/sell.
		 * @param buySell The buy/sell indication.
		 * @param tenor The tenor.
		 * @param currency A currency -- one of the 2 currencies in the currency pair.
		 * @return The maximum tradable contracts-amount of base  currency. Units are referenced agains the major currency.
		 */
		public double getMaxTradable(String buySell, String tenor, String currency)
		{
			try
			{
				Tenor validTenor = validateTenor(tenor);
				BuySell bs = BuySell.valueOf(buySell);
				MarketSide marketSide = bs.getMarketSide(Ccy.createCcy(currency),
					CcyPair.createCcyPair(getCurrencyPair()));
				return doGetMaxTradable(marketSide, bs, validTenor, currency);
			}
			catch(FxApiException fxae)
			{
				// Any validation error is reported as a maximum of 0 instead of an exception.
				return 0;
			}
		}

		/**
		 * Non validating version!
		 * @param marketSide {@link MarketSide}.
		 * @param bs {@link BuySell}.
		 * @param tenor The tenor.
		 * @param currency A currency -- one of the 2 currencies in the currency pair.
		 * @return The maximum tradable contracts-amount of base  currency. Units are
		 * referenced agains the major currency. Returns 0 on errors.
		 */
		private double doGetMaxTradable(MarketSide marketSide, BuySell bs, Tenor tenor,
			String currency)
		{
			try
			{
				SubscriptionRequest request = subscription.getRequest();
				double result;
				// Outside RFDS, the maximum is the subscribed near amount, but only for the
				// subscribed currency and a matching side or BUY_AND_SELL. Everything else gets 0.
				if(!request.isRfds())
				{
					if(currency.equals(request.getCurrency()) &&
						(bs == request.getBuySell() ||
						request.getBuySell() == BuySell.BUY_AND_SELL))
					{
						result = request.getNearAmount();
					}
					else
					{
						result = 0;
					}
				}
				else
				{
					// RFDS case.
					result =
						spotQuotes.getMaxTradable(bs.getName(), Tenor.SPOT.getMnemonic(), currency);
					if(!tenor.isSpot())
					{
						double forwardMaxTradable = tenor.isDate()
							? fwdLiquidity.getLiquidityAvailable(marketSide, tenor.getDate())
							: fwdLiquidity.getLiquidityAvailable(marketSide, tenor.getMnemonic());
						// Forward liquidity is converted with the spot mid for the right-hand
						// currency. For example, 1,000,000 at a mid of 1.25 gives 1,250,000.
						if(!isLeftHand(currency))
						{
							// Right hand.
							forwardMaxTradable *= getSpotMidRate();
						}
						// Outright forward maximums are capped by the spot maximum, while swap
						// maximums are not.
						if(!request.isSwap())
						{
							// fwd liquidity doesn't overrule swap liquidity.
							forwardMaxTradable = Math.min(forwardMaxTradable, result);
						}
						result = forwardMaxTradable;
					}
				}
				return result;
			}
			catch(FxApiException fxae)
			{
				// Errors, including failure to price the spot mid, are reported as no liquidity.
				return 0;
			}
		}

		/**
		 * Returns true if the currency is on the left-hand side of the currency pair.
		 * @param currency The currency.
		 * @return true if left hand.
		 */
		private boolean isLeftHand(String currency)
		{
			return ccyPair.getBaseCcy().getCode().equals(currency);
		}

		/**
		 * Returns true if the currency is on the right-hand side of the currency pair.
		 * @param currency The currency.
		 * @return true if right hand.
		 */
		private boolean isRightHand(String currency)
		{
			return !isLeftHand(currency);
		}

		/**
		 * Returns the spot rate mid.
		 * @exception FxApiException thrown on validation errors.
		 * @return The mid.
		 */
		private double getSpotMidRate() throws FxApiException
		{
			String ccy = ccyPair.getBaseCcy().getCode();

			// Both sides are priced at amount 0. For example, ask 1.2002 and bid 1.1998 give a mid
			// of 1.2000.
			double ask =  spotQuotes.getQuote("S", "SPOT",ccy, 0.).getNearRate();
			double bid = spotQuotes.getQuote("B","SPOT",ccy, 0.).getNearRate();

			return (ask + bid) / 2.;
		}


		/**
		 * Returns the quotes on each rung along this side on the liquidity curve.
		 * <p>The quotes will be for near tenor, rounded amount, and buy/sell indication.
		 * @param buySell The buy/sell indication.
		 * @param tenor The tenor.
		 * @param currency The currency of buySell.
		 * @exception FxApiException Thrown on errors in the buy/sell indication.
		 * @return An array of quotes.
		 */

		public Quote [] getPriceRungs(String buySell, String tenor, String currency)
			throws FxApiException
		{
			BuySell bs = BuySell.valueOf(buySell);
			MarketSide marketSide = bs.getMarketSide(Ccy.createCcy(currency), ccyPair);
			double maxTradable = getMaxTradable(buySell, tenor, currency);
			List result = new ArrayList();
			int index = 0;
			// spotQuotes must be a SpotQuotesBuilder.SpotQuotes here, or the cast throws
			// ClassCastException.
			double [] rungAmounts = marketSide == MarketSide.ASK
				? ((SpotQuotesBuilder.SpotQuotes) spotQuotes).getLadders().getAskLadder().getRungsAmouns()
				: ((SpotQuotesBuilder.SpotQuotes) spotQuotes).getLadders().getBidLadder().getRungsAmouns();

			// Start with liquidity of 0.
			Quote quote = getQuote(buySell, tenor, currency, 0);
			result.add(quote);
			// Only rungs strictly below the maximum are quoted, in ladder order.
			for(; index < rungAmounts.length && rungAmounts [index] < maxTradable; index++)
			{
				quote = getQuote(buySell, tenor, currency, rungAmounts [index]);
				result.add(quote);
			}
			// Just need to check if we used up all the liquidity in the first curve.
			if(index > 0 && maxTradable > rungAmounts [index - 1])
			{
				// Yes, add final quote.
				quote = getQuote(buySell, tenor, currency, maxTradable);
				// A final quote at the maximum itself is added when it lies above the last rung
				// quoted.
				result.add(quote);
			}
			// Neighbouring rungs whose rates differ by less than the spot price rounding are
			// thinned out.
			removeDuplicates(result, getSpotPriceRounding());
			Quote [] quotes = (Quote []) result.toArray(new Quote [result.size()]);
			for(int i=0; i < quotes.length; i++)
			{
				quote = quotes [i];
				quotesLog.info("getPriceRungs()["+i+"]:" + quote);
			}
			return quotes;
		}

		/**
		 * Removes duplicate quotes.
		 * <p>
		 * This would happen when we have finer rounding for large amounts.
		 * @param quotes Quotes to eliminate duplicates from. On return this
		 * is the list with duplicates removed.
		 * @param round Amount to consider as the largest rounding.
		 */
		private void removeDuplicates(List quotes, double round)
		{
			// Lists of fewer than three quotes are left as they are.
			if(quotes.size() < 3)
			{
				return;
			}
			ListIterator iter = quotes.listIterator();
			Quote first = (Quote) iter.next();
			Quote second = (Quote) iter.next();
			double firstRate = first.getNearRate();
			double secondRate = second.getNearRate();
			while(iter.hasNext())
			{
				Quote third = (Quote) iter.next();
				double thirdRate = third.getNearRate();
				// The middle quote is dropped only when both of its gaps are below the rounding.
				// For example, with a rounding of 0.0001, rates 1.20000, 1.20003 and 1.20005 drop
				// the middle one. The first quote is never removed.
				if(Math.abs(firstRate - secondRate) < round && Math.abs(secondRate - thirdRate) < round)
				{
					// Drop the middle quote and step back past the current one.
					iter.previous();
					iter.previous();
					iter.remove();
					iter.next();
					secondRate = thirdRate;
				}
				else
				{
					firstRate = secondRate;
					secondRate = thirdRate;
				}
			}
		}

		public String toString()
		{
			return new Stringifier(this)
				.add("id", getId())
				.add("currencyPair", getCurrencyPair())
				.add("spotQuotes", spotQuotes)
				.add("forwardLiquidity",fwdLiquidity)
				.add("forwardPoints",forwardPoints)
				.add("spotPriceDecimals",getSpotPriceDecimals())
				.add("spotTickSize",getSpotTickSize())
				.add("forwardPointsDecimals",getForwardPointsDecimals())
				.add("forwardPointsTickSize",getForwardPointsTickSize())
				.add("outrightPriceDecimals",getOutrightPriceDecimals())
				.add("subscriptionId",getSubscriptionId())
				.toString();

		}
	}


	/**
	 * Holds the parameters for {@link OutrightQuotes}.
	 */
	private static class Parameters
	{

		// -- Instance variables -----------------------------------------------

		/** The subscription parameters. */
		MockSubscription subscription;

		/** The spot quotes. */
		Quotes spotQuotes;

		/** The common details / header. */
		QuotesCommonDetails quotesDetails;

		/** The total avaialble liquidity. */
		Double totalLiquidity;

		/** The liquidity that has been used. */
		Double liquidityUsed;

		/** The forward points. */
		ForwardPoints forwardPoints;

		/** The forward liquidity. */
		FwdLiquidity fwdLiquidity;

		// -- Public methods ---------------------------------------------------

		/**
		 * Validates the parameters.
		 * @exception IllegalStateException Thrown on validation errors.
		 */
		void validate()
		{
			// All missing parameters are collected, so a single exception names every one of them.
			StringBuffer invalid = new StringBuffer();
			if(spotQuotes == null)
			{
				invalid.append(" spotQuotes");
			}
			if(subscription == null)
			{
				invalid.append(" subscription");
			}
			if(quotesDetails == null)
			{
				invalid.append(" commonDetails");
			}
			if(forwardPoints == null)
			{
				invalid.append(" forwardPoints");
			}
			if(fwdLiquidity == null)
			{
				invalid.append(" forwardLiquidity");
			}
			if(invalid.length() > 0)
			{
				throw new IllegalStateException("Invalid:" + invalid);
			}
		}
	}

}
