/*
 * Simulates an FX trade booker: each booking draws a status from a seeded weighted random source,
 * and status 1 builds a BOOKED Trade, consumes spot and forward liquidity, notifies the trade
 * receiver and returns a success, while other statuses return a failed result. bookTrade
 * serializes on the request's guard and lets the guard reject overridden-rate requests as stale.
 * Market and limit orders run on their own threads, wait up to 20 seconds for a suitable streamed
 * quote and trade it. Those orders and submitTrade hand results to the registry's trade result
 * subscriber instead of returning them. Trade ids and the random source are static and shared by
 * all instances.
 */
package ratesapi.fx.common.services.tradebooker;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeState;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityUsage;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityUsage;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.entity.manager.StaticDataRepository;
import com.db.fxplus.exception.ExceptionType;
import com.db.fxplus.pricing.quote.CcyPairData;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import java.util.Date;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FailedTradeResult;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.SubscriptionRequestBuilder;
import ratesapi.fx.common.SuccessfulTradeResult;
import ratesapi.fx.common.TradeGuard;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.domain.TradeRequestParameter;
import ratesapi.fx.common.services.tradereceiver.TradeReceiverMock;
import ratesapi.fx.common.services.traderesultsubscriber.TradeResultSubscriberMock;
import ratesapi.fx.mock.Currency;
import ratesapi.fx.mock.MockQuote;
import ratesapi.fx.mock.MockQuotesListener;
import ratesapi.fx.mock.MockSubscription;
import ratesapi.fx.mock.WeightedRandom;

/**
 * TradeBookerMock. Mock trade booker that books trades with randomly chosen outcomes.
 * 
 */
public class TradeBookerMock implements TradeBooker {
	/**
	 * Shared by the order threads as well as the booking methods.
	 */
	private static final Log log = LogFactory.getLog(TradeBookerMock.class);
	/**
	 * Static counter, so ids are unique across all TradeBookerMock instances; read and advanced
	 * only through the synchronized nextTradeId().
	 */
	private static int nextTradeId = 0;
	/**
	 * One weight per entry of STATUSES, matched by index; the three weights sum to 100.
	 */
	private static final int[] STATUSES_WEIGHTS = {79, 14, 7};
	// 1 books the trade, 2 rejects it, any other status is a system error
	private static final int[] STATUSES = {1, 2, 3};
	/**
	 * Single random source for every instance and thread, so outcomes form one sequence for the
	 * whole process.
	 */
	private static final Randoms randoms;
	static {
		// Runs after STATUSES_WEIGHTS and STATUSES are set, because static initializers run in
		// textual order; Randoms reads both when it is built.
		randoms = new Randoms();
	}
	
	/**
	 * Holds the weighted generator seeded with 0L, so a fresh process replays the same sequence of
	 * statuses.
	 */
	private static class Randoms {
		/**
		 * Built with STATUSES_WEIGHTS, so its nextInt() is used as an index into STATUSES and must
		 * stay within 0..2.
		 */
		private WeightedRandom randomStatusesIndexes = new WeightedRandom(0L, STATUSES_WEIGHTS);
		/**
		 * Maps the drawn index to a status, e.g. index 1 gives status 2, which failedTrade turns
		 * into a "TRADING DISABLED" rejection.
		 */
		int nextStatus() { return STATUSES[this.randomStatusesIndexes.nextInt()]; }	
	};

	/**
	 * Books a trade without guard
	 * @param request the trade request parameters.
	 * @return a successful or failed TradeResult.
	 */
	private TradeResult bookTradeWithoutGuard(TradeRequestParameter request) {
		// Trade results info
		int status = TradeBookerMock.getRandoms().nextStatus();
		// A request whose comments are exactly "TRADEABLE" always books, whatever status was
		// drawn; a null comment keeps the random status.
		if ((request.getComments() != null) && (request.getComments().equals("TRADEABLE"))) {
			status = 1;
		}

		if (status != 1) {
			// Status 2 and status 3 both land here; failedTrade tells them apart.
			return failedTrade(status, request);
		} else {
			return successfulTrade(request);
		}
	}
	
	/**
	 * @see ratesapi.fx.common.services.tradebooker.TradeBooker#bookTrade(ratesapi.fx.common.domain.TradeRequestParameter)
	 */
	public TradeResult bookTrade(TradeRequestParameter request) {
		// request.format() is evaluated on every call, even when info logging is off.
		log.info("bookTrade request " + 
				request.format());
		// The guard check keeps the price from being turned into a string when debug logging is
		// off.
		if (log.isDebugEnabled()) {
			log.debug("bookTrade price " + request.getBankPrice());
		}

		TradeResult result = null;
		// A null guard skips both the locking and the stale-quote check.
		TradeGuard tradeGuard = request.getGuard();
		
		if (tradeGuard == null) {			
			result = bookTradeWithoutGuard(request);
		} else {
			// Locking on the guard object serializes every booking that shares this guard, so
			// canTrade and the booking it allows cannot interleave with another trade on the same
			// guard.
			synchronized (tradeGuard) {
				// If the rates are overridden, the guard has to allow the trade
				if(request.getBankPrice().isRateOverridden(MarketSide.BID) || 
				   request.getBankPrice().isRateOverridden(MarketSide.ASK)) {
					Price price = request.getBankPrice();
					// The guard is consulted only when the bid or ask rate was overridden;
					// requests with plain rates go straight to the random booking.
					if (!tradeGuard.canTrade(request)) {
						FormattedException ex = new FormattedException(ExceptionType.BUSINESS_NORMAL, 
								"The trade is rejected because current quote was invalidated by previous trades. An updated quote is sent to the listener.",
								"STALE QUOTE", new String[0]);
						// Status 2 here matches the code failedTrade uses for business rejections,
						// but the exception carries "STALE QUOTE" instead.
						result = new FailedTradeResult(2, 
								price.getCcyPair().getCode(), price.getProduct(), ex, request.getClientTradeReference());
						
						log.info("bookTrade result " + result.toString());
						
						// The early return skips the shared result log below; the result was
						// logged just above.
						return result;				
					}
				}
				
				result = bookTradeWithoutGuard(request);
			}
		}
		
		log.info("bookTrade result " + result.toString());
		
		return result;
	}

	/**
	 * @see ratesapi.fx.common.services.tradebooker.TradeBooker#bookSspTrade(String, String, PriceQuote, SspLeg[])
	 */
	public TradeResult bookSspTrade(String clientReference, String clientName, PriceQuote quote, SspLeg[] sspLegs) {
		// Trade results info
		int status = TradeBookerMock.getRandoms().nextStatus();
		// The SSP booking builds its request from the quote and then follows the same random
		// outcome as bookTrade, without a guard check and without the "TRADEABLE" override.
		TradeRequestParameter tradeRequest = quote.createTradeRequestParameter("", "CLIENT_TRADE_REQUEST_TYPE", clientName);
		
		if (status != 1) {
			return failedTrade(status, tradeRequest);
		} else {
			return successfulTrade(tradeRequest);
		}
	}

	/**
	 * @see ratesapi.fx.common.services.tradebooker.TradeBooker#acknowledgeTrade(String)
	 */
	public void acknowledgeTrade(String tradeReferenceId) {}

	/**
	 * Returns a successful trade result.
	 * 
	 * @param request the trade request parameters.
	 * @return the successful trade result.
	 */
	private TradeResult successfulTrade(TradeRequestParameter request) {
		// Get services from registry
		Registry reg = Registry.getInstance();
    	// All three services come from the process-wide Registry by name; a missing entry gives
    	// null and fails later on first use.
    	UserAuthenticator userAuthenticator = (UserAuthenticator) reg.lookup("UserAuthenticator");
		SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage) reg.lookup("SpotLiquidityUsage");
		FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage) reg.lookup("FwdLiquidityUsage");

		// Prepare trade
		CcyPair ccyPair = request.getCurrencyPair();
		Ccy tradeCcy = request.getCurrency();
		// Picks whichever currency of the pair is not the dealt one, e.g. dealing EUR in EUR/USD
		// gives USD, and dealing USD gives EUR.
		Ccy term = ((tradeCcy.equals(ccyPair.getBaseCcy()))?ccyPair.getQuotedCcy():ccyPair.getBaseCcy());
		Currency termCurrency = Currency.forName(term.getCode());
		// These decimals round whichever amount is derived from the rate below.
		int decimals = termCurrency.getDecimals();
		// The market side comes from the client's buy/sell on the dealt currency and decides every
		// sign set below.
		MarketSide side = request.getBuySell().getMarketSide(tradeCcy, ccyPair);
		
		double baseAmount = 0.0;
		double termAmount = 0.0;
		// Base-dealt example: amount 1,000,000 at rate 1.2345 gives a term amount of 1,234,500,
		// rounded half up. Term-dealt example: amount 1,000,000 at rate 1.25 gives a base amount
		// of 800,000.
		if (ccyPair.getBaseCcy().equals(tradeCcy)) {
			baseAmount = request.getAmount();
			termAmount = baseAmount * request.getRate();
			termAmount = Utilities.roundHalfUp(termAmount, decimals);
		} else {
			termAmount = request.getAmount();
			// Divides by the rate, so a zero rate yields an infinite or NaN base amount.
			baseAmount = termAmount / request.getRate();
			baseAmount = Utilities.roundHalfUp(baseAmount, decimals);
		}				

		// Create trade
		Trade trade = new Trade();
		trade.setState(TradeState.BOOKED);
		trade.setCcyPair(ccyPair);
		trade.setTradeCcy(tradeCcy);
		trade.setProduct(request.getProduct());
		
		// The Long is unboxed into the trade; ids start at 0 and increase by one per booked trade.
		trade.setTradeId(nextTradeId());
		trade.setClientReference(request.getClientTradeReference());
		trade.setTradeInputTime(new Date());
		
		trade.setDealerUserId(userAuthenticator.getUserId());
		// The client name is the OnBehalfOf parameter, the counterparty is the TradingPlus session client
		trade.setClientName(request.getOnBehalfOf());		
		// The client key and pricing client key are both built from the OnBehalfOf value with the
		// same fixed second argument.
		trade.setClientPk(ClientPK.valueOf(request.getOnBehalfOf(), "DBAG"));
		trade.setPricingClientPk(ClientPK.valueOf(request.getOnBehalfOf(), "DBAG"));
		trade.setCounterpartyName(userAuthenticator.getClientId());

		trade.setNearClientRate(request.getRate());
		trade.setNearValueDate(FxApiUtilities.getTenorDate(ccyPair, request.getTenor()));
		// Reads the EFP flag from the pair's price configuration in the RateComponentsRepository;
		// a pair without configuration would fail here.
		trade.setEfp(
				((RateComponentsRepository)Registry.getInstance().lookup(
								"RateComponentsRepository")).getPriceConfig(
										ccyPair).isEfp());
		// SPOT and OUTRIGHT share a sign rule: on BID the bank's left (base) amount is positive
		// and its right (term) amount negative, and the reverse on ASK.
		if (request.getProduct().equals(Product.SPOT)) {
			trade.setBankNearLeftAmount(side == MarketSide.BID ? baseAmount : -baseAmount);
			trade.setBankNearRightAmount(side == MarketSide.BID ? -termAmount : termAmount);
		} else if (request.getProduct().equals(Product.OUTRIGHT)) {
			trade.setBankNearLeftAmount(side == MarketSide.BID ? baseAmount : -baseAmount);
			trade.setBankNearRightAmount(side == MarketSide.BID ? -termAmount : termAmount);	
			// Forward points compare the spot rate with the outright rate, using the same
			// tick-size scaling as swap points.
			trade.setForwardPoints(calculateSwapPoints(ccyPair, request.getSpotRate(), request.getRate()));
		} else if (request.getProduct().equals(Product.SWAP)) {
			// The swap's near leg uses the opposite signs to SPOT, and the far leg below uses the
			// SPOT signs, so the two legs offset each other.
			trade.setBankNearLeftAmount(side == MarketSide.BID ? -baseAmount : baseAmount);
			trade.setBankNearRightAmount(side == MarketSide.BID ? termAmount : -termAmount);

			// Far data
			double farRate = request.getFarRate();
			double nearRate = request.getRate();
			double farBaseAmount = 0.0;
			double farTermAmount = 0.0;
			// Far amounts are derived like the near ones, but from the far amount and far rate,
			// with the same rounding decimals.
			if (ccyPair.getBaseCcy().equals(tradeCcy)) {
				farBaseAmount = request.getFarAmount();
				farTermAmount = farBaseAmount * farRate;
				farTermAmount = Utilities.roundHalfUp(farTermAmount, decimals);
			} else {
				farTermAmount = request.getFarAmount();
				farBaseAmount = farTermAmount / farRate;
				farBaseAmount = Utilities.roundHalfUp(farBaseAmount, decimals);
			}				
			trade.setBankFarLeftAmount(side == MarketSide.BID ? farBaseAmount : -farBaseAmount);
			trade.setBankFarRightAmount(side == MarketSide.BID ? -farTermAmount : farTermAmount);

			trade.setFarClientRate(farRate);
			trade.setFarValueDate(FxApiUtilities.getTenorDate(ccyPair, request.getFarTenor()));

			// Swap points are far rate minus near rate, scaled; see calculateSwapPoints.
			trade.setSwapPoints(calculateSwapPoints(ccyPair, nearRate, farRate));
		} else {
			// Thrown after the trade id was taken but before any liquidity is used or the receiver
			// is notified.
			throw new IllegalArgumentException("Unsupported product class: " + request.getProduct());
		}

		// Both spot and forward liquidity are consumed for every booked product, charged to the
		// session client's key and not the OnBehalfOf client.
		spotLiquidityUsage.useLiquidity(userAuthenticator.getClientPK(), trade, true);
		fwdLiquidityUsage.useLiquidity(userAuthenticator.getClientPK(), trade, true);
		((TradeReceiverMock) reg.lookup("TradeReceiver")).notifyTrade(trade);
		return new SuccessfulTradeResult(trade);
	}

	/**
	 * Returns a failed trade result.
	 * 
	 * @param status The status of the failed trade.
	 * @param request the trade request parameters.
	 * @return the failed trade result.
	 */
	private TradeResult failedTrade(int status, TradeRequestParameter request) {
		// Reads the reference, pair code and product first, so a request without a currency pair
		// fails here before any exception is built.
		String reference = request.getClientTradeReference();
		String ccyPair = request.getCurrencyPair().getCode();
		Product product = request.getProduct();
		ExceptionType type = null;
		String msg = null;
		String[] msgArgs = null;
		String code = null;
		
		// Status 2 is a normal business rejection naming the product; every other status,
		// including 3, is reported as a system error naming the client reference.
		if (status == 2) {
			type = ExceptionType.BUSINESS_NORMAL;
			msgArgs = new String[]{product.getName()};
			msg = msgArgs[0] + " Trading is currently not available.";
			code = "TRADING DISABLED";
		} else {
			type = ExceptionType.BUSINESS_REQUIRES_ATTENTION;
			msgArgs = new String[]{reference};
			msg = "Failure during booking of " + msgArgs[0] + ". Status unknown.";
			code = "SYSTEM ERROR";
		}
		
		FormattedException ex = new FormattedException(type, msg, code, msgArgs);
		return new FailedTradeResult(status, ccyPair, product, ex, reference);
	}

	/**
	 * Returns the swap points of a trade.
	 * 
	 * @param currencyPair the traded currency pair.
	 * @param nearRate the spot rate.
	 * @param farRate the forward or swap rate.
	 * @return the swap points of a trade.
	 */
	private double calculateSwapPoints(CcyPair currencyPair, double nearRate, double farRate) {
        StaticDataRepository staticData = (StaticDataRepository) Registry.getInstance().lookup("fxapi/StaticData");
		CcyPairData marketConvention = staticData.getCcyPairData(currencyPair.getCode());
		// Example: near 1.2000, far 1.2050 and a tick size of 4 give 0.0050 × 10^4 = 50 before
		// rounding to the pair's forward-point decimals.
		return Utilities.roundHalfUp((farRate - nearRate) * Math.pow(10, marketConvention.getForwardPointsTickSize()), marketConvention.getForwardPointsDecimals());
	}
		
	/**
	 * Synchronized on the class, so concurrent bookings from any instance never get the same id.
	 */
	private static synchronized Long nextTradeId() {
		return new Long(nextTradeId++);
	}

	private static Randoms getRandoms() {
		return randoms;
	}

	/**
	 * Runs one market or limit order on its own thread. The stream listener stores the first
	 * acceptable quote in quote and wakes the waiting run(), and lock guards that hand-off between
	 * the two threads.
	 */
	private class MarkerAndLimitOrderProcessor implements Runnable {
		
        private String clientReference;
		private String currencyPair;
		private String buySell;
		private String tradingCurrency;
		private String tenor;
        private double amount;
		private String clientName;
		/**
		 * A rate of -1 (the seven-argument constructor) marks a market order; any rate above zero
		 * turns on the limit check.
		 */
		private double rate;
				
		private Quote quote;
        /**
         * Guards quote between the listener's thread and the thread that waits in run().
         */
        private final Object lock = new Object();
		
		/**
		 * Creates trading task
		 * @param clientRef
		 * @param currencyPair
		 * @param buySell
		 * @param tradingCurrency
		 * @param tenor
		 * @param amount
		 * @param clientName
		 */
		public MarkerAndLimitOrderProcessor(String clientRef, 
				String currencyPair, String buySell, String tradingCurrency, String tenor, double amount, 
				String clientName) {
			// Delegates with rate -1, so the limit check in onQuotes is skipped.
			this(clientRef, currencyPair, buySell, tradingCurrency, tenor, amount, clientName, -1);
		}

		/**
		 * Creates trading task
		 * @param clientRef
		 * @param currencyPair
		 * @param buySell
		 * @param tradingCurrency
		 * @param tenor
		 * @param amount
		 * @param clientName
		 * @param rate
		 */
		public MarkerAndLimitOrderProcessor(String clientRef, 
				String currencyPair, String buySell, String tradingCurrency, String tenor, double amount, 
				String clientName, double rate) {
			this.clientReference = clientRef;
			this.currencyPair = currencyPair;
			this.buySell = buySell;
			this.tradingCurrency = tradingCurrency;
			this.tenor = tenor;
			this.amount = amount;
			this.clientName = clientName;
			this.rate = rate;
		}

		public void run() {
			try {
				// Subscribes for both sides ("BS") at the order's tenor and amount; the order's
				// own side is picked later from each Quotes update.
				SubscriptionRequestBuilder reqBuilder = new SubscriptionRequestBuilder().
								setBuySell("BS").
								setCurrencyPair(currencyPair).
								setNearTenor(tenor).
								setNearAmount(amount).
								setClientId(clientName);

				MockSubscription subscription = new MockSubscription(reqBuilder.getRequest());
				subscription.setListener(new MockQuotesListener() {

					public void onQuotes(Quotes quotes) {
		                // The listener takes the same lock as the waiter, so setting quote and
		                // notifyAll happen atomically with respect to its check-then-wait.
		                synchronized (lock) {
							try {
								// Looks up the quote that matches the order's side, tenor, dealt
								// currency and amount.
								Quote receivedQuote = quotes.getQuote(buySell, tenor, tradingCurrency, amount);
								if ((receivedQuote.isTradable())) {						
									// Handle limit order
									if (rate > 0) {
										double price = receivedQuote.getNearRate();
										MarketSide orderSide = null;
										if (buySell.equals("B")) {
											orderSide = BuySell.BUY.getMarketSide(
													Ccy.createCcy(tradingCurrency), 
													CcyPair.createCcyPair(currencyPair));
										} else {
											orderSide = BuySell.SELL.getMarketSide(
													Ccy.createCcy(tradingCurrency), 
													CcyPair.createCcyPair(currencyPair));
										}
										
										// BID orders ignore prices below the limit, and ASK orders
										// ignore prices above it. For example, an ASK order
										// limited at 1.25 skips a quote at 1.26 and takes one at
										// 1.24.
										if ((orderSide.equals(MarketSide.BID) && (price < rate)) ||
												(orderSide.equals(MarketSide.ASK) && (price > rate))) {
											return;
										}
									}
									
									// Later acceptable quotes keep overwriting this field until
									// the stream is terminated.
									quote = receivedQuote;
                                    lock.notifyAll();
                                }
							} catch (Exception e) {
								log.error("Error while receiving quote", e);
							}
		                }
					}
				});
				
				subscription.subscribe();				

				// wait up to 20 secs for a tradable quote
                Quote q = null;
                synchronized(lock) {
                    // Checking for a quote before waiting keeps a notify sent before this point
                    // from being missed; the wait ends after 20000 ms if none arrives.
                    if(quote == null) {
                        lock.wait(20000);
                    }
                    // Snapshots the field under the lock, so quotes arriving after the wait cannot
                    // change which quote gets traded.
                    q = quote;
                }
				
				subscription.terminateStream();
				
	            // Without a quote the order fails with status 2; the product is SPOT for tenor
	            // "spot" in any letter case and OUTRIGHT otherwise.
	            if (q == null) {
	            	FailedTradeResult result = new FailedTradeResult(
	            			2, 
	            			currencyPair, 
	            			tenor.toUpperCase().equals("SPOT") ? Product.SPOT : Product.OUTRIGHT,
	            			new FormattedException(ExceptionType.BUSINESS_NORMAL, 
	            					"No tradable quotes received in 20 secs", null), clientReference);
		            enqueueResult(result);
                } else {
	            	// this would not result in failed trade
	            	((MockQuote) q).setAlwaysTradable(true);
	            	TradeResult result = q.trade(clientReference);
		            enqueueResult(result);	            	
				}							
			} catch (Exception e) {
				log.error("Exception while submitting market order", e);
				// Any exception, including an interrupted wait, still enqueues a failed result
				// carrying the exception's message, so the subscriber hears about every order.
				enqueueResult(new FailedTradeResult(2, currencyPair, tenor.toUpperCase().equals("SPOT") ? Product.SPOT : Product.OUTRIGHT,
						new FormattedException(ExceptionType.BUSINESS_NORMAL, e.getMessage(), null), clientReference));
			}
		}
	}
	
	/**
	 * Places a limit order
	 *  
	 * @param clientReference client's reference
	 * @param currencyPair
	 * @param buySell
	 * @param tradingCurrency currency we trade
	 * @param tenor
	 * @param amount
	 * @param rate
	 * @param clientName
	 */ 
	public void submitLimitOrder(String clientReference, 
			String currencyPair, String buySell, String tradingCurrency, String tenor, double amount, double rate, 
			String clientName) {
		// Returns at once; the result reaches the trade result subscriber later, from the new
		// thread.
		Thread th = new Thread(
				new MarkerAndLimitOrderProcessor(clientReference, 
						currencyPair, 
						buySell,
						tradingCurrency, 
						tenor,
						amount, 
						clientName,
						rate), 
				"LimitOrderThread" + clientReference);
		th.start();
	}
	
	/**
	 * Places a market order
	 *  
	 * @param clientReference client's reference
	 * @param currencyPair
	 * @param buySell
	 * @param tradingCurrency currency we trade
	 * @param tenor
	 * @param amount
	 * @param clientName
	 */ 
	public void submitMarketOrder(String clientReference, 
			String currencyPair, String buySell, String tradingCurrency, String tenor, double amount, 
			String clientName) {
		// Uses the constructor without a rate, so any tradable quote is accepted.
		Thread th = new Thread(
				new MarkerAndLimitOrderProcessor(clientReference, 
						currencyPair, 
						buySell,
						tradingCurrency, 
						tenor,
						amount, 
						clientName), 
				"MarkerOrderThread" + clientReference);
		th.start();
	}
	
	/**
	 * Posts a trade
	 * 
	 * @param clientReference
	 * @param quote
	 * @param clientName
	 */
	public void submitTrade(String clientReference, Quote quote, String clientName) {
		// Trades synchronously on the caller's thread but reports the result through the
		// subscriber queue instead of returning it.
		enqueueResult(quote.trade(clientReference));
	}
	
	/**
	 * Trades partial quantity.
	 * 
	 * @param clientReference
	 * @param quote
	 * @param amount
	 * @param rate
	 * @param clientName
	 */
	public void submitTrade(String clientReference, Quote quote, double amount, double rate, String clientName) {
		// Delegates the partial fill to the quote with the given amount and rate; its result is
		// enqueued like a full trade.
		enqueueResult(quote.partialFill(amount, rate, clientReference));
	}
	
	/**
	 * Enqueues result
	 * @param result
	 */
	private void enqueueResult(TradeResult result) {
		// The registry entry must be a TradeResultSubscriberMock, or the cast throws
		// ClassCastException.
		TradeResultSubscriberMock tradesSubscriber = (TradeResultSubscriberMock)
			Registry.getInstance().lookup("TradeResultSubscriber");
		tradesSubscriber.enqueueTradeResult(result);				
	}
}
