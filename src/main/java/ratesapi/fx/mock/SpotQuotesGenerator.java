/*
 * Drives one mock spot subscription by building a new quote set whenever a base rate or a price
 * update arrives. start registers it with the base-rate generator and the price-update
 * distributor. Each event runs generateRate, which builds details and a SpotQuotesBuilder result
 * from the latest base rate, current liquidity and the pair's ladders. The result goes to the
 * listener, or to the ClientNotifier when none is set. After a configured minimum number of sets,
 * the generator ends itself at random and no later than the maximum. terminate deregisters and
 * reports the end.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateListener;
import com.db.fxplus.entity.manager.StaticDataRepository;
import com.db.fxplus.pricing.quote.CcyPairData;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import java.text.DecimalFormat;
import java.util.Random;

import ratesapi.fx.Quotes;
import ratesapi.fx.common.CurrencyPairCalculator;
import ratesapi.fx.common.QuotesCommonDetails;
import ratesapi.fx.common.QuotesCommonDetailsBuilder;
import ratesapi.fx.common.SubscriptionRequest;
import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.mock.domain.BaseRate;
import ratesapi.fx.mock.domain.Ladders;
import ratesapi.fx.mock.services.baserate.BaseRateGenerator;
import ratesapi.fx.mock.services.baserate.BaseRatesListener;
import ratesapi.fx.mock.services.ladder.LaddersRepository;
import ratesapi.fx.mock.services.properties.MockProperties;

/**
 * Spot quotes generator.
 *
 */
class SpotQuotesGenerator implements QuotesGenerator, BaseRatesListener, PriceUpdateListener {

    private final MockSubscription subscription;
    /**
     * Ids are the generator prefix followed by a ten-digit counter. For example, prefix 3 and the
     * 42nd set give "S0003" + "0000000042".
     */
    private static final DecimalFormat QUOTES_PREFIX_FORMAT = new DecimalFormat("S0000");
    private static final DecimalFormat QUOTES_SUFFIX_FORMAT = new DecimalFormat("0000000000");
    private String quotesIdPrefix;
    /**
     * Shared by all generators, so each new generator takes the next prefix in creation order.
     */
    private static int nextQuotesPrefix = 0;
    private int nextQuotesSuffix = 0;
    private final BaseRateGenerator baseRateGenerator;
    private final PriceUpdateDistributor priceUpdateDistributor;
    private final SpotLiquidityCalculator spotLiquidityCalculator;
    private BaseRate baseRate;
    private final CurrencyPairCalculator calculator;
    private final CcyPairData currencyPair;
    private Ladders ladders;
    private MockQuotesListener listener;
    private final int minimumQuotes;
    private final int maximumQuotes;
    private int quotesGenerated = 0;
    /**
     * Fixed seed, shared by every generator, so termination points repeat from run to run in the
     * same event order.
     */
    private static final Random random = new Random(0);
    private boolean terminated = false;
    private final CcyPair ccyPair;
    private final ClientPK clientPK;

    /**
     * Resolves every collaborator from the registry once. The minimum and maximum quote counts
     * come from the long-lived settings for RFDS requests and the short-lived ones otherwise.
     */
    public SpotQuotesGenerator(MockSubscription subscription) {
        this.subscription = subscription;
        Registry registry = Registry.getInstance();
        StaticDataRepository repository = (StaticDataRepository) registry.lookup("fxapi/StaticData");
        currencyPair = repository.getCcyPairData(subscription.getCurrencyPair());
        calculator = new CurrencyPairCalculator(currencyPair);
        quotesIdPrefix = QUOTES_PREFIX_FORMAT.format(nextQuotesPrefix++);
        MockProperties properties = (MockProperties) registry
                .lookup("fxapi/mock/MockProperties");
        if (subscription.getRequest().isRfds()) {
            minimumQuotes = properties.getLongLivedSubscribeMinimumQuotes();
            maximumQuotes = properties.getLongLivedSubscribeMaximumQuotes();
        } else {
            minimumQuotes = properties.getShortLivedSubscribeMinimumQuotes();
            maximumQuotes = properties.getShortLivedSubscribeMaximumQuotes();
        }
        baseRateGenerator = (BaseRateGenerator) registry
                .lookup("fxapi/mock/BaseRateGenerator");
        this.priceUpdateDistributor = (PriceUpdateDistributor) registry.lookup("PriceUpdateDistributor");
        this.spotLiquidityCalculator = (SpotLiquidityCalculator) registry.lookup("SpotLiquidityCalculator");
        ladders = ((LaddersRepository) registry.lookup("fxapi/mock/LaddersRepository")).lookup("",
                subscription.getCurrencyPair());
        this.ccyPair = CcyPair.createCcyPair(subscription.getCurrencyPair());
        this.clientPK = ((UserAuthenticator) registry.lookup("UserAuthenticator")).getClientPK();
    }

    @Override
    public void start() {
        // Both feeds call back into generateRate, so quotes flow only after this registration.
        baseRateGenerator.addBaseRatesListener(
                subscription.getCurrencyPair(), this);
        priceUpdateDistributor
        .addPriceUpdateListener(clientPK, ccyPair, Product.SPOT, this);
    }

    @Override
    public void unsubscribe() {
        // Deregisters from both feeds with the same keys used in start.
        baseRateGenerator.removeBaseRatesListener(
                subscription.getCurrencyPair(), this);
        priceUpdateDistributor
        .removePriceUpdateListener(clientPK, ccyPair, Product.SPOT, this);
    }

    @Override
    public void terminate() {
        // Deregistration and the flag are set together under the lock that isTerminated reads. The
        // end notice is sent after the lock is released.
        synchronized (this) {
            unsubscribe();
            terminated = true;
        }
        notifyTerminated();
    }

    @Override
    public synchronized boolean isTerminated() {
        return terminated;
    }

    @Override
    public void setListener(MockQuotesListener listener) {
        // With a listener set, quote sets go to it instead of the client notifier, and no end
        // notice is sent.
        this.listener = listener;
    }

    @Override
    public void newBaseRate(BaseRate baseRate) {
        // Stores the base rate before generating, so makeQuotes prices from it. Later price
        // updates reuse it.
        this.baseRate = baseRate;
        generateRate();
    }

    @Override
    public void priceUpdated(ClientPK pk, CcyPair pair, Product product) {
        // The event arguments are ignored. Any update reprices with the stored base rate and fresh
        // liquidity.
        generateRate();
    }

    private void generateRate() {

        // Nothing is sent until the first base rate arrives, and nothing after termination.
        if (terminated || baseRate == null) {
            return;
        }

        // Once the minimum is reached, end randomly; always end once the maximum is reached
        if (quotesGenerated >= minimumQuotes) {
            // The chance to end is 1 in (quotesLeft + 1): e.g. maximum 10 after 7 quotes gives
            // 1 in 4; at the maximum quotesLeft is 0 and the subscription always ends.
            int quotesLeft = maximumQuotes - quotesGenerated;
            // Since the check runs before sending, no more than maximumQuotes sets go out when the
            // minimum does not exceed the maximum.
            if (quotesLeft <= 0 || random.nextInt(quotesLeft + 1) == 0) {
                terminate();
                return;
            }
        }
        Quotes quotes = makeQuotes();
        notifyQuotes(quotes);
        // The counter grows only after a set has been sent, so a terminating call is not counted.
        quotesGenerated++;
    }

    /**
     * Sends quotes to the listener, if it exists, or to the client notifier.
     *
     * @param quotes the Quotes
     */
    protected void notifyQuotes(Quotes quotes) {
        if (listener != null) {
            listener.onQuotes(quotes);
        } else {
            ClientNotifier clientNotifier = (ClientNotifier) Registry
                    .getInstance()
                    .lookup("ClientNotifier");
            clientNotifier.notifyQuotes(quotes);
        }
    }

    /**
     * Sends subscription termination to the client notifier when no listener is set.
     */
    protected void notifyTerminated() {
        if (listener == null) {
            ClientNotifier clientNotifier = (ClientNotifier) Registry
                    .getInstance()
                    .lookup("ClientNotifier");
            clientNotifier.notifySubscriptionEnded(subscription
                    .getId());
        }
    }

    private Quotes makeQuotes() {

        SubscriptionRequest request = subscription.getRequest();

        // The suffix counter belongs to this generator and increases with every set built.
        String quotesId = quotesIdPrefix + QUOTES_SUFFIX_FORMAT.format(nextQuotesSuffix++);
        // Liquidity is fetched fresh for every set, so each set's ladder pricing reflects the
        // fills made so far.
        SpotLiquidity liquidity = this.spotLiquidityCalculator.getLiquidity(this.clientPK, this.ccyPair);

        QuotesCommonDetails details = new QuotesCommonDetailsBuilder()
        .setRequest(request)
        .setId(quotesId)
        .setSpotPriceDecimals(currencyPair.getSpotPriceDecimals())
        .setSpotTickSize(currencyPair.getSpotTickSize())
        .setForwardPointsDecimals(currencyPair.getForwardPointsDecimals())
        .setForwardPointsTickSize(currencyPair.getForwardPointsTickSize())
        .setOutrightPriceDecimals(currencyPair.getOutrightPriceDecimals())
        .setLeftCurrencyDecimals(Currency.forName(calculator.getLeftCurrency()).getDecimals())
        .setRightCurrencyDecimals(Currency.forName(calculator.getRightCurrency()).getDecimals())
        .getDetails();

        // A new builder per set. The builder copies the current base rate and ladders, so later
        // base rates do not alter sets already sent.
        return new SpotQuotesBuilder()
        .setSubscription(subscription)
        .setCommonDetails(details)
        .setBaseRate(baseRate)
        .setLiquidity(liquidity)
        .setLadders(ladders)
        .getQuotes();
    }
}
