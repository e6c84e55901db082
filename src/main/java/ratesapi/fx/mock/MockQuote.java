/*
 * Presents one priced quote from a mock subscription. Most read accessors delegate to the
 * per-quote details, while the swap-only far-leg values fall back to an empty string or zero when
 * no far tenor is set. Every public trade entry point goes through the private trade method. That
 * method picks the product, rejects non-tradable quotes, stops the subscription's stream unless
 * the quotes report isRfds, builds a TradeRequestParameter with a bank Price from createPrice, and
 * hands it to the TradeBooker found in the Registry. Equality and hashing rest on the id computed
 * once at construction.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.exception.ExceptionType;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;

import java.text.DecimalFormat;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FailedTradeResult;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.QuoteCommonDetails;
import ratesapi.fx.common.QuotesCommonDetails;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.TradeGuard;
import ratesapi.fx.common.domain.TradeRequestParameter;
import ratesapi.fx.common.services.tradebooker.TradeBooker;
import ratesapi.fx.ext.XQuote;

public class MockQuote implements XQuote {

    private final QuoteCommonDetails details;
    private final QuotesCommonDetails quotesDetails;
    private final MockSubscription subscription;
    /**
     * Passed unchanged into every trade request parameter built by this quote.
     */
    private final TradeGuard guard;
    /**
     * Derived once in the constructor from both details objects; equals and hashCode depend on it.
     */
    private final String id;
    /**
     * When set, trade replaces the request comments with "TRADEABLE". It does not affect the
     * tradability check, which still reads details.isTradable.
     */
    private boolean alwaysTradable;

    private static final Log log = LogFactory.getLog(MockQuote.class);

    public boolean isAlwaysTradable() {
        return alwaysTradable;
    }

    public void setAlwaysTradable(boolean alwaysTradable) {
        this.alwaysTradable = alwaysTradable;
    }

    MockQuote(QuotesCommonDetails quotesDetails,
            QuoteCommonDetails details, MockSubscription subscription,
            TradeGuard guard) {
        this.quotesDetails = quotesDetails;
        this.details = details;
        this.subscription = subscription;
        this.guard = guard;
        this.id = FxApiUtilities.createQuoteMomento(details, quotesDetails);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Spot, outright and swap are mutually exclusive. A far tenor makes the quote a swap;
     * otherwise the near tenor decides between spot and outright.
     */
    @Override
    public boolean isSpot() {
        return !isSwap() && details.getNearTenor().isSpot();
    }

    @Override
    public boolean isOutright() {
        return !isSwap() && !details.getNearTenor().isSpot();
    }

    @Override
    public boolean isValid() {
        return details.isValid();
    }

    /**
     * A quote counts as a swap only when its far tenor is something other than Tenor.UNSPECIFIED;
     * the far-leg getters below use the same test.
     */
    @Override
    public boolean isSwap() {
        return details.getFarTenor() != Tenor.UNSPECIFIED;
    }

    @Override
    public String getCurrencyPair() {
        return details.getCurrencyPair();
    }

    @Override
    public String getBuySell() {
        return details.getBuySell().getName();
    }

    @Override
    public boolean isTradable() {
        return details.isTradable();
    }

    @Override
    public String getTradingCurrency() {
        return details.getTradingCurrency();
    }

    @Override
    public String getSpotDate() {
        return details.getSpotDate();
    }

    @Override
    public double getSpotRate() {
        return details.getSpotRate();
    }

    @Override
    public String getNearTenor() {
        return details.getNearTenor().toString();
    }

    @Override
    public String getNearDate() {
        return details.getNearDate();
    }

    @Override
    public double getNearRate() {
        return details.getNearRate();
    }

    @Override
    public double getNearForwardPoints() {
        return details.getNearForwardPoints();
    }

    @Override
    public double getNearAmount() {
        return details.getNearAmount();
    }

    /**
     * For non-swaps the far-leg getters return an empty string or zero, so callers need not check
     * isSwap first.
     */
    @Override
    public String getFarTenor() {
        if (details.getFarTenor() == Tenor.UNSPECIFIED)
            return "";
        return details.getFarTenor().toString();
    }

    @Override
    public String getFarDate() {
        if (details.getFarTenor() == Tenor.UNSPECIFIED)
            return "";
        return details.getFarDate();
    }

    @Override
    public double getFarRate() {
        if (details.getFarTenor() == Tenor.UNSPECIFIED)
            return 0d;
        return details.getFarRate();
    }

    /**
     * Returns the same value as getFarAmount; toString prints it as farLimit using the
     * limit-currency decimals.
     */
    public double getFarLimit() {
        if (details.getFarTenor() == Tenor.UNSPECIFIED)
            return 0;
        return details.getFarAmount();
    }

    @Override
    public double getFarAmount() {
        if (details.getFarTenor() == Tenor.UNSPECIFIED)
            return 0;
        return details.getFarAmount();
    }

    /**
     * Reads details directly for any quote; toString prints it only for swaps whose near tenor is
     * not spot.
     */
    @Override
    public double getFarForwardPoints() {
        return details.getFarForwardPoints();
    }

    @Override
    public double getSwapPoints() {
        if (details.getFarTenor() == Tenor.UNSPECIFIED)
            return 0d;
        return details.getSwapPoints();
    }

    /**
     * Books the full near amount at the near rate with the default request type, using the
     * subscription's client id as the on-behalf-of party.
     */
    @Override
    public TradeResult trade(String clientTradeReference) {
        return trade(clientTradeReference, "CLIENT_TRADE_REQUEST_TYPE");
    }

    /**
     * Same as above, but with a caller-chosen trade type; no legal entity or comments are sent.
     */
    public TradeResult trade(String clientTradeReference, String tradeType) {
        return trade(getNearAmount(), getNearRate(), clientTradeReference,
                tradeType, subscription.getRequest().getClientId(), false, null, null);
    }

    /**
     * A null legal entity is rejected with IllegalArgumentException before any trade logic runs,
     * so the stream is left untouched.
     */
    @Override
    public TradeResult trade(String clientTradeReference, String tradeType, String legalEntity) {
        if (legalEntity == null) {
            throw new IllegalArgumentException("legal entity is not specified");
        }
        return trade(getNearAmount(), getNearRate(), clientTradeReference,
                tradeType, subscription.getRequest().getClientId(), false, legalEntity, null);
    }

    /**
     * Shared path for every public trade variant. The tradability check runs before
     * terminateStream, so a rejected quote leaves the stream running. For quotes that are not
     * RFDS, the stream is stopped before booking. The booker's result is returned as is, and any
     * exception from the lookup or the booker propagates to the caller.
     */
    private TradeResult trade(double amount, double rate,
            String clientTradeReference, String tradeType, String onBehalfOf, 
            boolean useClientRate, String legalEntity, String comments) {

        Product product;
        if (isSpot()) {
            product = Product.SPOT;
        } else if (isOutright()) {
            product = Product.OUTRIGHT;
        } else {
            product = Product.SWAP;
        }

        // The log line includes the full formatted quote from toString.
        log.info("Trading " + product + " on Quote: " + this.toString() +
                " at " + rate + " rate for " + amount + " amount");

        // A non-tradable quote yields a status 2 FailedTradeResult rather than an exception.
        if (!isTradable()) {
            return rejectNonTradable(clientTradeReference);
        }
        
        if(!quotesDetails.isRfds()){
            subscription.terminateStream();
        }

        // The pair comes from the quotes-level details, while the trading currency comes from this
        // quote's details.
        CcyPair pair = CcyPair.createCcyPair(quotesDetails.getCurrencyPair());
        Ccy ccy = Ccy.createCcy(getTradingCurrency());
        TradeRequestParameter parameter = new TradeRequestParameter();
        parameter.setTradeType(tradeType);
        parameter.setAmount(amount);
        parameter.setBuySell(details.getBuySell());
        parameter.setClientTradeReference(clientTradeReference);
        parameter.setCurrency(ccy);
        parameter.setCurrencyPair(pair);
        parameter.setOnBehalfOf(onBehalfOf);
        parameter.setSpotRate(getSpotRate());
        parameter.setProduct(product);
        parameter.setTenor(details.getNearTenor());
        parameter.setRate(rate);
        parameter.setGuard(guard);
        
        // Far tenor, rate and amount are set only for swaps; for spot and outright these parameter
        // fields stay unset.
        if (isSwap()) {
            parameter.setFarTenor(details.getFarTenor());
            parameter.setFarRate(getFarRate());
            parameter.setFarAmount(getFarAmount());
        }
        
        // createPrice reads product, buy/sell, currency, pair, spot rate and tenors back from the
        // parameter, so it must run after those are filled in.
        parameter.setBankPrice(createPrice(parameter));
        parameter.setLegalEntity(legalEntity);

        // The caller's comments, if any; an always tradable quote carries "TRADEABLE" instead.
        parameter.setComments(comments);
        if(alwaysTradable) {
            parameter.setComments("TRADEABLE");
        }

        // The booker is looked up on every trade under the "TradeBooker" key, and the cast relies
        // on that registration.
        TradeBooker booker = (TradeBooker)Registry.getInstance().lookup("TradeBooker");
        return booker.bookTrade(parameter);
    }

    /**
     * Builds the bank price: always a spot leg, plus an outright leg or near and far swap legs
     * depending on the product. Leg amounts come from the quote's near and far amounts, not from
     * the requested amount. The market side used with the spot rate is derived from the buy/sell
     * direction relative to the trading currency and pair.
     */
    private Price createPrice(TradeRequestParameter parameter) {
        Product product = parameter.getProduct();
        MarketSide marketSide = parameter.getBuySell().getMarketSide
                    (parameter.getCurrency(), parameter.getCurrencyPair());
        Price price = new Price();
        price.setProduct(product);
        price.setAmountCcy(parameter.getCurrency());
        price.setCcyPair(parameter.getCurrencyPair());
        PriceLeg spotLeg = new PriceLeg();
        price.setSpotLeg(spotLeg);
        // The spot leg always carries the SPOT tenor mnemonic and the quote's spot rate, even for
        // outrights and swaps.
        spotLeg.setTenor(Tenor.SPOT.getMnemonic());
        spotLeg.setTraderSpot(parameter.getSpotRate(), marketSide);
        spotLeg.setAmount(getNearAmount());
        // Spot needs no further leg. An outright adds one leg at the near tenor; a swap adds near
        // and far legs at their own tenors.
        if (product == Product.OUTRIGHT) {
            PriceLeg outrightLeg = new PriceLeg();
            price.setOutrightLeg(outrightLeg);
            outrightLeg.setTenor(parameter.getTenor().getMnemonic());
            outrightLeg.setAmount(getNearAmount());
        } else if (product == Product.SWAP) {
            PriceLeg nearSwapLeg = new PriceLeg();
            price.setNearSwapLeg(nearSwapLeg);
            nearSwapLeg.setTenor(parameter.getTenor().getMnemonic());
            nearSwapLeg.setAmount(getNearAmount());
            PriceLeg farSwapLeg = new PriceLeg();
            price.setFarSwapLeg(farSwapLeg);
            farSwapLeg.setTenor(parameter.getFarTenor().getMnemonic());
            farSwapLeg.setAmount(getFarAmount());
        }
        return price;
    }

    /**
     * Produces the same status 2 TRADING DISABLED failure as failedTrade, except that the product
     * is rendered with getName rather than toString.
     */
    private final TradeResult rejectNonTradable(
            String clientTradeReference) {
        Product product;
        if (isSpot()) {
            product = Product.SPOT;
        } else if (isOutright()) {
            product = Product.OUTRIGHT;
        } else {
            product = Product.SWAP;
        }
        
        String ccyPair = quotesDetails.getCurrencyPair();
        ExceptionType type = ExceptionType.BUSINESS_NORMAL;
        String[] args = new String[] {product.getName()};
        String message = args[0] + " Trading is currently not available.";
        String errorCode = "TRADING DISABLED";
        FormattedException exception = new FormattedException(type
                , message, errorCode, args);
        
        return new FailedTradeResult(2, ccyPair, product
                , exception, clientTradeReference);
    }
    
    /**
     * Status 2 yields the trading-disabled business error keyed by product. Any other status is
     * treated as an unknown booking outcome needing attention and is keyed by the client
     * reference. For example, status 5 with reference R1 gives "Failure during booking of R1.
     * Status unknown." with SYSTEM ERROR.
     */
    protected TradeResult failedTrade(int status, String clientTradeReference
            , Product product) {
        String message, errorCode;
        ExceptionType type;
        String[] args;
        if (status == 2) {
            args = new String[]{product.toString()};
            message = args[0] + " Trading is currently not available.";
            errorCode = "TRADING DISABLED";
            type = ExceptionType.BUSINESS_NORMAL;
        } else {
            args = new String[]{clientTradeReference};
            message = "Failure during booking of " + args[0]
                    + ". Status unknown.";
            errorCode = "SYSTEM ERROR";
            type = ExceptionType.BUSINESS_REQUIRES_ATTENTION;
        }
        
        FormattedException exception = new FormattedException(type
                , message, errorCode, args);
        
        return new FailedTradeResult(status, quotesDetails.getCurrencyPair()
                , product, exception, clientTradeReference);
    }

    /**
     * Accepts any Quote, but the overload below also requires the same runtime class. A MockQuote
     * therefore never equals another Quote implementation, even when the ids match.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof Quote && equals((Quote) object);
    }

    public boolean equals(Quote other) {
        return other != null && id.equals(other.getId())
                && getClass() == other.getClass();
    }

    /**
     * Consistent with equals, since equal quotes always share an id.
     */
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Like trade(ref), but the on-behalf-of party is supplied by the caller instead of taken from
     * the subscription's client id.
     */
    @Override
    public TradeResult tradeOnBehalf(String clientTradeReference,
            String onBehalfOf) {
        return trade(getNearAmount(), getNearRate(), clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE", onBehalfOf, false, null, null);
    }

    /**
     * The caller's comments are sent unless alwaysTradable is set, in which case trade overwrites
     * them.
     */
    @Override
    public TradeResult tradeWithComments(String clientTradeReference,
            String comments) {
        return trade(getNearAmount(), getNearRate(), clientTradeReference, "CLIENT_TRADE_REQUEST_TYPE",
                subscription.getRequest().getClientId(), false, null, comments);
    }

    /**
     * Books the given amount at the current near rate; the amount is not compared with the quote's
     * near amount here.
     */
    @Override
    public TradeResult partialFill(double amount, String clientTradeReference) {
        return trade(amount, getNearRate(), clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE"
                , subscription.getRequest().getClientId(), false, null, null);
    }

    public TradeResult partialFill(double amount, String clientTradeReference,
            String onBehalfOf) {
        return trade(amount, getNearRate(), clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE", onBehalfOf, false, null, null);
    }

    /**
     * Uses the caller's rate in place of the near rate, for the subscription's client.
     */
    @Override
    public TradeResult partialFill(double amount, double rate ,String clientTradeReference) {
        return trade(amount, rate, clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE"
                , subscription.getRequest().getClientId(), true, null, null);
    }

    @Override
    public TradeResult partialFillOnBehalf(double amount,
            String clientTradeReference, String onBehalfOf) {
        return trade(amount, getNearRate(), clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE", onBehalfOf, false, null, null);
    }
    
    @Override
    public TradeResult partialFillOnBehalf(double amount, double rate,
            String clientTradeReference, String onBehalfOf) {
        return trade(amount, rate, clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE", onBehalfOf, true, null, null);
    }

    /**
     * Books the full near amount at the caller's rate for the subscription's client.
     */
    @Override
    public TradeResult tradeOnClientRate(double clientRate,
            String clientTradeReference) {
        return trade(getNearAmount(), clientRate, clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE"
                , subscription.getRequest().getClientId(), true, null, null);
    }

    /**
     * Swaps are refused up front with a status 2 failure coded fxapi.tradeBookingNotSubmitted,
     * before the tradability check or stream termination. Spot and outright quotes proceed at the
     * client rate.
     */
    @Override
    public TradeResult tradeOnBehalfOnClientRate(double clientRate,
            String clientTradeReference, String onBehalfOf) {
        if (isSwap()) {
            return new FailedTradeResult(2
                    , details.getCurrencyPair(), Product.SWAP
                    , new FormattedException(ExceptionType.BUSINESS_NORMAL
                    , "trading on client rate is not available for SWAP. "
                    + "Trade rejected", "fxapi.tradeBookingNotSubmitted"
                    , new String[0]), clientTradeReference);
        }
        
        return trade(getNearAmount(), clientRate, clientTradeReference
                , "CLIENT_TRADE_REQUEST_TYPE", onBehalfOf, true, null, null);
    }

    /**
     * Formats values with the quotes-level decimal settings. Spot tenors use spot-price places and
     * other tenors use outright-price places. The far amount uses limit-currency places, and all
     * points use forward-point places.
     */
    @Override
    public String toString() {
        DecimalFormat limit
                = FxApiUtilities.placesFormat(quotesDetails
                .getLimitCurrencyDecimals());
        DecimalFormat fwdpoints = FxApiUtilities.placesFormat(quotesDetails
                .getForwardPointsDecimals());
        DecimalFormat spotRate = FxApiUtilities.placesFormat(quotesDetails
                .getSpotPriceDecimals());
        DecimalFormat nearRate = details.getNearTenor().isSpot() ? spotRate
                : FxApiUtilities
                .placesFormat(quotesDetails.getOutrightPriceDecimals());
        // For non-swaps the far tenor is UNSPECIFIED, and this format is used only inside the swap
        // branch below.
        DecimalFormat farRate = details.getFarTenor().isSpot() ? spotRate
                : FxApiUtilities
                .placesFormat(quotesDetails.getOutrightPriceDecimals());

        Stringifier stringifier = new Stringifier(this).add("id", getId())
                .add("buySell", getBuySell()).add("tradable", isTradable())
                .add("spotDate", getSpotDate()).add("spotRate", spotRate.format(getSpotRate()))
                .add("nearTenor", getNearTenor()).add("nearDate", getNearDate())
                .add("nearRate", nearRate.format(getNearRate()));
        
        // Near forward points are shown only when the near tenor is not spot, because a spot near
        // leg has none.
        if (!details.getNearTenor().isSpot()) {
            stringifier.add("nearForwardPoints", fwdpoints.format(getNearForwardPoints()));
        }
            
        if (details.getFarTenor() != Tenor.UNSPECIFIED) {
            stringifier.add("farTenor", getFarTenor()).add("farDate", getFarDate())
                    .add("farRate", farRate.format(getFarRate())).add("farLimit", limit.format(getFarLimit()));

            if (!details.getNearTenor().isSpot()) 
                stringifier.add("farForwardPoints", fwdpoints.format(getFarForwardPoints()));
            
            stringifier.add("swapPoints", fwdpoints.format(getSwapPoints()));
        }
        return stringifier.toString();
    }

}
