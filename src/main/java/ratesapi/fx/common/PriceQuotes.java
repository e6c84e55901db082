/*
 * Turns one priced market snapshot (a Price) plus its rate subscription into client quotes: single
 * quotes, client-rate quotes, swap quotes, ladders of quotes at several amounts, and the largest
 * tradable amount. Each quote starts as a fresh laddered Price from the PriceFactory. It then gets
 * this snapshot's configuration, liquidity and validity through applySnapshot and is priced
 * through a fixed chain of registry services before being wrapped in a PriceQuote. The last
 * tradable quote is kept in savedQuote so that later requests differing only in tenor or side can
 * reprice a clone instead of building from scratch. Ladder results are cached per tenor in four
 * maps. The mid spot is computed lazily once per instance.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.client.service.holidays.HolidayRepository;
import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;
import com.db.abfx.cash.common.domain.spread.SpotTraderSpread;
import com.db.abfx.cash.common.service.efp.EfpCharger;
import com.db.abfx.cash.common.service.fwdpricer.FwdPricer;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityUsage;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityUsage;
import com.db.abfx.cash.common.service.pricefactory.PriceFactory;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.abfx.cash.common.service.spotpricer.SpotPricer;
import com.db.abfx.cash.common.service.spread.FwdSalesSpreader;
import com.db.abfx.cash.common.service.spread.SpotSalesSpreader;
import com.db.abfx.cash.common.service.spread.SpotTraderSpreadRepository;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.reflex.messages.config.SubLadder;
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
import com.db.tradingplus.server.services.profiler.Profiler;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.services.idgenerator.IdGenerator;
import ratesapi.fx.common.services.properties.FxApiProperties;

/**
 * One instance serves one subscription and one core Price. Every PriceQuote it creates carries the
 * same guard, subscription and quotes id.
 */
public class PriceQuotes
  implements Quotes
{
  private static final Log log = LogFactory.getLog(PriceQuotes.class);
  /**
   * Receives the one-line timing summary written by logTimestamps.
   */
  private static final Log quotesLog = LogFactory.getLog("quoteslog");

  /**
   * Receives the full result of each getQuote, getClientQuote, getSwapQuote and getPriceRungs
   * call.
   */
  private static final Log quotesDetailsLog = LogFactory.getLog("quotesdetailslog");
  private RateSubscription rateSubscription;
  private Price price;
  private String id;
  /**
   * Shared by every PriceQuote this instance creates.
   */
  private TradeGuard guard = new TradeGuard(this);

  /**
   * Cached ladders keyed by tenor string, each holding a Quote array. There are four maps, one for
   * each combination of sell/buy and base/quoted trading currency. They are filled by
   * calculateLadderPoints or getLadderPointsFromPriceStack and read by getPriceRungs.
   */
  private Map sellBaseLadderPointsByTenor = new HashMap();
  private Map buyBaseLadderPointsByTenor = new HashMap();
  private Map sellQuotedLadderPointsByTenor = new HashMap();
  private Map buyQuotedLadderPointsByTenor = new HashMap();
  /**
   * When set, getMaxTradable reports 0 for every side and tenor without consulting liquidity.
   */
  private boolean zeroLimits;
  /**
   * These statistics settings come from JVM system properties, and the Statistics object is
   * static, so all instances feed one collector. When the interval property is absent it defaults
   * to 1000.
   */
  private static boolean gatherStatistics = Boolean.getBoolean("ratesapi.fx.common.PriceQuotes.gatherStatistics");
  private static boolean createHistogram = Boolean.getBoolean("ratesapi.fx.common.PriceQuotes.createHistogram");
  private static int statisticsInterval = Integer.getInteger("ratesapi.fx.common.PriceQuotes.statisticsInterval", 1000).intValue();
  private static Statistics stat = new Statistics(log, statisticsInterval, gatherStatistics, createHistogram, createHistogram);

  /**
   * NaN is the sentinel used by getMidSpot.
   */
  private double midSpot = Double.NaN;
  /**
   * The last tradable non-custom quote together with the request that produced it. It is read and
   * replaced only while holding savedQuoteLock.
   */
  private SavedQuote savedQuote;
  private final Object savedQuoteLock = new Object();
  /**
   * Construction time, used as the start of the first interval printed by logTimestamps.
   */
  private long createdTimeStamp = System.currentTimeMillis();

  /**
   * Set only by checkNzdJpySpot. It has effect only together with the client-id check in
   * isSpotOverridenWithTom.
   */
  private boolean spotOverridenWithTom = false;
  private String overridenSpotTenor;
  /**
   * SimpleDateFormat keeps mutable state, which is why logTimestamps formats inside a synchronized
   * block on this shared static.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss,S");

  /**
   * Builds the id as "Q-", client id, "-", currency pair, "-", generated id. Then, for custom
   * subscriptions, it marks both sides untradable when a requested date is a holiday. For one
   * hard-coded client it may switch NZDJPY spot to an override tenor.
   */
  public PriceQuotes(RateSubscription rateSubscription, Price price)
  {
    this.rateSubscription = rateSubscription;
    this.price = price;
    IdGenerator idGenerator = (IdGenerator)Registry.getInstance().lookup("IdGenerator");

    this.id = new StringBuffer().append("Q-").append(rateSubscription.getClientPK().getClientId()).append("-").append(rateSubscription.getCcyPair()).append("-").append(idGenerator.generateId()).toString();

    checkHolidays(rateSubscription, this.price);

    if (price.getClientPK().getClientId().equals("TS4206470")) {
      checkNzdJpySpot(rateSubscription, this.price);
    }
  }

  public Price getPrice() {
    return this.price;
  }

  public String getCurrencyPair() {
    return this.rateSubscription.getCcyPair().getCode();
  }

  public void setZeroLimits(boolean zeroLimits) {
    this.zeroLimits = zeroLimits;
  }

  /**
   * Returns the largest amount, in tradingCurrency, that can be dealt on the side implied by
   * buySell. Spot and spot-dated tenors use spot liquidity, and NDF configurations give 0. Swaps
   * use forward liquidity alone. Other forwards use the smaller of spot and forward liquidity. Any
   * RuntimeException, including the argument checks of getMaxTradableCustom and the
   * spot-subscription tenor check, is logged and turned into 0.
   */
  public double getMaxTradable(String buySell, String tenor, String tradingCurrency)
  {
    Date profilerToken = Profiler.getInstance().startTimer();
    if (this.zeroLimits) {
      return 0.0D;
    }
    try
    {
      double ladderSize;

      Ccy ccy = Ccy.createCcy(tradingCurrency);
      // The market side depends on both the buy/sell flag and which currency of the pair is
      // traded, so the same "B" can map to BID or ASK.
      MarketSide marketSide = BuySell.valueOf(buySell).getMarketSide(ccy, this.rateSubscription.getCcyPair());
      Tenor tenorObj = Tenor.valueOf(tenor);

      if (this.rateSubscription.isCustom()) {
        return getMaxTradableCustom(buySell, tenor, tradingCurrency);
      }

      double spotLiquidity = this.price.getSpotLiquidity().getLiquidityAvailable(marketSide);

      // For the override client, a spot request is measured against the override tenor's date, not
      // the configured spot date.
      if ((this.price.getClientPK().getClientId().equals("TS4206470")) && (isSpotOverridenWithTom()))
      {
        tenorObj = Tenor.valueOf(getOverridenSpotTenor());
      }

      // A tenor given as an explicit date counts as spot when it equals the spot leg's value date.
      if ((tenorObj.isSpot()) || ((tenorObj.isDate()) && (this.price.getSpotLeg().getValueDate().equals(tenorObj.getDate()))))
      {
        if (this.price.getRateComponents().getPriceConfig().isNdf())
        {
          return 0.0D;
        }

        return convertLiquidityToAmountCurrency(spotLiquidity, this.price.getCcyPair(), ccy);
      }

      // A spot subscription has no forward liquidity, so any non-spot tenor is rejected here, and
      // the catch below reports it as 0.
      if (this.rateSubscription.isSpot()) {
        throw new IllegalArgumentException(new StringBuffer().append("Tenor ").append(tenor).append("is not valid for spot subscription").toString());
      }

      FwdLiquidity fwdLiquidity = this.price.getFwdLiquidity();
      double fwdLiquidityAvailable;
      // Forward liquidity is looked up by date for dated tenors and by mnemonic otherwise.
      if (tenorObj.isDate())
        fwdLiquidityAvailable = fwdLiquidity.getLiquidityAvailable(marketSide, tenorObj.getDate());
      else {
        fwdLiquidityAvailable = fwdLiquidity.getLiquidityAvailable(marketSide, tenorObj.getMnemonic());
      }

      if (this.price.getProduct() == Product.SWAP) {
        return convertLiquidityToAmountCurrency(fwdLiquidityAvailable, this.price.getCcyPair(), ccy);
      }

      // An outright consumes both spot and forward liquidity, so the tighter one limits it. For
      // example, spot 5,000,000 and forward 3,000,000 give 3,000,000.
      ladderSize = Math.min(spotLiquidity, fwdLiquidityAvailable);

      return convertLiquidityToAmountCurrency(ladderSize, this.price.getCcyPair(), ccy);
    }
    catch (RuntimeException e)
    {
      log.error(new StringBuffer().append("Can not calculate available liquidity for clientPk=").append(this.price.getClientPK()).append(", ccyPair=").append(this.price.getCcyPair()).append(", ccy=").append(tradingCurrency).append(", tenor=").append(tenor).append(": ").toString(), e);
    }finally {
      Profiler.getInstance().stopTimer("Pricing", "getMaxTradable", profilerToken);
    }

    return 0.0D;
  }

  /**
   * A custom subscription fixes its own amounts, so this returns the subscribed amount instead of
   * market liquidity, after checking side and currency against the subscription. An outright also
   * answers spot tenors with the outright amount. A swap answers the near tenor with the near
   * amount and the far tenor with the far amount.
   */
  private double getMaxTradableCustom(String buySell, String tenor, String tradingCurrency)
  {
    Tenor tenorObj = Tenor.valueOf(tenor);
    boolean isSpotTenor = (tenorObj.isSpot()) || ((tenorObj.isDate()) && (this.price.getSpotLeg().getValueDate().equals(tenorObj.getDate())));

    // Built up front and thrown by each product branch whose tenor does not match.
    RuntimeException e = new IllegalArgumentException(new StringBuffer().append("tenor doesn't match custom subscription, tenor").append(tenor).append(" subscription tenor=").append(this.rateSubscription.getTenor()).toString());

    if ((this.rateSubscription.getBuySell() != BuySell.BUY_AND_SELL) && (this.rateSubscription.getBuySell() != BuySell.valueOf(buySell)))
    {
      throw new IllegalArgumentException(new StringBuffer().append("buySell doesn't match custom subscription, buySell=").append(buySell).append(" subscription buySell=").append(this.rateSubscription.getBuySell()).toString());
    }

    if (!this.rateSubscription.getTradingCurrency().equals(Ccy.createCcy(tradingCurrency)))
    {
      throw new IllegalArgumentException(new StringBuffer().append("tradingCurrency doesn't match custom subscription, tradingCurrency=").append(tradingCurrency).append(" subscription tradingCurrency=").append(this.rateSubscription.getTradingCurrency()).toString());
    }

    if (this.rateSubscription.getProduct() == Product.SPOT) {
      if (isSpotTenor) {
        if (tenorObj.equals(this.rateSubscription.getTenor()))
          return this.rateSubscription.getAmount();
      }
      throw e;
    }if (this.rateSubscription.getProduct() == Product.OUTRIGHT) {
      if ((isSpotTenor) || (tenorObj.equals(this.rateSubscription.getTenor())))
      {
        return this.rateSubscription.getAmount();
      }

      throw e;
    }if (this.rateSubscription.getProduct() == Product.SWAP) {
      if (tenorObj.equals(this.rateSubscription.getTenor())) {
        return this.rateSubscription.getAmount();
      }
      if (tenorObj.equals(this.rateSubscription.getFarTenor())) {
        return this.rateSubscription.getFarAmount();
      }
      throw e;
    }

    throw new IllegalArgumentException(new StringBuffer().append("Unknown product= ").append(this.rateSubscription.getProduct()).toString());
  }

  public Quote getQuote(String buySell, String tenor, String tradingCurrency, double amount) throws FxApiException
  {
    return getQuote(buySell, tenor, tradingCurrency, amount, true);
  }

  /**
   * Main quote entry. An EFP configuration forces the base currency as trading currency. The
   * amount is rounded to the currency's tick and must not be negative or NaN. Custom subscriptions
   * must match side, tenor, currency and amount, and get a quote over the core price itself. Every
   * RuntimeException becomes an FxApiException with code fxapi.quoteUnavailable carrying the four
   * arguments as strings.
   */
  public Quote getQuote(String buySell, String tenor, String tradingCurrency, double amount, boolean useSavedQuote)
    throws FxApiException
  {
    stat.activityStart();
    Date profilerToken = Profiler.getInstance().startTimer();
    try
    {
      if (this.price.getRateComponents().getPriceConfig().isEfp())
        tradingCurrency = this.rateSubscription.getCcyPair().getBaseCcy().getCode();
      PriceQuote quote;
      // Rounding happens before validation and before any comparison with the custom subscription
      // amount, so the subscription check sees the rounded value.
      amount = roundAmount(amount, tradingCurrency);
      validateAmount(amount);

      MarketSide marketSide = BuySell.valueOf(buySell).getMarketSide(Ccy.createCcy(tradingCurrency), this.rateSubscription.getCcyPair());

      if (this.rateSubscription.getProduct() == Product.SWAP) {
        throw new RuntimeException("Quote is not available for SWAP subsription");
      }

      if (tradingCurrency.equals("FXI")) {
        throw new IllegalArgumentException("tradingCurrency can not be FXI");
      }

      if (this.rateSubscription.isCustom())
      {
        if ((this.rateSubscription.getBuySell() != BuySell.BUY_AND_SELL) && (this.rateSubscription.getBuySell() != BuySell.valueOf(buySell)))
        {
          throw new IllegalArgumentException(new StringBuffer().append("buySell doesn't match custom subscription, buySell=").append(buySell).append(" subscription buySell=").append(this.rateSubscription.getBuySell()).toString());
        }

        if (!this.rateSubscription.getTenor().equals(Tenor.valueOf(tenor))) {
          throw new IllegalArgumentException(new StringBuffer().append("tenor doesn't match custom subscription, tenor").append(tenor).append(" subscription tenor=").append(this.rateSubscription.getTenor()).toString());
        }

        if (!this.rateSubscription.getTradingCurrency().equals(Ccy.createCcy(tradingCurrency)))
        {
          throw new IllegalArgumentException(new StringBuffer().append("tradingCurrency doesn't match custom subscription, tradingCurrency=").append(tradingCurrency).append(" subscription tradingCurrency=").append(this.rateSubscription.getTradingCurrency()).toString());
        }

        // Utilities.equals is used here rather than ==, so the comparison goes through that helper
        // instead of exact double equality.
        if (!Utilities.equals(this.rateSubscription.getAmount(), amount)) {
          throw new IllegalArgumentException(new StringBuffer().append("amount doesn't match custom subscription, amount=").append(amount).append(" subscription amount=").append(this.rateSubscription.getAmount()).toString());
        }

        quote = createInterventionQuote(marketSide);
      }
      else if (isSpotOverridenWithTom()) {
        // Under the NZDJPY override the quote is priced on the override tenor. Its near rate is
        // then re-rounded to the spot rounding, down for BID and up for ASK, so the rounding
        // always moves the rate in the house's favour.
        quote = createLadderedQuote(getOverridenSpotTenor(), tradingCurrency, amount, marketSide, true, useSavedQuote);

        quote.setSpotOverridenWithTom(true);
        quote.setOverridenSpotTenor(getOverridenSpotTenor());

        double originalRate = quote.getNearRate();
        PriceRounder priceRounder = (PriceRounder)Registry.getInstance().lookup("PriceRounder");
        double newRate;
        if (marketSide == MarketSide.BID)
          newRate = priceRounder.roundDown(originalRate, getSpotPriceRounding());
        else {
          newRate = priceRounder.roundUp(originalRate, getSpotPriceRounding());
        }
        quote.setClientRate(quote.getPrice(), newRate);
      } else {
        quote = createLadderedQuote(tenor, tradingCurrency, amount, marketSide, true, useSavedQuote);
      }

      quotesDetailsLog.info(new StringBuffer().append("getQuote(").append(buySell).append(",").append(tenor).append(",").append(tradingCurrency).append(",").append(amount).append("): ").append(quote).toString());

      return quote;
    }
    catch (RuntimeException e) {
      String[] arguments = { buySell, tradingCurrency, tenor, String.valueOf(amount) };

      String errorText = new StringBuffer().append("Quote isn't available for ").append(arguments[0]).append(", tradingCurrency=").append(arguments[1]).append(", tenor=").append(arguments[2]).append(", amount=").append(arguments[3]).toString();

      throw new FxApiException(errorText, "fxapi.quoteUnavailable", arguments, e);
    }finally {
      Profiler.getInstance().stopTimer("Pricing", "getQuote", profilerToken);
      stat.activityEnd();
    }
  }

  public PriceQuote createLadderedQuote(String tenor, String tradingCurrency, double amount, MarketSide marketSide, boolean copyLiquidity)
  {
    return createLadderedQuote(tenor, tradingCurrency, amount, marketSide, copyLiquidity, true);
  }

  /**
   * When useSavedQuote is true, the saved request is compared first. An equal request returns the
   * very same PriceQuote object. A full rebuild happens only when the request is DIFFERENT, and
   * only a tradable rebuilt quote replaces the saved one. Whenever diff is not DIFFERENT, a saved
   * quote existed and its priceQuote was set before it was stored, so existingPriceQuote is not
   * null below.
   */
  private PriceQuote createLadderedQuote(String tenor, String tradingCurrency, double amount, MarketSide marketSide, boolean copyLiquidity, boolean useSavedQuote)
  {
    PriceFactory priceFactory = (PriceFactory)Registry.getInstance().lookup("PriceFactory");

    // A SPOT subscription cannot serve forward tenors. Explicit dates equal to the spot date still
    // pass.
    if ((this.rateSubscription.getProduct() == Product.SPOT) && (!isSpot(tenor))) {
      throw new IllegalArgumentException("non-spot quote is not available from SPOT subscription");
    }

    SavedQuote newSavedQuote = new SavedQuote(tenor, tradingCurrency, amount, marketSide, copyLiquidity);
    int diff = SavedQuote.DIFFERENT;

    // reuse the last tradable quote when only the tenor or the side differs
    PriceQuote existingPriceQuote = null;
    if (useSavedQuote)
    {
      // The lock covers only reading the saved quote. Pricing runs outside it, so two concurrent
      // callers can both rebuild, and the later writer's quote is the one kept.
      synchronized (this.savedQuoteLock) {
        if (this.savedQuote != null) {
          diff = this.savedQuote.diff(newSavedQuote);
          existingPriceQuote = this.savedQuote.getPriceQuote();
        }

      }

    }

    if (diff == SavedQuote.EQUALS) {
      return existingPriceQuote;
    }

    if (diff == SavedQuote.DIFFERENT)
    {
      Price newPrice;
      if (isSpot(tenor)) {
        newPrice = priceFactory.createLadderedSpotPrice(this.rateSubscription.getCcyPair(), this.rateSubscription.getClientPK(), Ccy.createCcy(tradingCurrency), amount);
        setTenor(newPrice.getSpotLeg(), tenor);
      } else {
        newPrice = priceFactory.createLadderedOutrightPrice(this.rateSubscription.getCcyPair(), this.rateSubscription.getClientPK(), Ccy.createCcy(tradingCurrency), amount);
        setTenor(newPrice.getOutrightLeg(), tenor);
      }

      // applySnapshot must run before validatePrice and pricing, because the fresh price has no
      // rate components, liquidity or validity until it is copied from the core price.
      applySnapshot(newPrice, copyLiquidity);
      priceFactory.validatePrice(newPrice);

      PriceQuote newPriceQuote = createLadderedQuote(newPrice, marketSide);
      // Untradable quotes are returned but not saved, so the next request rebuilds again rather
      // than reusing them.
      if (newPriceQuote.isTradable())
      {
        if (useSavedQuote) {
          newSavedQuote.setPriceQuote(newPriceQuote);
          synchronized (this.savedQuoteLock) {
            this.savedQuote = newSavedQuote;
          }
        }
      }

      return newPriceQuote;
    }

    // DIFFERENT_TENOR or DIFFERENT_SIDE starts from a clone of the saved price. Spot pricing and
    // the spot sales spread are not rerun, because diff guarantees the spot/non-spot kind is
    // unchanged. These paths never update the saved quote.
    Price newPrice = (Price)existingPriceQuote.getPrice().clone();
    // Only the tenor changed. The leg's old tenor and value date are cleared before the new one is
    // set and its value date resolved, then holidays, forward pricing, forward sales spread and EFP
    // charges are redone for the new date.
    if (diff == SavedQuote.DIFFERENT_TENOR)
    {
      if (isSpot(tenor))
        newPrice.getSpotLeg().clearTenorAndValueDate();
      else {
        newPrice.getOutrightLeg().clearTenorAndValueDate();
      }
      PriceLeg leg = isSpot(tenor) ? newPrice.getSpotLeg() : newPrice.getOutrightLeg();
      setTenor(leg, tenor);
      // A dated tenor sets the value date directly in setTenor. A mnemonic leaves it null, so it
      // is resolved here before the holiday check and forward pricing need it.
      if (leg.getValueDate() == null)
        leg.setValueDate(((TenorCalculator)Registry.getInstance().lookup("TenorCalculator")).resolveTenor(newPrice.getCcyPair(), leg.getTenor()));

      priceFactory.validatePrice(newPrice);

      checkHolidays(newPrice);

      FwdPricer fwdPricer = (FwdPricer)Registry.getInstance().lookup("FwdPricer");
      fwdPricer.price(newPrice);

      FwdSalesSpreader fwdSalesSpreader = (FwdSalesSpreader)Registry.getInstance().lookup("FwdSalesSpreader");
      fwdSalesSpreader.applyFwdSalesSpread(newPrice);

      EfpCharger efpCharger = (EfpCharger)Registry.getInstance().lookup("EfpCharger");
      efpCharger.applyEfpCharges(newPrice);
    }

    // Runs for both DIFFERENT_TENOR and DIFFERENT_SIDE, because available liquidity and the
    // zero-amount check depend on the side and the date.
    adjustAmountsForLiquidityBreach(newPrice, marketSide);

    ensureZeroAmountIsUntradable(newPrice, marketSide);

    // A side that is untradable on the core price stays untradable on every derived quote.
    if (!this.price.isTradable(marketSide)) {
      newPrice.setTradable(false, marketSide);
    }
    return new PriceQuote(newPrice, marketSide, this.guard, this.rateSubscription, this.id);
  }

  /**
   * Same construction as the DIFFERENT path of createLadderedQuote, but it never reads or writes
   * the saved quote, so each call prices from scratch.
   */
  PriceQuote createLadderedQuoteNoShortcuts(String tenor, String tradingCurrency, double amount, MarketSide marketSide, boolean copyLiquidity)
  {
    PriceFactory priceFactory = (PriceFactory)Registry.getInstance().lookup("PriceFactory");

    if ((this.rateSubscription.getProduct() == Product.SPOT) && (!isSpot(tenor))) {
      throw new IllegalArgumentException("non-spot quote is not available from SPOT subscription");
    }

    Price price;
    if (isSpot(tenor)) {
      price = priceFactory.createLadderedSpotPrice(this.rateSubscription.getCcyPair(), this.rateSubscription.getClientPK(), Ccy.createCcy(tradingCurrency), amount);
      setTenor(price.getSpotLeg(), tenor);
    } else {
      price = priceFactory.createLadderedOutrightPrice(this.rateSubscription.getCcyPair(), this.rateSubscription.getClientPK(), Ccy.createCcy(tradingCurrency), amount);
      setTenor(price.getOutrightLeg(), tenor);
    }

    applySnapshot(price, copyLiquidity);

    priceFactory.validatePrice(price);

    return createLadderedQuote(price, marketSide);
  }

  /**
   * Swap counterpart: both legs get their tenor before the snapshot is applied. Liquidity
   * adjustment and pricing then follow in createLadderedQuote(Price, MarketSide).
   */
  PriceQuote createLadderedQuote(String nearTenor, String farTenor, String tradingCurrency, double nearAmount, double farAmount, MarketSide marketSide, boolean copyLiquidity)
  {
    PriceFactory priceFactory = (PriceFactory)Registry.getInstance().lookup("PriceFactory");

    Price price = priceFactory.createLadderedSwapPrice(this.rateSubscription.getCcyPair(), this.rateSubscription.getClientPK(), Ccy.createCcy(tradingCurrency), nearAmount, farAmount);

    setTenor(price.getNearSwapLeg(), nearTenor);
    setTenor(price.getFarSwapLeg(), farTenor);
    applySnapshot(price, copyLiquidity);

    priceFactory.validatePrice(price);

    return createLadderedQuote(price, marketSide);
  }

  /**
   * Only custom subscriptions are checked here, once at construction. Outright and swap near dates
   * come from the subscription tenor, resolving a mnemonic through the TenorCalculator. Swaps also
   * check the far date, and a holiday on either date makes both sides untradable. Spot products
   * are not checked.
   */
  private void checkHolidays(RateSubscription subscription, Price price)
  {
    if (!subscription.isCustom()) {
      return;
    }

    Product product = subscription.getProduct();
    CcyPair ccyPair = subscription.getCcyPair();

    TenorCalculator tenorCalculator = (TenorCalculator)Registry.getInstance().lookup("TenorCalculator");

    boolean found = false;

    if ((product == Product.OUTRIGHT) || (product == Product.SWAP)) {
      FinDate fwdDate = subscription.getTenor().getDate();
      if (fwdDate == null) {
        fwdDate = tenorCalculator.resolveTenor(ccyPair, subscription.getTenor().getMnemonic());
      }

      found = isHoliday(ccyPair, fwdDate);
    }
    if (product == Product.SWAP) {
      FinDate fwdDate = subscription.getFarTenor().getDate();
      if (fwdDate == null) {
        fwdDate = tenorCalculator.resolveTenor(ccyPair, subscription.getFarTenor().getMnemonic());
      }

      found = found || isHoliday(ccyPair, fwdDate);
    }

    if (found) {
      price.setTradable(false, MarketSide.BID);
      price.setTradable(false, MarketSide.ASK);
    }
  }

  /**
   * Spot prices always stay tradable here. Outrights check the outright value date, and swaps need
   * both near and far dates to be business days. An unknown product throws.
   */
  protected void checkHolidays(Price price)
  {
    boolean tradable = true;

    Product product = price.getProduct();

    if (product == Product.OUTRIGHT)
      tradable = !isHoliday(price.getCcyPair(), price.getOutrightLeg().getValueDate());
    else if (product == Product.SWAP)
      tradable = (!isHoliday(price.getCcyPair(), price.getNearSwapLeg().getValueDate())) && (!isHoliday(price.getCcyPair(), price.getFarSwapLeg().getValueDate()));
    else if (product != Product.SPOT) {
      throw new RuntimeException(new StringBuffer().append("Unknown product: ").append(product).toString());
    }

    if (!tradable) {
      price.setTradable(false, MarketSide.BID);
      price.setTradable(false, MarketSide.ASK);
    }
  }

  /**
   * For EFP configurations the underlying pair's currencies are checked instead of the quoted
   * pair's. A holiday in either currency is enough.
   */
  private boolean isHoliday(CcyPair ccyPair, FinDate fwdDate)
  {
    HolidayRepository holidayRepository = (HolidayRepository)Registry.getInstance().lookup("HolidayRepository");
    PriceConfig config = ((RateComponentsRepository)Registry.getInstance().lookup("RateComponentsRepository")).getPriceConfig(ccyPair);

    if (config.isEfp()) {
      ccyPair = config.getEfpConfig().getUnderlyingCcyPair();
    }
    return (holidayRepository.isHoliday(ccyPair.getBaseCcy(), fwdDate)) || (holidayRepository.isHoliday(ccyPair.getQuotedCcy(), fwdDate));
  }

  private double roundAmount(double amount, String tradingCurrency)
  {
    PriceRounder priceRounder = (PriceRounder)Registry.getInstance().lookup("PriceRounder");

    // The tick is taken from the TICKS table at the index given by the currency's amount decimals.
    return priceRounder.round(amount, PriceRounder.TICKS[getCurrencyDecimals(tradingCurrency)]);
  }

  private void validateAmount(double amount)
  {
    if ((!Double.isNaN(amount)) && (amount >= 0.0D)) {
      return;
    }
    throw new IllegalArgumentException("Amount should not be negative");
  }

  /**
   * Validity and its reason are copied first. An invalid snapshot stops there, so an invalid
   * derived price keeps the factory's own configuration and liquidity. With copyLiquidity false,
   * spot and forward liquidity are left as the factory built them.
   */
  protected void applySnapshot(Price price, boolean copyLiquidity)
  {
    price.setValid(this.price.isValid());
    price.setInvalidityReason(this.price.getInvalidityReason());

    if (!price.isValid()) {
      return;
    }

    price.setFwdPointsDecimals(this.price.getFwdPointsDecimals());
    price.setFwdTickSize(this.price.getFwdTickSize());
    if (copyLiquidity)
      price.setFwdLiquidity(this.price.getFwdLiquidity());
    price.setQuoteSet(this.price.getQuoteSet());
    price.setRateComponents(this.price.getRateComponents());
    price.setSalesExtraDecimals(this.price.getSalesExtraDecimals());
    if (copyLiquidity)
      price.setSpotLiquidity(this.price.getSpotLiquidity());
    price.setReflexSpotRounding(this.price.getReflexSpotRounding());
    price.setSpotTicksize(this.price.getSpotTicksize());
    price.setTraderSpotDecimals(this.price.getTraderSpotDecimals());
    price.setWlcExtraDecimals(this.price.getWlcExtraDecimals());
    price.setWlcSpreadApplied(this.price.isWlcSpreadApplied());

    price.setPriceStack(this.price.getPriceStack());
  }

  /**
   * A date tenor sets only the value date, and a mnemonic sets only the tenor. Callers resolve the
   * missing one later where needed.
   */
  private void setTenor(PriceLeg leg, String tenor) {
    Tenor t = Tenor.valueOf(tenor);
    if (t.isDate())
      leg.setValueDate(t.getDate());
    else
      leg.setTenor(t.getMnemonic());
  }

  /**
   * Resolves the spot date on every call, including mnemonic tenors where the date is not used. A
   * date tenor is spot only when it equals that resolved date.
   */
  private boolean isSpot(String tenor)
  {
    TenorCalculator tenorCalculator = (TenorCalculator)Registry.getInstance().lookup("TenorCalculator");

    FinDate spotDate = tenorCalculator.resolveTenor(this.rateSubscription.getCcyPair(), Tenor.SPOT.getMnemonic());

    Tenor t = Tenor.valueOf(tenor);
    if (t.isDate())
      return t.getDate().equals(spotDate);
    return t.isSpot();
  }

  /**
   * Prices a fresh system quote, bypassing the saved quote, and then checks the client's rate
   * against it. The client rate is rounded down for BID and up for ASK. It is compared with the
   * system near rate at one decimal beyond the product's price decimals. A client rate that is
   * worse for the house than the system rate is rejected. An equal one leaves the quote unchanged,
   * and a better one replaces the quote's client rate.
   */
  public Quote getClientQuote(String buySell, String tenor, String tradingCurrency, double amount, double rate) throws FxApiException
  {
    if (this.rateSubscription.isCustom()) {
      String[] arguments = { buySell, tradingCurrency, tenor, String.valueOf(amount) };

      throw new FxApiException("Client quote is not available for custom subscriptions", "fxapi.quoteUnavailable", arguments);
    }if ((this.price.getProduct() != Product.SPOT) && (this.price.getProduct() != Product.OUTRIGHT)) {
      String[] arguments = { buySell, tradingCurrency, tenor, String.valueOf(amount) };

      String errorText = new StringBuffer().append("Client quote is not available for product=").append(this.price.getProduct()).toString();

      throw new FxApiException(errorText, "fxapi.quoteUnavailable", arguments);
    }

    PriceQuote systemQuote = (PriceQuote)getQuote(buySell, tenor, tradingCurrency, amount, false);

    MarketSide marketSide = systemQuote.getMarketSide();

    PriceRounder priceRounder = (PriceRounder)Registry.getInstance().lookup("PriceRounder");

    double priceRoundingTicksize = this.price.getProduct() == Product.SPOT ? this.price.getBookingTraderRounding() : getOutrightPriceRounding();

    double roundedRate;
    if (marketSide == MarketSide.BID)
      roundedRate = priceRounder.roundDown(rate, priceRoundingTicksize);
    else {
      roundedRate = priceRounder.roundUp(rate, priceRoundingTicksize);
    }

    int roundingDecimals = this.price.getProduct() == Product.SPOT ? getSpotPriceDecimals() : getOutrightPriceDecimals();

    // Compare result: positive when the system rate is above the client rate. For ASK, a system
    // rate of 1.2345 against a client rate of 1.2340 gives a positive result, so the quote is
    // rejected. A client rate of 1.2350 gives a negative result, and that rate is set on the
    // quote.
    int compareResult = Utilities.compare(systemQuote.getNearRate(), roundedRate, roundingDecimals + 1);

    if (compareResult != 0) {
      if (((marketSide == MarketSide.ASK) && (compareResult > 0)) || ((marketSide == MarketSide.BID) && (compareResult < 0)))
      {
        String[] arguments = { buySell, tradingCurrency, tenor, String.valueOf(amount) };

        String errorText = new StringBuffer().append("Rate validation failed : Client supplied ").append(marketSide).append(" rate (").append(roundedRate).append(" ) for ").append(getCurrencyPair()).append(" is not market rate (").append(systemQuote.getNearRate()).append(").").toString();

        throw new FxApiException(errorText, "fxapi.quoteUnavailable", arguments);
      }

      systemQuote.setClientRate(systemQuote.getPrice(), roundedRate);
    }

    quotesDetailsLog.info(new StringBuffer().append("getClientQuote(").append(buySell).append(",").append(tenor).append(",").append(tradingCurrency).append(",").append(amount).append(",").append(rate).append("): ").append(systemQuote).toString());

    return systemQuote;
  }

  /**
   * Swap entry, available only for SWAP subscriptions and not under the NZDJPY override. Custom
   * subscriptions must match side, both tenors, currency and both rounded amounts, and get a quote
   * over the core price. Other subscriptions get a laddered swap. Runtime failures become
   * FxApiException with code fxapi.swapQuoteUnavailable.
   */
  public Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String tradingCurrency, double nearAmount, double farAmount)
    throws FxApiException
  {
    Date profilerToken = Profiler.getInstance().startTimer();

    if (isSpotOverridenWithTom()) {
      throw new FxApiException("Swap quote isn't available for NZDJPY after the value date rolling", "fxapi.swapQuoteUnavailable", new String[0]);
    }

    try
    {
      if (this.price.getRateComponents().getPriceConfig().isEfp()) {
        tradingCurrency = this.rateSubscription.getCcyPair().getBaseCcy().getCode();
      }

      nearAmount = roundAmount(nearAmount, tradingCurrency);
      farAmount = roundAmount(farAmount, tradingCurrency);

      MarketSide marketSide = BuySell.valueOf(buySell).getMarketSide(Ccy.createCcy(tradingCurrency), this.rateSubscription.getCcyPair());

      if (this.rateSubscription.getProduct() != Product.SWAP) {
        throw new RuntimeException("Swap quote is only available for SWAP subscription");
      }

      PriceQuote swapQuote;
      if (this.rateSubscription.isCustom())
      {
        if ((this.rateSubscription.getBuySell() != BuySell.BUY_AND_SELL) && (this.rateSubscription.getBuySell() != BuySell.valueOf(buySell)))
        {
          throw new IllegalArgumentException(new StringBuffer().append("buySell doesn't match custom subscription, buySell=").append(buySell).append(" subscription buySell=").append(this.rateSubscription.getBuySell()).toString());
        }

        if (!this.rateSubscription.getTenor().equals(Tenor.valueOf(nearTenor))) {
          throw new IllegalArgumentException(new StringBuffer().append("nearTenor doesn't match custom subscription, nearTenor").append(nearTenor).append(" subscription tenor=").append(this.rateSubscription.getTenor()).toString());
        }

        if (!this.rateSubscription.getFarTenor().equals(Tenor.valueOf(farTenor))) {
          throw new IllegalArgumentException(new StringBuffer().append("farTenor doesn't match custom subscription, farTenor").append(farTenor).append(" subscription farTenor=").append(this.rateSubscription.getFarTenor()).toString());
        }

        if (!this.rateSubscription.getTradingCurrency().equals(Ccy.createCcy(tradingCurrency)))
        {
          throw new IllegalArgumentException(new StringBuffer().append("tradingCurrency doesn't match custom subscription, tradingCurrency=").append(tradingCurrency).append(" subscription tradingCurrency=").append(this.rateSubscription.getTradingCurrency()).toString());
        }

        if (!Utilities.equals(this.rateSubscription.getAmount(), nearAmount)) {
          throw new IllegalArgumentException(new StringBuffer().append("nearAmount doesn't match custom subscription, amount=").append(nearAmount).append(" subscription amount=").append(this.rateSubscription.getAmount()).toString());
        }

        if (!Utilities.equals(this.rateSubscription.getFarAmount(), farAmount)) {
          throw new IllegalArgumentException(new StringBuffer().append("farAmount doesn't match custom subscription, farAmount=").append(farAmount).append(" subscription farAmount=").append(this.rateSubscription.getFarAmount()).toString());
        }

        swapQuote = createInterventionQuote(marketSide);
      } else {
        swapQuote = createLadderedQuote(nearTenor, farTenor, tradingCurrency, nearAmount, farAmount, marketSide, true);
      }

      // Checked after pricing because mnemonic tenors only become dates once the legs are
      // resolved. For example, near "1M" and far "1W" fail here.
      if (swapQuote.isNearDateNotBeforeFar()) {
        String errorText = new StringBuffer().append("Near date (").append(swapQuote.getNearDate()).append(") must be before the far date(").append(swapQuote.getFarDate()).append("),").append(" call arguments: buySell=").append(buySell).append(", tradingCurrency=").append(tradingCurrency).append(", nearTenor=").append(nearTenor).append(", farTenor=").append(farTenor).append(", nearAmount=").append(String.valueOf(nearAmount)).append(", farAmount=").append(String.valueOf(farAmount)).toString();

        throw new FxApiException(errorText, "server.nearDateBeforeFarDate", new String[0]);
      }

      quotesDetailsLog.info(new StringBuffer().append("getSwapQuote(").append(buySell).append(",").append(nearTenor).append(",").append(farTenor).append(",").append(tradingCurrency).append(",").append(nearAmount).append(",").append(farAmount).append("): ").append(swapQuote).toString());

      return swapQuote;
    }
    catch (RuntimeException e)
    {
      String[] arguments = { buySell, tradingCurrency, nearTenor, farTenor, String.valueOf(nearAmount), String.valueOf(farAmount) };

      String errorText = new StringBuffer().append("Swap quote isn't available for ").append(arguments[0]).append(", tradingCurrency=").append(arguments[1]).append(", nearTenor=").append(arguments[2]).append(", farTenor=").append(arguments[3]).append(", nearAmount=").append(arguments[4]).append(", farAmount=").append(arguments[5]).toString();

      throw new FxApiException(errorText, "fxapi.swapQuoteUnavailable", arguments, e);
    }finally {
      Profiler.getInstance().stopTimer("Pricing", "getSwapQuote", profilerToken);
    }
  }

  /**
   * The order matters. The amount is cut to available liquidity before spot and forward pricing,
   * so rates are priced for the amount that will be quoted. Holidays need the value dates set by
   * forward pricing. The zero-amount check runs after both can zero amounts or untradable sides.
   * Sales spreads and EFP charges are added last, on top of the priced rates.
   */
  protected PriceQuote createLadderedQuote(Price price, MarketSide marketSide)
  {
    adjustAmountsForLiquidityBreach(price, marketSide);

    SpotPricer spotPricer = (SpotPricer)Registry.getInstance().lookup("SpotPricer");
    spotPricer.price(price);

    FwdPricer fwdPricer = (FwdPricer)Registry.getInstance().lookup("FwdPricer");
    fwdPricer.price(price);

    checkHolidays(price);

    ensureZeroAmountIsUntradable(price, marketSide);

    SpotSalesSpreader spotSalesSpreader = (SpotSalesSpreader)Registry.getInstance().lookup("SpotSalesSpreader");
    spotSalesSpreader.applySpotSalesSpread(price);

    FwdSalesSpreader fwdSalesSpreader = (FwdSalesSpreader)Registry.getInstance().lookup("FwdSalesSpreader");
    fwdSalesSpreader.applyFwdSalesSpread(price);

    EfpCharger efpCharger = (EfpCharger)Registry.getInstance().lookup("EfpCharger");
    efpCharger.applyEfpCharges(price);

    if (!this.price.isTradable(marketSide)) {
      price.setTradable(false, marketSide);
    }
    return new PriceQuote(price, marketSide, this.guard, this.rateSubscription, this.id);
  }

  /**
   * Available liquidity in the price's amount currency. Spot uses spot liquidity. An outright uses
   * the smaller of spot liquidity and forward liquidity at its value date. Swap reads forward
   * liquidity only, and any other product throws.
   */
  private double getAvailableLiquidity(Price price, MarketSide marketSide) {
    double availableLiquidity;
    if (price.getProduct() == Product.SPOT)
      availableLiquidity = price.getSpotLiquidity().getLiquidityAvailable(marketSide);
    else if (price.getProduct() == Product.OUTRIGHT) {
      availableLiquidity = Math.min(price.getSpotLiquidity().getLiquidityAvailable(marketSide), price.getFwdLiquidity().getLiquidityAvailable(marketSide, price.getOutrightLeg().getValueDate()));
    }
    else {
      if (price.getProduct() == Product.SWAP)
      {
        availableLiquidity = price.getFwdLiquidity().getLiquidityAvailable(marketSide, price.getOutrightLeg().getValueDate());
      }
      else throw new RuntimeException(new StringBuffer().append("Unknown product: ").append(price.getProduct()).toString()); 
    }

    return convertLiquidityToAmountCurrency(availableLiquidity, price.getCcyPair(), price.getAmountCcy());
  }

  /**
   * For spot and outright, when the amount exceeds available liquidity on the requested side: with
   * partial quotes allowed the amount is cut to what is available. Otherwise it is set to 0, and
   * the price stays tradable only if the original amount fits the opposite side. For example,
   * 5,000,000 against bid 3,000,000 and ask 10,000,000 becomes 3,000,000 when partial quotes are
   * allowed and 0 when they are not. A zero amount is later made untradable on the requested side
   * by ensureZeroAmountIsUntradable.
   */
  protected void adjustAmountsForLiquidityBreach(Price price, MarketSide marketSide)
  {
    if (!price.isValid()) {
      return;
    }

    FxApiProperties props = (FxApiProperties)Registry.getInstance().lookup("fxapi/FxApiProperties");

    boolean tradable = true;

    Product product = price.getProduct();
    if ((product == Product.SPOT) || (product == Product.OUTRIGHT))
    {
      double amount = product == Product.SPOT ? price.getSpotLeg().getAmount() : price.getOutrightLeg().getAmount();
      double availableLiquidity = getAvailableLiquidity(price, marketSide);

      if (Utilities.compare(amount, availableLiquidity) > 0)
      {
        double newAmount = availableLiquidity;

        if (!props.isAllowPartialQuotes()) {
          newAmount = 0.0D;
          double oppositeSideLiquidity = getAvailableLiquidity(price, marketSide.invert());
          tradable = Utilities.compare(amount, oppositeSideLiquidity) <= 0;
        }

        // The spot leg is updated for outrights too, so both legs of an outright carry the same
        // reduced amount.
        price.getSpotLeg().setAmount(newAmount);
        if (product == Product.OUTRIGHT)
          price.getOutrightLeg().setAmount(newAmount);
      }
    } else {
      // For swaps the usage services decide. If either spot or forward usage fails on this side,
      // all three leg amounts go to 0. Tradability then depends on both usages succeeding on the
      // opposite side.
      SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage)Registry.getInstance().lookup("SpotLiquidityUsage");
      FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage)Registry.getInstance().lookup("FwdLiquidityUsage");
      if ((!fwdLiquidityUsage.canUseLiquidity(price, marketSide)) || (!spotLiquidityUsage.canUseLiquidity(price, marketSide)))
      {
        tradable = (spotLiquidityUsage.canUseLiquidity(price, marketSide.invert())) && (fwdLiquidityUsage.canUseLiquidity(price, marketSide.invert()));
        price.getSpotLeg().setAmount(0.0D);
        price.getNearSwapLeg().setAmount(0.0D);
        price.getFarSwapLeg().setAmount(0.0D);
      }
    }

    // Only reached when the opposite side cannot absorb the amount either. Both sides are then
    // closed and the price is marked invalid.
    if (!tradable) {
      price.setTradable(false, MarketSide.BID);
      price.setTradable(false, MarketSide.ASK);
      price.setInvalid("Amount greater then available liquidity");
    }
  }

  /**
   * Computed from the core price on first use and reused afterwards. The field is not
   * synchronized, so concurrent first calls may each compute it.
   */
  private double getMidSpot()
  {
    if (Double.isNaN(this.midSpot)) {
      SpotPricer spotPrice = (SpotPricer)Registry.getInstance().lookup("SpotPricer");
      this.midSpot = spotPrice.getMidSpotForCorePrice(this.price);
    }
    return this.midSpot;
  }

  /**
   * Liquidity is held in base-currency units. A base trading currency gets it unchanged. A quoted
   * trading currency gets it multiplied by the mid spot and rounded down to the currency's amount
   * decimals. For example, 2,000,000 at mid 1.25 gives 2,500,000.00.
   */
  private double convertLiquidityToAmountCurrency(double liquidity, CcyPair ccyPair, Ccy amountCcy)
  {
    if (ccyPair.getBaseCcy().equals(amountCcy)) {
      return liquidity;
    }
    double spot = getMidSpot();
    return Utilities.roundDown(liquidity * spot, getCurrencyDecimals(amountCcy.getCode()));
  }

  /**
   * Only the given side is marked untradable, and invalid prices are skipped. Amounts are read
   * from the spot leg, the outright leg, or the smaller swap leg, and any other product leaves the
   * amount at 0.
   */
  protected void ensureZeroAmountIsUntradable(Price price, MarketSide marketSide)
  {
    if (!price.isValid()) {
      return;
    }

    double amount = 0.0D;
    if (price.getProduct() == Product.SPOT)
      amount = price.getSpotLeg().getAmount();
    else if (price.getProduct() == Product.OUTRIGHT)
      amount = price.getOutrightLeg().getAmount();
    else if (price.getProduct() == Product.SWAP) {
      amount = Math.min(price.getNearSwapLeg().getAmount(), price.getFarSwapLeg().getAmount());
    }
    // Floored at the currency's amount decimals. Any amount
    // below one smallest unit counts as zero; for example, 0.004 at 2 decimals becomes 0.00. A
    // swap uses the smaller of its two legs.
    boolean isZeroAmount = new BigDecimal(amount).setScale(price.getAmountDecimals(price.getAmountCcy()), BigDecimal.ROUND_FLOOR).signum() == 0;

    if (isZeroAmount)
      price.setTradable(false, marketSide);
  }

  /**
   * Synchronized, so cache lookups and fills for this instance run one at a time. The trading
   * currency must be one of the pair's two currencies and buySell must be "B" or "S". A cached
   * array for the tenor is returned as is, otherwise one is calculated and cached.
   */
  public synchronized Quote[] getPriceRungs(String buySell, String tenor, String tradingCurrency)
    throws FxApiException
  {
    Date profilerToken = Profiler.getInstance().startTimer();
    try {
      boolean inbase;
      if (this.price.getCcyPair().getBaseCcy().getCode().equals(tradingCurrency)) {
        inbase = true;
      } else {
        if (this.price.getCcyPair().getQuotedCcy().getCode().equals(tradingCurrency))
        {
          inbase = false;
        }
        else {
          throw new FxApiException(new StringBuffer().append("Invalid value for tradingCurrency ").append(tradingCurrency).append(".").toString(), "server.ladderPointsNotAvailable", new String[0]);
        }

      }

      Map ladderPointsByTenor = null;
      if (buySell.equals("B"))
      {
        if (inbase)
          ladderPointsByTenor = this.buyBaseLadderPointsByTenor;
        else
          ladderPointsByTenor = this.buyQuotedLadderPointsByTenor;
      }
      else if (buySell.equals("S"))
      {
        if (inbase)
          ladderPointsByTenor = this.sellBaseLadderPointsByTenor;
        else
          ladderPointsByTenor = this.sellQuotedLadderPointsByTenor;
      }
      else {
        throw new FxApiException(new StringBuffer().append("Invalid value for buySell + ").append(buySell).append(".").toString(), "server.ladderPointsNotAvailable", new String[0]);
      }

      Quote[] presentedLadderPoints = (Quote[])ladderPointsByTenor.get(tenor);
      if (presentedLadderPoints == null)
      {
        presentedLadderPoints = calculateLadderPoints(buySell, tenor, tradingCurrency);
      }
      for (int i = 0; i < presentedLadderPoints.length; i++) {
        Quote ladderPoint = presentedLadderPoints[i];
        quotesDetailsLog.info(new StringBuffer().append("getPriceRungs(").append(buySell).append(",").append(tenor).append(",").append(tradingCurrency).append(") [").append(i).append("] : ").append(ladderPoint).toString());
      }

      return presentedLadderPoints;
    }
    finally {
      Profiler.getInstance().stopTimer("Pricing", "getPriceRungs", profilerToken);
    }
  }

  /**
   * Custom and swap subscriptions have no ladders. A price stack, when present, supplies the
   * amounts directly. Otherwise only major pairs are laddered, using the active sub-ladder for the
   * client's trader spread. Each side's list starts at amount 0, then adds one quote per rung that
   * lies strictly between the minimum limit and the side's maximum, and ends at the maximum. Both
   * sides are cached, and the requested side is returned.
   */
  private Quote[] calculateLadderPoints(String buySell, String tenor, String tradingCurrency)
    throws FxApiException
  {
    if (this.rateSubscription.isCustom()) {
      throw new FxApiException("Ladder points are not supported for custom subscribtions.", "server.ladderPointsNotAvailable", new String[0]);
    }

    if (this.rateSubscription.getProduct() == Product.SWAP) {
      throw new FxApiException("Ladder points are not supported for swap subscribtions.", "server.ladderPointsNotAvailable", new String[0]);
    }

    if (this.price.getPriceStack() != null) {
      return getLadderPointsFromPriceStack(buySell, tenor, tradingCurrency);
    }

    PriceConfig config = this.price.getRateComponents().getPriceConfig(this.price.getCcyPair());

    if (!config.isMajor()) {
      throw new FxApiException(new StringBuffer().append("Ladder points are not available for ").append(getCurrencyPair()).toString(), "server.ladderPointsNotAvailable", new String[0]);
    }

    boolean tradingCurrencyInBase = tradingCurrency.equals(this.price.getCcyPair().getBaseCcy().getCode());

    SpotTraderSpreadRepository spreadRepository = (SpotTraderSpreadRepository)Registry.getInstance().lookup("SpotTraderSpreadRepository");

    SpotTraderSpread traderSpread = spreadRepository.findSpotTraderSpreadByClientPk(this.price.getClientPK());

    Ccy tradingCcy = Ccy.createCcy(tradingCurrency);
    // Minimum limit: one tenth of the smallest currency unit, so 2 amount decimals give 0.001.
    double minTradingLimit = Math.pow(10.0D, -(config.getAmountDecimals(tradingCcy) + 1));
    // The duplicate-rate tolerance: one tenth of the last price decimal.
    // For example, 4 spot decimals gives 0.00001.
    double duplicateRateTolerance = Math.pow(10.0D, -((isSpot(tenor) ? this.price.getSpotDecimals() : this.price.getOutrightPriceDecimals()) + 1));

    // Rung limits are in base units, so for a quoted trading currency they are scaled by the mid
    // spot.
    double nearRate = tradingCurrencyInBase ? 1.0D : getMidSpot();

    double sellMax = getMaxTradable("S", tenor, tradingCurrency);

    double buyMax = getMaxTradable("B", tenor, tradingCurrency);

    // Spot liquidity already used on each side, converted into the trading currency with the same
    // near rate.
    double usedLiquidityAmountTradingCcySell = this.price.getSpotLiquidity().getLiquidityUsed(BuySell.SELL.getMarketSide(tradingCcy, this.price.getCcyPair())) * nearRate;

    double usedLiquidityAmountTradingCcyBuy = this.price.getSpotLiquidity().getLiquidityUsed(BuySell.BUY.getMarketSide(tradingCcy, this.price.getCcyPair())) * nearRate;

    SubLadder ladder = config.getCcyConfig().getLadder(traderSpread.getLadderName(this.rateSubscription.getCcyPair())).getActiveSubLadder();

    LinkedList sellQuotes = new LinkedList();
    LinkedList buyQuotes = new LinkedList();

    sellQuotes.add(getQuote("S", tenor, tradingCurrency, 0.0D));
    buyQuotes.add(getQuote("B", tenor, tradingCurrency, 0.0D));

    // When either side has used liquidity at or above the minimum, each rung on both sides is
    // lowered by twice that side's used amount. For example, rung 1,000,000 with 100,000 used on
    // the sell side gives a sell amount of 800,000. Rungs that end at or below the minimum are
    // dropped.
    if (!((usedLiquidityAmountTradingCcySell < minTradingLimit) && (usedLiquidityAmountTradingCcyBuy < minTradingLimit)))
    {
      for (int i = 0; i < ladder.getRungCount(); i++) {
        double amount = ladder.getRung(i).getMaxTradingLimit() * nearRate;

        double amountBuy = amount - usedLiquidityAmountTradingCcyBuy * 2.0D;
        amount = amount - usedLiquidityAmountTradingCcySell * 2.0D;

        // The amount plus the minimum must stay below the side's maximum, so a rung equal to the
        // maximum is not added twice. The maximum itself is appended after the loop.
        if ((amount > minTradingLimit) && (amount + minTradingLimit < sellMax)) {
          sellQuotes.add(getQuote("S", tenor, tradingCurrency, amount));
        }
        if ((amountBuy > minTradingLimit) && (amountBuy + minTradingLimit < buyMax)) {
          buyQuotes.add(getQuote("B", tenor, tradingCurrency, amountBuy));
        }

      }

    }
    else
    {
      for (int i = 0; i < ladder.getRungCount(); i++) {
        double amount = ladder.getRung(i).getMaxTradingLimit() * nearRate;

        if (amount + minTradingLimit < sellMax) {
          sellQuotes.add(getQuote("S", tenor, tradingCurrency, amount));
        }
        if (amount + minTradingLimit < buyMax) {
          buyQuotes.add(getQuote("B", tenor, tradingCurrency, amount));
        }
      }

    }

    sellQuotes.add(getQuote("S", tenor, tradingCurrency, sellMax));
    buyQuotes.add(getQuote("B", tenor, tradingCurrency, buyMax));

    // Removing duplicates after the endpoints are added keeps the zero-amount and maximum quotes
    // at the ends.
    removeDuplicates(sellQuotes, duplicateRateTolerance);
    removeDuplicates(buyQuotes, duplicateRateTolerance);

    Quote[] sells = (Quote[])sellQuotes.toArray(new Quote[sellQuotes.size()]);

    Quote[] buys = (Quote[])buyQuotes.toArray(new Quote[buyQuotes.size()]);

    if (tradingCurrencyInBase) {
      this.sellBaseLadderPointsByTenor.put(tenor, sells);
      this.buyBaseLadderPointsByTenor.put(tenor, buys);
    } else {
      this.sellQuotedLadderPointsByTenor.put(tenor, sells);
      this.buyQuotedLadderPointsByTenor.put(tenor, buys);
    }

    return buySell.equals("B") ? buys : sells;
  }

  /**
   * Both sides use the stack's bid amounts, one quote per amount per side. The cache map is chosen
   * by whether the pair code starts with the trading currency; for example "EURUSD" with "EUR"
   * fills the base maps.
   */
  private Quote[] getLadderPointsFromPriceStack(String buySell, String tenor, String tradingCurrency)
    throws FxApiException
  {
    PriceStack stack = this.price.getPriceStack();

    LinkedList sellQuotes = new LinkedList();
    LinkedList buyQuotes = new LinkedList();
    for (int i = 0; i < stack.getBidAmounts().length; i++) {
      double amount = stack.getBidAmounts()[i];
      buyQuotes.add(getQuote("B", tenor, tradingCurrency, amount));

      sellQuotes.add(getQuote("S", tenor, tradingCurrency, amount));
    }

    Quote[] sells = (Quote[])sellQuotes.toArray(new Quote[sellQuotes.size()]);

    Quote[] buys = (Quote[])buyQuotes.toArray(new Quote[buyQuotes.size()]);

    if (stack.getCcyPair().getCode().startsWith(tradingCurrency)) {
      this.sellBaseLadderPointsByTenor.put(tenor, sells);
      this.buyBaseLadderPointsByTenor.put(tenor, buys);
    } else {
      this.sellQuotedLadderPointsByTenor.put(tenor, sells);
      this.buyQuotedLadderPointsByTenor.put(tenor, buys);
    }

    return buySell.equals("B") ? buys : sells;
  }

  /**
   * Walks a sliding window of three consecutive near rates. When both neighbouring gaps are below
   * epsilon, the middle quote is removed. The cursor is stepped back twice to remove it and then
   * forward once to continue after the third quote. The window's older rates are not advanced
   * after a removal. For example, rates 1.100000, 1.100001, 1.100002 and 1.2 with epsilon 0.00001
   * keep the first, third and fourth. Lists shorter than three are left unchanged.
   */
  private void removeDuplicates(LinkedList quotes, double epsilon)
  {
    if (quotes.size() < 3) {
      return;
    }
    ListIterator iter = quotes.listIterator();

    double prevPrice2 = ((Quote)iter.next()).getNearRate();
    double prevPrice1 = ((Quote)iter.next()).getNearRate();
    double price;
    while (iter.hasNext()) {
      price = ((Quote)iter.next()).getNearRate();
      if ((Math.abs(prevPrice2 - prevPrice1) < epsilon) && (Math.abs(prevPrice1 - price) < epsilon))
      {
        iter.previous();
        iter.previous();
        iter.remove();
        iter.next();
      }
      else {
        prevPrice2 = prevPrice1;
        prevPrice1 = price;
      }
    }
  }

  /**
   * Custom subscriptions are quoted over the core price itself, with no repricing, liquidity
   * adjustment or spreads.
   */
  private PriceQuote createInterventionQuote(MarketSide marketSide)
  {
    return new PriceQuote(this.price, marketSide, this.guard, this.rateSubscription, this.id);
  }

  public String getSubscriptionId()
  {
    return this.rateSubscription.getId();
  }

  public String getId()
  {
    return this.id;
  }

  public int getCurrencyDecimals(String tradingCurrency)
  {
    return this.price.getRateComponents().getPriceConfig().getAmountDecimals(Ccy.createCcy(tradingCurrency));
  }

  public int getForwardPointsDecimals()
  {
    return this.price.getFwdPointsDecimals();
  }

  public int getForwardPointsTickSize()
  {
    return this.price.getFwdTickSize();
  }

  public int getOutrightPriceDecimals()
  {
    return this.price.getOutrightPriceDecimals();
  }

  public double getOutrightPriceRounding()
  {
    return this.price.getOutrightRounding();
  }

  public int getSpotPriceDecimals()
  {
    return this.price.getSpotDecimals();
  }

  public int getSpotTickSize()
  {
    return this.price.getSpotTicksize();
  }

  public double getSpotPriceRounding()
  {
    return this.price.getSpotRounding();
  }

  /**
   * Falls back to an empty id when there is no price or no quote set.
   */
  public String getQuteSetId()
  {
    if ((this.price == null) || (this.price.getQuoteSet() == null)) {
      return "";
    }
    return this.price.getQuoteSet().getId();
  }

  public String getSpotReflexId() {
    if (this.price == null) {
      throw new RuntimeException("price == null");
    }
    // The id is built from the core price's rate components, and a null price is rejected first.
    return new ReflexIdBuilder().buildId(this.price.getRateComponents());
  }

  public String toString() {
    Stringifier s = new Stringifier(this);
    s.add("id", this.id);
    s.add("subscriptionId", getSubscriptionId());
    s.add("quoteSetId", getQuteSetId());
    s.add("spotPriceDecimals", getSpotPriceDecimals());
    s.add("spotTicksize", getSpotTickSize());
    s.add("fwdPointsDecimals", getForwardPointsDecimals());
    s.add("fwdPointsTickSize", getForwardPointsTickSize());
    s.add("outrightPriceDecimals", getOutrightPriceDecimals());

    // The override tenor appears only for the one client that can have an override.
    if (this.price.getClientPK().getClientId().equals("TS4206470")) {
      s.add("spotOverridenWithTom", isSpotOverridenWithTom() ? getOverridenSpotTenor() : "no");
    }

    s.add("guard", this.guard);

    s.add("type", this.rateSubscription.isCustom() ? "custom" : "regular");
    return s.toString();
  }

  /**
   * Writes three intervals in milliseconds: construction to beforeFullPricing, beforeFullPricing
   * to afterFullPricing, and afterFullPricing to createdTime. It also writes the base spot rate
   * and shade ids, plus the quote set id for non-spot products.
   */
  public void logTimestamps(long beforeFullPricing, long afterFullPricing, long createdTime)
  {
    String createdTimeFormatted = null;
    synchronized (DATE_FORMAT) {
      createdTimeFormatted = DATE_FORMAT.format(new Date(this.createdTimeStamp));
    }

    String baseRateStr = null;
    if ((this.price.getRateComponents() != null) && (this.price.getRateComponents().getBaseSpotRate() != null))
    {
      baseRateStr = this.price.getRateComponents().getBaseSpotRate().getUniqueId();
    }

    String shadeStr = null;
    if ((this.price.getRateComponents() != null) && (this.price.getRateComponents().getShade() != null))
    {
      shadeStr = this.price.getRateComponents().getShade().getUniqueId();
    }

    String qs = null;
    if ((this.price.getProduct() != Product.SPOT) && (this.price.getQuoteSet() != null)) {
      qs = this.price.getQuoteSet().getId();
    }

    quotesLog.info(new StringBuffer().append("PriceQuotes[id=").append(this.id).append(",").append(createdTimeFormatted).append("|").append(beforeFullPricing - this.createdTimeStamp).append("|").append(afterFullPricing - beforeFullPricing).append("|").append(createdTime - afterFullPricing).append("|bsr=").append(baseRateStr).append(",sh=").append(shadeStr).append(qs != null ? new StringBuffer().append(",qs=").append(qs).toString() : "").append("]").toString());
  }

  private FinDate getNzdJpySpot()
  {
    return ((HolidayRepository)Registry.getInstance().lookup("HolidayRepository")).getNzdJpySpot();
  }

  /**
   * Applies only to NZDJPY. When the configured spot date differs from the date the
   * HolidayRepository returns for NZDJPY spot, that date is stored as an ISO-8601 tenor string.
   * Quotes and max-tradable calls then use it in place of spot.
   */
  private void checkNzdJpySpot(RateSubscription subscription, Price p)
  {
    if (!subscription.getCcyPair().equals(CcyPair.createCcyPair("NZDJPY")))
      return;
    if (p.getRateComponents().getPriceConfig().getSpotDate()
      .equals(getNzdJpySpot()))
    {
      return;
    }

    this.spotOverridenWithTom = true;
    this.overridenSpotTenor = FxApiUtilities.finDateToIso8601(getNzdJpySpot());

    log.info(new StringBuffer().append("Overriding spot ").append(p.getRateComponents().getPriceConfig().getSpotDate()).append(" with tenor ").append(this.overridenSpotTenor).append(" for quotes ").append(this.id).toString());
  }

  /**
   * True only when an override was recorded and the price belongs to the one hard-coded client.
   * Both conditions are checked on every call.
   */
  public boolean isSpotOverridenWithTom()
  {
    if ((this.spotOverridenWithTom) && (this.price.getClientPK().getClientId().equals("TS4206470")))
    {
      return true;
    }
    return false;
  }

  public String getOverridenSpotTenor() {
    return this.overridenSpotTenor;
  }

  /**
   * Inner class, so diff can call the enclosing isSpot with the subscription's currency pair. It
   * records the request that produced the saved PriceQuote.
   */
  private class SavedQuote {
    private static final int EQUALS = 0;
    private static final int DIFFERENT_TENOR = 1;
    private static final int DIFFERENT_SIDE = 2;
    private static final int DIFFERENT = -1;
    private PriceQuote priceQuote;
    public final String tenor;
    public final String tradingCurrency;
    public final double amount;
    public final MarketSide marketSide;
    /**
     * Holds the copyLiquidity flag of the request. Both requests must have it true for any reuse.
     */
    public final boolean overrideLiquidity;

    public SavedQuote(String tenor, String tradingCurrency, double amount, MarketSide marketSide, boolean overrideLiquidity)
    {
      this.tenor = tenor;
      this.tradingCurrency = tradingCurrency;
      this.amount = amount;
      this.marketSide = marketSide;
      this.overrideLiquidity = overrideLiquidity;
    }

    public PriceQuote getPriceQuote() {
      return this.priceQuote;
    }

    public void setPriceQuote(PriceQuote priceQuote) {
      this.priceQuote = priceQuote;
    }

    /**
     * Classifies how a new request relates to the saved one. It returns DIFFERENT (rebuild) when
     * the trading currency, the exact amount or the spot/non-spot kind differs, or when either
     * request was made without copying liquidity. Otherwise it returns DIFFERENT_TENOR when the
     * tenor string differs, DIFFERENT_SIDE when only the side differs, and EQUALS when the two are
     * identical. The tenor is checked before the side, so a request differing in both gets
     * DIFFERENT_TENOR.
     */
    public int diff(PriceQuotes.SavedQuote other)
    {
      if ((!this.tradingCurrency.equals(other.tradingCurrency)) || (this.amount != other.amount) || (PriceQuotes.this.isSpot(this.tenor) != PriceQuotes.this.isSpot(other.tenor)) || (!this.overrideLiquidity) || (!other.overrideLiquidity))
      {
        return DIFFERENT;
      }return !this.tenor.equals(other.tenor) ? DIFFERENT_TENOR : !this.marketSide.equals(other.marketSide) ? DIFFERENT_SIDE : EQUALS;
    }
  }
}
