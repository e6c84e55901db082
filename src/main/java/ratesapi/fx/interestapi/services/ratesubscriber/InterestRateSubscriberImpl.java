/*
 * Subscribes clients to spot interest-API quotes and pushes rebuilt quotes to them whenever prices
 * or liquidity change. start() creates the per-subscription maps and resets the shared message
 * selector, price distributor and interest stack repository; subscribe() registers one price
 * listener and one liquidity listener per subscription. Each listener builds an InterestStack,
 * either from the cached rungs of the client's currency pair category or, with decimal pricing on,
 * from the latest price stack, and hands InterestQuotes to the ClientNotifier. unsubscribe()
 * undoes the registrations and, with decimal pricing off, invalidates base spot rates and zeroes
 * positions that no subscription still needs; stop() releases whatever remains and nulls the maps,
 * after which subscribe, unsubscribe, refreshQuotes and updateSubscribedCategories throw
 * IllegalStateException. Collaborators are looked up by name from the Registry each time they are
 * used.
 */
package ratesapi.fx.interestapi.services.ratesubscriber;

import com.db.abfx.cash.client.command.GetCurrentPriceComponentsCommand;
import com.db.abfx.cash.client.command.GetPriceConfigsCommand53;
import com.db.abfx.cash.client.domain.BaseSpotRateConverter;
import com.db.abfx.cash.client.domain.BaseSpotRateTO;
import com.db.abfx.cash.client.domain.DampedSpotRateConverter;
import com.db.abfx.cash.client.domain.DampedSpotRateTO;
import com.db.abfx.cash.client.domain.PositionConverter;
import com.db.abfx.cash.client.domain.PositionTO;
import com.db.abfx.cash.client.domain.ShadeConverter;
import com.db.abfx.cash.client.domain.ShadeTO;
import com.db.abfx.cash.client.service.permissionchecker.ClientPermissionChecker;
import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.domain.DampedSpotRate;
import com.db.abfx.cash.common.domain.Position;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.PriceConfigId;
import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.Shade;
import com.db.abfx.cash.common.domain.interestapi.ClientInterestConfig;
import com.db.abfx.cash.common.domain.interestapi.InterestApiRung;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.abfx.cash.common.service.dampedspotrate.DampedSpotRateCalculator;
import com.db.abfx.cash.common.service.interestapi.ClientInterestConfigRepository;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCategoryRepository;
import com.db.abfx.cash.common.service.liquiditydistributor.LiquidityUpdateDistributor;
import com.db.abfx.cash.common.service.liquiditydistributor.LiquidityUpdateListener;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateListener;
import com.db.abfx.cash.common.service.quote.InterestConfigRepository;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.spotpricer.DecimalPricingSwitcher;
import com.db.reflex.interestapi.InterestRung;
import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.rates.LadderPrice;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.SpotLiquidityCategoryPK;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.systemdate.SystemDate;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.DeprecatedMessageSubscriber;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.RateSubscriptionValidator;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.common.services.price.PriceRepository;
import ratesapi.fx.common.services.price.SpotPriceSubscriber;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriber;
import ratesapi.fx.interestapi.InterestQuotes;
import ratesapi.fx.interestapi.services.intereststack.InterestStackRepository;

/**
 * Interest API {@link RateSubscriber} for spot subscriptions. Quotes are built from the cached
 * interest stacks of the client's currency pair category or, when decimal pricing is enabled,
 * from the latest price stack of the currency pair.
 */
public class InterestRateSubscriberImpl implements RateSubscriber, Configurable, Startable {

    /** Logging handler */
    private static final Log log = LogFactory.getLog(InterestRateSubscriberImpl.class);
    /**
     * Separate logger category, used only in refreshRateComponents to dump reloaded price configs
     * and their ladder rungs at debug level.
     */
    private static final Log ratesLog = LogFactory.getLog("archive.rates.spot");

    /**
     * Price listener per subscription id, kept so that unsubscribe can pass the same instance back
     * to the distributor; checkState also treats a null value here as "not started".
     */
    private Map priceUpdateListenerById;

    /**
     * Liquidity listener per subscription id; entries are removed by unsubscribe or
     * unsubscribeOnStop and handed back to the LiquidityUpdateDistributor.
     */
    private Map liquidityUpdateListenerById;

    /**
     * Live subscriptions by id. An entry is removed before its subscription is marked
     * unsubscribed, and the values drive getSubscribedCcyCodes and updateSubscribedCategories.
     */
    private Map subscriptionById;

    /**
     * Mapping between the subscription id and the reflex ccy pair category name,
     * as used with {@link InterestStackRepository#getInterestRungs(CcyPair, String)}
     */
    private Map categoryNameById;

    /**
     * Checks the permission of clients to subscribe
     */
    private ClientPermissionChecker permissionChecker;

    /**
     * Applied to each new subscription before the permission check.
     */
    private RateSubscriptionValidator validator = new RateSubscriptionValidator();

    /**
     * Read afresh on every subscribe, listener callback, unsubscribe and refresh, so the pricing
     * path is chosen per call; categoryNameById only holds entries for subscriptions made while
     * decimal pricing was off.
     */
    private DecimalPricingSwitcher decimalPricingSwitcher;

    /**
     * Ignores the Configuration and only resolves the permission checker and the switcher from the
     * Registry; subscribe uses both, so this must run first.
     */
    public void configure(Configuration conf) throws ConfigurationException {
        permissionChecker = (ClientPermissionChecker) Registry.getInstance().lookup("ClientPermissionChecker");
        decimalPricingSwitcher = (DecimalPricingSwitcher) Registry.getInstance().lookup("DecimalPricingSwitcher");
    }

    /**
     * This is called before any RateSubscriptions are added.
     * It creates the internal maps and resets the dependent services.
     */
    public synchronized void start() {
        // Fresh maps on each start, so a restart after stop begins with no subscriptions;
        // categoryNameById is a plain HashMap and is only touched from synchronized methods.
        priceUpdateListenerById = new ConcurrentHashMap();
        liquidityUpdateListenerById = new ConcurrentHashMap();
        subscriptionById = new ConcurrentHashMap();
        categoryNameById = new HashMap();
        // Resets the shared services so that nothing registered before this start keeps feeding
        // listeners.
        clear();
    }

    /**
     * Unsubscribes all remaining subscriptions, resets any internal state and nulls the fields of this class.
     */
    public synchronized void stop() {
        // Ids are copied to an array first because unsubscribeOnStop removes entries from
        // subscriptionById during the loop.
        String[] subscriptionIds = (String[]) subscriptionById.keySet().toArray(new String[0]);

        for (int i = 0; i<subscriptionIds.length; i++) {
            try
            {
                // A failure for one subscription is logged and the loop goes on, so the remaining
                // subscriptions are still released.
                unsubscribeOnStop(subscriptionIds[i]);
            }
            catch(Exception e) {
                log.error("Error in unsubscribing "+subscriptionIds[i], e);
            }
        }

        // Runs after the loop: unsubscribeOnStop does not remove price listeners one by one, so
        // removeAllListeners here drops them, and the selector and interest stack repository are
        // reset as well.
        clear();
        // Nulling priceUpdateListenerById is what makes checkState fail after stop.
        priceUpdateListenerById = null;
        liquidityUpdateListenerById = null;
        subscriptionById = null;
        categoryNameById = null;
    }

    /**
     * Shared by start and stop: sets the public message selector to an empty list of codes,
     * removes every listener from the PriceUpdateDistributor and resets the
     * InterestStackRepository.
     */
    private void clear()
    {
        DeprecatedMessageSubscriber ms = (DeprecatedMessageSubscriber)
                Registry.getInstance().lookup("DeprecatedMessageSubscriber");

        ms.changeSelectorForPublicMessages(new String[0]);

        PriceUpdateDistributor distributor = (PriceUpdateDistributor)
                Registry.getInstance().lookup("PriceUpdateDistributor");

        distributor.removeAllListeners();

        InterestStackRepository interestStackRepo = (InterestStackRepository)
                Registry.getInstance().lookup("InterestStackRepository");

        interestStackRepo.reset();
    }

    /**
     * priceUpdateListenerById doubles as the started flag, since start creates it and stop nulls
     * it.
     */
    private void checkState() {
        if (priceUpdateListenerById == null) {
            throw new IllegalStateException(
                    "InterestRateSubscriberImpl service is not started.");
        }
    }

    /**
     * Adds a new spot subscription: validates it, checks permissions, registers the currency pair category
     * (if decimal pricing is disabled), adds listeners to the distributors and populates the rate components.
     *
     * @param ccyPairCode   The currency pair.
     * @param clientId      The fat client's id and/or name.
     * @param product       The product.
     * @return              The subscription id which may be used to unsubscribe.
     */
    public synchronized String subscribe(String ccyPairCode, String clientId, Product product) {
        checkState();

        // Interest pricing and the spot tenor are set before validation, so the validator and the
        // permission checker see them.
        final RateSubscription rateSubscription = RateSubscription.createRateSubscription(
                ccyPairCode, clientId, product);
        rateSubscription.setInterestPricing(true);
        rateSubscription.setTenor(Tenor.SPOT);

        // Validation and the permission check run before anything is registered, so if either
        // throws, no listener, map entry or category registration exists yet.
        validator.validateElectronic(rateSubscription);

        permissionChecker.checkPermissionsForSubscribe(rateSubscription);

        // Computed once and captured by both listeners, so every quote of this subscription
        // carries the zero-limits flag as it stood at subscribe time.
        final boolean zeroLimits = permissionChecker.isZeroLimits(rateSubscription);

        // Stays null when decimal pricing is on; no category is then registered and no
        // categoryNameById entry is made, which unsubscribe allows for with its null check.
        String ccyPairCategory = null;
        if (!decimalPricingSwitcher.isDecimalPricingEnabled())
        {

            final InterestStackRepository interestStackRepo = (InterestStackRepository) Registry.getInstance()
                            .lookup("InterestStackRepository");

            final ClientInterestConfigRepository clientRepo = (ClientInterestConfigRepository) Registry.getInstance().
                    lookup("ClientInterestConfigRepository");

            ClientInterestConfig clientInterestConfig = clientRepo.findClientInterestConfig(rateSubscription.getClientPK());

            // determine the category to subscribe to
            ccyPairCategory = clientInterestConfig.getCcyPairCategory(rateSubscription.getCcyPair());

            // Throws when configs are missing, before subscriptionAdded, so the repository is
            // never told about a subscription that is then rejected.
            checkReflexConfigsAvailable(rateSubscription, ccyPairCategory);

            interestStackRepo.subscriptionAdded(rateSubscription.getCcyPair(), ccyPairCategory);

            // Records the category actually registered so that unsubscribe and
            // updateSubscribedCategories withdraw that one, even if the client's config later maps
            // the pair to another.
            categoryNameById.put(rateSubscription.getId(), ccyPairCategory);
        }

        // Called by the distributor for this client, pair and product. The category is re-read
        // from the client's interest config on each update rather than taken from the value
        // computed above, so it follows config changes; the stack is looked up with the pair
        // passed in by the distributor.
        PriceUpdateListener listener = new PriceUpdateListener()
        {
            public void priceUpdated(final ClientPK clientId,
                                     final CcyPair ccyPair,
                                     final Product product) {
                InterestStack stack;

                if (!decimalPricingSwitcher.isDecimalPricingEnabled())
                {
                    final ClientInterestConfigRepository clientRepo = (ClientInterestConfigRepository) Registry.getInstance().
                            lookup("ClientInterestConfigRepository");

                    ClientInterestConfig clientInterestConfig = clientRepo.findClientInterestConfig(rateSubscription.getClientPK());

                    // determine the category to subscribe to
                    String ccyPairCategory = clientInterestConfig.getCcyPairCategory(rateSubscription.getCcyPair());

                    final InterestStackRepository rep = (InterestStackRepository) Registry.getInstance().
                            lookup("InterestStackRepository");

                    stack = rep.getInterestRungs(ccyPair, ccyPairCategory);

                    // No cached stack yet for this pair and category: the update is logged and no
                    // quote is sent.
                    if (stack == null)
                    {
                        log.info("Skipped price update due to no cashed stack for " + ccyPair + " exists");
                        return;
                    }
                } else
                {
                    PriceStack priceStack;
                    PriceRepository priceRepository = (PriceRepository)Registry.getInstance().lookup("PriceRepository");
                    // The latest price stack is looked up by pair and the client's id; null means
                    // no price is available yet, so nothing is sent.
                    priceStack = priceRepository.findLatestPriceStack(ccyPair, clientId.getClientId());
                    if (priceStack == null) return;

                    // The rebuilt stack takes the place of cached interest rungs, so quoting below
                    // is the same on both paths.
                    stack = constructInterestStackFromPriceStack(priceStack);
                }

                InterestQuotes quotes = getInterestQuotes(stack, rateSubscription);
                quotes.setZeroLimits(zeroLimits);

                final ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
                clientNotifier.notifyQuotes(quotes);
            }
        };

        final PriceUpdateDistributor distributor = (PriceUpdateDistributor) Registry.getInstance().
                lookup("PriceUpdateDistributor");

        // The listener is keyed by client, pair and product; unsubscribe has to pass the same
        // three values to remove it.
        distributor.addPriceUpdateListener(
                rateSubscription.getClientPK(),
                rateSubscription.getCcyPair(),
                rateSubscription.getProduct(),
                listener
        );

        // Follows the same two paths as the price listener, triggered by liquidity changes for the
        // client and pair; it has no product in its key.
        LiquidityUpdateListener liquidityListener = new LiquidityUpdateListener() {

            public void liquidityUpdated(ClientPK clientId, CcyPair ccyPair) {
                InterestStack stack;

                if (!decimalPricingSwitcher.isDecimalPricingEnabled())
                {
                    final ClientInterestConfigRepository clientRepo = (ClientInterestConfigRepository) Registry.getInstance().
                            lookup("ClientInterestConfigRepository");

                    ClientInterestConfig clientInterestConfig = clientRepo.findClientInterestConfig(rateSubscription.getClientPK());

                    // determine the category to subscribe to
                    String ccyPairCategory = clientInterestConfig.getCcyPairCategory(rateSubscription.getCcyPair());

                    final InterestStackRepository rep = (InterestStackRepository) Registry.getInstance().
                            lookup("InterestStackRepository");

                    stack = rep.getInterestRungs(ccyPair, ccyPairCategory);

                    if (stack == null)
                    {
                        log.info("Skipped liquidity update due to no cashed stack for " + ccyPair + " exists");
                        return;
                    }
                } else
                {
                    PriceStack priceStack;
                    PriceRepository priceRepository = (PriceRepository)Registry.getInstance().lookup("PriceRepository");
                    priceStack = priceRepository.findLatestPriceStack(ccyPair, clientId.getClientId());

                    stack = constructInterestStackFromPriceStack(priceStack);

                }
                InterestQuotes quotes = getInterestQuotes(stack, rateSubscription);
                quotes.setZeroLimits(zeroLimits);

                final ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
                clientNotifier.notifyQuotes(quotes);
            }
        };

        LiquidityUpdateDistributor liquidityUpdateDistributor = (LiquidityUpdateDistributor) Registry.getInstance().
                lookup("LiquidityUpdateDistributor");

        liquidityUpdateDistributor.addLiquidityUpdateListener(rateSubscription.getClientPK(), rateSubscription.getCcyPair(),
                liquidityListener);

        // With decimal pricing on, the pair is also subscribed for this client with the
        // SpotPriceSubscriber; unsubscribe and unsubscribeOnStop release it under the same
        // condition.
        if (decimalPricingSwitcher.isDecimalPricingEnabled())
        {
            SpotPriceSubscriber spotPriceSubscriber = (SpotPriceSubscriber)Registry.getInstance().lookup("SpotPriceSubscriber");
            spotPriceSubscriber.subscribe(rateSubscription.getCcyPair(), rateSubscription.getClientPK());
        }

        DeprecatedMessageSubscriber ms = (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");

        // The selector for public messages becomes the base pair codes of all listeners the
        // distributor now holds, including the one just added.
        ms.changeSelectorForPublicMessages(distributor.getBaseCcyPairCodes());

        // The maps are filled only after every registration above has succeeded, and before the
        // rate components refresh, so that the rollback below can find them.
        priceUpdateListenerById.put(rateSubscription.getId(), listener);

        liquidityUpdateListenerById.put(rateSubscription.getId(), liquidityListener);

        subscriptionById.put(rateSubscription.getId(), rateSubscription);

        rateSubscription.setSubscribeCompleted(true);

        // A failed command inside refreshRateComponents undoes the subscription before the
        // RuntimeException is rethrown, so no listener outlives it.
        try {
            // unsubscribe returns at once for an id missing from subscriptionById, so this call
            // has to follow the map updates or a failed refresh would leave the listeners
            // registered.
            refreshRateComponents(rateSubscription);
        } catch (RuntimeException e) {
            unsubscribe(rateSubscription.getId());
            throw e;
        }

        // The lookup result is not used; only the repository calls made during the lookup have an
        // effect.
        initialiseSpotLiquidityCategory(rateSubscription);

        return rateSubscription.getId();
    }

    /**
     * Builds an InterestStack from a price stack: position and shade ids are empty, the timestamp
     * is the current system time, tradeable and valid both copy the price stack's tradability, and
     * the tick size comes from the cached price config for the pair.
     */
    private InterestStack constructInterestStackFromPriceStack(PriceStack priceStack) {
        RateComponentsRepository repo = (RateComponentsRepository) Registry.getInstance().
                    lookup("RateComponentsRepository");

        InterestStack stack = new InterestStack();

        stack.setCcyPair(priceStack.getCcyPair());

        stack.setBasePositionId("");
        stack.setQuotedPositionId("");
        stack.setCalculatedTimestamp(SystemDate.getInstance().getTimestamp().getTime());
        stack.setShadeId("");
        stack.setSpotPriceDecimals(priceStack.getDisplayDecimals());
        stack.setSpotPriceRounding(priceStack.getRounding());
        stack.setSpotRateId(priceStack.getStackId());
        stack.setTradeable(priceStack.isTradable());
        stack.setValid(priceStack.isTradable());
        // Relies on a price config being cached for the pair; refreshRateComponents loads missing
        // configs when a subscription is made.
        stack.setSpotTickSize(repo.getPriceConfig(priceStack.getCcyPair()).getSpotTicksize());
        stack.setValueDate(priceStack.getSpotDate());

        // The rung count is the longer of the two amount arrays. Example: 3 ask amounts and 2 bid
        // amounts give 3 rungs; rung 2 gets bid limit 0.0, bid rate 0.0 when there are only 2 bid
        // prices, and bidTradable false. Prices beyond that count are ignored.
        int maxLength = Math.max(priceStack.getAskAmounts().length, priceStack.getBidAmounts().length);

        InterestApiRung[] rungs = new InterestApiRung[maxLength];

        for (int i = 0; i<maxLength; i++)
        {
            rungs[i] = new InterestApiRung();
            rungs[i].setInterestRung(new InterestRung());
            rungs[i].setAskLimit(i < priceStack.getAskAmounts().length ? priceStack.getAskAmounts()[i] : 0.0);
            rungs[i].setBidLimit(i < priceStack.getBidAmounts().length ? priceStack.getBidAmounts()[i] : 0.0);
            rungs[i].setAskRate(i < priceStack.getAskPrices().length ? priceStack.getAskPrices()[i] : 0.0);
            rungs[i].setBidRate(i < priceStack.getBidPrices().length ? priceStack.getBidPrices()[i] : 0.0 );

            // Per-side tradability needs both a tradable stack and an amount at this index; having
            // a price alone is not enough.
            rungs[i].setAskTradable(priceStack.isTradable() && i < priceStack.getAskAmounts().length);
            rungs[i].setBidTradable(priceStack.isTradable() && i < priceStack.getBidAmounts().length);
        }

        stack.setInterestApiRungs(rungs);

        return stack;
    }

    /**
     * Resolves the client's spot liquidity category key from its profile and fetches that
     * category, so the profile must exist for the subscribing client.
     */
    private void initialiseSpotLiquidityCategory(RateSubscription rateSubscription) {
        ClientProfileRepository clientProfileRepo = (ClientProfileRepository)
                    Registry.getInstance().lookup("ClientProfileRepository");

        SpotLiquidityCategoryPK pk = clientProfileRepo.findClientProfileByClientPK(rateSubscription.getClientPK()).
                getSpotLiquidityCategoryPK();

        SpotLiquidityCategoryRepository spotLiquidityCategoryRepository = (SpotLiquidityCategoryRepository)
                Registry.getInstance().lookup("SpotLiquidityCategoryRepository");

        spotLiquidityCategoryRepository.findSpotLiquidityCategoryByPK(pk);
    }

    /**
     * Updates the categories to which all the subscriptions of the client belong,
     * by cycling through the reflex client interest config to determine the categories.
     * @param clientPK
     */
    public synchronized void updateSubscribedCategories(ClientPK clientPK)
    {
        // Only subscriptions of the given client are touched. The config is read once for the
        // whole loop, and each matching subscription is withdrawn from its previous category and
        // added to its current one, even when both are the same.
        checkState();

        final ClientInterestConfigRepository clientRepo = (ClientInterestConfigRepository) Registry.getInstance().
                lookup("ClientInterestConfigRepository");

        final InterestStackRepository interestStackRepo = (InterestStackRepository) Registry.getInstance()
        .lookup("InterestStackRepository");

        ClientInterestConfig clientInterestConfig = clientRepo.findClientInterestConfig(clientPK);

        Collection subscriptions = subscriptionById.values();

        Iterator iterator = subscriptions.iterator();
        RateSubscription subscription;
        String previousCcyPairCategory;
        String currentCcyPairCategory;

        while(iterator.hasNext())
        {
            subscription = (RateSubscription) iterator.next();

            //If subscription's clientPK equals the clientPK whose most up-to-date
            //ClientInterestConfig is given, replace the subscribed category with the new one
            if (subscription.getClientPK().equals(clientPK))
            {
                //Remove the subscription with the previous category name, and add the new category
                previousCcyPairCategory = (String) categoryNameById.get(subscription.getId());

                // Example: previous category "A", current "B" gives subscriptionRemoved(pair,
                // "A"), subscriptionAdded(pair, "B"), and the map then holds "B" for this id.
                currentCcyPairCategory = clientInterestConfig.getCcyPairCategory(subscription.getCcyPair());

                interestStackRepo.subscriptionRemoved(subscription.getCcyPair(),previousCcyPairCategory);

                interestStackRepo.subscriptionAdded(subscription.getCcyPair(), currentCcyPairCategory);

                categoryNameById.put(subscription.getId(), currentCcyPairCategory);

            }
        }

    }

    /**
     * Refreshes the rate components associated with the given subscription: price configs and,
     * if decimal pricing is disabled, base spot rates, damped spot rates, shades and positions.
     *
     * @param rateSubscription
     */
    private void refreshRateComponents(RateSubscription rateSubscription)
    {
        // The order is: snapshot the cached rate components, fetch spot price components with
        // position for the pair, reload stale price configs, then, with decimal pricing off, merge
        // base spot rates, damped rates, shades and positions. Any failure surfaces as a
        // RuntimeException, which subscribe uses to roll back.
        if(rateSubscription == null)
        {
            throw new IllegalArgumentException("rateSubscription is null");
        }

        log.info("refreshRateComponents(" + rateSubscription.getId() + ")");

        final RateComponentsRepository rateComponentsRep = (RateComponentsRepository)
                Registry.getInstance().lookup("RateComponentsRepository");

        // Snapshot taken before the command, so the comparisons below are made against the state
        // that existed before this refresh.
        final RateComponents rateComponents = rateComponentsRep.getCurrentRateComponents(rateSubscription.getCcyPair());

        GetCurrentPriceComponentsCommand cmd = new GetCurrentPriceComponentsCommand();

        // The product is always SPOT here, whatever product the subscription carries.
        cmd.setProduct(Product.SPOT.getName());
        cmd.setCcyPair(rateSubscription.getCcyPair().getCode());
        cmd.setFetchPosition(true);

        final CommandExecutor executor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");

        try {
            // The checked ServerCommandException is wrapped in a RuntimeException so that the
            // catch in subscribe rolls the subscription back.
            cmd = (GetCurrentPriceComponentsCommand) executor.execute(ProductType.FX, cmd);
        } catch (ServerCommandException e) {
            throw new RuntimeException(cmd.toString() + " failed.", e);
        }

        //Price change id check
        PriceConfigId[] priceConfigIds = cmd.getPriceConfigIdsTO().getPriceConfigIds();
        // Collects pairs whose config must be reloaded: those with no cached config, or whose
        // cached uniqueId, parsed as a long, is below the change id in the response. Example:
        // cached "41" against change id 42 is reloaded; "42" against 42 is kept. A non-numeric
        // uniqueId throws NumberFormatException, which is a RuntimeException and so also rolls
        // back subscribe.
        Collection reflexIds = new ArrayList();
        for (int i = 0; i < priceConfigIds.length; i++)
        {
            CcyPair ccyPair = priceConfigIds[i].getCcyPair();
            if (rateComponentsRep.hasPriceConfig(ccyPair)) {
                PriceConfig priceConfig = rateComponentsRep.getPriceConfig(ccyPair);
                long id = Long.parseLong(priceConfig.getUniqueId());
                if (id < priceConfigIds[i].getReflexCcyConfigChangeId()) {
                    reflexIds.add(priceConfig.getCcyPair());
                }
            }
            else {
                reflexIds.add(ccyPair);
            }

        }

        // All stale pairs are fetched in one batch command; an empty list skips the command.
        if (reflexIds.size() != 0)
        {
            log.info("Price config update forced for " + reflexIds.toString());
            try
            {
                DampedSpotRateCalculator dampedRateCalc = (DampedSpotRateCalculator) Registry.getInstance().lookup("DampedSpotRateCalculator");
                GetPriceConfigsCommand53 command = new GetPriceConfigsCommand53();
                command.setCcyPairsRequested((CcyPair[]) reflexIds.toArray(new CcyPair[reflexIds.size()]));
                command = (GetPriceConfigsCommand53)((CommandExecutor)Registry.getInstance().lookup("CommandExecutor")).execute(ProductType.FX, command);
                PriceConfig[] priceConfigs = command.getPriceConfigs();
                for (int i = 0; i < priceConfigs.length; i++)
                {
                    PriceConfig priceConfig = priceConfigs[i];

                    // Debug dump only; for major configs every rung of the active sub-ladder of
                    // each ladder group is logged as well.
                    if (ratesLog.isDebugEnabled()) {
                        ratesLog.debug("[price-config] "+ priceConfig.format());
                        if(priceConfig.isMajor()) {
                            LadderGroup[] lgs = priceConfig.getCcyConfig().getLadders();
                            for(int j = 0 ; j<lgs.length ; j++) {
                                LadderGroup lg = lgs[j];
                                LadderRung[] rungs = lg.getActiveSubLadder().getRungs();
                                for(int k = 0 ; k<rungs.length ; k++) {
                                    ratesLog.debug("[price-config] "+ priceConfig.formatRung(lg, lg.getActiveSubLadder(), rungs[k]));
                                }
                            }

                        }

                    }


                    // The damped rate for the pair is cleaned up before the new config is stored.
                    dampedRateCalc.cleanupDampedRate(priceConfig.getCcyPair());
                    rateComponentsRep.putPriceConfig(priceConfig);
                }
            }
            catch (ServerCommandException e)
            {
                throw new RuntimeException("Failed to execute GetPriceConfigsCommand53 command", e);
            }
        }

        // Since we get the position, base spot rate and other stuff with the getCurrentPriceComponents calls we'll just stick them in,
        // but first we need to check of the timestamp of the existing rate components (if any)

        //Process Spot Rate trade entity
        if (!decimalPricingSwitcher.isDecimalPricingEnabled())
        {
            BaseSpotRateTO[] baseRateTOs = cmd.getBaseSpotRateTos();
            for(int i = 0; i<baseRateTOs.length; i++)
            {
                BaseSpotRate spotRate = BaseSpotRateConverter.convertBaseSpotRateTO(baseRateTOs[i]);
                spotRate.setReceivedByClientTimestamp(Long.MAX_VALUE);
                // Only insert if the spot rate is valid.
                if(spotRate.isValid())
                {
                    // If the rate components could be invalid or if the time is newer then insert the spot rate that came back with the subscription response
                    if((!rateComponents.isValid()) || rateComponentsRep.isPricingSuspended() || rateComponents.getBaseSpotRate(spotRate.getCcyPair()).compareUID(spotRate) < 0)
                    {
                        // Reached when the snapshot is invalid, pricing is suspended, or the
                        // cached rate compares lower by unique id; because || short-circuits,
                        // getBaseSpotRate is only consulted for a valid snapshot while pricing is
                        // not suspended.
                        rateComponentsRep.putBaseSpotRate(spotRate);
                    }
                }
            }

            //Process the Damped Spot Rates
            DampedSpotRateTO[] dsrs = cmd.getDampedSpotRateTOs();
            for(int i=0; i<dsrs.length; i++) {
                DampedSpotRate dsr = DampedSpotRateConverter.convertDampedSpotRateTO(dsrs[i]);
                DampedSpotRateCalculator calc = (DampedSpotRateCalculator) Registry.getInstance().lookup("DampedSpotRateCalculator");
                // Each damped rate gets a refresh task scheduled with the calculator before it is
                // stored.
                calc.scheduleRefreshDampedSpotRateTask(dsr);
                rateComponentsRep.putDampedSpotRate(dsr);
            }

            //Process shades
            ShadeTO[] shadeTOs = cmd.getShadeTos();

            for (int i = 0; i < shadeTOs.length; i++) {
                ShadeTO shadeTO = shadeTOs[i];
                Shade shade = ShadeConverter.convertShadeTO(shadeTO);

                shade.setMarketMove(shadeTO.getMarketMove());

                Shade existingShade = rateComponents.getShade(shade.getCcyPair());

                //Determine the timestamp component of the unique id
                long existingShadeTimestamp = (existingShade.getUniqueId() != null && existingShade.getUniqueId().length() != 0) ?
                        Long.parseLong(existingShade.getUniqueId().substring(existingShade.getUniqueId().lastIndexOf(':') + 1)) : -1;

                //Determine the timestamp component of the unique id
                String uniqueId = shade.getUniqueId();
                // Uses the text after the last ':' of the unique id as a long (with no ':' the
                // whole id is parsed). Example: "x:120" gives 120. A null or empty id gives 0 for
                // the new shade but -1 for the cached one, so an id-less shade still replaces an
                // id-less cached one (0 > -1), but never one that has a timestamp of 0 or more.
                long timestamp = (uniqueId != null && uniqueId.length() != 0) ?
                        Long.parseLong(uniqueId.substring(uniqueId.lastIndexOf(':') + 1)) : 0;

                if (timestamp > existingShadeTimestamp) {
                    rateComponentsRep.putShade(shade);
                }
            }

            //Process positions
            PositionTO[] positionTOs = cmd.getPositionTOs();
            // Positions are stored without any timestamp check, replacing whatever the repository
            // holds.
            for (int i = 0; i < positionTOs.length; i++)
            {
                final PositionTO positionTO = positionTOs[i];

                final Position position = PositionConverter.convertPositionTO(positionTO);
                rateComponentsRep.putPosition(position);
            }
        }
    }

    /**
     * Three checks in order: pair configs for the category, then limit configs for the base and
     * for the quoted currency; the first empty array throws a RuntimeException naming the code and
     * category. subscribe calls this before registering anything, so no rollback is needed.
     */
    private void checkReflexConfigsAvailable(RateSubscription rateSubscription, String ccyPairCategory) {
        final InterestConfigRepository configRepository = (InterestConfigRepository) Registry.getInstance().lookup("InterestConfigRepository");

        if (configRepository.getCcyPairConfigsForCategory(rateSubscription.getCcyPair(), ccyPairCategory).length == 0)
        {
            throw new RuntimeException("No pricing configuration available for " + rateSubscription.getCcyPair().getCode() + "/" + ccyPairCategory);
        }

        if (configRepository.getCcyLimitConfigsForCategory(rateSubscription.getCcyPair().getBaseCcy(), ccyPairCategory).length == 0)
        {
            throw new RuntimeException("No pricing configuration available for " + rateSubscription.getCcyPair().getBaseCcy().getCode() + "/" + ccyPairCategory);
        }

        if (configRepository.getCcyLimitConfigsForCategory(rateSubscription.getCcyPair().getQuotedCcy(), ccyPairCategory).length == 0)
        {
            throw new RuntimeException("No pricing configuration available for " + rateSubscription.getCcyPair().getQuotedCcy().getCode() + "/" + ccyPairCategory);
        }
    }

    /**
     * Sorted, de-duplicated base and quoted currency codes across all live subscriptions. Example:
     * pairs EUR/USD and USD/JPY give {EUR, JPY, USD}. unsubscribe calls this before and after a
     * removal to find currencies no longer referenced.
     */
    private Set getSubscribedCcyCodes() {
        Set ccyCodes = new TreeSet();

        Collection subscriptions = subscriptionById.values();
        Iterator iterator = subscriptions.iterator();
        RateSubscription subscription;

        while(iterator.hasNext()) {
            subscription = (RateSubscription) iterator.next();

            ccyCodes.add(subscription.getCcyPair().getBaseCcy().getCode());
            ccyCodes.add(subscription.getCcyPair().getQuotedCcy().getCode());
        }

        return ccyCodes;
    }

    /**
     * Builds the {@link InterestQuotes} for the given stack and subscription.
     *
     * @param interestStack
     * @param rateSubscription
     * @return the quotes to notify
     */
    private InterestQuotes getInterestQuotes(InterestStack interestStack, RateSubscription rateSubscription)
    {
        return new InterestQuotes(interestStack, rateSubscription);
    }

    /**
     * Method used by {@link #stop()} to unsubscribe all remaining subscribers to ensure that all resources are released.
     * @param subscriptionId
     */
    private void unsubscribeOnStop(String subscriptionId) {
        // Removes the map entry first. Price listeners, category registrations, the selector and
        // the rate and position resets are not handled here; stop's clear() afterwards removes all
        // price listeners, resets the selector and resets the interest stack repository.
        RateSubscription rateSubscription = (RateSubscription) subscriptionById.remove(subscriptionId);

        // Unknown ids and subscriptions already marked unsubscribed are skipped, so a subscription
        // is never released twice.
        if (rateSubscription == null || rateSubscription.isUnsubscribed()) return;

        LiquidityUpdateListener liquidityListener = (LiquidityUpdateListener) liquidityUpdateListenerById.remove(subscriptionId);

        LiquidityUpdateDistributor liquidityUpdateDistributor =  (LiquidityUpdateDistributor) Registry.getInstance().
                lookup("LiquidityUpdateDistributor");

        if (liquidityListener != null)
            liquidityUpdateDistributor.removeLiquidityUpdateListener(rateSubscription.getClientPK(),
                    rateSubscription.getCcyPair(),
                    liquidityListener);

        if (decimalPricingSwitcher.isDecimalPricingEnabled())
        {
            SpotPriceSubscriber spotSubscriber = (SpotPriceSubscriber)Registry.getInstance().lookup("SpotPriceSubscriber");
            spotSubscriber.unsubscribe(rateSubscription.getCcyPair(), rateSubscription.getClientPK());
        }

        rateSubscription.setUnsubscribed(true);

        log.info("unsubscribe from subscription - " + subscriptionId);
    }

    public synchronized void unsubscribe(String subscriptionId) {
        checkState();

        RateSubscription rateSubscription;
        RateComponentsRepository rateComponentsRep;

        PriceUpdateDistributor distributor = (PriceUpdateDistributor) Registry.getInstance().
                lookup("PriceUpdateDistributor");

        LiquidityUpdateDistributor liquidityUpdateDistributor =  (LiquidityUpdateDistributor) Registry.getInstance().
                lookup("LiquidityUpdateDistributor");

        // Unknown ids return silently, so repeated calls and the rollback in subscribe do nothing
        // extra.
        if (!subscriptionById.containsKey(subscriptionId))
        {
            return;
        }

        // Codes are captured while this subscription is still present; the difference taken after
        // removal gives the currencies only it used. Example: this EUR/USD plus one USD/JPY
        // subscription give {EUR, JPY, USD} before and {JPY, USD} after, so EUR's position is
        // reset.
        final Set ccyCodes = getSubscribedCcyCodes();

        rateSubscription = (RateSubscription) subscriptionById.remove(subscriptionId);

        if (rateSubscription.isUnsubscribed()) return;

        // The branch follows the switch's current state; categoryName is null for subscriptions
        // made while decimal pricing was on, and then no category is withdrawn.
        if (decimalPricingSwitcher.isDecimalPricingEnabled())
        {
            SpotPriceSubscriber spotSubscriber = (SpotPriceSubscriber)Registry.getInstance().lookup("SpotPriceSubscriber");
            spotSubscriber.unsubscribe(rateSubscription.getCcyPair(), rateSubscription.getClientPK());
        } else
        {
            final InterestStackRepository interestStackRepo = (InterestStackRepository) Registry.getInstance().lookup("InterestStackRepository");

            final String categoryName = (String) categoryNameById.remove(subscriptionId);
            if (categoryName != null)
                interestStackRepo.subscriptionRemoved(rateSubscription.getCcyPair(), categoryName);
        }

        if (liquidityUpdateListenerById.containsKey(subscriptionId)) {
            liquidityUpdateDistributor.removeLiquidityUpdateListener(rateSubscription.getClientPK(),
                    rateSubscription.getCcyPair(),
                    (LiquidityUpdateListener) liquidityUpdateListenerById.remove(subscriptionId));
        }

        rateComponentsRep = (RateComponentsRepository) Registry.getInstance().
                lookup("RateComponentsRepository");

        if (priceUpdateListenerById.containsKey(subscriptionId)) {
            // Base pair codes are captured before and after the listener is removed; codes present
            // before and missing after are the pairs no longer served by any listener.
            String[] ccyPairCodes = distributor.getBaseCcyPairCodes();

            distributor.removePriceUpdateListener(
                    rateSubscription.getClientPK(),
                    rateSubscription.getCcyPair(),
                    rateSubscription.getProduct(),
                    (PriceUpdateListener) priceUpdateListenerById.remove(subscriptionId));

            // Did the set of currency pairs change as a result of removing the price update listener?
            String[] ccyPairCodes2 = distributor.getBaseCcyPairCodes();

            DeprecatedMessageSubscriber ms = (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
            // The selector is narrowed to the pairs that still have listeners.
            ms.changeSelectorForPublicMessages(distributor.getBaseCcyPairCodes());

            //Invalidate the base spot rates of currency pairs that are no longer subscribed
            if (!decimalPricingSwitcher.isDecimalPricingEnabled()) {
                // difference is set1 itself, so removeAll changes set1 in place. Example: before
                // {A, B}, after {B} leaves {A}, and an invalid base spot rate with no ladders and
                // an empty unique id is stored for A.
                Set set1 = new HashSet(Arrays.asList(ccyPairCodes));
                Set set2 = new HashSet(Arrays.asList(ccyPairCodes2));
                Set difference = set1;
                difference.removeAll(set2);

                for (Iterator iterator = difference.iterator(); iterator.hasNext();) {
                    String ccyPairCode = (String) iterator.next();

                    BaseSpotRate baseSpotRate = new BaseSpotRate();
                    baseSpotRate.getReflexSpotPrice().setCcyPair(ccyPairCode);
                    baseSpotRate.getReflexSpotPrice().setLadders(new LadderPrice[0]);
                    baseSpotRate.setUniqueId("");
                    baseSpotRate.setValid(false);
                    rateComponentsRep.putBaseSpotRate(baseSpotRate);
                }
            }
        }


        // ccyCodes now holds only currencies that no remaining subscription references.
        ccyCodes.removeAll(getSubscribedCcyCodes());

        if (!decimalPricingSwitcher.isDecimalPricingEnabled())
        {
            //Reset the positions of currencies that are no longer subscribed
            for(Iterator iterator = ccyCodes.iterator(); iterator.hasNext();) {
                String ccyCode = (String)iterator.next();

                // Each such currency gets a zero-amount position with an empty unique id,
                // replacing its cached position.
                ArmPosition p1 = new ArmPosition();
                p1.setCcy(ccyCode);
                p1.setAmount(0.0);

                Position p2 = new Position();
                p2.setPosition(p1);
                p2.setUniqueId("");
                rateComponentsRep.putPosition(p2);
            }
        }

        // Marked last, so the isUnsubscribed checks here and in unsubscribeOnStop see it only once
        // every release step has run.
        rateSubscription.setUnsubscribed(true);

        log.info("unsubscribe from subscription - " + rateSubscription.getId());
    }

    /**
     * Signals a spot rate update for the subscription's currency pair to the {@link PriceUpdateDistributor}
     * (and the interest stack repository if decimal pricing is disabled).
     *
     * @param subscriptionId
     */
    public synchronized void refreshQuotes(String subscriptionId) {
        // Unknown ids are ignored. With decimal pricing off, the interest stack repository is told
        // about the spot rate update for the pair first, and then the distributor.
        checkState();

        log.info("refreshQuotes(" + subscriptionId + ")");

        RateSubscription rateSubscription = (RateSubscription) subscriptionById.get(subscriptionId);
        if(rateSubscription == null) {
            return;
        }

        PriceUpdateDistributor distributor = (PriceUpdateDistributor) Registry.getInstance().
                lookup("PriceUpdateDistributor");

        if (!decimalPricingSwitcher.isDecimalPricingEnabled())
        {
            final InterestStackRepository interestStackRepo = (InterestStackRepository) Registry.getInstance().lookup("InterestStackRepository");

            interestStackRepo.spotRateUpdated(rateSubscription.getCcyPair());
        }

        distributor.spotRateUpdated(rateSubscription.getCcyPair());
    }

    /**
     * Custom, custom swap and custom spot roll subscriptions are not offered by this subscriber;
     * each of these methods always throws UnsupportedOperationException, so callers have to use
     * subscribe.
     */
    public String subscribeCustom(RateSubscription rateSubscription) throws FxApiException {
        throw new UnsupportedOperationException("Custom subscription is not supported");
    }

    public String subscribeCustomSwap(RateSubscription rateSubscription) throws FxApiException {
        throw new UnsupportedOperationException("CustomSwap subscription is not supported");
    }

    public String subscribeCustomSpotRoll(RateSubscription rateSubscription){
        throw new UnsupportedOperationException("CustomSwap subscription is not supported");
    }

}
