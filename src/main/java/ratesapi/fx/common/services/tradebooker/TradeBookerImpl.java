/*
 * Books foreign-exchange trades for an API client in two ways. The first is the asynchronous path
 * (submitMarketOrder, submitLimitOrder, submitTrade): it builds a Trade inside a BookTradeCommand,
 * takes liquidity locally for quote-based trades, and sends the command one-way. The second is the
 * synchronous path (bookTrade, bookSspTrade): it converts TradeRequestParameter objects into
 * TradeRequests, optionally checks a TradeGuard under its lock, takes liquidity, waits for the
 * server's result and affirms booked trades. If the server refuses the booking, it releases the
 * liquidity again. start() must run before any other method, because it fills the collaborator
 * fields that both paths rely on; every generated reference draws on one static counter.
 */
package ratesapi.fx.common.services.tradebooker;

import com.db.abfx.cash.client.command.BookTradeCommand;
import com.db.abfx.cash.client.command.GetUserProfileCommand;
import com.db.abfx.cash.client.command.SubmitTradeRequestCommand;
import com.db.abfx.cash.client.command.TradeAffirmationCommand;
import com.db.abfx.cash.common.converter.TradeLiteToTradeConverter;
import com.db.abfx.cash.common.converter.TradeRequestConverter;
import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.RateType;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.domain.spread.ClientProfile;
import com.db.abfx.cash.common.domain.trade.ProductionCredit;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeAction;
import com.db.abfx.cash.common.domain.trade.TradeRequestType;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.abfx.cash.common.domain.trade.TradeState;
import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityUsage;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityUsage;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.spotpricer.DecimalPricingSwitcher;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultProductTraded;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultRequest;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxit.fxplusimpl.gui.fxplusapplet.util.TradeRequestFactory;
import com.db.fxplus.coreserver.trading.BookingException;
import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.fxplus.entitylite.TradeLite;
import com.db.fxplus.exception.ExceptionType;
import com.db.fxplus.util.ValidationException;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.services.profiler.Profiler;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FailedTradeResult;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.SuccessfulTradeResult;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.TradeGuard;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.domain.TradeRequestParameter;
import ratesapi.fx.common.services.serverreporter.ClientTradeRejectReporter;
import ratesapi.fx.interestapi.InterestQuote;

/**
 * A Startable component whose collaborators come from the Registry at start(). After start() it
 * holds no per-trade state; each call builds fresh commands and requests, so only the static id
 * counter and the collaborator objects are shared between threads.
 */
public class TradeBookerImpl implements TradeBooker, Startable {

    private static final Log log = LogFactory.getLog(TradeBookerImpl.class);

    /**
     * Taken from the user profile in start(). useLiquidity and unuseLiquidity compare it with
     * "ISC": for any other value every leg takes or releases liquidity, for "ISC" only proprietary
     * legs do. A null value would make those equals calls throw.
     */
    private String clientType;
    /**
     * These four fields stay null until start() runs, so calling a trading method earlier fails
     * with a NullPointerException on the first collaborator it touches.
     */
    private UserAuthenticator userAuthenticator;
    private CommandExecutor commandExecutor;
    private ClientProfileRepository clientProfileRepository;
    private DecimalPricingSwitcher decimalPricingSwitcher;

    /**
     * Static, so it is shared by every instance in the class loader. It is only read and
     * incremented inside createUniqueId. As a Java int, it wraps to negative values after
     * Integer.MAX_VALUE increments.
     */
    private static int uniqueIdCounter = 0;

    public void start() throws Exception {
        GetUserProfileCommand gupc = (GetUserProfileCommand) ((CommandExecutor) Registry.getInstance().lookup("CommandExecutor")).execute(ProductType.FX, new GetUserProfileCommand(true));
        clientType = gupc.getClientType();
        userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        commandExecutor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
        clientProfileRepository = (ClientProfileRepository) Registry.getInstance().lookup("ClientProfileRepository");
        decimalPricingSwitcher = (DecimalPricingSwitcher) Registry.getInstance().lookup("DecimalPricingSwitcher");
    }

    /**
     * Nothing is released on stop; the fields keep their references.
     */
    public void stop() throws Exception {
    }

    /**
     * Fire-and-forget: no result comes back, and no rate is set on the trade, unlike
     * submitLimitOrder. If decimal pricing is off, the trade is fully populated but
     * submitTradeCommand throws before anything is sent.
     */
    public void submitMarketOrder(String orderId, String ccyPair, String buySell, String tradingCcy, String tenor, double bankAmount, String fbo) {
        BookTradeCommand command = createCommand(TradeRequestType.MARKET_ORDER);

        Trade trade = command.getTrade();
        populateTradeDetails(trade, orderId, ccyPair, buySell, tradingCcy, tenor, bankAmount, fbo);

        submitTradeCommand(command);
    }

    public void submitLimitOrder(String orderId, String ccyPair, String buySell, String tradingCcy, String tenor, double bankAmount, double bankRate, String fbo) {
        BookTradeCommand command = createCommand(TradeRequestType.LIMIT_ORDER);

        Trade trade = command.getTrade();
        populateTradeDetails(trade, orderId, ccyPair, buySell, tradingCcy, tenor, bankAmount, fbo);
        // Set after populateTradeDetails, which never touches the near client rate, so the limit
        // rate survives into the command.
        trade.setNearClientRate(bankRate);

        submitTradeCommand(command);
    }

    /**
     * bankAmount and bankRate let the caller deal part of a quote at its own rate; a NaN rate
     * keeps the quote's rates and amount. Which branch runs depends on the client profile's
     * interest-pricing flag set in populateTradeDetails, not on the quote's class. The quote must
     * therefore be a PriceQuote for a non-interest client and an InterestQuote otherwise, or the
     * cast throws ClassCastException.
     */
    public void submitTrade(String tradeId, Quote quote, double bankAmount, double bankRate, String fbo) {
        // Refused before any liquidity is taken, as submitTradeCommand would refuse it after.
        if (!decimalPricingSwitcher.isDecimalPricingEnabled()) {
            throw new RuntimeException("Asynchronous trade methods are not available before decimalised pricing release");
        }
        BookTradeCommand command = createCommand(TradeRequestType.CLIENT_TRADE_REQUEST_TYPE);
        Trade trade = command.getTrade();
        // The trading currency and tenor come from the quote, but the amount is the caller's
        // bankAmount. The amount is overwritten from the priced leg below and restored only when a
        // rate is given.
        populateTradeDetails(trade, tradeId, quote.getCurrencyPair(), quote.getBuySell(), quote.getTradingCurrency(), quote.getNearTenor(), bankAmount, fbo);

        if (!trade.isInterestPricing()) {
            // Safe only because a non-interest-priced client is expected to hold price quotes; see
            // the method comment.
            PriceQuote priceQuote = (PriceQuote) quote;
            Price price = priceQuote.getPrice();

            // A quote with a rate overridden on either side is refused with a RuntimeException
            // before any rate is copied or liquidity taken.
            if (price.isRateOverridden(MarketSide.BID) || price.isRateOverridden(MarketSide.ASK)) {
                throw new RuntimeException("getClientQuote() is deprecated, use FxApi.submitTrade() instead");
            }

            populateAdvertisedQuoteDetails(trade, priceQuote);
            // A partial trade deals its own amount at the client's rate (NaN: the quote's).
            if (!Double.isNaN(bankRate)) {
                trade.setNearClientRate(bankRate);
                // Example: the quote leg is 1,000,000 and the caller passes 400,000 at 1.2345.
                // populateAdvertisedQuoteDetails sets 1,000,000 at the quote's rate, then these
                // two lines replace them with 400,000 at 1.2345. With NaN the trade keeps
                // 1,000,000 at the quote's rate.
                trade.setBankNearDealtAmount(bankAmount, BuySell.valueOf(quote.getBuySell()).getMarketSide(price.getAmountCcy(), price.getCcyPair()));
            }

            // These identifiers of the priced snapshot travel on the command, not the trade.
            command.setSpotRateId(price.getSpotRateId());
            command.setShadeId(price.getShadeId());
            command.setFwdQuoteSetId(price.getFwdQuoteSetId());
            command.setClientPriceReceivedTimestamp(price.getClientPriceReceivedTimestamp());

            // A side that is not tradable sends 0 instead of a trader spot rate; only tradable
            // sides carry a real value.
            command.setClientSpotTraderPriceBid(price.isTradable(MarketSide.BID) ? price.getSpotLeg().getTraderSpot(MarketSide.BID) : 0);
            command.setClientSpotTraderPriceAsk(price.isTradable(MarketSide.ASK) ? price.getSpotLeg().getTraderSpot(MarketSide.ASK) : 0);

            // Liquidity is taken here, before the command is published, so the local usage already
            // reflects this trade when submitTradeCommand sends it.
            useAdvertisedLiquidity(trade);
        } else {
            // The interest branch copies no rates from the quote. The trade keeps the bankAmount
            // from populateTradeDetails, and gets a near client rate only when bankRate is not
            // NaN.
            InterestQuote interestQuote = (InterestQuote) quote;

            InterestStack interestStack = interestQuote.getInterestQuotes().getInterestStack();

            command.setSpotRateId(interestStack.getSpotRateId());
            command.setShadeId(interestStack.getShadeId());
            command.setBasePositionId(interestStack.getBasePositionId());
            command.setQuotedPositionId(interestStack.getQuotedPositionId());
            // The stack's calculation time stands in for the client's price-received time on this
            // path.
            command.setClientPriceReceivedTimestamp(interestStack.getCalculatedTimestamp());
            if (!Double.isNaN(bankRate)) {
                trade.setNearClientRate(bankRate);
            }

            useInterestLiquidity(trade, interestQuote);
        }

        submitTradeCommand(command);
    }

    /**
     * Deals the quote's whole near amount at the quote's own rates; the NaN rate selects the
     * quote's values in the method above.
     */
    public void submitTrade(String tradeId, Quote quote, String fbo) {
        submitTrade(tradeId, quote, quote.getNearAmount(), Double.NaN, fbo);
    }

    /**
     * Each call gives a new Trade attached to a new command, so nothing is shared between
     * submissions. Compact format is switched on for every command built here.
     */
    private BookTradeCommand createCommand(TradeRequestType tradeRequestType) {
        BookTradeCommand command = new BookTradeCommand();
        Trade trade = new Trade();
        command.setTrade(trade);
        command.setUsingCompactFormat(true);
        trade.setTradeRequestType(tradeRequestType);
        return command;
    }

    /**
     * Fills the fields that every asynchronous submission shares. fboClient must not be null,
     * because equals is called on it; "" books for the logged-in top-level client. The
     * authenticated client must have a profile in the repository, or the profile lookup result is
     * dereferenced as null.
     */
    private void populateTradeDetails(Trade trade, String tradeId, String ccyPairCode, String buySell, String tradingCcyCode, String tenor, double bankAmount, String fboClient) {
        CcyPair ccyPair = CcyPair.createCcyPair(ccyPairCode);
        Ccy tradingCcy = Ccy.createCcy(tradingCcyCode);

        trade.setDealerUserId(userAuthenticator.getUserId());

        // requestRef is always a fresh "session:counter" id. The caller's id is kept separately as
        // the client reference, so two submissions with the same caller id still get different
        // request refs.
        trade.setRequestRef(createUniqueId());
        trade.setClientReference(tradeId);
        trade.setSource(TradeSource.CLIENT);
        trade.setTradeAction(TradeAction.NEW);
        trade.setState(TradeState.BOOKED);
        trade.setTradeWithParent(false);
        trade.setManualInput(false);
        trade.setRfs(false);
        trade.setProductionCredit(ProductionCredit.TWO_WAY_PRODUCTION_CREDIT);
        trade.setSpotPI(false);
        trade.setFwdPI(false);

        // The product is SPOT only when the tenor resolves to this pair's spot date. Every other
        // tenor becomes OUTRIGHT here; a swap quote's details make it SWAP.
        trade.setProduct(isSpot(ccyPairCode, tenor) ? Product.SPOT : Product.OUTRIGHT);
        trade.setCcyPair(ccyPair);
        trade.setTradeCcy(tradingCcy);

        ClientPK topLevelClientPk = userAuthenticator.getClientPK();
        ClientProfile clientProfile = clientProfileRepository.findClientProfileByClientPK(topLevelClientPk);

        // A non-empty fboClient books the trade for that client, wrapped into a ClientPK with a
        // fixed second argument. Pricing stays with the top-level client either way.
        trade.setClientPk(fboClient.equals("") ? topLevelClientPk : ClientPK.valueOf(fboClient, "DBAG"));
        trade.setPricingClientPk(topLevelClientPk);
        // Liquidity is charged to the parent client when the profile has one. Example: a
        // sub-client with parent P trades, and P's liquidity is used, not the sub-client's.
        trade.setLiquidityUsageClientPk(clientProfile.getParentClientPK() != null ? clientProfile.getParentClientPK() : topLevelClientPk);
        trade.setInterestPricing(clientProfile.isInterestPricing());

        // A date tenor becomes the near value date; a mnemonic tenor is stored as a string. The
        // same Tenor parsing decides SPOT versus OUTRIGHT in isSpot.
        Tenor nearLegTenor = Tenor.valueOf(tenor);
        if (nearLegTenor.isDate()) {
            trade.setNearValueDate(nearLegTenor.getDate());
        } else {
            trade.setNearTenor(tenor);
        }

        // The dealt amount is recorded on the market side implied by buy or sell relative to the
        // trading currency and pair.
        trade.setBankNearDealtAmount(bankAmount, BuySell.valueOf(buySell).getMarketSide(tradingCcy, ccyPair));
    }

    /**
     * Copies the rates, value dates and amounts of the advertised price onto the trade, per
     * product. The dealt side is derived from the price's amount currency. A price whose product
     * is none of SPOT, OUTRIGHT or SWAP leaves the near fields as populateTradeDetails set them;
     * its intervention details are still copied.
     */
    private void populateAdvertisedQuoteDetails(Trade trade, PriceQuote priceQuote) {
        Price price = priceQuote.getPrice();
        MarketSide dealtMarketSide = BuySell.valueOf(priceQuote.getBuySell()).getMarketSide(price.getAmountCcy(), price.getCcyPair());

        PriceLeg spotLeg = price.getSpotLeg();

        boolean clientRatesInverted = spotLeg.isUsingOppositeSpotSide();

        // When the spot leg uses the opposite spot side, the spot rates are read from the inverted
        // side. Example: dealt side BID with the flag set reads both spot rates from ASK; without
        // the flag they come from BID.
        trade.setSpotTraderRate(spotLeg.getTraderSpot(clientRatesInverted ? dealtMarketSide.invert() : dealtMarketSide));
        trade.setSpotClientRate(spotLeg.getSalesSpot(clientRatesInverted ? dealtMarketSide.invert() : dealtMarketSide));
        trade.setSpotValueDate(spotLeg.getValueDate());

        // The near rates for a SPOT price always use the dealt side itself, even when the spot
        // rates above were read inverted.
        if (price.getProduct() == Product.SPOT) {
            trade.setNearTraderRate(spotLeg.getTraderSpot(dealtMarketSide));
            trade.setNearClientRate(spotLeg.getSalesSpot(dealtMarketSide));
            trade.setNearValueDate(spotLeg.getValueDate());
            trade.setBankNearDealtAmount(spotLeg.getAmount(), dealtMarketSide);
        } else if (price.getProduct() == Product.OUTRIGHT) {
            PriceLeg outrightLeg = price.getOutrightLeg();
            trade.setNearTraderRate(outrightLeg.getTraderOutright(dealtMarketSide));
            trade.setNearClientRate(outrightLeg.getSalesOutright(dealtMarketSide));
            trade.setNearValueDate(outrightLeg.getValueDate());
            trade.setBankNearDealtAmount(outrightLeg.getAmount(), dealtMarketSide);
        } else if (price.getProduct() == Product.SWAP) {
            // This branch is the only place the trade becomes a SWAP, overriding the OUTRIGHT set
            // in populateTradeDetails.
            trade.setProduct(Product.SWAP);
            PriceLeg nearOutrightLeg = price.getNearSwapLeg();

            // The near swap leg is priced and dealt on the inverted side, and the far leg on the
            // dealt side. Example: dealt side ASK gives a near leg on BID and a far leg on ASK.
            trade.setNearTraderRate(nearOutrightLeg.getTraderOutright(dealtMarketSide.invert()));
            trade.setNearClientRate(nearOutrightLeg.getSalesOutright(dealtMarketSide.invert()));
            trade.setNearValueDate(nearOutrightLeg.getValueDate());
            trade.setBankNearDealtAmount(nearOutrightLeg.getAmount(), dealtMarketSide.invert());

            PriceLeg farOutrightLeg = price.getFarSwapLeg();

            trade.setFarTraderRate(farOutrightLeg.getTraderOutright(dealtMarketSide));
            trade.setFarClientRate(farOutrightLeg.getSalesOutright(dealtMarketSide));
            trade.setFarValueDate(farOutrightLeg.getValueDate());
            trade.setBankFarDealtAmount(farOutrightLeg.getAmount(), dealtMarketSide);
        }

        priceQuote.populatePriceInterventionDetails(trade);
    }

    /**
     * Takes spot and then forward liquidity against the trade's liquidity-usage client, which is
     * the parent or the top-level client, and then tells the price distributor the pair has
     * traded. The services are looked up in the Registry on every call.
     */
    private void useAdvertisedLiquidity(Trade trade) {
        SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage) Registry.getInstance().lookup("SpotLiquidityUsage");
        spotLiquidityUsage.useLiquidity(trade.getLiquidityUsageClientPk(), trade, true);

        FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage) Registry.getInstance().lookup("FwdLiquidityUsage");
        fwdLiquidityUsage.useLiquidity(trade.getLiquidityUsageClientPk(), trade, true);

        PriceUpdateDistributor priceUpdateDistributor = (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
        priceUpdateDistributor.pairTraded(trade.getCcyPair());
    }

    /**
     * Takes the same spot and forward liquidity as useAdvertisedLiquidity, but does not notify the
     * price distributor.
     */
    private void useInterestLiquidity(Trade trade, InterestQuote interestQuote) {
        SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage) Registry.getInstance().lookup("SpotLiquidityUsage");
        spotLiquidityUsage.useLiquidity(trade.getLiquidityUsageClientPk(), trade, true);

        FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage) Registry.getInstance().lookup("FwdLiquidityUsage");
        fwdLiquidityUsage.useLiquidity(trade.getLiquidityUsageClientPk(), trade, true);
    }

    /**
     * Publishes the command one-way on the APITA product type and returns nothing, so the booking
     * outcome is not known here. The profiler timer covers only the publish call.
     */
    private void submitTradeCommand(BookTradeCommand command) {
        // The order methods throw here unless decimal pricing is enabled (submitTrade has checked
        // before taking liquidity). By this point the trade has already been populated.
        if (!decimalPricingSwitcher.isDecimalPricingEnabled()) {
            throw new RuntimeException("Asynchronous trade methods are not available before decimalised pricing release");
        }

        log.info("Sending request to server: " + command.getTrade().formatRequestDetails());

        Date publishCommandTimer = Profiler.getInstance().startTimer();
        // The requested timestamp is the timer's start, taken just before publishing, so it stays
        // close to the actual send.
        command.setClientTradeRequestedTimestamp(publishCommandTimer.getTime());
        commandExecutor.executeOneWay(ProductType.APITA, command);
        Profiler.getInstance().stopTimer("Booking", "Publishing command", publishCommandTimer);
    }

    /**
     * Decides whether a tenor means the pair's spot date. A date tenor counts as spot only when it
     * equals the date that the SPOT mnemonic resolves to for this pair; a date one business day
     * later does not. A mnemonic tenor defers to Tenor's own isSpot.
     */
    private boolean isSpot(String ccyPairCode, String tenor) {
        TenorCalculator tenorCalculator = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
        FinDate spotDate = tenorCalculator.resolveTenor(CcyPair.createCcyPair(ccyPairCode), Tenor.SPOT.getMnemonic());

        Tenor tenorFromString = Tenor.valueOf(tenor);
        if (tenorFromString.isDate()) {
            return tenorFromString.getDate().equals(spotDate);
        } else {
            return tenorFromString.isSpot();
        }
    }

    /**
     * Synchronous booking of one trade. Any failure while converting the parameter becomes a
     * rejected result that is reported to the ClientTradeRejectReporter, and in that case no
     * liquidity is touched. Otherwise the guard carried by the parameter, possibly null, controls
     * the stale-quote check in trade().
     */
    public TradeResult bookTrade(TradeRequestParameter requestParameter) {
        log.info("bookTrade request " + requestParameter.format());
        if (log.isDebugEnabled()) {
            log.debug("bookTrade price " + requestParameter.getBankPrice());
        }
        TradeRequest tradeRequest;
        try {
            // Conversion throws for products other than SPOT, OUTRIGHT and SWAP, and for factory
            // validation or parse errors, all of which end in the catch below.
            tradeRequest = convertRequest(requestParameter);
        } catch (Exception e) {
            log.error("Failed to construct " + requestParameter.getProduct() + " trade request", e);
            String[] args = new String[]{requestParameter.getProduct().toString(), requestParameter.getClientTradeReference()};
            String message = "Failed to construct " + args[0] + " trade request. Trade rejected";
            String messageKey = "fxapi.tradeBookingNotSubmitted";
            FormattedException cause = new FormattedException(ExceptionType.BUSINESS_NORMAL, message, messageKey, args);
            return createFailedTradeResult(requestParameter, requestParameter.getProduct(), cause);
        }
        TradeResult result = trade(tradeRequest, requestParameter, requestParameter.getGuard());
        log.info("bookTrade result " + result);
        return result;
    }

    /**
     * Books one quote split across several legs as a single SSP request. Every leg is checked; if
     * any leg's quote is untradable, the whole request is rejected and reported before anything is
     * converted or any liquidity taken.
     */
    public TradeResult bookSspTrade(String clientReference, String fboId, PriceQuote quote, SspLeg[] legs) {
        boolean allTradable = true;
        for (int i = 0; i < legs.length; i++) {
            if (!legs[i].getQuote().isTradable()) {
                allTradable = false;
            }
        }

        if (!allTradable) {
            String[] args = new String[]{clientReference};
            String message = "Quote is not tradable (for client reference " + args[0] + ")";
            String messageKey = "fxapi.quoteUntradable";
            FormattedException cause = new FormattedException(ExceptionType.BUSINESS_NORMAL, message, messageKey, args);
            String tradeType = "CLIENT_TRADE_REQUEST_TYPE";
            // The rejection is built from the quote's aggregate parameter, so it carries the
            // quote's pair with the SSP product and the caller's reference.
            TradeRequestParameter failedRequestParameter = quote.createTradeRequestParameter(clientReference, tradeType, fboId);
            return createFailedTradeResult(failedRequestParameter, Product.SSP, cause);
        }

        // construct each leg
        List result = new Vector();
        // A leg with breakouts is replaced by its breakouts; the parent leg's own amount and
        // client are not sent. References are the client reference plus the leg index, plus the
        // breakout index when present. Example: "ABC" leg 1 gives "ABC:1", and its third breakout
        // gives "ABC:1:2".
        for (int i = 0; i < legs.length; i++) {
            if (legs[i].hasBreakouts()) {
                SspLeg[] breakoutLegs = legs[i].getBreakouts();
                for (int j = 0; j < breakoutLegs.length; j++) {
                    String uniqueRef = clientReference + ':' + i + ":" + j;
                    TradeRequestParameter requestParameter = breakoutLegs[j].createTradeRequestParameter(uniqueRef);
                    requestParameter.setAmount(breakoutLegs[j].getAmount());
                    // Each leg or breakout books on behalf of its own client, buying or selling
                    // its own amount.
                    requestParameter.setOnBehalfOf(breakoutLegs[j].getClientPK().getClientId());
                    requestParameter.setBuySell(BuySell.valueOf(breakoutLegs[j].getBuySell()));
                    result.add(requestParameter);
                }
            } else {
                String uniqueRef = clientReference + ':' + i;
                TradeRequestParameter requestParameter = legs[i].createTradeRequestParameter(uniqueRef);
                requestParameter.setAmount(legs[i].getAmount());
                requestParameter.setOnBehalfOf(legs[i].getClientPK().getClientId());
                requestParameter.setBuySell(BuySell.valueOf(legs[i].getBuySell()));
                result.add(requestParameter);
            }
        }

        TradeRequestParameter[] requestParameters = (TradeRequestParameter[]) result.toArray(new TradeRequestParameter[0]);
        TradeRequest tradeRequest;
        try {
            // A failure in any single leg rejects the whole SSP request, reported against the
            // first leg's parameter.
            tradeRequest = convertSspRequest(quote, clientReference, fboId, requestParameters);
        } catch (Exception e) {
            log.error("Failed to construct " + requestParameters[0].getProduct() + " trade request", e);
            String[] args = new String[]{requestParameters[0].getProduct().toString(), requestParameters[0].getClientTradeReference()};
            String message = "Failed to construct " + args[0] + " trade request. Trade rejected";
            String messageKey = "fxapi.tradeBookingNotSubmitted";
            FormattedException cause = new FormattedException(ExceptionType.BUSINESS_NORMAL, message, messageKey, args);
            return createFailedTradeResult(requestParameters[0], requestParameters[0].getProduct(), cause);
        }

        // SSP bookings pass no guard, so the stale-quote check in trade() is skipped and liquidity
        // is taken directly.
        TradeResult tradeResult = trade(tradeRequest, null, null);

        log.info("bookTrade result " + tradeResult);

        return tradeResult;
    }

    /**
     * tradeId must parse as a long, or NumberFormatException reaches the caller. The affirmation
     * always goes on the FX product type, whatever the decimal-pricing switch says.
     */
    public void acknowledgeTrade(String tradeId) {
        log.info("Acknowledge trade, tradeId=" + tradeId);
        TradeAffirmationCommand affirmationCommand = new TradeAffirmationCommand(Long.parseLong(tradeId));
        affirmationCommand.setAcknowledged(true);
        commandExecutor.executeOneWay(ProductType.FX, affirmationCommand);
    }

    /**
     * Replaces the used liquidity recorded in the request's price snapshot with the calculator's
     * current figure for the request's market side. trade() calls it only for interest-priced
     * requests, just before useLiquidity takes the new trade's share.
     */
    private void updateUsedLiquidity(TradeRequest request) {
        SpotLiquidityCalculator spotLiquidityCalculator = (SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator");

        SpotLiquidity trueLiquidityUsage = spotLiquidityCalculator.getLiquidity(request.getPrice().getClientPK(), request.getCcyPair());

        SpotLiquidity requestLiquidityUsage = request.getPrice().getSpotLiquidity();
        requestLiquidityUsage.setLiquidityUsed(request.getMarketSide(), trueLiquidityUsage.getLiquidityUsed(request.getMarketSide()));
    }

    /**
     * Takes liquidity for each production request: the SSP legs, or the request itself. A leg
     * takes liquidity unless the client type is "ISC" and the leg is not proprietary. Each leg is
     * converted to a Trade using the authenticator's node id and charged to its price's client.
     * The distributor is told about every non-interest-priced leg.
     */
    private void useLiquidity(TradeRequest request) {
        Registry registry = Registry.getInstance();
        SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage) registry.lookup("SpotLiquidityUsage");
        FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage) registry.lookup("FwdLiquidityUsage");

        TradeRequest[] prodTradeRequests = request.isSsp() ? request.getSspLegs() : new TradeRequest[]{request};
        for (int i = 0; i < prodTradeRequests.length; i++) {
            TradeRequest prodTradeRequest = prodTradeRequests[i];
            if (!clientType.equals("ISC") || prodTradeRequest.isProprietary()) {
                UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
                Trade trade = TradeRequestConverter.toTrade(prodTradeRequest, userAuthenticator.getNodeId());

                ClientPK clientPk = prodTradeRequest.getPrice().getClientPK();

                spotLiquidityUsage.useLiquidity(clientPk, trade, true);
                fwdLiquidityUsage.useLiquidity(clientPk, trade, true);

                log.info("Liquidity updated for clientPk: " + clientPk + " ccyPair: " + trade.getCcyPair());
            }

            if (!prodTradeRequest.isInterestPricing()) {
                final PriceUpdateDistributor priceUpdateDistributor = (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
                priceUpdateDistributor.pairTraded(prodTradeRequest.getCcyPair());
                log.info("PriceUpdateDistributor.pairTraded called for ccyPair: " + prodTradeRequest.getCcyPair());
            }
        }
    }

    /**
     * Undoes useLiquidity after a refused booking, using the same client-type rule. It takes the
     * node id from the leg's client key rather than the authenticator, and notifies the price
     * distributor for every leg, including interest-priced ones.
     */
    private void unuseLiquidity(TradeRequest request) {
        Registry registry = Registry.getInstance();
        SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage) registry.lookup("SpotLiquidityUsage");
        FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage) registry.lookup("FwdLiquidityUsage");

        TradeRequest[] prodTradeRequests = request.isSsp() ? request.getSspLegs() : new TradeRequest[]{request};
        for (int i = 0; i < prodTradeRequests.length; i++) {
            TradeRequest prodTradeRequest = prodTradeRequests[i];
            if (!clientType.equals("ISC") || prodTradeRequest.isProprietary()) {
                ClientPK clientPk = prodTradeRequest.getPrice().getClientPK();
                Trade trade = TradeRequestConverter.toTrade(prodTradeRequest, clientPk.getNodeId());

                spotLiquidityUsage.unuseLiquidity(clientPk, trade);
                fwdLiquidityUsage.unuseLiquidity(clientPk, trade);

                log.info("Liquidity updated for clientPk: " + clientPk + " ccyPair: " + trade.getCcyPair());
            }
            final PriceUpdateDistributor priceUpdateDistributor = (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
            priceUpdateDistributor.pairTraded(prodTradeRequest.getCcyPair());
            log.info("PriceUpdateDistributor.pairTraded called for ccyPair: " + prodTradeRequest.getCcyPair());
        }
    }

    /**
     * Runs one booking with its liquidity bookkeeping. Liquidity is taken before the server call
     * and released when the server refuses, marked by status 2 from bookTrade. An exception
     * anywhere in the try gives status 3 with an attention-requiring cause, and that path releases
     * nothing.
     */
    private TradeResult trade(TradeRequest tradeRequest, TradeRequestParameter param, TradeGuard guard) {
        // Computed before the try so the catch can name the trade. SSP requests report an empty
        // reference and the first leg's pair.
        Product product = tradeRequest.isSsp() ? Product.SSP : tradeRequest.getProduct();
        String uniqueRef = tradeRequest.isSsp() ? "" : tradeRequest.getRequestRef();
        String ccyPair = tradeRequest.isSsp() ? tradeRequest.getSspLegs()[0].getCcyPair().getCode() : tradeRequest.getCcyPair().getCode();
        try {
            // Liquidity to be updated regardless of whether TradeGuard is being used.

            if (guard == null) {
                log.info("Permitting trade on " + tradeRequest.getClientQuoteId());
                if (tradeRequest.isInterestPricing()) {
                    updateUsedLiquidity(tradeRequest);
                }
                useLiquidity(tradeRequest);
            } else {
                // block room for our thread to perform check
                synchronized (guard) {
                    // Only quotes with server-supplied rates are checked against the guard. A
                    // request whose rate type is CLIENT_SUPPLIED, as set by convertRequest, skips
                    // the check even when a guard is present.
                    if (tradeRequest.getRateType() == RateType.SERVER_SUPPLIED && !guard.canTrade(param)) {
                        log.info("Refusing to trade (related Quote traded) on "
                                + tradeRequest.getClientQuoteId());
                        FormattedException cause = new FormattedException(
                                ExceptionType.BUSINESS_NORMAL,
                                "The trade is rejected because current quote was invalidated by previous trades. An updated quote is sent to the listener.",
                                "STALE QUOTE", new String[0]);
                        // Refused by the guard before any liquidity was taken, so nothing needs
                        // releasing. The result is reported like the other rejections.
                        FailedTradeResult tradeResult = new FailedTradeResult(
                                2, tradeRequest.getCcyPair().getCode(), tradeRequest.getProduct(),
                                cause, uniqueRef);
                        ((ClientTradeRejectReporter) Registry.getInstance()
                                .lookup("ClientTradeRejectReporter"))
                                .addTradeReject(tradeResult);

                        return tradeResult;
                    }
                    log.info("Permitting trade on " + tradeRequest.getClientQuoteId());
                    if (tradeRequest.isInterestPricing()) {
                        updateUsedLiquidity(tradeRequest);
                    }
                    // The check and the liquidity take both happen inside the guard's lock, so
                    // another thread using the same guard sees this trade's usage before it can
                    // pass its own check.
                    useLiquidity(tradeRequest);
                }
            }
            // Booking runs after the lock is released; the lock covers only the check and the
            // liquidity update.
            TradeResult result = bookTrade(tradeRequest, product);
            if (result.getStatus() == 2) {
                unuseLiquidity(tradeRequest);
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to book " + product + " trade", e);
            String[] args = new String[]{uniqueRef};
            String message = "Failure during booking " + args[0] + ". Status unknown.";
            String messageKey = "fxapi.tradeBookingUnknown";
            FormattedException cause = new FormattedException(ExceptionType.BUSINESS_REQUIRES_ATTENTION, message, messageKey, args);
            return new FailedTradeResult(3, ccyPair, product, cause, uniqueRef);
        }
    }

    /**
     * Builds the aggregate SSP request from the quote with an empty reference, so convertRequest
     * keeps the factory's ref, which is then replaced by the caller's reference. Each leg
     * parameter is converted separately, so every leg gets its own clientRef, rate type and
     * on-behalf-of client.
     */
    private TradeRequest convertSspRequest(PriceQuote quote, String uniqueRef, String fboClientId, TradeRequestParameter[] params)
            throws Exception {
        // construct the aggregate request
        String tradeType = "CLIENT_TRADE_REQUEST_TYPE";
        TradeRequestParameter aggregateRequestParameter =
                quote.createTradeRequestParameter("", tradeType, fboClientId);
        TradeRequest tradeRequest = convertRequest(aggregateRequestParameter);
        tradeRequest.setSsp(true);
        tradeRequest.setRequestRef(uniqueRef);

        // now construct each leg
        TradeRequest[] sspLegs = new TradeRequest[params.length];
        for (int i = 0; i < params.length; i++) {
            sspLegs[i] = convertRequest(params[i]);
        }
        tradeRequest.setSspLegs(sspLegs);
        return tradeRequest;
    }

    /**
     * Maps the core server result to the API result. A booked result becomes a success holding one
     * converted trade, or one per SSP leg. Anything else becomes status 2 carrying the server's
     * booking exception, the request ref, and the pair from the traded product (the first leg's
     * for SSP).
     */
    private TradeResult bookTrade(TradeRequest tradeRequest, Product product)
            throws ServerCommandException {
        com.db.fxplus.coreserver.trading.TradeResult result = doTrade(tradeRequest);
        if (result.isTradeBooked()) {
            if (!result.isSsp()) {
                Trade trade = TradeLiteToTradeConverter.convertTradeLite(result.getTrade());
                return new SuccessfulTradeResult(trade);
            } else {
                // SSP trade
                com.db.fxplus.coreserver.trading.TradeResult[] sspTradeResult = result.getSspLegs();
                Trade[] trades = new Trade[sspTradeResult.length];
                for (int i = 0; i < sspTradeResult.length; i++) {
                    trades[i] = TradeLiteToTradeConverter.convertTradeLite(sspTradeResult[i].getTrade());
                }
                return new SuccessfulTradeResult(trades);
            }
        } else {
            // For SSP, the pair is read from the first leg's traded product, since the aggregate's
            // pair is not used here.
            String ccyPair = tradeRequest.isSsp() ? tradeRequest.getSspLegs()[0].getTradedProduct().getPR().getCcyPair() : tradeRequest.getTradedProduct().getPR().getCcyPair();
            BookingException bookingException = result.getBookingException();
            String uniqueRef = tradeRequest.getRequestRef();
            return new FailedTradeResult(2, ccyPair, product, bookingException, uniqueRef);
        }
    }

    /**
     * Turns an API parameter into a core TradeRequest. The product picks the factory method; any
     * product other than SPOT, OUTRIGHT or SWAP throws IllegalArgumentException. On-behalf-of and
     * client trade reference must be non-null, with "" meaning not set. Partials are always
     * disabled, and clientRef is always a fresh unique id, separate from the request ref.
     */
    private TradeRequest convertRequest(TradeRequestParameter parameters) throws Exception {
        TradeRequest tradeRequest;
        if (parameters.getProduct() == Product.SPOT) {
            tradeRequest = createSpotTradeRequest(parameters);
        } else if (parameters.getProduct().equals(Product.OUTRIGHT)) {
            tradeRequest = createOutrightTradeRequest(parameters);
        } else if (parameters.getProduct().equals(Product.SWAP)) {
            tradeRequest = createSwapTradeRequest(parameters);
        } else {
            throw new IllegalArgumentException("incorrect product type: " + parameters.getProduct());
        }
        if (!parameters.getOnBehalfOf().equals("")) {
            tradeRequest.notifyUserMediating(true);
            tradeRequest.setOnBehalfOf(parameters.getOnBehalfOf());
        }

        if (!parameters.getClientTradeReference().equals("")) {
            tradeRequest.setRequestRef(parameters.getClientTradeReference());
        }
        tradeRequest.isPartialsPermitted(false);
        // Example: a bank price whose rate is overridden on the request's market side gives
        // CLIENT_SUPPLIED, which makes trade() skip the guard check; an unoverridden price gives
        // SERVER_SUPPLIED.
        tradeRequest.setRateType(parameters.getBankPrice().isRateOverridden(tradeRequest.getMarketSide()) ? RateType.CLIENT_SUPPLIED : RateType.SERVER_SUPPLIED);
        tradeRequest.setTimestamp(parameters.getTimestamp());
        tradeRequest.setPrice(parameters.getBankPrice());
        tradeRequest.setClientQuoteId(parameters.getClientQuoteId());

        if (parameters.isIntervention()) {
            // Intervention details are written onto the traded product, which must be a
            // DefaultProductTraded for the cast to succeed.
            DefaultProductTraded tradedProduct = (DefaultProductTraded) tradeRequest.getTradedProduct();
            tradedProduct.setSpotPI(parameters.isSpotFromPI());
            tradedProduct.setSpotPIStreamId(parameters.getSpotPIStreamId());
            tradedProduct.setFwdPI(parameters.isFwdFromPI());
            tradedProduct.setFwdPIStreamId(parameters.getFwdPIStreamId());
        }
        tradeRequest.setFboInstructions(parameters.getFboInstructions());
        tradeRequest.setComments(parameters.getComments());

        tradeRequest.setInterestPricing(parameters.isInterestPricing());
        tradeRequest.setRungNumber(parameters.getRungNumber());
        tradeRequest.setNumberOfInterpolatedRungs(parameters.getNumberOfInterpolatedRungs());
        tradeRequest.setBasePositionId(parameters.getBasePositionId());
        tradeRequest.setQuotedPositionId(parameters.getQuotedPositionId());
        tradeRequest.setClientRef(createUniqueId());
        tradeRequest.setOrderLegId(parameters.getOrderLegId());
        tradeRequest.setOrderAmount(parameters.getOrderAmount());
        tradeRequest.setOrderRemainingAmount(parameters.getOrderRemainingAmount());
        tradeRequest.setLegalEntity(parameters.isLegalEntitySpecified() ? parameters.getLegalEntity() : null); // null when no legal entity was specified
        return tradeRequest;
    }

    /**
     * Returns 'T' for BUY_AND_SELL. Otherwise it returns 'S' when the side relative to the trading
     * currency and pair is BID, and 'B' for any other side.
     */
    private char getBuySellChar(final BuySell buySell,
                                final Ccy tradingCurrency, final CcyPair ccyPair) {
        if (buySell == BuySell.BUY_AND_SELL)
            return 'T';
        else
            return (buySell.getMarketSide(tradingCurrency, ccyPair) == MarketSide.BID) ? 'S' : 'B';
    }

    /**
     * The trade source defaults to CLIENT when the parameter has none. Both tenors go through
     * convertTenor, so an unparsable date tenor throws ParseException before the factory runs.
     */
    private TradeRequest createSwapTradeRequest(TradeRequestParameter parameters) throws ParseException, ValidationException {
        return TradeRequestFactory.createSwapTradeRequest(
                parameters.getTradeSource() == null ? TradeSource.CLIENT.getCode() : parameters.getTradeSource().getCode(),
                "STUB ID", parameters.getSpotRate(), parameters.getCurrencyPair().getCode(),
                getBuySellChar(parameters.getBuySell(),
                        parameters.getCurrency(),
                        parameters.getCurrencyPair()),
                getLeftRight(parameters.getCurrencyPair(), parameters.getCurrency()),
                parameters.getAmount(),
                "FWD ID", convertTenor(parameters.getTenor()), null, parameters.getRate(),
                convertTenor(parameters.getFarTenor()), null, parameters.getFarRate(),
                parameters.getFarAmount(), getUserId(), getClientId(), parameters.getTradeType(), parameters.isIntervention());
    }

    /**
     * Same argument conventions as the swap request, but with a single tenor, rate and amount.
     */
    private TradeRequest createOutrightTradeRequest(TradeRequestParameter parameters)
            throws Exception, ParseException {
        return TradeRequestFactory.createOutrightTradeRequest(
                parameters.getTradeSource() == null ? TradeSource.CLIENT.getCode() : parameters.getTradeSource().getCode(),
                "STUB ID", parameters.getSpotRate(), parameters.getCurrencyPair().getCode(),
                getBuySellChar(parameters.getBuySell(),
                        parameters.getCurrency(),
                        parameters.getCurrencyPair()),
                getLeftRight(parameters.getCurrencyPair(), parameters.getCurrency()),
                parameters.getAmount(),
                "FWD ID", convertTenor(parameters.getTenor()), null, parameters.getRate(),
                getUserId(), getClientId(), parameters.getTradeType(), parameters.isIntervention(), null);
    }

    /**
     * Spot requests carry no tenor, so unlike the other two factories this one cannot throw
     * ParseException from tenor conversion.
     */
    private TradeRequest createSpotTradeRequest(TradeRequestParameter parameters) {
        return TradeRequestFactory.createSpotTradeRequest(parameters.getTradeSource() == null ? TradeSource.CLIENT.getCode() : parameters.getTradeSource().getCode(),
                "STUB ID", parameters.getSpotRate(), parameters.getCurrencyPair().getCode(),
                getBuySellChar(parameters.getBuySell(), parameters.getCurrency(), parameters.getCurrencyPair()),
                getLeftRight(parameters.getCurrencyPair(), parameters.getCurrency()),
                parameters.getAmount(), getUserId(), getClientId(), parameters.getTradeType(), parameters.isIntervention());
    }

    /**
     * Sends the request synchronously and waits for the server's result. It goes on APITA when
     * decimal pricing is enabled, otherwise on FX, and the same product type carries the
     * affirmations. Every booked trade, one per SSP leg, gets a one-way affirmation with the
     * elapsed booking time. A result that was not booked is returned without affirmation.
     */
    private com.db.fxplus.coreserver.trading.TradeResult doTrade(TradeRequest tradeRequest) throws ServerCommandException {
        log.debug("bookTrade request " + tradeRequest);

        long startTime = System.currentTimeMillis();
        // The same start time is stamped on the price and on its transfer object, and the elapsed
        // time below is measured from it.
        tradeRequest.getPrice().setClientTradeRequestedTimestamp(startTime);
        tradeRequest.getPriceTO().setPublishedByClientTimestamp(startTime);

        SubmitTradeRequestCommand submitTradeRequestCommand = new SubmitTradeRequestCommand();
        submitTradeRequestCommand.setTradeRequest(tradeRequest);
        com.db.fxplus.coreserver.trading.TradeResult result;

        ProductType type = decimalPricingSwitcher.isDecimalPricingEnabled() ? ProductType.APITA : ProductType.FX;
        SubmitTradeRequestCommand command = (SubmitTradeRequestCommand) commandExecutor.execute(type, submitTradeRequestCommand);
        result = command.getTradeResult();
        long endTime = System.currentTimeMillis();
        // Milliseconds cast to int. Example: a start of 1,000 and an end of 1,150 record 150.
        int timeTaken = (int) (endTime - startTime);
        if (result.isTradeBooked()) {
            TradeLite trade = result.getTrade();
            log.debug("TradeBooker: Updating Affirmation Status ");
            if (tradeRequest.isSsp()) {
                com.db.fxplus.coreserver.trading.TradeResult[] sspLegResults = result.getSspLegs();
                for (int i = 0; i < sspLegResults.length; i++) {
                    com.db.fxplus.coreserver.trading.TradeResult sspLegResult = sspLegResults[i];
                    // Trade ids must parse as long; a NumberFormatException here escapes to
                    // trade() and ends as a status-3 result, even though the server booked the
                    // trade.
                    TradeAffirmationCommand affirmationCommand = new TradeAffirmationCommand(Long.parseLong(sspLegResult.getTrade().getTradeId()));
                    affirmationCommand.setClientBookingTime(timeTaken);
                    commandExecutor.executeOneWay(type, affirmationCommand);
                }
            } else {
                TradeAffirmationCommand affirmationCommand = new TradeAffirmationCommand(Long.parseLong(trade.getTradeId()));
                affirmationCommand.setClientBookingTime(timeTaken);
                commandExecutor.executeOneWay(type, affirmationCommand);
            }
        }
        log.debug("bookTrade result " + result);
        return result;
    }

    /**
     * Builds a status-2 rejection from the parameter's pair and client trade reference, and
     * reports it before returning. Every rejection made before the server is called goes through
     * here or is reported the same way.
     */
    private FailedTradeResult createFailedTradeResult(TradeRequestParameter requestParameter, Product product, FormattedException cause) {
        FailedTradeResult tradeResult = new FailedTradeResult(2, requestParameter.getCurrencyPair().getCode(),
                product, cause, requestParameter.getClientTradeReference());
        ((ClientTradeRejectReporter) Registry.getInstance()
                .lookup("ClientTradeRejectReporter"))
                .addTradeReject(tradeResult);
        return tradeResult;
    }

    /**
     * 'L' when the trading currency is the pair's base, 'R' when it is the quoted one. Example:
     * EUR/USD traded in USD gives 'R'; a currency in neither position throws
     * IllegalArgumentException.
     */
    public static char getLeftRight(CcyPair ccyPair, Ccy tradingCcy) {
        if (ccyPair.getBaseCcy().equals(tradingCcy))
            return 'L';
        else if (ccyPair.getQuotedCcy().equals(tradingCcy))
            return 'R';
        else
            throw new IllegalArgumentException(ccyPair + " does not have " + tradingCcy);
    }

    /**
     * Date tenors are rewritten as "UD1:" followed by the converted date, and a parse failure
     * propagates. Mnemonic tenors pass through unchanged.
     */
    public static String convertTenor(Tenor tenor) throws ParseException {
        if (tenor.isDate())
            return "UD1:" + FxApiUtilities.iso8601ToMaturityDate(tenor.getMnemonic());
        else
            return tenor.getMnemonic();
    }

    /**
     * Static, so the authenticator is looked up in the Registry on each call rather than read from
     * the instance field.
     */
    private static String getClientId() {
        return ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getClientId();
    }

    private static String getUserId() {
        return ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getUserId();
    }

    // Counter is guarded by the DefaultRequest class lock
    private String createUniqueId() {
        int id;
        synchronized (DefaultRequest.class) {
            id = uniqueIdCounter++;
        }
        long sessionId = userAuthenticator.getSessionId();
        return sessionId + ":" + id;
    }
}
