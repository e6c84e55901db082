/*
 * Wraps one client's interest-rate stack for a currency pair as the quote source behind a rate
 * subscription, and answers spot-only quote, ladder and liquidity requests. Pricing calls work on
 * a snapshot: the live stack is cloned and the client's current spot liquidity is applied to the
 * clone, so each request uses one copy while the shared stack is left untouched. Quotes built from
 * snapshot rungs share this object's subscription and trade guard. Amounts are rounded to the
 * currency's decimals, which are cached per currency code across all instances. Forward, swap and
 * client-price requests are rejected or answer zero.
 */
package ratesapi.fx.interestapi;

import com.db.abfx.cash.common.domain.interestapi.InterestApiRung;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.reflex.interestapi.InterestRung;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;
import com.db.tradingplus.server.services.profiler.Profiler;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.TradeGuard;
import ratesapi.fx.common.services.currencydatarepository.CurrencyDataRepository;
import ratesapi.fx.common.services.idgenerator.IdGenerator;

public class InterestQuotes implements Quotes {

     /**
      * Live stack, possibly updated elsewhere; it is read directly for decimals, ticks, ids and
      * rungs, and cloned for pricing.
      */
     private InterestStack interestStack;
     private RateSubscription rateSubscription;
     private String id;
     /**
      * When set, getMaxTradable answers 0 for any input, before the tenor is even checked.
      */
     private boolean zeroLimits;
     private TradeGuard guard;

     /**
      * Creation time in milliseconds; logTimeStamps measures its first interval from here.
      */
     private long createdTimeStamp = System.currentTimeMillis();

     /**
      * SimpleDateFormat is not thread-safe, so its use is wrapped in a synchronized block on this
      * instance.
      */
     private final static DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss,S");

     /**
      * Maps a currency code to its decimal count. It is static, so all instances share one
      * repository lookup per currency, and the concurrent map lets pricing threads read and fill
      * it together.
      */
     private static Map decimalsByCcy = new ConcurrentHashMap();

     private final static Log quotesLog = LogFactory.getLog("quoteslog");
     private final static Log quotesDetailsLog = LogFactory.getLog("quotesdetailslog");

     public InterestQuotes(InterestStack interestStack, RateSubscription rateSubcription) {
          this.interestStack = interestStack;
          this.rateSubscription = rateSubcription;
          IdGenerator idGenerator = (IdGenerator) Registry.getInstance().lookup("IdGenerator");

          // Builds an id of the form Q-<clientId>-<pair>-<generated id>, so the client and pair
          // can be seen in any log line that prints it.
          this.id = new StringBuffer().append("Q-").
                    append(rateSubcription.getClientPK().getClientId()).
                    append("-").
                    append(rateSubcription.getCcyPair()).
                    append("-").
                    append(idGenerator.generateId()).toString();
          // register with trade guard

          this.guard = new TradeGuard(this);
     }

     public String getId() {
          return this.id;
     }

     public String getCurrencyPair() {
          return this.interestStack.getCcyPair().getCode();
     }

     /**
      * Returns maximum tradable amount, 0 when limits are zeroed.
      */
     public double getMaxTradable(String bs, String tenor, String maxAmountCcy) {
          if (zeroLimits) {
               return 0;
          }

          // Only the SPOT tenor is accepted; any other tenor raises IllegalArgumentException.
          if (Tenor.valueOf(tenor) != Tenor.SPOT) {
               throw new IllegalArgumentException("Tenor " + tenor + " is not supported for InterstQuotes");
          }

          // The market side depends on both bs and the currency the limit is asked in.
          MarketSide marketSide = BuySell.valueOf(bs).getMarketSide(Ccy.createCcy(maxAmountCcy), interestStack.getCcyPair());

          // The limit is read from a fresh snapshot, so it reflects the client's liquidity at call
          // time.
          return this.getInterestStackSnapshot().getLiquidityLimit(marketSide, Ccy.createCcy(maxAmountCcy));
     }

     /**
      * returns quote by amount
      */
     public Quote getQuote(String bs,
                               String tenor,
                               String bc,
                               double baseAmount) throws FxApiException {

          // The timer is stopped in finally, so failed requests are profiled too.
          Date timer = Profiler.getInstance().startTimer();
          try {
               // Rounding to the currency's tick comes first, so both the interpolated rung and
               // the quote amount use the rounded value.
               baseAmount = roundAmount(baseAmount, bc);

               Ccy baseCcy = Ccy.createCcy(bc);

               // NaN fails every comparison and would pass the < 0 test, so it needs its own
               // check.
               if (Double.isNaN(baseAmount) || baseAmount < 0) {
                    throw new IllegalArgumentException("Amount should not be negative");
               }

               MarketSide marketSide = BuySell.valueOf(bs).getMarketSide(baseCcy, interestStack.getCcyPair());

               InterestQuote quote;
               // With a valid stack, the quote uses the rung interpolated for the rounded amount
               // in a liquidity-adjusted snapshot; -1 is passed where getPriceRungs passes a
               // ladder position.
               if (this.interestStack.isValid()) {
                    quote = new InterestQuote(this.getInterestStackSnapshot().getInterpolatedRung(baseAmount, baseCcy), -1, baseCcy, marketSide, rateSubscription, this, guard);
                    quote.setAmount(baseAmount);
               } else {
                    InterestApiRung rung = new InterestApiRung();
                    rung.setInterestRung(new InterestRung());
                    quote = new InterestQuote(rung, -1, baseCcy, marketSide, rateSubscription, this, guard);
               }

               quotesDetailsLog.info("getQuote(): " + quote);

               return quote;
          } finally {
               Profiler.getInstance().stopTimer("Pricing", "getQuote", timer);
          }

     }

     public Quote getClientQuote(String buyOrSell, String tenor, String baseCurrency, double indicativeAmount, double indicativePrice) throws FxApiException {
          throw new UnsupportedOperationException("Not supported for InterestQuotes");
     }


     public Quote getSwapQuote(String buyOrSell, String tenor1, String tenor2, String baseCurrency, double amount1, double amount2) throws FxApiException {
          throw new UnsupportedOperationException("Not supported for InterestQuotes");
     }

     /**
      * Returns number of significant decimals for spot quotes.
      */
     public int getSpotPriceDecimals() {
          return this.interestStack.getClientPriceDecimals();
     }

     /**
      * Returns spot value date.
      */
     public FinDate getValueDate() {
          return this.interestStack.getValueDate();
     }

     /**
      * Returns tick size for price rounding.
      */
     public int getSpotTickSize() {
          return this.interestStack.getSpotTickSize();
     }

     /**
      * Delegates to the shared static cache, so only the first call for a currency reaches the
      * repository.
      */
     public int getCurrencyDecimals(String bc) {
          return currencyDecimals(bc);
     }

     private static int currencyDecimals(String bc) {
          Integer decimals = (Integer) decimalsByCcy.get(bc);
          // On a miss the repository is asked and the result is stored; two threads missing at
          // once can both fetch and put, and the later put is kept.
          if (decimals == null) {
               CurrencyDataRepository currencyDataRepository = (CurrencyDataRepository) Registry.getInstance().lookup("CurrencyDataRepository");
               decimals = new Integer(currencyDataRepository.getCurrencyDecimals(Ccy.createCcy(bc)));
               decimalsByCcy.put(bc, decimals);
          }
          return decimals.intValue();
     }

     private double roundAmount(double amount, String tradingCurrency) {
          PriceRounder rounder = (PriceRounder) Registry.getInstance().lookup("PriceRounder");
          // The currency's decimal count indexes PriceRounder.TICKS to pick the tick, e.g. a
          // currency with 2 decimals rounds with TICKS[2].
          return rounder.round(amount, PriceRounder.TICKS[this.getCurrencyDecimals(tradingCurrency)]);
     }

     /**
      * Not really supported - returns 0
      */
     public int getForwardPointsDecimals() {
          return 0;
     }

     /**
      * Not really supported - returns 0
      */
     public int getForwardPointsTickSize() {
          return 0;
     }

     /**
      * Not really supported - returns 0
      */
     public int getOutrightPriceDecimals() {
          return 0;
     }

     /**
      * Returns id used to identify this subscription.
      */
     public String getSubscriptionId() {
          return this.rateSubscription.getId();
     }

     public Quote[] getPriceRungs(String bs, String tenor, String bc) throws FxApiException {
          Date timer = Profiler.getInstance().startTimer();
          try {
               // get interest prices is supported for SPOT only
               if (!isSpot(tenor)) {
                    String errorMessage = "Interest pricing is available only for SPOT";
                    // The error key and parameters describe the rejected request; the fourth
                    // parameter is left empty.
                    throw new FxApiException(errorMessage, "fxapi.quoteUnavailable", new String[] {
                                                                                           bs, bc, tenor, ""
                                                                                      });
               }


               Ccy baseCurrency = Ccy.createCcy(bc);
               // The ladder length and each entry come from the same snapshot.
               InterestStack interestStackSnagshot = this.getInterestStackSnapshot();
               InterestApiRung[] rungs = interestStackSnagshot.getInterestApiRungs();
               InterestQuote[] ladder = new InterestQuote[rungs.length];

               for (int i = 0; i < rungs.length; i++) {
                    // Each quote carries its ladder position i, unlike the -1 used by getQuote,
                    // and all of them share this object's subscription and guard.
                    ladder[i] = new InterestQuote(interestStackSnagshot.getInterestApiRungs()[i], i, baseCurrency, BuySell.valueOf(bs).getMarketSide(baseCurrency, this.getCcyPair()), rateSubscription, this, guard);
                    quotesDetailsLog.info("getPriceRungs() [" + i + "] : " + ladder[i]);
               }
               return ladder;
          } finally {
               Profiler.getInstance().stopTimer("Pricing", "getPriceRungs", timer);
          }
     }

     /**
      * Client liquidity is applied only to a private clone, never to the live stack. A clone
      * failure is rethrown as an unchecked RuntimeException, so callers need not handle a checked
      * exception.
      */
     private InterestStack getInterestStackSnapshot() {
          try {
               InterestStack clone = (InterestStack) this.interestStack.clone();
               SpotLiquidityCalculator liquidityCalculator = (SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator");
               clone.useLiqudity(liquidityCalculator.getLiquidity(getClientPK(), this.interestStack.getCcyPair()));
               return clone;
          } catch (CloneNotSupportedException e) {
               throw new RuntimeException(e);
          }
     }

     public CcyPair getCcyPair() {
          return interestStack.getCcyPair();
     }

     public void setZeroLimits(boolean zeroLimits) {
          this.zeroLimits = zeroLimits;
     }

     public ClientPK getClientPK() {
          return this.rateSubscription.getClientPK();
     }

     private boolean isSpot(String inputTenorName) {
          // The spot date is resolved again on each call from the subscription's pair.
          FinDate spotDate = ((TenorCalculator) Registry.getInstance().lookup("TenorCalculator")).resolveTenor(this.rateSubscription.getCcyPair(), Tenor.SPOT.getMnemonic());
          Tenor inputTenor = Tenor.valueOf(inputTenorName);
          // Date tenors match only when they equal that spot date; named tenors fall back to their
          // own isSpot flag. For example, a date tenor one day after spot is rejected.
          return inputTenor.isDate() ? inputTenor.getDate().equals(spotDate) : inputTenor.isSpot();
     }

     /**
      * Returns rounding for spot prices.
      */
     public double getSpotPriceRounding() {
          return this.interestStack.getClientPriceRounding();
     }

     /**
      * Returns rounding for outright forwards.
      */
     public double getOutrightPriceRounding() {
          return 0;
     }

     public String getShadeId() {
          return this.interestStack.getShadeId();
     }

     public String getSpotRateId() {
          return this.interestStack.getSpotRateId();
     }

     /**
      * Returns the live stack's rungs, not a liquidity-adjusted snapshot.
      */
     public InterestApiRung[] getInterestApiRungs() {
          return this.interestStack.getInterestApiRungs();
     }

     /**
      * Sets the tradeable flag on the underlying interest stack.
      */
     public void setTradable(boolean tradable) {
          // Writes to the shared live stack, which later calls here read and clone.
          interestStack.setTradeable(tradable);
     }

     public InterestStack getInterestStack() {
          return this.interestStack;
     }

     public String toString() {
          Stringifier stringifier = new Stringifier(this);
          stringifier.add("id", this.id);
          stringifier.add("subscriptionId", this.getSubscriptionId());
          stringifier.add("spotPriceDecimals", this.getSpotPriceDecimals());
          stringifier.add("spotTicksize", this.getSpotTickSize());
          stringifier.add("fwdPointsDecimals", this.getForwardPointsDecimals());
          stringifier.add("fwdPointsTickSize", this.getForwardPointsTickSize());
          stringifier.add("outrightPriceDecimals", this.getOutrightPriceDecimals());
          stringifier.add("spotPriceRounding", this.getSpotPriceRounding());
          stringifier.add("spotRateId", this.getSpotRateId());
          stringifier.add("shadeId", this.getShadeId());
          // Records whether the subscription is custom or regular.
          stringifier.add("type", rateSubscription.isCustom() ? "custom" : "regular");
          return stringifier.toString();
     }

     public void logTimeStamps(long t0, long t1, long t2) {
          String time;
          synchronized (DATE_FORMAT) {
               time = DATE_FORMAT.format(new Date(createdTimeStamp));
          }

          // The line holds the creation time, then three intervals in ms: creation to t0, t0 to t1
          // and t1 to t2. For example, created at 1000 with t0=1004, t1=1010 and t2=1025 gives
          // 4|6|15, followed by the stack's rate, shade and position ids.
          quotesLog.info("InterestQuotes[id=" + id + ","
                         + time + "|"
                         + (t0 - createdTimeStamp) + "|"
                         + (t1 - t0) + "|"
                         + (t2 - t1) + "|"
                         + "bsr=" + getSpotRateId() + ","
                         + "sh=" + getShadeId() + ","
                         + "bp=" + this.interestStack.getBasePositionId() + ","
                         + "qp=" + this.interestStack.getQuotedPositionId() + "]");
     }


}
