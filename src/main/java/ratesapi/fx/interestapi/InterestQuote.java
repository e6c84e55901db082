/*
 * Represents one rung of an interest-depth spot quote for a single market side and trading
 * currency, and books client trades against it. Rates and amounts are read from the rung and the
 * parent InterestQuotes, then rounded to the quotes' spot and currency decimals. Every trade entry
 * point funnels into the private trade method, which checks tradability, permission, rate and
 * amount in turn, then builds a TradeRequestParameter with a bank Price and hands it to the
 * registry's TradeBooker. Any rejection becomes a FailedTradeResult that is also reported to the
 * ClientTradeRejectReporter. Services are looked up from the Registry on each call rather than
 * held.
 */
package ratesapi.fx.interestapi;

import com.db.abfx.cash.client.service.permissionchecker.ClientPermissionChecker;
import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.interestapi.CcyPairInterestConfig;
import com.db.abfx.cash.common.domain.interestapi.ClientInterestConfig;
import com.db.abfx.cash.common.domain.interestapi.InterestApiRung;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.service.interestapi.ClientInterestConfigRepository;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.quote.InterestConfigRepository;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.exception.ExceptionType;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;
import com.db.tradingplus.common.util.Utilities;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FailedTradeResult;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.TradeGuard;
import ratesapi.fx.common.domain.TradeRequestParameter;
import ratesapi.fx.common.services.idgenerator.IdGenerator;
import ratesapi.fx.common.services.serverreporter.ClientTradeRejectReporter;
import ratesapi.fx.common.services.tradebooker.TradeBooker;

/**
 * InterestQuote is single leg of Quotes with interest depth pricing. 
 * There can be multiple levels of pricing. One quote will have multiple legs - all with different pricing. 
 * Rung numbers are used for distinguishing different pricing levels.
 */
public class InterestQuote implements Quote {

    private static final Log log = LogFactory.getLog(InterestQuote.class);

    /**
     * Built in the constructor as pair, side, product and a generated id joined by dashes, and
     * sent as the client quote id on each trade request.
     */
    private String id;
    /**
     * Parent quote set shared with the other rungs; it supplies the interest stack, decimals, tick
     * sizes, value date and the spot rate and shade ids.
     */
    private InterestQuotes quotes;
    private RateSubscription rateSubscription;
    private Ccy ccy;
    private CcyPair ccyPair;
    private MarketSide marketSide;
	private PriceRounder priceRounder;
	/**
	 * True when the rung number is negative; it switches getAmount to the settable amount field
	 * and the liquidity limit to the whole-stack value.
	 */
	private boolean interpolated;
	private InterestApiRung interestApiRung;
	/**
	 * Only read for interpolated rungs; it stays 0 until setAmount is called.
	 */
	private double amount;
	private int rungNumber;
	private final TradeGuard guard;
	
	

    /**
     * @param rungNumber Rung number, non-negative for standard rungs, negative number for interpolated rungs
     */
    public InterestQuote(InterestApiRung interestApiRung, int rungNumber, Ccy ccy, MarketSide marketSide,
                         RateSubscription rateSubscription, InterestQuotes quotes, TradeGuard guard) {
        // Only spot subscriptions are accepted, so the rest of the class builds a single spot leg
        // and leaves the far-leg values empty or zero.
        if (rateSubscription.getProduct() != Product.SPOT) {
            throw new IllegalArgumentException(rateSubscription.getProduct().getName() + " is not supported");
        }
        final IdGenerator gen = (IdGenerator) Registry.getInstance().lookup("IdGenerator");
        priceRounder = (PriceRounder) Registry.getInstance().lookup("PriceRounder");
        this.interestApiRung = interestApiRung;
        this.rungNumber = rungNumber;
        this.marketSide = marketSide;
        this.id = rateSubscription.getCcyPair() + "-" + marketSide + "-"+ rateSubscription.getProduct() + "-"+gen.generateId();
        this.rateSubscription = rateSubscription;
        this.quotes = quotes;
        this.ccy = ccy;
        this.ccyPair = CcyPair.createCcyPair(quotes.getCurrencyPair());
        this.interpolated = rungNumber < 0;
        this.guard = guard;
    }


    public InterestQuotes getInterestQuotes() {
        return quotes;
    }

    public String getId() {
        return id;
    }

    public boolean isSpot() {
        return rateSubscription.getProduct().equals(Product.SPOT);
    }

    public boolean isOutright() {
        return rateSubscription.getProduct().equals(Product.OUTRIGHT);
    }

    public boolean isSwap() {
        return rateSubscription.getProduct().equals(Product.SWAP);
    }

    public boolean isValid() {
        return quotes.getInterestStack().isValid();
    }

    /**
     * Returns the currency pair
     */
    public String getCurrencyPair() {
        return quotes.getCurrencyPair();
    }

    /**
     * The buy/sell direction is derived from the market side together with which currency of the
     * pair is traded.
     */
    public String getBuySell() {
        return BuySell.valueOf(marketSide, ccy, ccyPair).getName();
    }

    public boolean isTradable() {
    	 // The stack must be valid and tradeable before the rung's own flag for this quote's side
    	 // is consulted.
    	 if (!isValid() || !quotes.getInterestStack().isTradeable()) {
             return false;
         }
        return marketSide == MarketSide.BID ? interestApiRung.isBidTradable() : interestApiRung.isAskTradable();
        
    }

    public String getTradingCurrency() {
        return ccy.getCode();

    }

    public double getSpotRate() {
        return getSpotRate(marketSide);
    }

    public double getSpotRate(MarketSide side) {
        if(side == MarketSide.BID) {
            // Both sides round the rung's raw rate with the TICKS entry selected by the quotes'
            // spot price decimals, so every caller sees the same rounded rate.
            return priceRounder.round(interestApiRung.getBidRate(), PriceRounder.TICKS[quotes.getSpotPriceDecimals()]);
        } else {
            return priceRounder.round(interestApiRung.getAskRate(), PriceRounder.TICKS[quotes.getSpotPriceDecimals()]);
        }
    }

    public String getSpotDate() {
        return getNearDate();
    }

    public String getNearTenor() {
         return rateSubscription.getTenor().getMnemonic();
    }

    public String getNearDate() {
        // A missing value date yields an empty string rather than null.
        if (quotes.getValueDate() != null) {
            return FxApiUtilities.finDateToIso8601(quotes.getValueDate());
        }
        return "";
    }

    public double getNearRate() {
        return getSpotRate();
    }

    public double getNearForwardPoints() {
        return 0.0;
    }

    public double getNearAmount() {
        return getAmount(marketSide);
    }

    /**
     * The far-leg and points values are fixed at empty or zero because the quote carries only a
     * spot leg.
     */
    public String getFarTenor() {
        return "";
    }

    public String getFarDate() {
        return "";
    }

    public double getFarRate() {
        return 0.0;
    }

    public double getFarAmount() {
        return 0.0;
    }

    public double getFarForwardPoints() {
        return 0.0;
    }

    public double getSwapPoints() {
        return 0.0;
    }

    /**
     * Trades the full near amount at the current rounded market rate, with no on-behalf party and
     * no client-rate override.
     */
    public TradeResult trade(String reference) {
        return trade(getNearAmount(), getSpotRate(), reference, "", false);
    }

    public TradeResult tradeOnBehalf(String reference, String onBehalfOf) {
        log.info("Excecuting trade "+reference+"  on behalf of "+onBehalfOf);
        return trade(getNearAmount(), getSpotRate(), reference, onBehalfOf, false);
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Checks run in a fixed order and the first failure returns: tradability, client permission,
     * the overridden rate if any, amount decimals, available amount, then positivity; only a
     * request that passes all of them reaches the booker.
     */
    private TradeResult trade(double amount, double rate, String reference, String onBehalfOf,
                              boolean overrideRate) {
        log.info("Trading on Quote: " + toString() + " at " + rate + " rate for " + amount + ccy + " amount ");
        if (!isTradable()) {
            return createTradingDisabledResult(reference, "Quote is not tradable (for client reference " + reference + ")");
        }
        final ClientPermissionChecker checker = (ClientPermissionChecker)
                Registry.getInstance().lookup("ClientPermissionChecker");
        // Permission is checked per rate subscription on every trade, so it can change between
        // quoting and trading.
        if (!checker.isTradingAllowed(rateSubscription)) {
            return createTradingDisabledResult(reference, "There is no trading permission (for client reference " + reference + ")");
        }
        boolean clientRateDiffers = false;
        // Without an override the rate is the quote's own rounded rate, so the decimal and market
        // comparisons are skipped.
        if (overrideRate) { // use client rate
            // validating client supplied rate according to the spot price decimals
            if (!Utilities.checkAmtDec(rate, quotes.getSpotPriceDecimals())) {
                return createFailedTradeResult(new FormattedException(ExceptionType.BUSINESS_NORMAL,
                        "To many decimals in overridden rate. Expected " + quotes.getSpotPriceDecimals() + " decimals",
                        "INVALID RATE", new String[0]), reference);
            }
            // Rejects rates adverse to the market rate, comparing with 2 decimal places more precision
            // than the spot price decimals.
            final int rateComparison = Utilities.compare(rate, getNearRate(), quotes.getSpotPriceDecimals() + 2);
            // For example, with 4 spot decimals the rates are compared at 6; on the BID side a
            // positive comparison is rejected and on the ASK side a negative one, while a
            // difference in the other direction is accepted and flagged.
            if (rateComparison != 0) {
                //in this case the suplied client rate differs fro the market rate
                if ((marketSide == MarketSide.BID && rateComparison > 0)
                        || (marketSide == MarketSide.ASK && rateComparison < 0)) {
                    return createFailedTradeResult(
                            new FormattedException(ExceptionType.BUSINESS_NORMAL,
                                    "Rate validation failed : Client supplied " + marketSide + " rate (" + rate + " ) for "
                                            + ccyPair + " is not market rate (" + getNearRate() + ")", "INVALID RATE",
                                    new String[0]),
                            reference);
                }
                // The flag later makes the bank price record the client's rate as overridden on
                // this side.
                clientRateDiffers = true;
            }
        }
        // The amount must already fit the traded currency's decimals; with 2 decimals, 100.005 is
        // rejected here rather than rounded.
        final int currencyDecimals = quotes.getCurrencyDecimals(ccy.getCode());
        if (!Utilities.checkAmtDec(amount, currencyDecimals)) {
            return createFailedTradeResult(new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "Too much decimals in partial fill amount. Expected " + currencyDecimals + " amount decimals",
                    "INVALID AMOUNT", new String[0]), reference);
        }
        // rounding the supplied amount according to the currency decimals
        amount = priceRounder.round(amount, PriceRounder.TICKS[quotes.getCurrencyDecimals(ccy.getCode())]);
        // The requested amount may not exceed the near amount; for an interpolated rung that is
        // the settable amount, so an unset amount of 0 makes every positive request fail here as
        // insufficient liquidity.
        if (Utilities.compare(amount, getNearAmount(), currencyDecimals) > 0) {
            return createFailedTradeResult(new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "Not enough liquidity for Client " + quotes.getClientPK().getClientId(), "INSUFFICIENT LIQUIDITY",
                    new String[0]), reference);
        }
        // Zero or negative amounts pass the liquidity check, so they are rejected here as not
        // positive.
        if (Utilities.compare(amount, 0.0, currencyDecimals) <= 0) {
            return createFailedTradeResult(new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "Amount is not positive", "INVALID AMOUNT", new String[0]), reference);
        }
        // The request carries the possibly client-supplied rate as both spot rate and rate.
        final TradeRequestParameter param = createTradeRequestParameter(amount, rate, reference, onBehalfOf, clientRateDiffers);

        final TradeBooker tradeBooker = (TradeBooker) Registry.getInstance().lookup("TradeBooker");
        return tradeBooker.bookTrade(param);
    }

    private TradeResult createTradingDisabledResult(String reference, String s) {
        final String[] references = {reference};
        return createFailedTradeResult(new FormattedException(ExceptionType.BUSINESS_NORMAL, s,
                "TRADING DISABLED", references), reference);
    }

    /**
     * Every rejection is registered with the reject reporter before it is returned, so callers get
     * the same object that was reported.
     */
    private TradeResult createFailedTradeResult(FormattedException ex, String reference) {
        final FailedTradeResult result = new FailedTradeResult(2, rateSubscription.getCcyPair().getCode(),
                rateSubscription.getProduct(), ex, reference);
        final ClientTradeRejectReporter tradeRejectReporter = (ClientTradeRejectReporter)
                Registry.getInstance().lookup("ClientTradeRejectReporter");
        tradeRejectReporter.addTradeReject(result);
        return result;

    }

    private TradeRequestParameter createTradeRequestParameter(double amount, double rate, String reference,
                                                             String onBehalfOf, boolean overriden) {
        // Rejects any product other than spot.
        if (!isSpot()) {
            throw new IllegalArgumentException(rateSubscription.getProduct().getName() + " is not suported");
        }
        final TradeRequestParameter param = new TradeRequestParameter();
        param.setClientQuoteId(id);
        param.setBuySell(BuySell.valueOf(marketSide, ccy, rateSubscription.getCcyPair()));
        param.setClientTradeReference(reference);
        param.setCurrency(ccy);
        param.setCurrencyPair(ccyPair);
        // An on-behalf value equal to the logged-in client's own id is sent as empty.
        param.setOnBehalfOf(getOnBehalfOf(onBehalfOf));
        param.setProduct(rateSubscription.getProduct());
        param.setSpotRate(rate);
        param.setRate(rate);

        param.setBankPrice(createBankPrice(rate));
        if (overriden) {
            param.getBankPrice().setOverriddenClientRate(rate, marketSide);
        }
        // The request is marked as interest pricing and carries the rung number and the rung's
        // count of interpolated rungs for the booker.
        param.setTradeType("CLIENT_TRADE_REQUEST_TYPE");
        param.setIntervention(rateSubscription.isCustom());
        param.setInterestPricing(true);
        param.setRungNumber(this.rungNumber);
        param.setNumberOfInterpolatedRungs(interestApiRung.getNumberOfInterpolatedRungs());
        param.setTenor(Tenor.SPOT);
        param.setAmount(amount);
        param.setGuard(guard);
        
        // The position ids come from the interest stack shared by all rungs of the parent quotes.
        param.setBasePositionId(quotes.getInterestStack().getBasePositionId());
        param.setQuotedPositionId(quotes.getInterestStack().getQuotedPositionId());
        return param;
    }

    /**
     * Builds the bank-side price snapshot for the trade: tradability, rounding settings and ids
     * from the quotes, one spot leg with dealer and portfolio from the currency pair's interest
     * config, a liquidity view capped at this rung's limit, and the price and request timestamps.
     */
    private Price createBankPrice(double rate) {

        final Price p = new Price();

        p.setCcyPair(ccyPair);
        p.setAmountCcy(ccy);
        p.setClientPK(rateSubscription.getClientPK());
        p.setProduct(rateSubscription.getProduct());
        p.setCorePrice(false);
        p.setTradable(marketSide == MarketSide.BID ? interestApiRung.isBidTradable()
                : interestApiRung.isAskTradable(), marketSide);

        p.setSpotTicksize(quotes.getSpotTickSize());
        p.setReflexSpotRounding(quotes.getInterestStack().getSpotPriceRounding());
        p.setTraderSpotDecimals(quotes.getInterestStack().getSpotPriceDecimals());
        p.setSalesExtraDecimals(0);
        p.setWlcSpreadApplied(false);
        p.setWlcExtraDecimals(0);
        p.setFwdTickSize(quotes.getForwardPointsTickSize());
        p.setFwdPointsDecimals(quotes.getForwardPointsDecimals());

        p.setSpotRateId(this.quotes.getSpotRateId());
        p.setShadeId(this.quotes.getShadeId());
        final PriceLeg priceLeg = new PriceLeg();
        priceLeg.setTenor("SPOT");
        // The leg amount is the full quoted amount for this side, not the amount being traded.
        priceLeg.setAmount(this.getAmount(this.marketSide));
        priceLeg.setValueDate(quotes.getValueDate());
        final InterestStack stack = quotes.getInterestStack();
        final InterestConfigRepository interestRepo = (InterestConfigRepository) Registry.getInstance().lookup(
                "InterestConfigRepository");
        final ClientInterestConfigRepository clientInterestConfigRepository = 
        	(ClientInterestConfigRepository)Registry.getInstance().lookup("ClientInterestConfigRepository");
        final ClientInterestConfig clientConfig = clientInterestConfigRepository.findClientInterestConfig(rateSubscription.getClientPK());
        // The first config returned for the client's category of this pair is used, so at least
        // one must exist or the array access throws.
        final CcyPairInterestConfig ccyPairConfig = interestRepo.getCcyPairConfigsForCategory(ccyPair,
                clientConfig.getCcyPairCategory(ccyPair))[0];
        priceLeg.setReflexDealer(ccyPairConfig.getReflexDealer());
        priceLeg.setArea("RMS"); 
        priceLeg.setPortfolio(ccyPairConfig.getCcyPairConfig().getBookName());
        priceLeg.setMidSpot(stack.getMidSpot());
        // The traded side gets the trade rate, which may be the client's, while the opposite side
        // keeps the rounded market rate.
        priceLeg.setTraderSpot(rate, marketSide);
        priceLeg.setTraderSpot(getSpotRate(marketSide.invert()), marketSide.invert());
        priceLeg.setSalesSpotMarkup(0.0, MarketSide.BID);
        priceLeg.setSalesSpotMarkup(0.0, MarketSide.ASK);
        p.setSpotLeg(priceLeg);
        // Interpolated rungs take the stack's limit for the side; standard rungs take the limit of
        // their own rung number.
        final double liquidityLimit = interpolated ? stack.getLiquidityLimit(marketSide) : stack.getLiquidityLimit(this.rungNumber,
                marketSide);

        final SpotLiquidityCalculator calc = (SpotLiquidityCalculator) Registry.getInstance().lookup(
                "SpotLiquidityCalculator");
        final SpotLiquidity l = calc.getLiquidity(rateSubscription.getClientPK(), rateSubscription.getCcyPair());
        // The client's current liquidity is copied with the limit replaced by the rung's limit,
        // keeping the used amount for this side.
        final SpotLiquidity ll = new SpotLiquidity(l.getClientPk(), l.getCcyPair(), liquidityLimit);
        ll.setLiquidityUsed(marketSide, l.getLiquidityUsed(marketSide));
        p.setSpotLiquidity(ll);

        p.setClientPriceReceivedTimestamp(stack.getCalculatedTimestamp());
        // The request timestamp is taken when the price is built, just before booking, while the
        // received timestamp is when the stack was calculated.
        p.setClientTradeRequestedTimestamp(System.currentTimeMillis());
        return p;
    }

    /**
     * Standard rungs take the rung limit for the side, multiplied by that side's raw rate when the
     * traded currency is the quote currency, rounded down to the currency decimals; for example a
     * bid limit of 1,000,000 at rate 1.1 in the quote currency gives 1,100,000.
     */
    private double getAmount(MarketSide side) {
    	if(interpolated){
    		return amount;
    	}
    	double amnt = 0 ;
        final boolean ccyIsBase = ccyPair.getBaseCcy().equals(ccy);
        
        // round down adjusted amount
        if(side == MarketSide.BID) {
            if(ccyIsBase) {
            	amnt = roundDownAmount(interestApiRung.getBidLimit(), ccy.getCode());
            } else {
            	amnt = roundDownAmount(interestApiRung.getBidLimit() * interestApiRung.getBidRate(), ccy.getCode());
            }
        } else {
            if(ccyIsBase) {
            	amnt = roundDownAmount(interestApiRung.getAskLimit(), ccy.getCode());
            } else {
            	amnt = roundDownAmount(interestApiRung.getAskLimit() * interestApiRung.getAskRate(), ccy.getCode());
            }
        }
        return amnt;
    }

	/**
	 * Rounds down so the quoted amount never exceeds the rung limit after conversion.
	 */
	private double roundDownAmount(double amnt, String ccy) {
		return priceRounder.roundDown(amnt, PriceRounder.TICKS[quotes.getCurrencyDecimals(ccy)]);
	}

    private static String getOnBehalfOf(String onBehalfOf) {
    	final UserAuthenticator auth = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
    	if(onBehalfOf.equals(auth.getClientId())){
    		return "";
    	}
    	return onBehalfOf;
	}

    /**
     * Partial fills use the current market rate with no override, unless a rate is passed.
     */
    public TradeResult partialFill(double amt, String reference) {
        return trade(amt, getSpotRate(), reference, "", false);
    }

    public String getQuotesId() {
        return quotes.getId();
    }

    /**
     * Passing a rate turns on the override, so the rate must fit the spot decimals and not be
     * adverse to the market.
     */
    public TradeResult partialFill(double amt, double rate, String reference) {
        return trade(amt, rate, reference, "", true);
    }

    public TradeResult partialFillOnBehalf(double amt, String reference, String onBehalfOf) {
        return trade(amt, getSpotRate(), reference, onBehalfOf, false);
    }

    public TradeResult partialFillOnBehalf(double amt, double rate, String reference, String onBehalfOf) {
        return trade(amt, rate, reference, onBehalfOf, true);
    }

    /**
     * Client-rate trades use the full near amount with the supplied rate validated as an override.
     */
    public TradeResult tradeOnClientRate(double rate, String reference) {
        return trade(getNearAmount(), rate, reference, "", true);
    }

    public TradeResult tradeOnBehalfOnClientRate(double rate, String reference, String onBehalfOf) {
        return trade(getNearAmount(), rate, reference, onBehalfOf, true);
    }

    @Override
    public String toString() {
        // Also used in the trade log line, so it calls isValid and isTradable on each trade.
        final Stringifier str = new Stringifier(this);
        str.add("id", id);
        str.add("quotesId", quotes != null ? quotes.getId() : "NULL");
        str.add("isValid", isValid());
        str.add("isTradable", isTradable());
        str.add("intervention", rateSubscription.isCustom());
        str.add("subscriptionId", rateSubscription.getId());
        // Pricing fields are added only for a valid stack.
        if (isValid()) {
            str.add("tradingCurrency", getTradingCurrency());
            str.add("buySell", getBuySell());
            str.add("spotRate", getSpotRate());
            str.add("spotDate", getSpotDate());
            str.add("nearAmount", getNearAmount());
            str.add("nearRate", getNearRate());
            str.add("nearForwardPoints", getNearForwardPoints());
            str.add("nearTenor", getNearTenor());
            str.add("nearDate", getNearDate());
        }
        return str.toString();
    }

}
