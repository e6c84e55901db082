/*
 * Builds immutable spot quote sets for the mock service and prices the individual quotes inside
 * them. A caller fills a builder with a subscription, common details, base rate, liquidity
 * snapshot and bid/ask ladders. getQuotes then checks that all five are present, wraps them in a
 * SpotQuotes, and clears the builder for the next set. SpotQuotes turns a requested amount into a
 * rate by reading the ladder's pip offset for the liquidity the trade would use and adding it to
 * the base mid rate. For RFDS requests that do not support RFS, the amount is capped by the
 * liquidity left. Swap requests are always refused.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.fxplus.entity.manager.StaticDataRepository;
import com.db.fxplus.pricing.quote.CcyPairData;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.AbstractQuotes;
import ratesapi.fx.common.CurrencyPairCalculator;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.QuoteCommonDetails;
import ratesapi.fx.common.QuoteCommonDetailsBuilder;
import ratesapi.fx.common.QuotesCommonDetails;
import ratesapi.fx.common.SubscriptionRequest;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.services.properties.FxApiProperties;
import ratesapi.fx.mock.domain.BaseRate;
import ratesapi.fx.mock.domain.Ladder;
import ratesapi.fx.mock.domain.Ladders;

/**
 * Builder for SpotQuotes.
 *
 */

class SpotQuotesBuilder {

    /**
     * Holds the values gathered for the next quote set. It is replaced by a fresh instance after
     * every getQuotes, so one builder can be reused without values from an earlier set leaking
     * into the next.
     */
    private Parameters parameters;

    /**
     * Starts with an empty Parameters, so every setter can write straight into it.
     */
    SpotQuotesBuilder() {
        reset();
    }

    SpotQuotesBuilder setSubscription(MockSubscription subscription) {
        parameters.subscription = subscription;
        return this;
    }

    SpotQuotesBuilder setCommonDetails(QuotesCommonDetails commonDetails) {
        parameters.quotesDetails = commonDetails;
        return this;
    }

    SpotQuotesBuilder setBaseRate(BaseRate baseRate) {
        parameters.baseRate = baseRate;
        return this;
    }

    SpotQuotesBuilder setLiquidity(SpotLiquidity liquidity) {
        parameters.liquidity = liquidity;
        return this;
    }

    SpotQuotesBuilder setLadders(Ladders ladders) {
        parameters.ladders = ladders;
        return this;
    }

    /**
     * Validation runs before construction, so a missing value fails here with an
     * IllegalStateException rather than later inside SpotQuotes. The reset comes after
     * construction, so the new SpotQuotes keeps the values it copied.
     */
    Quotes getQuotes() {
        parameters.validate();
        Quotes quotes = new SpotQuotes(parameters);
        reset();
        return quotes;
    }

    private void reset() {
        parameters = new Parameters();
    }

    /**
     * A plain mutable holder shared only between the builder and the SpotQuotes constructor, which
     * copies its fields out.
     */
    private static class Parameters {

        MockSubscription subscription;
        QuotesCommonDetails quotesDetails;
        BaseRate baseRate;
        SpotLiquidity liquidity;
        Ladders ladders;

        /**
         * Collects every missing field before failing, so one exception names them all. For
         * example, with no base rate and no ladders set, the message is "Invalid: baseRate
         * ladders".
         */
        void validate() {

            StringBuffer sb = new StringBuffer();

            if (subscription == null) {
                sb.append(" subscription");
            }

            if (quotesDetails == null) {
                sb.append(" commonDetails");
            }

            if (baseRate == null) {
                sb.append(" baseRate");
            }

            if (liquidity == null) {
                sb.append(" liquidity");
            }

            if (ladders == null) {
                sb.append(" ladders");
            }

            if (sb.length() > 0) {
                throw new IllegalStateException("Invalid:" + sb);
            }
        }
    }

    /**
     * One set of spot quotes for one subscription. It keeps the base rate, liquidity snapshot and
     * ladders fixed for its lifetime, so every quote taken from the same set is priced against the
     * same market state.
     */
    static class SpotQuotes extends AbstractQuotes {

        private final MockSubscription subscription;
        private final BaseRate baseRate;
        private final SpotLiquidity liquidity;
        private final Ladders ladders;
        private final CcyPairData currencyPair;
        private final CcyPair ccyPair;
        private final CurrencyPairCalculator calculator;
        private static final Log quotesLog = LogFactory.getLog("quotesdetailslog");

        /**
         * Resolves pair static data through the registry under "fxapi/StaticData" and builds a
         * pair calculator rounded to the base rate's spot rounding. addPips and the
         * roundAskSpot/roundBidSpot calls below all go through that calculator.
         */
        private SpotQuotes(Parameters parameters) {
            super(parameters.quotesDetails);
            this.subscription = parameters.subscription;
            this.baseRate = parameters.baseRate;
            this.liquidity = parameters.liquidity;
            this.ladders = parameters.ladders;
            StaticDataRepository repository = (StaticDataRepository) Registry.getInstance().lookup(
                    "fxapi/StaticData");
            currencyPair = repository.getCcyPairData(getCurrencyPair());
            ccyPair = CcyPair.createCcyPair(getCurrencyPair());
            calculator = new CurrencyPairCalculator(this.currencyPair);
            calculator.setSpotRounding(baseRate.getSpotRounding());
        }

        /**
         * The liquidity argument is used here in place of the snapshot field. This lets
         * createCurrentQuote price against freshly fetched liquidity while getQuote and
         * getPriceRungs use the snapshot.
         */
        public Quote getQuote(String buySell, String nearTenor, String tradingCurrency, double amount, SpotLiquidity liquidity)
                throws FxApiException {

            validateTenor(nearTenor);

            // Only spot is accepted as the near tenor, after validateTenor has checked the string.
            if (!Tenor.valueOf(nearTenor).isSpot()) {
                throw new FxApiException("Near tenor is not valid.", "server.nearTenorNotValid", new String[0]);
            }

            validateAmount(tradingCurrency, amount);

            BuySell buySellClientSide = BuySell.valueOf(buySell);
            BuySell buySellEuroSide = buySellClientSide;
            // The market side (bid or ask) comes from the client's buy/sell, the currency being
            // traded and the pair. It picks the ladder and the liquidity figures used below.
            MarketSide marketSide = buySellEuroSide.getMarketSide(Ccy.createCcy(tradingCurrency), ccyPair);

            SubscriptionRequest request = subscription.getRequest();

            // A spot quote set refuses to quote a swap subscription, and reports the buy/sell and
            // tenor as message parameters.
            if (request.isSwap()) {
                String[] parameters = new String[] {
                    buySell,
                    nearTenor };
                String swapUnavailableMessage = "Quote not available for buy/sell: "
                        + parameters[0] + " and tenor " + parameters[1];
                throw new FxApiException(swapUnavailableMessage, "fxapi.quoteUnavailable", parameters);
            }

            // Amounts are compared with liquidity in left-currency terms. For example, with
            // EUR/USD at mid 1.25, an amount of 1,250,000 USD becomes 1,000,000 EUR.
            double amountLhs = amount * toLhsRate(tradingCurrency);
            Ladder ladder = marketSide == MarketSide.ASK ? ladders.getAskLadder() : ladders.getBidLadder();
            double liquidityNow = liquidity.getLiquidityUsed(marketSide);
            double maxLiquidity = liquidity.getMaxLiquidity(marketSide);
            double nearAmount = amount;

            // The cap applies only to RFDS requests that do not support RFS, when the amount
            // exceeds what is left. For example, with a maximum of 5M, 4M already used and a
            // request worth 3M, only 1M remains.
            if (request.isRfds() && amountLhs > maxLiquidity - liquidityNow && !request.isSupportingRfs()) {
                FxApiProperties fxApiProperties = (FxApiProperties) Registry.getInstance().lookup(
                        "fxapi/FxApiProperties");
                // With partial quotes allowed, the quote is cut to the remaining liquidity and
                // converted back into the trading currency. In the example above that gives 1M
                // left-currency units.
                if (fxApiProperties.isAllowPartialQuotes()) {
                    amountLhs = maxLiquidity - liquidityNow;
                    nearAmount = amountLhs * fromLhsRate(tradingCurrency);
                } else {
                    // With partial quotes disallowed, the amounts become zero. The quote is then
                    // marked untradable, because tradable requires amountLhs above zero.
                    amountLhs = 0;
                    nearAmount = 0;
                }
            }

            // The total liquidity used if this quote were dealt. It is checked against the ladder
            // and also used for the weighted pip average.
            double liquidityAfter = liquidityNow + amountLhs;

            // When the ladder cannot price the resulting total, the original amount and currency
            // are handed to rejectAmount.
            if (request.isRfds() && !request.isSupportingRfs() && !ladder.canCalculateFor(liquidityAfter)) {
                rejectAmount(tradingCurrency, amount);
            }

            FinDate nearDate = FxApiUtilities.getTenorDate(getCurrencyPair(), Tenor.SPOT);
            // Tradable needs both a non-zero capped amount and a tradable base rate. Validity
            // follows the base rate alone.
            QuoteCommonDetailsBuilder builder = new QuoteCommonDetailsBuilder()
            .setCurrencyPair(getCurrencyPair())
            .setTradable(amountLhs > 0 && baseRate.isTradable())
            .setTradingCurrency(tradingCurrency)
            .setBuySell(buySellClientSide)
            .setNearTenor(Tenor.SPOT)
            .setSpotDate(nearDate)
            .setNearDate(nearDate)
            .setValid(baseRate.isValid());

            // When the base rate is invalid, no spot, near rate or near amount is set, and the
            // details carry valid=false.
            if (baseRate.isValid()) {

                double midRate = baseRate.getMidRate();
                double rate;

                // RFDS-only requests are priced for the slice of the ladder this trade would
                // consume. Every other request is priced at the offset for the full maximum
                // liquidity.
                if (request.isRfds() && !request.isSupportingRfs()) {
                    // When earlier fills exist, the price is the average pip offset over the new
                    // slice. For example, with 1M used at 2 pips and 3M after the trade at 3 pips,
                    // the slice of 2M gets (3×3M − 2×1M)/2M = 3.5 pips.
                    if (liquidityNow > 0) {
                        double beforeFillsPips = ladder.getPipOffset(liquidityNow);
                        double pips;
                        // A zero amount would divide by zero in the average, so the current offset
                        // is used instead.
                        if (amountLhs == 0) {
                            pips = (beforeFillsPips);
                        } else {
                            double afterFillsPips = ladder.getPipOffset(liquidityAfter);
                            double weightedAvg = (afterFillsPips * liquidityAfter - beforeFillsPips * liquidityNow)
                                    / amountLhs;
                            pips = weightedAvg;
                        }
                        rate = calculator.addPips(midRate, pips);
                    } else {
                        // With nothing used yet, the offset for the trade amount alone is the
                        // average.
                        rate = calculator.addPips(midRate, ladder.getPipOffset(amountLhs));
                    }
                } else {
                    // Using maxLiquidity makes this price independent of the requested amount and
                    // of the liquidity already used.
                    rate = calculator.addPips(midRate, ladder.getPipOffset(maxLiquidity));

                    // Move the rate one pip further away from the mid
                    if (marketSide == MarketSide.ASK) {
                        rate = calculator.addPips(rate, 1);
                    } else {
                        rate = calculator.addPips(rate, -1);
                    }
                }

                // The ask is rounded with roundAskSpot and the bid with roundBidSpot, each through
                // the calculator.
                double spotRate;
                if (marketSide == MarketSide.ASK) {
                    spotRate = calculator.roundAskSpot(rate);
                } else {
                    spotRate = calculator.roundBidSpot(rate);
                }

                // For a spot roll, the rate the subscription carries from the client replaces the
                // computed rate entirely.
                if (subscription.isSpotRoll()) {
                    spotRate = subscription.getClientRate();
                }

                // Spot and near rate are the same because the near leg is spot. The near amount is
                // zero when the base rate is not tradable.
                builder.setSpotRate(spotRate)
                .setNearRate(spotRate)
                .setNearAmount(baseRate.isTradable() ? nearAmount : 0);
            }
            QuoteCommonDetails details = builder.getDetails();

            // The quote keeps the set's common details, this quote's details, the subscription and
            // the guard from the superclass.
            MockQuote quote = new MockQuote(quotesDetails, details, subscription, guard);

            quotesLog.info("getQuote(): " + quote);

            return quote;
        }

        /**
         * Runs the same tenor, amount and swap checks as the five-argument form, then prices
         * against the snapshot liquidity held by this set.
         */
        @Override
        public Quote getQuote(String buySell, String nearTenor, String tradingCurrency, double amount)
                throws FxApiException {

            validateTenor(nearTenor);

            if (!Tenor.valueOf(nearTenor).isSpot()) {
                throw new FxApiException("Near tenor is not valid.", "server.nearTenorNotValid", new String[0]);
            }

            validateAmount(tradingCurrency, amount);

            SubscriptionRequest request = subscription.getRequest();

            if (request.isSwap()) {
                String[] parameters = new String[] {
                    buySell,
                    nearTenor };
                String swapUnavailableMessage = "Quote not available for buy/sell: "
                        + parameters[0] + " and tenor " + parameters[1];
                throw new FxApiException(swapUnavailableMessage, "fxapi.quoteUnavailable", parameters);
            }

            return getQuote(buySell, nearTenor, tradingCurrency, amount, liquidity);
        }

        /**
         * Fetches current liquidity for the authenticated client instead of using the snapshot.
         * The checked FxApiException is wrapped in a RuntimeException, since this signature
         * declares none.
         */
        @Override
        public Quote createCurrentQuote(String tenor, String currency, double amount, MarketSide marketSide) {
            String buySell = BuySell.valueOf(marketSide, Ccy.createCcy(currency), ccyPair).toString();
            Registry registry = Registry.getInstance();
            SpotLiquidityCalculator spotLiquidityCalculator = (SpotLiquidityCalculator) registry.lookup("SpotLiquidityCalculator");
            UserAuthenticator userAuth = (UserAuthenticator) registry.lookup("UserAuthenticator");
            SpotLiquidity liquidity = spotLiquidityCalculator.getLiquidity(userAuth.getClientPK(), ccyPair);
            try {
                return getQuote(buySell, tenor, currency, amount, liquidity);
            } catch (FxApiException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Swap-style current quotes are not supported by a spot quote set.
         */
        @Override
        public Quote createCurrentQuote(String buySell, String tenor, String swapTenor, double nearAmount,
                double farAmount, MarketSide marketSide) {

            throw new UnsupportedOperationException();
        }

        /**
         * Multiplier from the trading currency to left-currency units. It is 1 for the left
         * currency and 1/mid otherwise.
         */
        private double toLhsRate(String currency) {
            return currency.equals(calculator.getLeftCurrency()) ? 1.0 : 1 / baseRate.getMidRate();
        }

        /**
         * Inverse of toLhsRate: it is 1 for the left currency and mid otherwise.
         */
        private double fromLhsRate(String currency) {
            return currency.equals(calculator.getLeftCurrency()) ? 1.0 : baseRate.getMidRate();
        }

        /** {@inheritDoc} */
        @Override
        public Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String tradingCurrency,
                double nearAmount, double farAmount) throws FxApiException {

            // Swap quotes are always refused here, with the buy/sell and both tenors passed as
            // message parameters.
            String[] parameters = new String[] {
                buySell,
                nearTenor,
                farTenor };
            String swapUnavailableMessage = "Swap quote not available for buy/sell: "
                    + parameters[0] + " and tenors " + parameters[1] + "/" + parameters[2];
            throw new FxApiException(swapUnavailableMessage, "fxapi.swapQuoteUnavailableMock", parameters);
        }

        /** {@inheritDoc} */
        @Override
        public double getMaxTradable(String buySell, String nearTenor, String tradingCurrency) {

            // Reads the buy/sell string as given; both names refer to the same value.
            BuySell buySellClientSide = BuySell.valueOf(buySell);
            BuySell buySellEuroSide = buySellClientSide;
            SubscriptionRequest request = subscription.getRequest();

            // Without RFDS, the limit is the request's own near amount. It applies only when the
            // currency matches and the side matches or the request is BUY_AND_SELL; otherwise the
            // limit is 0.
            if (!request.isRfds()) {

                if (tradingCurrency.equals(request.getCurrency())
                        && (buySellEuroSide == request.getBuySell() ||
                        request.getBuySell() == BuySell.BUY_AND_SELL)) {
                    return request.getNearAmount();
                }
                return 0;
            }

            // With RFDS, the limit is the snapshot liquidity still unused on that side, converted
            // from left-currency units into the trading currency.
            MarketSide marketSide = buySellEuroSide.getMarketSide(Ccy.createCcy(tradingCurrency), ccyPair);
            double liquidityUsed = liquidity.getLiquidityUsed(marketSide);
            double maxLiquidity = liquidity.getMaxLiquidity(marketSide);

            double liquidityLeft = (maxLiquidity - liquidityUsed);
            return liquidityLeft * fromLhsRate(tradingCurrency);
        }

        /** {@inheritDoc} */
        @Override
        public Quote[] getPriceRungs(String buySell, String nearTenor, String tradingCurrency)
                throws FxApiException {

            // The market side picks which ladder and which liquidity figure the rungs are built
            // from.
            BuySell buySellEuroSide = BuySell.valueOf(buySell);
            MarketSide marketSide = buySellEuroSide
                    .getMarketSide(Ccy.createCcy(tradingCurrency), ccyPair);

            double liquidityLeft = liquidity.getLiquidityAvailable(marketSide);

            List<Quote> quotes = new ArrayList<Quote>();
            int i = 0;
            Ladder ladder = marketSide == MarketSide.ASK ? ladders.getAskLadder() : ladders.getBidLadder();
            // The ladder's rung amounts are read in ascending order by the loop below, which stops
            // at the first rung not below liquidityLeft.
            double[] rungsAmouns = ladder.getRungsAmouns();

            // Zero amount rung
            quotes.add(getQuote(buySell, nearTenor, tradingCurrency, 0));

            // Adds a quote for each rung strictly below the liquidity left. Each call goes through
            // getQuote, so it is priced against the snapshot liquidity.
            while (i < rungsAmouns.length && rungsAmouns[i] < liquidityLeft) {
                quotes.add(getQuote(buySell, nearTenor, tradingCurrency, rungsAmouns[i]));
                i++;
            }

            // Closes the list with a rung at exactly the liquidity left. For example, with rungs
            // 1M, 5M and 10M and 7M left, the quotes are for 0, 1M, 5M and 7M. If the first rung
            // is not below the liquidity left, only the zero rung remains.
            if (rungsAmouns.length > 0 && i > 0 && liquidityLeft > rungsAmouns[i - 1]) {
                quotes.add(getQuote(buySell, nearTenor, tradingCurrency, liquidityLeft));
            }

            // Thins runs of near-equal rates, using the spot price rounding of the set as the
            // threshold.
            removeDuplicates(quotes, getSpotPriceRounding());

            Quote[] priceRungs = quotes.toArray(new Quote[quotes.size()]);

            for (int j = 0; j < priceRungs.length; j++) {
                Quote rung = priceRungs[j];
                quotesLog.info("getPriceRungs()[" + j + "]:" + rung);
            }

            return priceRungs;
        }

        /**
         * Removes the middle quote of any three consecutive quotes whose near rates
         * differ by less than the given rounding.
         *
         * @param quotes quote list
         * @param spotPriceRounding spot price rounding
         */
        private void removeDuplicates(List<Quote> quotes, double spotPriceRounding) {

            // Two or fewer quotes cannot form a triple, so the list is left as is.
            if (quotes.size() < 3) {
                return;
            }

            // The window holds the rates of the last two kept quotes. The iterator cursor always
            // sits just after the quote whose rate is secondRate's successor.
            ListIterator<Quote> it = quotes.listIterator();
            double firstRate = it.next().getNearRate();
            double secondRate = it.next().getNearRate();

            while (it.hasNext()) {
                double thirdRate = it.next().getNearRate();
                // For example, with rates 1.10000, 1.10001, 1.10002 and 1.20000 and a rounding of
                // 0.0001, the quote at 1.10001 is removed. The window then moves on with 1.10000
                // and 1.10002.
                if (Math.abs(firstRate - secondRate) < spotPriceRounding
                        && Math.abs(secondRate - thirdRate) < spotPriceRounding) {
                    // The two previous() calls step back over the third and second quotes, so
                    // remove() deletes the middle one. next() then puts the cursor after the third
                    // quote again.
                    it.previous();
                    it.previous();
                    it.remove();
                    it.next();
                    // The third quote is now the middle one.
                    secondRate = thirdRate;
                } else {
                    // Without a removal, the window slides one quote forward. firstRate stays the
                    // first quote only after a removal, so a longer flat run shrinks to its two
                    // ends.
                    firstRate = secondRate;
                    secondRate = thirdRate;
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return new Stringifier(this)
                    .add("id", getId())
                    .add("baseRate", baseRate)
                    .add("liquidity", liquidity)
                    .add("currencyPair", getCurrencyPair())
                    .add("spotPriceDecimals", getSpotPriceDecimals())
                    .add("spotTickSize", getSpotTickSize())
                    .add("forwardPointsDecimals", getForwardPointsDecimals())
                    .add("forwardPointsTickSize", getForwardPointsTickSize())
                    .add("outrightPriceDecimals", getOutrightPriceDecimals())
                    .add("subscriptionId", getSubscriptionId())
                    .toString();
        }

        /**
         * Returns the snapshot liquidity captured when the set was built.
         */
        public SpotLiquidity getLiquidity() {
            return liquidity;
        }

        public Ladders getLadders() {
            return ladders;
        }
    }
}
