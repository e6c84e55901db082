/*
 * Wraps one Price and one market side as a client quote: it exposes rounded rates, dates, amounts,
 * forward points and markups for spot, outright and swap products, and books trades against that
 * price. The constructor builds the quote id, looks up the shared PriceRounder and marks the price
 * invalid when its bid and ask are crossed. Most read accessors return 0.0 or an empty string once
 * the price is invalid. Every public trade method leads into the private synchronized trade(Price,
 * ...). That method checks tradability and permission, may set a swap client rate, builds a
 * TradeRequestParameter and books it through the registry's TradeBooker. Partial fills and
 * client-rate trades pass a clone() of the price to it, while the markup overrides change the
 * quote's own price in place.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.client.service.permissionchecker.ClientPermissionChecker;
import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.service.pricefactory.PriceFactory;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.exception.ExceptionType;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;
import com.db.tradingplus.common.util.Utilities;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.domain.TradeRequestParameter;
import ratesapi.fx.common.services.idgenerator.IdGenerator;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriber;
import ratesapi.fx.common.services.serverreporter.ClientTradeRejectReporter;
import ratesapi.fx.common.services.tradebooker.TradeBooker;
import ratesapi.fx.ext.XQuote;

public class PriceQuote
    implements Quote, XQuote
{
    private static final Log log = LogFactory.getLog(PriceQuote.class);

    /**
     * The priced legs this quote reads from. The markup and trader-rate override methods change it
     * in place, so later reads on this quote see those changes.
     */
    private Price               price;
    /**
     * The side this quote is for. Swap and forward-forward calculations often use
     * marketSide.invert() for the swap points.
     */
    private MarketSide          marketSide;
    /**
     * Built once in the constructor. It is sent as the client quote id on every trade request this
     * quote creates.
     */
    private String              id;

    /**
     * Passed unchanged into each TradeRequestParameter built here and shown in toString.
     */
    private final TradeGuard    guard;
    /**
     * Drives the intervention, permission, swap client-rate and price-intervention stream
     * decisions during trading. Intervention subscriptions are unsubscribed after a booking
     * attempt.
     */
    private RateSubscription    rateSubscription;

    /**
     * Looked up once from the Registry and used for every rate, points and amount rounding in this
     * class.
     */
    private PriceRounder        priceRounder;

    /**
     * When set, isSpot becomes true and isOutright false even for an OUTRIGHT price. getSpotRate
     * then returns the near rate, and getSpotDate returns overridenSpotTenor instead of a date.
     */
    private boolean             spotOverridenWithTom;
    private String              overridenSpotTenor;
    /**
     * Only used by toString, to tie this quote to the group it was issued in.
     */
    private final String        quotesId;

    /**
     * Stores the price, side, guard and subscription, then builds the id and validates the rates.
     * The id joins the currency pair, side and product, each through its own string form, with a
     * newly generated IdGenerator value, separated by "-". validateRates runs last because it
     * reads the price. At this point spotOverridenWithTom still has its default false, so a later
     * TOM override never changes which legs were checked.
     */
    public PriceQuote(Price price, MarketSide marketSide, TradeGuard guard,
            RateSubscription rs, String quotesId)
    {
        this.guard = guard;
        IdGenerator idGenerator = (IdGenerator) Registry.getInstance().lookup(
                "IdGenerator");

        this.price = price;
        this.marketSide = marketSide;
        this.id = price.getCcyPair() + "-" + marketSide + "-"
                + price.getProduct() + "-" + idGenerator.generateId();
        this.rateSubscription = rs;
        this.quotesId = quotesId;
        this.priceRounder = (PriceRounder) Registry.getInstance().lookup(
                "PriceRounder");
        validateRates();
    }

    public Price getPrice()
    {
        return price;
    }

    /**
     * Check if bid > ask.
     */
    private void validateRates()
    {
        if (price.isValid())
        {
            // Inside the constructor this is true only for a SPOT product, because the TOM
            // override flag cannot be set yet.
            if (isSpot())
            {
                if (!price.isMarkupOverridden()
                        && Utilities.compare(price.getSpotLeg().getSalesSpot(
                                MarketSide.BID),
                                price.getSpotLeg().getSalesSpot(MarketSide.ASK)) > 0)
                {
                    price.setInvalid("Bid is greater than ask");
                }
            } else if (isOutright())
            {
                if (!price.isMarkupOverridden()
                        && Utilities.compare(price.getOutrightLeg()
                                .getSalesSpot(MarketSide.BID), price
                                .getOutrightLeg().getSalesSpot(MarketSide.ASK)) > 0)
                {
                    price.setInvalid("Bid is greater than ask");
                }
            } else if (isSwap())
            {
                // Either swap leg being crossed is enough to invalidate the whole quote.
                if (!price.isMarkupOverridden()
                        && (Utilities.compare(price.getNearSwapLeg()
                                .getSalesSpot(MarketSide.BID), price
                                .getNearSwapLeg().getSalesSpot(MarketSide.ASK)) > 0 || Utilities
                                .compare(price.getFarSwapLeg().getSalesSpot(
                                        MarketSide.BID), price.getFarSwapLeg()
                                        .getSalesSpot(MarketSide.ASK)) > 0))
                {
                    price.setInvalid("Bid is greater than ask");
                }
            }
        }

    }

    /* ------------------------- QUOTE INTERFACE ---------------------- */

    public String getId()
    {
        return id;
    }

    /**
     * Custom subscriptions count as intervention streams. trade() unsubscribes them after a
     * booking attempt, and request building copies their price-intervention stream ids.
     */
    public boolean isIntervention()
    {
        return rateSubscription.isCustom();
    }

    /**
     * A TOM-overridden quote reports as spot whatever its Price product is. isOutright applies the
     * opposite rule, so the two never both return true.
     */
    public boolean isSpot()
    {
        return (price.getProduct() == Product.SPOT || isSpotOverridenWithTom());
    }

    public boolean isOutright()
    {
        return price.getProduct() == Product.OUTRIGHT
                && !isSpotOverridenWithTom();
    }

    public boolean isSwap()
    {
        return price.getProduct() == Product.SWAP;
    }

    public boolean isValid()
    {
        return price.isValid();
    }

    public String getCurrencyPair()
    {
        return this.price.getCcyPair().getCode();
    }

    /**
     * The buy/sell direction depends on the side and also on whether the amount currency is the
     * base or the term currency of the pair. The same side can therefore give opposite directions
     * for different amount currencies.
     */
    public String getBuySell()
    {
        return BuySell.valueOf(marketSide, price.getAmountCcy(),
                price.getCcyPair()).getName();
    }

    public MarketSide getMarketSide()
    {
        return marketSide;
    }

    /**
     * Both conditions are needed. An invalid price is never tradable, and a valid price can still
     * be closed for this side.
     */
    public boolean isTradable()
    {
        return price.isValid() && price.isTradable(marketSide);
    }

    public String getTradingCurrency()
    {
        return price.getAmountCcy().getCode();
    }

    /**
     * With the TOM override the quote is priced from the near leg, so the "spot" rate is the near
     * or outright rate instead of the spot leg.
     */
    public double getSpotRate()
    {
        if (isSpotOverridenWithTom())
        {
            return getNearRate();
        }
        return getSpotRate(price);
    }

    /**
     * Returns spot rate for the given price.
     */
    private double getSpotRate(Price price)
    {
        if (!price.isValid())
            return 0.0;
        MarketSide side = price.getSpotLeg().isUsingOppositeSpotSide() ? marketSide
                .invert() : marketSide;
        if (price.isRateOverridden(side))
            return price.getOverriddenSpotRate(side);
        double round = price.getSpotLeg().getSalesSpot(side);
        return priceRounder.round(round, Math.pow(10, -price.getSpotDecimals()));
    }

    /**
     * Under the TOM override this returns the stored tenor text, not an ISO 8601 date. That field
     * can still be null if it was never set.
     */
    public String getSpotDate()
    {
        if (!price.isValid())
            return "";
        if (isSpotOverridenWithTom())
        {
            return getOverridenSpotTenor();
        }
        return FxApiUtilities.dateToIso8601(price.getSpotLeg().getValueDate()
                .getDate());
    }

    /**
     * The leg is chosen from the Price product, not from isSpot or isOutright, so the TOM override
     * has no effect here. Any product other than SPOT or OUTRIGHT is read from the near swap leg.
     * With no tenor specified on the leg, the ISO near date is returned instead.
     */
    public String getNearTenor()
    {
        if (!price.isValid())
            return "";
        PriceLeg pl;
        if (price.getProduct() == Product.SPOT)
        {
            pl = price.getSpotLeg();
        } else if (price.getProduct() == Product.OUTRIGHT)
        {
            pl = price.getOutrightLeg();
        } else
        {
            pl = price.getNearSwapLeg();
        }
        return pl.isTenorSpecified() ? pl.getTenor() : getNearDate();
    }

    public String getNearDate()
    {
        if (!price.isValid())
            return "";
        FinDate date;
        if (price.getProduct() == Product.SPOT)
        {
            date = price.getSpotLeg().getValueDate();
        } else if (price.getProduct() == Product.OUTRIGHT)
        {
            date = price.getOutrightLeg().getValueDate();
        } else
        {
            date = price.getNearSwapLeg().getValueDate();
        }
        return FxApiUtilities.dateToIso8601(date.getDate());
    }

    /**
     * An overridden client rate takes precedence and is returned unrounded. Spot uses the sales
     * spot with spot decimals, and outright uses the sales outright with outright decimals. For a
     * swap, the near spot on the possibly inverted side is added to the near swap points of the
     * inverted side. For example, 1.1000 + 0.0025 = 1.1025, which is then rounded to the outright
     * decimals.
     */
    public double getNearRate()
    {
        if (!price.isValid())
            return 0.0;

        if (price.isRateOverridden(marketSide))
        {
            return price.getOverriddenClientRate(marketSide);
        }
        if (price.getProduct() == Product.SPOT)
        {
            double round = price.getSpotLeg().getSalesSpot(marketSide);
            return priceRounder.round(round, Math.pow(10,
                    -price.getSpotDecimals()));
        } else if (price.getProduct() == Product.OUTRIGHT)
        {
            double round = price.getOutrightLeg().getSalesOutright(marketSide);
            return priceRounder.round(round, Math.pow(10, -price
                    .getOutrightPriceDecimals()));
        } else // swap product
        {
            MarketSide spotSide = price.getNearSwapLeg()
                    .isUsingOppositeSpotSide() ? marketSide.invert()
                    : marketSide;
            double rate = price.getNearSwapLeg().getSalesSpot(spotSide)
                    + price.getNearSwapLeg().getSalesSwapPoints(
                            marketSide.invert());
            return priceRounder.round(rate, Math.pow(10, -price
                    .getOutrightPriceDecimals()));
        }
    }

    /**
     * An overridden rate also overrides the points, using the overridden swap points for this
     * side. Spot has no forward points. Swap near points are read from the inverted side, matching
     * getNearRate. Every result is first scaled, then rounded with roundForwardPoints.
     */
    public double getNearForwardPoints()
    {
        if (!price.isValid())
            return 0.0;

        if (price.isRateOverridden(marketSide))
        {
            return roundForwardPoints(scalePoints(price
                    .getOverriddenSwapPoints(marketSide)));
        }

        if (price.getProduct() == Product.SPOT)
        {
            return 0;
        } else if (price.getProduct() == Product.OUTRIGHT)
        {
            return roundForwardPoints(scalePoints(price.getOutrightLeg()
                    .getSalesSwapPoints(marketSide)));
        } else if (price.getProduct() == Product.SWAP)
        {
            return roundForwardPoints(scalePoints(price.getNearSwapLeg().getSalesSwapPoints(
                    marketSide.invert())));
        }
        // should not happen!
        throw new RuntimeException("Unknown product " + price.getProduct());
    }

    /**
     * Divides by the price's forward pip factor. For example, 0.0025 with a pip factor of 0.0001
     * becomes 25.
     */
    private double scalePoints(double val)
    {
        return val / price.getFwdPipFactor();
    }

    /**
     * Returns the amount of the leg that a trade request for this product would carry. For SPOT
     * this is the amount that setPartialFillAmount caps partial fills against.
     */
    public double getNearAmount()
    {
        if (!price.isValid())
            return 0.0;

        if (price.getProduct() == Product.SPOT)
        {
            return price.getSpotLeg().getAmount();
        } else if (price.getProduct() == Product.OUTRIGHT)
        {
            return price.getOutrightLeg().getAmount();
        } else if (price.getProduct() == Product.SWAP)
        {
            return price.getNearSwapLeg().getAmount();
        }
        // should not happen
        throw new RuntimeException("Unknown product " + price.getProduct());
    }

    /**
     * Non-swap products have no far leg, so they get an empty string. A swap far leg without a
     * tenor falls back to its ISO far date.
     */
    public String getFarTenor()
    {
        if (!price.isValid())
            return "";
        if (price.getProduct() != Product.SWAP)
        {
            return "";
        }
        return price.getFarSwapLeg().isTenorSpecified() ? price
                .getFarSwapLeg().getTenor() : getFarDate();
    }

    public String getFarDate()
    {
        if (!price.isValid())
            return "";
        if (price.getProduct() == Product.SWAP)
        {
            return FxApiUtilities.dateToIso8601(price.getFarSwapLeg()
                    .getValueDate().getDate());
        }
        return "";
    }

    /**
     * The forward-forward flag here means the far value date is before the spot value date. In
     * that case the far swap points come from the inverted side. The far spot follows the leg's
     * opposite-side setting, and the sum is rounded to the outright decimals. Non-swap products
     * return 0.0.
     */
    public double getFarRate()
    {
        if (!price.isValid())
            return 0.0;
        if (price.getProduct() == Product.SWAP)
        {
            boolean isFwdFwd = price.getFarSwapLeg().getValueDate().before(
                    price.getSpotLeg().getValueDate());
            double points = price.getFarSwapLeg().getSalesSwapPoints(
                    isFwdFwd ? marketSide.invert() : marketSide);
            MarketSide spotSide = price.getFarSwapLeg()
                    .isUsingOppositeSpotSide() ? marketSide.invert()
                    : marketSide;
            double rate = price.getFarSwapLeg().getSalesSpot(spotSide) + points;
            return priceRounder.round(rate, Math.pow(10, -price
                    .getOutrightPriceDecimals()));
        }
        return 0.0;
    }

    /**
     * The validity check comes first, so an invalid non-swap price returns 0.0 instead of
     * throwing.
     */
    public double getFarAmount()
    {
        if (!price.isValid())
            return 0.0;
        if (price.getProduct() == Product.SWAP)
        {
            return price.getFarSwapLeg().getAmount();
        }
        throw new RuntimeException(
                "Far amount is available only for SWAP products");
    }

    /**
     * Uses the same forward-forward side choice as getFarRate, then scales and rounds the points.
     */
    public double getFarForwardPoints()
    {
        if (!price.isValid())
            return 0.0;
        if (price.getProduct() == Product.SWAP)
        {
            boolean isFwdFwd = price.getFarSwapLeg().getValueDate().before(
                    price.getSpotLeg().getValueDate());
            return roundForwardPoints(scalePoints(price.getFarSwapLeg()
                    .getSalesSwapPoints(isFwdFwd ? marketSide.invert()
                            : marketSide)));
        }
        return 0.0;
    }

    /**
     * Returns the rounded swap points of a swap price, 0 for other products.
     */
    public double getSwapPoints()
    {
        if (!price.isValid())
            return 0.0;
        if (price.getProduct() == Product.SWAP)
        {
            return roundForwardPoints(scalePoints(price.getSwapPoints(marketSide)));
        }
        return 0.0;
    }

    /**
     * Returns the rounded trader swap points of a swap price, 0 for other products.
     */
    public double getTraderSwapPoints()
    {
        if (!price.isValid())
            return 0.0;
        if (price.getProduct() == Product.SWAP)
        {
            return roundForwardPoints(scalePoints(price.getTraderSwapPoints(marketSide)));
        }
        return 0.0;
    }

    /**
     * Books with no FBO instructions and the standard client trade request type. The comments are
     * attached only when they are non-empty.
     */
    public synchronized TradeResult tradeWithComments(String clientReference,
            String comments)
    {
        return trade(clientReference, "CLIENT_TRADE_REQUEST_TYPE",
                null, comments);
    }

    /**
     * Every public trade entry point is synchronized on this quote, so bookings against one quote
     * run one at a time. The private trade method takes the same lock again.
     */
    public synchronized TradeResult trade(String clientReference)
    {
        return trade(clientReference, "CLIENT_TRADE_REQUEST_TYPE");
    }
    
    /**
     * Trades the quote's own price for another user. getOnBehalfOf drops the id when it equals the
     * authenticated client id. No legal entity or comments are sent.
     */
    public synchronized TradeResult tradeOnBehalf(String clientReference, String onBehalfUserID) {
        log.info("Excecuting trade " + clientReference + "  on behalf of " + onBehalfUserID);
        return trade(price, clientReference,
                "CLIENT_TRADE_REQUEST_TYPE", 
                onBehalfUserID, null, "", null);   
    }

    public synchronized TradeResult trade(String clientReference, String tradeType)
    {
        return trade(clientReference, tradeType, null, "");
    }
    

    /**
     * Rejects a null legal entity before any tradability or permission check runs. It trades on
     * behalf of the price's own client id.
     */
    public synchronized TradeResult trade(String clientReference, 
                                          String tradeType,
                                          String legalEntity) {
        if (legalEntity == null) {
            throw new IllegalArgumentException("legal entity is not specified");
        }
        return trade(price, clientReference,
                     tradeType, 
                     price.getClientPK().getClientId(), 
                     null, "", legalEntity);
    }
    
    /**
     * Like the plain trade, but carries the given FBO instructions into the request.
     */
    public synchronized TradeResult tradeFbo(String clientReference, FboInstruction[] fboInsts) {
        return trade(price,
                clientReference, 
                "CLIENT_TRADE_REQUEST_TYPE",
                price.getClientPK().getClientId(),
                fboInsts, "", null);
    }

    /**
     * Uses the price's own client id as the on-behalf-of value, which makes it the base of most of
     * the simpler overloads.
     */
    public synchronized TradeResult trade(String clientReference,
            String tradeType, FboInstruction[] fboInsts, String comments)
    {
        return trade(price, clientReference, tradeType, price.getClientPK().getClientId(), 
                     fboInsts, comments, null);
    }

    /**
     * Checks run in order: tradability of this quote's own price (not of aPrice), then trading
     * permission for the subscription, then the swap client-rate precision. Each failure returns a
     * reported failed result and nothing is booked. aPrice is the field for plain trades and a
     * clone for partial fills and client-rate trades. The request is built from aPrice, so
     * adjustments made on a clone reach the booking.
     */
    private synchronized TradeResult trade(Price aPrice,
            String clientReference, String tradeType, String onBehalfOf,
            FboInstruction[] fboInsts, String comments, String legalEntity)
    {
        log.info("Trading on Quote: " + toString());

        if (!isTradable())
        {
            return createTradingDisabledResult(clientReference,
                    "Quote is not tradable (for client reference "
                            + clientReference + ")", aPrice);
        }
        ClientPermissionChecker permissionChecker = (ClientPermissionChecker) 
        	Registry.getInstance().lookup("ClientPermissionChecker");

        if (!permissionChecker.isTradingAllowed(rateSubscription))
        {
            return createTradingDisabledResult(clientReference,
                    "There is no trading permission (for client reference "
                            + clientReference + ")", aPrice);
        }
        // Only for swap client-quote subscriptions. When trading for the price's own client, the
        // subscription's client rate is accepted directly. For another user, a laddered spot price
        // is created for that user at the subscription's node and asked whether the rate is
        // rounded to its precision.
        if (rateSubscription.getProduct() == Product.SWAP
                && rateSubscription.isClientQuote())
        {
            if (onBehalfOf.equals(aPrice.getClientPK().getClientId()) || 
                    ((PriceFactory) Registry.getInstance().lookup("PriceFactory")).createLadderedSpotPrice(rateSubscription.getCcyPair(),
                    ClientPK.valueOf(onBehalfOf, rateSubscription.getClientPK().getNodeId()),
                    rateSubscription.getTradingCurrency(), 0.0).isClientRateRounded(rateSubscription.getClientRate()))
            {
                // set rate on quote
                double clientRate = rateSubscription.getClientRate();
                // Sets the rate on aPrice. For the plain trade paths that is the quote's own
                // price, so later reads of this quote return this overridden rate.
                setClientRate(aPrice, clientRate);
            } else
            {
                return createTradingDisabledResult(clientReference,
                        "Provided rate has too many decimals "
                                + "(for client reference " + clientReference
                                + ")", aPrice);
            }
        }
        TradeRequestParameter request = createTradeRequestParameter(aPrice,
                clientReference, tradeType, onBehalfOf);
        request.setFboInstructions(fboInsts);
        // Null or empty comments leave the request's comments untouched.
        if (comments != null && !comments.equals(""))
        {
            request.setComments(comments);
        }
        // Set even when null; only the three-argument trade overload supplies a value.
        request.setLegalEntity(legalEntity);
        TradeBooker tradeBooker = (TradeBooker) Registry.getInstance().lookup(
                "TradeBooker");
        log.info("Sending trade request with date = "
                + request.getBankPrice().getSpotLeg().getValueDate());
        TradeResult result = tradeBooker.bookTrade(request);

        // THROW AWAY Price Intervention streams on booking
        if (isIntervention())
        {
            if (result.getStatus() == 1)
            {
                rateSubscription.setTraded(true);
                if (rateSubscription.isSsp())
                {
                    RateSubscription[] rsp = rateSubscription
                            .getSspRateSubscriptions();
                    if (rsp != null)
                    {
                        for (int i = 0; i < rsp.length; i++)
                        {
                            rsp[i].setTraded(true);
                        }
                    }
                }
            }
            RateSubscriber rateSubscriber = (RateSubscriber) Registry
                    .getInstance().lookup("RateSubscriber");
            rateSubscriber.unsubscribe(rateSubscription.getId());
        }
        return result;

    }

    /**
     * Every disabled-trading failure shares the "TRADING DISABLED" code and carries the client
     * reference as its only message parameter. Going through createFailedTradeResult means each
     * rejection is also reported.
     */
    private TradeResult createTradingDisabledResult(String clientReference,
            String errorMsg, Price aPrice)
    {
        String errorCode = "TRADING DISABLED";
        String[] params = new String[]
        { clientReference };
        FormattedException fe = new FormattedException(
                ExceptionType.BUSINESS_NORMAL, errorMsg, errorCode, params);
        return createFailedTradeResult(fe, clientReference, aPrice);
    }

    /**
     * Does nothing on an invalid price. Otherwise it stores the rate only for this quote's side,
     * where getNearRate and the spot and outright request rates pick it up.
     */
    public synchronized void setClientRate(Price priceToTrade, double rate)
    {
        if (!priceToTrade.isValid())
            return;
        priceToTrade.setOverriddenClientRate(rate, marketSide);
    }

    /**
     * Builds a request from the quote's own price. Unlike trade(), it skips the tradability,
     * permission and client-rate checks.
     */
    public TradeRequestParameter createTradeRequestParameter(
            String clientReference, String tradeType, String onBehalfOf)
    {
        return createTradeRequestParameter(this.price, clientReference,
                tradeType, onBehalfOf);
    }

    /**
     * The spot and forward flags are each true only when that part is subscribed and not
     * autopriced, and then the stream id is copied. Unlike the request builder, this does not
     * check isIntervention and sets the flag to false in the other case.
     */
    public void populatePriceInterventionDetails(Trade trade)
    {
        if (rateSubscription.isSpotPartSubscribed()
                && !rateSubscription.isSpotAutopriced())
        {
            trade.setSpotPI(true);
            trade.setSpotPIStreamId(rateSubscription
                    .getSpotPartSubscriptionId());
        } else
        {
            trade.setSpotPI(false);
        }

        if (rateSubscription.isFwdPartSubscribed()
                && !rateSubscription.isFwdAutopriced())
        {
            trade.setFwdPI(true);
            trade.setFwdPIStreamId(rateSubscription.getFwdPartSubscriptionId());
        } else
        {
            trade.setFwdPI(false);
        }
    }

    /**
     * Creates trade request parameter based on the price.
     */
    private TradeRequestParameter createTradeRequestParameter(Price p,
            String clientReference, String tradeType, String onBehalfOf)
    {
        TradeRequestParameter trp = new TradeRequestParameter();
        trp.setClientQuoteId(id);
        trp.setBuySell(BuySell.valueOf(marketSide, p.getAmountCcy(), p
                .getCcyPair()));
        trp.setClientTradeReference(clientReference);
        trp.setCurrency(p.getAmountCcy());
        trp.setCurrencyPair(p.getCcyPair());
        trp.setOnBehalfOf(getOnBehalfOf(onBehalfOf));
        trp.setProduct(p.getProduct());
        trp.setSpotRate(getSpotRate(p));
        trp.setBankPrice(p);
        trp.setTradeType(tradeType);
        trp.setIntervention(isIntervention());

        // Price-intervention stream ids are attached only for intervention quotes, and only for
        // parts that are subscribed and not autopriced.
        if (isIntervention())
        {
            if (rateSubscription.isSpotPartSubscribed()
                    && !rateSubscription.isSpotAutopriced())
            {
                trp.setSpotFromPI(true);
                trp.setSpotPIStreamId(rateSubscription
                        .getSpotPartSubscriptionId());
            }
            if (rateSubscription.isFwdPartSubscribed()
                    && !rateSubscription.isFwdAutopriced())
            {
                trp.setFwdFromPI(true);
                trp.setFwdPIStreamId(rateSubscription
                        .getFwdPartSubscriptionId());
            }
        }

        if (p.getProduct() == Product.SPOT)
        {
            trp.setTenor(Tenor.SPOT);
            trp.setAmount(p.getSpotLeg().getAmount());
            if (p.isRateOverridden(marketSide))
            {
                trp.setRate(p.getOverriddenClientRate(marketSide));
            } else
            {
                trp.setRate(p.getSpotLeg().getSalesSpot(marketSide));
            }
        } else if (p.getProduct() == Product.OUTRIGHT)
        {
            trp.setTenor(p.getOutrightLeg().isTenorSpecified() ? Tenor
                    .valueOf(p.getOutrightLeg().getTenor()) : Tenor.valueOf(p
                    .getOutrightLeg().getValueDate()));
            trp.setAmount(p.getOutrightLeg().getAmount());
            if (p.isRateOverridden(marketSide))
            {
                trp.setRate(p.getOverriddenClientRate(marketSide));
            } else
            {
                trp.setRate(p.getOutrightLeg().getSalesOutright(marketSide));
            }
        } else if (p.getProduct() == Product.SWAP)
        {
            trp.setTenor(p.getNearSwapLeg().isTenorSpecified() ? Tenor
                    .valueOf(p.getNearSwapLeg().getTenor()) : Tenor.valueOf(p
                    .getNearSwapLeg().getValueDate()));
            trp.setAmount(p.getNearSwapLeg().getAmount());
            trp.setRate(p.getNearSwapLeg().getSalesOutright(marketSide));
            trp.setFarTenor(p.getFarSwapLeg().isTenorSpecified() ? Tenor
                    .valueOf(p.getFarSwapLeg().getTenor()) : Tenor.valueOf(p
                    .getFarSwapLeg().getValueDate()));
            trp.setFarAmount(p.getFarSwapLeg().getAmount());
            trp.setFarRate(p.getFarSwapLeg().getSalesOutright(marketSide));
        }
        trp.setGuard(guard);
        return trp;
    }

    /**
     * When the id equals the authenticated client id, an empty string is sent, so the request
     * names an on-behalf-of user only when it differs from the logged-in client.
     */
    private static String getOnBehalfOf(String onBehalfOf)
    {
        UserAuthenticator ua = (UserAuthenticator) Registry.getInstance()
                .lookup("UserAuthenticator");
        return onBehalfOf.equals(ua.getClientId()) ? "" : onBehalfOf;
    }

    /**
     * True for a valid price whose near value date is the same as or later than its far value
     * date. It reads both swap legs directly.
     */
    public boolean isNearDateNotBeforeFar()
    {
        return price.isValid()
                && !price.getNearSwapLeg().getValueDate().before(
                        price.getFarSwapLeg().getValueDate());
    }

    /**
     * Rounds the amount with the quote's amount-currency tick, then checks it against the allowed
     * amount decimals. Only SPOT is accepted, and the rounded amount must not exceed the quote's
     * current near amount. For example, a near amount of 1,000,000 allows a fill of 250,000 but
     * rejects 1,500,000. On success the clone's spot leg amount is replaced.
     */
    private void setPartialFillAmount(Price aPrice, double amount) throws FormattedException
    {
        double prAmount = roundAmount(amount, aPrice.getAmountCcy());
        if (!Utilities.checkAmtDec(prAmount, aPrice.getAmountDecimals(aPrice
                .getAmountCcy())))
            throw new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "To much decimals in partial fill amount. Expected "
                            + aPrice.getAmountDecimals(aPrice.getAmountCcy())
                            + " amount decimals", "INVALID AMOUNT",
                    new String[] {});
        if (aPrice.getProduct() == Product.SPOT)
        {
            if (Utilities.compare(prAmount, getNearAmount(), aPrice
                    .getAmountDecimals(aPrice.getAmountCcy())) > 0)
                throw new FormattedException(ExceptionType.BUSINESS_NORMAL,
                        "Amount provided is greater than near amount: "
                                + prAmount + " > " + getNearAmount(),
                        "INVALID AMOUNT", new String[] {});
            aPrice.getSpotLeg().setAmount(prAmount);
        } else
        {
            throw new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "partial fill is not supported for " + aPrice.getProduct(),
                    "INVALID PRODUCT", new String[] {});
        }

    }

    /**
     * The tick comes from PriceRounder.TICKS, indexed by the amount decimals of the quote's own
     * price for the given currency.
     */
    private double roundAmount(double amount, Ccy amountCcy)
    {
        return priceRounder.round(amount, PriceRounder.TICKS[price
                .getAmountDecimals(amountCcy)]);
    }

    /**
     * Spot uses the booking trader rounding and other products use the outright rounding. BID
     * rates are rounded down and ASK rates up. The result is compared with this quote's near rate.
     * For example, with an ASK market of 1.1050, a supplied 1.1040 is rejected, while 1.1060
     * becomes the client rate. A rate equal to the market rate at that precision leaves the price
     * unchanged.
     */
    private void setOverriddenRate(Price p, double rate) throws FormattedException
    {
        double busRounding = (p.getProduct() == Product.SPOT) ? p
                .getBookingTraderRounding() : p.getOutrightRounding();
        // ensure trader's rounding if quote is already rounded with its rate
        rate = (marketSide == MarketSide.BID) ? priceRounder.roundDown(rate, busRounding)
                : priceRounder.roundUp(rate, busRounding);

        // Check of supplied rate: a rate worse than the market rate is rejected,
        // a different acceptable rate is set as the client rate
        int precision = (p.getProduct() == Product.SPOT) ? p.getSpotDecimals()
                : p.getOutrightPriceDecimals();
        int compare = Utilities.compare(getNearRate(), rate, precision);

        if (compare != 0)
        {
            if ((marketSide == MarketSide.ASK && compare > 0)
                    || (marketSide == MarketSide.BID && compare < 0))
            {
                String err = "Rate validation failed : "
                        + "Client supplied " + marketSide + " rate (" + rate
                        + " ) for " + p.getCcyPair().getCode()
                        + " is not market rate (" + getNearRate() + ").";
                throw new FormattedException(ExceptionType.BUSINESS_NORMAL,
                        err, "INVALID RATE", new String[] {});
            }
            setClientRate(p, rate);
        }
    }


    /**
     * Partial fill booked for the price's own client, at the market rate.
     */
    public synchronized TradeResult partialFill(double amount,
            String clientReference)
    {
        return this.partialFillOnBehalf(amount, clientReference, 
                this.price.getClientPK().getClientId());
    }

    /**
     * Partial fill at a client-supplied rate, booked for the price's own client.
     */
    public synchronized TradeResult partialFill(double amount, double rate,
            String clientReference)
    {
        return this.partialFillOnBehalf(amount, rate, clientReference,
                this.price.getClientPK().getClientId());
    }
    
    /**
     * Checks run in order: SPOT only, no custom subscription, then an amount that is not NaN and
     * is greater than zero. The amount check throws IllegalArgumentException, which is not caught
     * here and reaches the caller. FormattedException failures become reported failed results. The
     * catch block uses the field price, because the local clone only exists inside the try block.
     */
    public synchronized TradeResult partialFillOnBehalf(double amount,
            String clientReference, String onBehalfUserID) {
        try{
            if (price.getProduct() != Product.SPOT)
            {
                throw new FormattedException(
                        ExceptionType.BUSINESS_NORMAL,
                        "partialFill is not available for " + 
                        price.getProduct().getName() + ". Trade rejected",
                        "fxapi.tradeBookingNotSubmitted",
                new String[] {});
            }
            if (rateSubscription.isCustom())
            {
                throw new FormattedException(
                        ExceptionType.BUSINESS_NORMAL,
                        "partialFill is not available for custom subscription",
                        "INVALID PRODUCT", new String[] {});
            }
            if ((Double.isNaN(amount)) || (amount <=0))
            {
                throw new IllegalArgumentException("Amount should not be zero or negative");
            }
            // The reduced amount is set on the result of clone(), not on the field, and that clone
            // is what the request is built from.
            Price price = (Price) this.price.clone();
            setPartialFillAmount(price, amount);
            log.info("partialFillOnBehalf: amount=" + amount);
            return trade(price, clientReference,
                    "CLIENT_TRADE_REQUEST_TYPE", onBehalfUserID,
                    null, "", null);
        } catch (FormattedException e)
        {
            log.error("Failed to construct " + price.getProduct()
                    + " trade request", e);
            return createFailedTradeResult(e, clientReference, price);
        }
    }

    /**
     * Same checks as the amount-only variant. The amount is applied before the rate, and both go
     * onto the same clone. A rate worse than the market rate throws FormattedException, which is
     * returned as a reported failed result.
     */
    public synchronized TradeResult partialFillOnBehalf(double amount,
            double rate, String clientReference, String onBehalfUserID)
    {
        try{
            if (price.getProduct() != Product.SPOT)
            {
                throw new FormattedException(
                        ExceptionType.BUSINESS_NORMAL,
                        "partialFill is not available for " + 
                        price.getProduct().getName() + ". Trade rejected",
                        "fxapi.tradeBookingNotSubmitted",
                new String[] {});
            }
            if (rateSubscription.isCustom())
            {
                throw new FormattedException(
                        ExceptionType.BUSINESS_NORMAL,
                        "partialFill is not available for custom subscription",
                        "INVALID PRODUCT", new String[] {});
            }
            if ((Double.isNaN(amount)) || (amount <=0))
            {
                throw new IllegalArgumentException("Amount should not be zero or negative");
            }
            Price price = (Price) this.price.clone();

            setPartialFillAmount(price, amount);
            setOverriddenRate(price, rate);
            log.info("partialFillOnBehalf: amount=" + amount + ", rate="
                    + rate);
            return trade(price, clientReference,
                    "CLIENT_TRADE_REQUEST_TYPE", onBehalfUserID,
                    null, "", null);
        } catch (FormattedException e)
        {
            log.error("Failed to construct " + price.getProduct()
                    + " trade request", e);
            return createFailedTradeResult(e, clientReference, price);
        }
    }

    /**
     * Client-rate trade for the price's own client, with no change to the amount.
     */
    public synchronized TradeResult tradeOnClientRate(double rate,
            String clientReference)
    {
        return tradeOnBehalfOnClientRate(rate, clientReference, price
                .getClientPK().getClientId());
    }

    /**
     * Allowed only for SPOT and OUTRIGHT prices on non-custom subscriptions. The supplied rate
     * goes through setOverriddenRate on a clone before the full trade checks run.
     */
    public synchronized TradeResult tradeOnBehalfOnClientRate(double rate,
            String clientReference, String onBehalfUserID)
    {
        try{
            if (price.getProduct() != Product.SPOT
                    && price.getProduct() != Product.OUTRIGHT)
            {
                throw new FormattedException(
                        ExceptionType.BUSINESS_NORMAL,
                        "trading on client rate is not available for "
                                + price.getProduct().getName() + ". Trade rejected",
                        "fxapi.tradeBookingNotSubmitted",
                        new String[] {});
            }
            if (rateSubscription.isCustom())
            {
                throw new FormattedException(
                        ExceptionType.BUSINESS_NORMAL,
                        "trading on client rate is not available for custom subscription",
                        "INVALID PRODUCT", new String[] {});
            }
            Price price = (Price) this.price.clone();
            setOverriddenRate(price, rate);
            log.info("tradeOnBehalfOnClientRate: rate=" + rate);
            return trade(price, clientReference,
                    "CLIENT_TRADE_REQUEST_TYPE", onBehalfUserID,
                    null, "", null);
        } catch (FormattedException e)
        {
            log.error("Failed to construct " + price.getProduct()
                    + " trade request", e);
            return createFailedTradeResult(e, clientReference, price);
        }
    }

    /**
     * Every failure here uses status 2 and is handed to the ClientTradeRejectReporter before being
     * returned. Rejections are therefore reported even though nothing was booked.
     */
    private TradeResult createFailedTradeResult(FormattedException fe,
            String clientReference, Price p)
    {
        FailedTradeResult failTR = new FailedTradeResult(
                2, p.getCcyPair().getCode(), p
                        .getProduct(), fe, clientReference);

        ((ClientTradeRejectReporter) Registry.getInstance().lookup(
                "ClientTradeRejectReporter")).addTradeReject(failTR);
        return failTR;
    }

    /**
     * Rounds to 10^-fwdPointsDecimals. For example, 2 forward-point decimals round 25.127 at a
     * tick of 0.01.
     */
    private double roundForwardPoints(double pointsToOutright)
    {
        double pipSize = Math.pow(10, -price.getFwdPointsDecimals());
        return priceRounder.round(pointsToOutright, pipSize);
    }

    /**
     * Checks the product, then the even-swap zero-markup rule, before anything changes. It then
     * sets the markup-overridden flag and writes the markup to the spot leg and to the product's
     * other legs on the same side. The side is inverted when the spot leg uses the opposite side.
     * Because validateRates runs only in the constructor, an override made later does not re-check
     * bid against ask.
     */
    public void overrideSpotMarkup(double markup)
    {
        if ((price.getProduct() != Product.SPOT)
                && (price.getProduct() != Product.OUTRIGHT)
                && (price.getProduct() != Product.SWAP))
        {
            throw new IllegalArgumentException(
                    "Expected SPOT, OUTRIGHT or SWAP product."
                            + " Price product is " + price.getProduct());
        }
        // Even swaps accept only a zero spot markup, checked before anything is set.
        if (price.getProduct() == Product.SWAP && price.isRoundSwap() && markup != 0)
        {
            throw new IllegalArgumentException(
                    "Only zero spot markup is allowed in even swaps");
        }
        price.setMarkupOverridden(true);
        MarketSide spotSide = price.getSpotLeg().isUsingOppositeSpotSide() ? marketSide
                .invert()
                : marketSide;
        price.getSpotLeg().setSalesSpotMarkup(markup, spotSide);
        if (price.getProduct() == Product.OUTRIGHT)
        {
            price.getOutrightLeg().setSalesSpotMarkup(markup, spotSide);
        } else if (price.getProduct() == Product.SWAP)
        {
            price.getNearSwapLeg().setSalesSpotMarkup(markup, spotSide);
            price.getFarSwapLeg().setSalesSpotMarkup(markup, spotSide);
        }
    }

    /**
     * Reads the markup only from the spot leg, using the same side choice as overrideSpotMarkup.
     */
    public double getSpotMarkup()
    {
        if ((price.getProduct() != Product.SPOT)
                && (price.getProduct() != Product.OUTRIGHT)
                && (price.getProduct() != Product.SWAP))
        {
            throw new IllegalArgumentException(
                    "Expected SPOT, OUTRIGHT or SWAP product."
                            + " Price product is " + price.getProduct());
        }
        MarketSide spotSide = price.getSpotLeg().isUsingOppositeSpotSide() ? marketSide
                .invert()
                : marketSide;
        return price.getSpotLeg().getSalesSpotMarkup(spotSide);
    }

    /**
     * Only OUTRIGHT is accepted. The forward markup is stored as swap-points markup on this
     * quote's side of the outright leg.
     */
    public void overrideOutrightMarkup(double markup)
    {
        if (price.getProduct() == Product.OUTRIGHT)
        {
            price.setMarkupOverridden(true);
            price.getOutrightLeg()
                    .setSalesSwapPointsMarkup(markup, marketSide);
        } else
        {
            throw new IllegalArgumentException(
                    "Expected OUTRIGHT product. Price product is "
                            + price.getProduct());
        }
    }

    /**
     * For a swap whose far date is before the spot date, the markup is read from the inverted side
     * and negated. This reverses overrideSwapFarMarkup: an override of 3.0 is stored as -3.0 on
     * the inverted side and read back as 3.0.
     */
    public double getFwdMarkup()
    {
        if (price.getProduct() == Product.OUTRIGHT)
        {
            return price.getOutrightLeg().getSalesSwapPointsMarkup(marketSide);
        } else if (price.getProduct() == Product.SWAP)
        {
            boolean isFwdFwd = price.getFarSwapLeg().getValueDate().before(
                    price.getSpotLeg().getValueDate());
            double fwdMarkup = price.getFarSwapLeg().getSalesSwapPointsMarkup(
                    isFwdFwd ? marketSide.invert() : marketSide);
            return isFwdFwd ? -fwdMarkup : fwdMarkup;
        } else
        {
            throw new IllegalArgumentException(
                    "Expected OUTRIGHT or SWAP. Price product is "
                            + price.getProduct());
        }
    }

    /**
     * Only even swaps are accepted. The trader spot is the requested near rate minus the near
     * leg's trader swap points on the inverted side. For example, 1.1025 - 0.0025 = 1.1000, and
     * that spot is written to all three legs on the same side.
     */
    public void overrideSwapNearTraderRate(double swapNearTraderRate)
    {
        if (price.getProduct() == Product.SWAP && price.isRoundSwap())
        {
            PriceLeg nearLeg = price.getNearSwapLeg();
            MarketSide spotSide = nearLeg.isUsingOppositeSpotSide() ? marketSide
                    .invert()
                    : marketSide;
            double traderSpot = swapNearTraderRate
                    - nearLeg.getTraderSwapPoints(marketSide.invert());
            price.getSpotLeg().setTraderSpot(traderSpot, spotSide);
            price.getNearSwapLeg().setTraderSpot(traderSpot, spotSide);
            price.getFarSwapLeg().setTraderSpot(traderSpot, spotSide);
        } else
        {
            throw new IllegalArgumentException(
                    "Expected even SWAP. Price product is " + price.getProduct());
        }

    }

    /**
     * True when the spot value date is before both the near and far dates. This is a different
     * test from the local isFwdFwd flags, which check whether the far date is before the spot
     * date.
     */
    private boolean isFwdFwdSwap()
    {
        FinDate tom = price.getSpotLeg().getValueDate();
        return price.getProduct() == Product.SWAP
                && tom.before(price.getNearSwapLeg().getValueDate())
                && tom.before(price.getFarSwapLeg().getValueDate());
    }

    /**
     * Marks the markup as overridden and zeroes the near leg's swap-points markup on the inverted
     * side, except when the swap starts after spot. The far markup is stored negated on the
     * inverted side when the far date is before spot, which getFwdMarkup undoes.
     */
    public void overrideSwapFarMarkup(double swapFarMarkup)
    {
        if (price.getProduct() == Product.SWAP)
        {
            price.setMarkupOverridden(true);
            // zero the near leg swap points markup unless this is a forward-forward swap
            if (!isFwdFwdSwap())
                price.getNearSwapLeg().setSalesSwapPointsMarkup(0.0,
                        marketSide.invert());
            boolean isFwdFwd = price.getFarSwapLeg().getValueDate().before(
                    price.getSpotLeg().getValueDate());
            price.getFarSwapLeg().setSalesSwapPointsMarkup(
                    isFwdFwd ? -swapFarMarkup : swapFarMarkup,
                    isFwdFwd ? marketSide.invert() : marketSide);
        } else
        {
            throw new IllegalArgumentException(
                    "Expected SWAP product. Price product is "
                            + price.getProduct());
        }
    }

    public boolean isSpotOverridenWithTom()
    {
        return spotOverridenWithTom;
    }

    /**
     * Must be set together with setOverridenSpotTenor, because getSpotDate returns that tenor
     * whenever this flag is true.
     */
    public void setSpotOverridenWithTom(boolean spotOverridenWithTom)
    {
        this.spotOverridenWithTom = spotOverridenWithTom;
    }

    public String getOverridenSpotTenor()
    {
        return overridenSpotTenor;
    }

    public void setOverridenSpotTenor(String overridenSpotTenor)
    {
        this.overridenSpotTenor = overridenSpotTenor;
    }

    /**
     * Always writes the id, validity, tradability, intervention, subscription id and guard. Rate
     * and date fields are added only for a valid price, and far-leg and swap-point fields only for
     * swaps. trade() logs this string before each booking.
     */
    public String toString()
    {
        Stringifier s = new Stringifier(this);
        s.add("id", id);
        s.add("quotesId", quotesId);
        s.add("isValid", isValid());
        s.add("isTradable", isTradable());
        s.add("intervention", isIntervention());
        s.add("subscriptionId", rateSubscription.getId());
        s.add("guard", guard);
        if (isValid()) {

            s.add("tradingCurrency", getTradingCurrency());
            s.add("buySell", getBuySell());
            
            s.add("spotRate", getSpotRate());
            s.add("spotDate", getSpotDate());

            s.add("nearAmount", getNearAmount());
            s.add("nearRate", getNearRate());
            s.add("nearForwardPoints", getNearForwardPoints());
            s.add("nearTenor", getNearTenor());
            s.add("nearDate", getNearDate());

            if (isSwap())
            {
                s.add("farAmount", getFarAmount());
                s.add("farRate", getFarRate());
                s.add("farForwardPoints", getFarForwardPoints());
                s.add("farTenor", getFarTenor());
                s.add("farDate", getFarDate());
                
                s.add("swapPoints", getSwapPoints());
            }
        }
        return s.toString();
    }
}
