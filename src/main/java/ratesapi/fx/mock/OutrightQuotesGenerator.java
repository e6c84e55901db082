/*
 * Builds mock outright quotes for one subscription by combining spot quotes from an inner spot
 * generator with forward points and forward liquidity. Three events trigger a rebuild: spot quotes
 * arriving through SpotGenerator.notifyQuotes, new forward points and price updates from the
 * distributor. Each calls generateRate, which waits until both spot quotes and points are present
 * and then sends quotes until a random count between the configured minimum and maximum is
 * reached. Ending is delegated to the spot generator, whose notifyTerminated callback detaches
 * this object from both feeds. start must be called before any quotes flow.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityCalculator;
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
import ratesapi.fx.common.SubscriptionRequestBuilder;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.mock.domain.ForwardPoints;
import ratesapi.fx.mock.services.fwdpoints.ForwardPointsGenerator;
import ratesapi.fx.mock.services.fwdpoints.ForwardPointsListener;
import ratesapi.fx.mock.services.properties.MockProperties;

class OutrightQuotesGenerator implements QuotesGenerator, ForwardPointsListener,
    PriceUpdateListener
{
    /**
     * The S is a literal prefix and the zeros pad to four digits, so prefix 3 formats as S0003.
     */
    private static final DecimalFormat QUOTES_PREFIX_FORMAT = new DecimalFormat("S0000");
    /**
     * Ten zero-padded digits, so suffix 7 formats as 0000000007.
     */
    private static final DecimalFormat QUOTES_SUFFIX_FORMAT = new DecimalFormat("0000000000");

    /**
     * A fixed seed of 0 makes the sequence of random end points repeat from run to run; all
     * instances share it.
     */
    private static final Random random = new Random(0L);

    /**
     * Shared by all instances; each constructor takes the current value and increments it, giving
     * every generator its own id prefix.
     */
    private static int nextQuotesPrefix = 0;

    private final MockSubscription subscription;
    private final SpotGenerator spotGenerator;
    private final FwdLiquidityCalculator liquidityCalculator;
    private final ForwardPointsGenerator forwardPointsGenerator;
    private final PriceUpdateDistributor priceUpdateDistributor;
    private final CcyPair ccyPair;
    private final ClientPK clientPK;

    private final int minimumQuotes;
    private final int maximumQuotes;

    /**
     * Latest spot quotes from SpotGenerator; null until the first arrive, and generateRate sends
     * nothing while null.
     */
    private Quotes spotQuotes;
    /**
     * Latest forward points; null until newForwardPoints is first called.
     */
    private ForwardPoints points;

    private final CcyPairData currencyPair;
    private final CurrencyPairCalculator calculator;

    private final String quotesIdPrefix;

    /**
     * Per-instance counter, so ids stay distinct within one generator's prefix.
     */
    private int nextQuotesSuffix = 0;
    /**
     * Number of quotes sent so far, compared with the minimum and maximum in generateRate.
     */
    private int quotesGenerated = 0;

    /**
     * When set, quotes go here instead of to the client notifier, and doTerminate skips the
     * subscription-ended notice.
     */
    private MockQuotesListener listener;

    public OutrightQuotesGenerator(MockSubscription subscription)
    {
        this.subscription = subscription;

        // The spot leg uses the same pair and client at SPOT tenor; its supporting-RFS flag is the
        // inverse of the outer request's isRfds.
        SubscriptionRequest request = new SubscriptionRequestBuilder()
            .setCurrencyPair(subscription.getCurrencyPair())
            .setNearTenor(Tenor.SPOT.getMnemonic())
            .setClientId(subscription.getRequest().getClientId())
            .setSupportingRfs(!subscription.getRequest().isRfds())
            .getRequest();

        MockSubscription spotSubscription = new MockSubscription(request);
        // For a spot roll the client rate is carried over to the spot subscription.
        if (subscription.isSpotRoll())
            spotSubscription.setClientRate(subscription.getClientRate());
        spotGenerator = new SpotGenerator(spotSubscription);

        Registry registry = Registry.getInstance();
        MockProperties properties = (MockProperties)registry.lookup("fxapi/mock/MockProperties");
        // The quote-count bounds come from the long-lived settings when isRfds is true, otherwise
        // from the short-lived ones.
        if (subscription.getRequest().isRfds())
        {
            minimumQuotes = properties.getLongLivedSubscribeMinimumQuotes();
            maximumQuotes = properties.getLongLivedSubscribeMaximumQuotes();
        }
        else
        {
            minimumQuotes = properties.getShortLivedSubscribeMinimumQuotes();
            maximumQuotes = properties.getShortLivedSubscribeMaximumQuotes();
        }

        StaticDataRepository repository = (StaticDataRepository)registry.lookup("fxapi/StaticData");
        liquidityCalculator = (FwdLiquidityCalculator)registry.lookup("FwdLiquidityCalculator");
        forwardPointsGenerator = (ForwardPointsGenerator)registry.lookup(
            "fxapi/mock/ForwardPointsGenerator");
        priceUpdateDistributor = (PriceUpdateDistributor)registry.lookup("PriceUpdateDistributor");

        currencyPair = repository.getCcyPairData(subscription.getCurrencyPair());
        calculator = new CurrencyPairCalculator(currencyPair);

        // Uses the current shared counter, then advances it.
        quotesIdPrefix = QUOTES_PREFIX_FORMAT.format(nextQuotesPrefix++);
        ccyPair = CcyPair.createCcyPair(subscription.getCurrencyPair());
        clientPK = ((UserAuthenticator)registry.lookup("UserAuthenticator")).getClientPK();
    }

    /**
     * Starts the spot feed, then registers for points and price updates; any of these callbacks
     * can then trigger generateRate.
     */
    public void start()
    {
        spotGenerator.start();
        forwardPointsGenerator.addForwardPointsListener(subscription.getCurrencyPair(), this);
        priceUpdateDistributor.addPriceUpdateListener(clientPK, ccyPair, Product.OUTRIGHT, this);
    }

    /**
     * Stops the spot feed and then removes both registrations.
     */
    public void unsubscribe()
    {
        spotGenerator.unsubscribe();
        doUnsubscribe();
    }

    /**
     * Removes the points and price-update registrations; reached from unsubscribe and from
     * doTerminate.
     */
    private synchronized void doUnsubscribe()
    {
        forwardPointsGenerator.removeForwardPointsListener(subscription.getCurrencyPair(), this);
        priceUpdateDistributor.removePriceUpdateListener(clientPK, ccyPair, Product.OUTRIGHT, this);
    }

    /**
     * Delegates to the spot generator; detaching happens in doTerminate, which runs only when the
     * spot generator calls notifyTerminated.
     */
    public void terminate()
    {
        spotGenerator.terminate();
    }

    /**
     * Termination state is the spot generator's, not tracked here.
     */
    public boolean isTerminated()
    {
        return spotGenerator.isTerminated();
    }

    public void setListener(MockQuotesListener listener)
    {
        this.listener = listener;
    }

    /**
     * Detaches from points and price updates, then tells the client the subscription has ended
     * when no listener is set.
     */
    private void doTerminate()
    {
        doUnsubscribe();
        if (listener != null)
            return;
        ClientNotifier notifier = (ClientNotifier)Registry.getInstance().lookup("ClientNotifier");
        notifier.notifySubscriptionEnded(subscription.getId());
    }

    public void newForwardPoints(ForwardPoints points)
    {
        // Points are stored before the rebuild so the new quotes use them.
        this.points = points;
        generateRate();
    }

    public void priceUpdated(ClientPK pk, CcyPair pair, Product product)
    {
        // The arguments are ignored; any update rebuilds from the current spot quotes and points,
        // with liquidity fetched again in makeQuotes.
        generateRate();
    }

    private void generateRate()
    {
        if (isTerminated())
            return;

        if ((spotQuotes == null) || (points == null))
            return;

        if (quotesGenerated >= minimumQuotes)
        {
            // Past the minimum, end at a random point before the maximum is exceeded
            int quotesLeft = maximumQuotes - quotesGenerated;
            // With minimum 5 and maximum 10, the sixth call ends it with chance 1 in 6. The chance
            // rises until, after 10 quotes, quotesLeft is 0 and it always ends. If the minimum
            // exceeds the maximum, quotesLeft is already negative, so it ends as soon as the
            // minimum is reached.
            if ((quotesLeft <= 0) || (random.nextInt(quotesLeft + 1) == 0))
            {
                // Ends through the spot generator; no quote is sent on this call.
                terminate();
                return;
            }
        }

        notify(makeQuotes());
        // Incremented after sending, so the first quote goes out while the count is still 0.
        quotesGenerated++;
    }

    /**
     * Sends quotes to the listener, if it exists, or to the client notifier, which is looked up on
     * every call. Being protected lets a subclass send quotes elsewhere.
     */
    protected void notify(Quotes quotes)
    {
        if (listener != null)
        {
            listener.onQuotes(quotes);
            return;
        }
        ClientNotifier notifier = (ClientNotifier)Registry.getInstance().lookup("ClientNotifier");
        notifier.notifyQuotes(quotes);
    }

    /**
     * Each call takes a fresh id, fetches current liquidity and copies decimal and tick settings
     * from the pair's static data.
     */
    private Quotes makeQuotes()
    {
        SubscriptionRequest request = subscription.getRequest();

        // With prefix S0002 and suffix 5 the id is S00020000000005.
        String quotesId = quotesIdPrefix + QUOTES_SUFFIX_FORMAT.format(nextQuotesSuffix++);

        FwdLiquidity liquidity = liquidityCalculator.getLiquidity(clientPK, ccyPair);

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
       
        return new OutrightQuotesBuilder()
            .setSubscription(subscription)
            .setCommonDetails(details)
            .setSpotQuotes(spotQuotes)
            .setForwardPoints(points)
            .setLiquidity(liquidity)
            .getQuotes();
    }

    /**
     * Reroutes the inherited spot generator's output into the outer object instead of sending spot
     * quotes on their own.
     */
    private class SpotGenerator extends SpotQuotesGenerator
    {
        public SpotGenerator(MockSubscription subscription)
        {
            super(subscription);
        }

        protected void notifyQuotes(Quotes quotes)
        {
            // Stores the spot quotes first so the rebuild in generateRate can use them.
            OutrightQuotesGenerator.this.spotQuotes = quotes;
            OutrightQuotesGenerator.this.generateRate();
        }

        protected void notifyTerminated()
        {
            // When the spot feed ends, the outer generator detaches and may notify the client.
            OutrightQuotesGenerator.this.doTerminate();
        }
    }
}
