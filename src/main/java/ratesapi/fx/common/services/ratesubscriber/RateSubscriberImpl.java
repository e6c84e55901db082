/*
 * Manages every rate subscription a client can hold and turns price updates into quotes for the
 * client notifier. A standard subscription registers a PriceUpdateListener with the
 * PriceUpdateDistributor, and each update becomes a zero-amount prototype price that a
 * RateListener passes to ClientNotifier. A custom spot, outright, swap, spot-roll or SSP request
 * first opens a helper electronic subscription and waits for its first valid price. It then
 * decides per part whether to autoprice locally or request intervention prices, and opens those
 * parts. CustomRateListener or CustomSspRateListener merges the parts into one quote.
 * Subscriptions live in three concurrent maps keyed by subscription id, mostly changed under the
 * instance monitor. configure must run before start, and start before any subscribe call, which
 * checkState enforces.
 */
package ratesapi.fx.common.services.ratesubscriber;

import com.db.abfx.cash.client.command.GetCurrentPriceComponentsCommand;
import com.db.abfx.cash.client.command.GetPriceConfigsCommand53;
import com.db.abfx.cash.client.domain.BaseSpotRateConverter;
import com.db.abfx.cash.client.domain.BaseSpotRateTO;
import com.db.abfx.cash.client.domain.DampedSpotRateConverter;
import com.db.abfx.cash.client.domain.DampedSpotRateTO;
import com.db.abfx.cash.client.domain.ShadeConverter;
import com.db.abfx.cash.client.domain.ShadeTO;
import com.db.abfx.cash.client.service.greypricescheduler.GreyPriceScheduler;
import com.db.abfx.cash.client.service.holidays.HolidayRepository;
import com.db.abfx.cash.client.service.permissionchecker.ClientPermissionChecker;
import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.domain.DampedSpotRate;
import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.PriceConfigId;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.Shade;
import com.db.abfx.cash.common.domain.spread.ClientProfile;
import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.abfx.cash.common.service.dampedspotrate.DampedSpotRateCalculator;
import com.db.abfx.cash.common.service.efp.EfpCharger;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.FwdComponentsRepository;
import com.db.abfx.cash.common.service.fwdpricer.FwdPricer;
import com.db.abfx.cash.common.service.liquidity.BatchFwdLockedLiquidity;
import com.db.abfx.cash.common.service.liquidity.BatchSpotLockedLiquidity;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityUsage;
import com.db.abfx.cash.common.service.liquidity.FwdLockedLiquidity;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityUsage;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateListener;
import com.db.abfx.cash.common.service.pricefactory.PriceFactory;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.spotpricer.DecimalPricingSwitcher;
import com.db.abfx.cash.common.service.spotpricer.SpotPricer;
import com.db.abfx.cash.common.service.spread.FwdSalesSpreader;
import com.db.abfx.cash.common.service.spread.SpotSalesSpreader;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.rates.LadderPrice;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.clock.Clock;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.DeprecatedMessageSubscriber;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.PriceQuotes;
import ratesapi.fx.common.RateListener;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.RateSubscriptionValidator;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.clientnotifier.ClientNotifier;
import ratesapi.fx.common.services.fwdratesubscriber.FwdRateSubscriber;
import ratesapi.fx.common.services.interventionrequester.InterventionRequester;
import ratesapi.fx.common.services.interventionrequester.InterventionRequesterImpl;
import ratesapi.fx.common.services.price.PriceRepository;
import ratesapi.fx.common.services.price.SpotPriceSubscriber;

/**
 * Avalon component: configure pulls collaborators from the Registry, start resets all subscription
 * state, and stop tears every subscription down. Every other collaborator is looked up from the
 * Registry at the point of use rather than held in a field.
 */
@SuppressWarnings({"MagicNumber", "unchecked", "MismatchedQueryAndUpdateOfCollection", "UnnecessaryLocalVariable",
        "RawThrowsDeclaration", "RefusedBequest"})
public class RateSubscriberImpl implements RateSubscriber, Configurable, Startable {

    // General service log, separate from the archive log below.
    private final static Log log = LogFactory.getLog(RateSubscriberImpl.class);
    // Archive log that receives the price-config dumps in refreshRateComponents, written only when
    // decimal pricing is off and debug is enabled for it.
    private final static Log ratesLog = LogFactory.getLog("archive.rates.spot");

    // Grace period for a custom request to get its first quote; scheduleTermination adds the
    // intervention TTL, so a TTL of 20000 ms gives a first timeout of 50000 ms.
    static final long TIME_TO_WAIT_FOR_FIRST_QUOTE_MILLIS = 30 * 1000L;

    // Subscription id to the exact PriceUpdateListener instance handed to the distributor;
    // unsubscribe needs that same instance to remove it, and a key here marks a subscription as
    // standard or helper rather than custom.
    private Map updateListenerById = new ConcurrentHashMap();
    // Every live subscription by id: standard ones, custom ones, their helper and part
    // subscriptions, and SSP non-spot legs. Presence here is what unsubscribe and
    // cancelCustomRequest test before acting.
    private Map subscriptionById = new ConcurrentHashMap();
    // SSP net-spot subscription id to the sorted array of its non-spot leg subscriptions, so
    // unsubscribing the net spot also unsubscribes every leg.
    private Map sspFwdSubscriptionsById = new ConcurrentHashMap();

    // These three collaborators are null until configure runs; the subscribe and unsubscribe paths
    // dereference them, so configure must come first.
    private GreyPriceScheduler greyPriceScheduler;
    private ClientPermissionChecker permissionChecker;
    private DecimalPricingSwitcher decimalPricingSwitcher;

    // Guarded by runningLock, not the instance monitor, so isRunning can be answered while a
    // synchronized subscribe or unsubscribe is in progress.
    private boolean running = false;

    private static final String SYSTEM_ERROR = "SYSTEM ERROR";

    // Separate monitor used only for the running flag.
    private final Object runningLock = new Object();

    // Checks the shape of standard, custom and custom swap subscriptions before any permission or
    // credit check runs.
    private RateSubscriptionValidator validator = new RateSubscriptionValidator();

    // The Configuration argument is not read; configure only looks up the grey price scheduler,
    // permission checker and decimal pricing switcher.
    public void configure(Configuration configuration) throws ConfigurationException {
        greyPriceScheduler = (GreyPriceScheduler) Registry.getInstance().lookup("GreyPriceScheduler");
        permissionChecker = (ClientPermissionChecker) Registry.getInstance().lookup("ClientPermissionChecker");
        decimalPricingSwitcher = (DecimalPricingSwitcher) Registry.getInstance().lookup("DecimalPricingSwitcher");
    }

    // Running is set before the reset block, so a subscribe arriving during start passes
    // checkState but then waits on the monitor until the reset finishes.
    public void start() {
        setRunning(true);
        // An empty selector array and cleared listeners and maps mean a restarted service begins
        // with no subscriptions and no public message selection.
        synchronized (this) {
            DeprecatedMessageSubscriber deprecatedMessageSubscriber =
                    (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
            deprecatedMessageSubscriber.changeSelectorForPublicMessages(new String[0]);
            PriceUpdateDistributor priceUpdateDistributor =
                    (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
            priceUpdateDistributor.removeAllListeners();
            updateListenerById.clear();
            subscriptionById.clear();
            sspFwdSubscriptionsById.clear();
        }
    }

    // Tears down every subscription, then clears the distributor and message selector, and only
    // marks the service stopped at the end. unsubscribeOnStop does not call checkState, so the
    // order does not depend on the flag.
    public void stop() {
        // Copies the keys first because unsubscribeOnStop removes entries from the same map during
        // the loop.
        String[] subscriptionIds = (String[]) subscriptionById.keySet().toArray(new String[0]);
        for (int i = 0; i < subscriptionIds.length; i++) {
            try {
                unsubscribeOnStop(subscriptionIds[i]);
            } catch (Exception e) {
                log.error("Error in unsubscribing " + subscriptionIds[i], e);
            }
        }

        // Resetting the selector and removing all distributor listeners here covers listeners that
        // unsubscribeOnStop does not remove one by one.
        DeprecatedMessageSubscriber deprecatedMessageSubscriber =
                (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
        deprecatedMessageSubscriber.changeSelectorForPublicMessages(new String[0]);
        PriceUpdateDistributor priceUpdateDistributor =
                (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
        priceUpdateDistributor.removeAllListeners();
        // Cleared last, so any subscribe racing with stop is still accepted until teardown has
        // finished.
        setRunning(false);
    }

    // Shutdown variant of unsubscribe: it drops the id from all three maps and ends the
    // decimal-pricing spot feed, and leaves distributor listeners to stop's removeAllListeners.
    // Unknown or already ended ids are skipped.
    private void unsubscribeOnStop(String subscriptionId) {
        RateSubscription rateSubscription = (RateSubscription) subscriptionById.get(subscriptionId);
        if (rateSubscription == null || rateSubscription.isUnsubscribed()) {
            return;
        }
        // Only a traded custom subscription tells the client its subscription ended; the
        // notification carries no reason text.
        if (rateSubscription.isCustom() && rateSubscription.isTraded()) {
            ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
            clientNotifier.notifySubscriptionEnded(subscriptionId);
        }
        // Marked before removal so a listener still holding the subscription sees it as ended.
        rateSubscription.setUnsubscribed(true);
        subscriptionById.remove(subscriptionId);
        updateListenerById.remove(subscriptionId);
        sspFwdSubscriptionsById.remove(subscriptionId);

        // Decimal pricing keeps a per pair and client spot feed through SpotPriceSubscriber,
        // opened in subscribeElectronical and released here.
        if (decimalPricingSwitcher.isDecimalPricingEnabled()) {
            SpotPriceSubscriber spotPriceSubscriber = (SpotPriceSubscriber) Registry.getInstance().lookup("SpotPriceSubscriber");
            spotPriceSubscriber.unsubscribe(rateSubscription.getCcyPair(), rateSubscription.getClientPK());
        }

        log.info("unsubscribe from subscription - " + subscriptionId);
    }

    // Throws IllegalStateException unless start has run and stop has not completed; every public
    // subscribe path and unsubscribe call it first.
    private void checkState() {
        if (!isRunning()) {
            throw new IllegalStateException("RateSubscriber service is not started.");
        }
    }


    // Builds the subscription from codes and delegates to the private subscribe, returning the new
    // subscription id.
    public synchronized String subscribe(String ccyPairCode, String clientCode, Product product) {

        RateSubscription rateSubscription;

        UserAuthenticator authenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");

        // For this client, NZDJPY spot subscriptions are served as outright subscriptions.
        if (authenticator.getClientId().equals("TS0000000") && ccyPairCode != null
                && ccyPairCode.equals("NZDJPY") && product != null && product.equals(Product.SPOT)) {
            rateSubscription = RateSubscription.createRateSubscription(ccyPairCode, clientCode, Product.OUTRIGHT);
        } else {
            rateSubscription = RateSubscription.createRateSubscription(ccyPairCode, clientCode, product);
        }
        // All standard subscriptions, including the remapped outright case, go through the same
        // validation and registration path.
        return subscribe(rateSubscription);
    }

    // Standard streaming subscription: validation and permission checks run before anything is
    // registered, so a rejected request leaves no state behind.
    private String subscribe(final RateSubscription rateSubscription) {
        checkState();

        // Failures from validation or the permission check propagate to the caller before any
        // listener exists.
        validator.validateElectronic(rateSubscription);
        permissionChecker.checkPermissionsForSubscribe(rateSubscription);

        // Streaming permission and zero limits are read once here and captured by the listener, so
        // each quote of this subscription uses the values from subscribe time.
        final boolean streamingAllowed = permissionChecker.isStreamingAllowed(rateSubscription);
        final boolean zeroLimits = permissionChecker.isZeroLimits(rateSubscription);
        // Keeps the last valid price. An invalid update before any valid one is dropped. An
        // invalid update after a valid one republishes the last valid price with both sides
        // non-tradable. When streaming is not allowed, every quote goes out non-tradable.
        RateListener rateListener = new RateListener() {
            private Price lastPrice;

            public void onRate(Price price, String subscriptionId) {
                // Nothing is published until the first valid price arrives, because there is no
                // earlier price to fall back on.
                if (lastPrice == null && !price.isValid()) {
                    return;
                } else if (price.isValid()) {
                    lastPrice = price;
                }
                // This marks lastPrice itself; when the update was valid, lastPrice is the update
                // just stored, so a valid price still goes out non-tradable when streaming is not
                // allowed.
                if (!price.isValid() || !streamingAllowed) {
                    lastPrice.setTradable(false, MarketSide.BID);
                    lastPrice.setTradable(false, MarketSide.ASK);
                }

                // Zero limits travel with the quote so the notifier can tell the client its limits
                // are zero.
                PriceQuotes priceQuotes = new PriceQuotes(rateSubscription, lastPrice);
                priceQuotes.setZeroLimits(zeroLimits);
                ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
                clientNotifier.notifyQuotes(priceQuotes);
            }

            public void onSubscriptionEnded(String subscriptionId, String reason) {
            }
        };
        // The listener is registered before the subscription is flagged complete and before the
        // components refresh below.
        subscribeElectronical(rateSubscription, rateListener);
        rateSubscription.setSubscribeCompleted(true);
        refreshRateComponents(rateSubscription);

        return rateSubscription.getId();
    }

    /**
     * Fetches the current price components for the subscription from the server
     * and updates the local repositories with any newer data.
     */
    public void refreshRateComponents(RateSubscription rateSubscription) {
        // Null is rejected before any lookup or server call.
        if (rateSubscription == null) throw new IllegalArgumentException("rateSubscription is null");

        log.info("refreshRateComponents(" + rateSubscription.getId() + ")");

        RateComponentsRepository rateComponentsRepository = (RateComponentsRepository)
                Registry.getInstance().lookup("RateComponentsRepository");
        FwdComponentsRepository fwdComponentsRepository = (FwdComponentsRepository)
                Registry.getInstance().lookup("FwdComponentsRepository");

        // Snapshot of the pair's current components, taken before the server call; base spot rates
        // and shades below are only stored if newer than this snapshot.
        RateComponents currentRateComponents = rateComponentsRepository.getCurrentRateComponents(rateSubscription.getCcyPair());
        GetCurrentPriceComponentsCommand getCurrentPriceComponentsCommand = new GetCurrentPriceComponentsCommand();
        // Spot subscriptions always request the SPOT product; other products request their own
        // product name.
        if (rateSubscription.isSpot()) {
            getCurrentPriceComponentsCommand.setProduct(Product.SPOT.getName());
        } else {
            getCurrentPriceComponentsCommand.setProduct(rateSubscription.getProduct().getName());
        }
        getCurrentPriceComponentsCommand.setCcyPair(rateSubscription.getCcyPair().getCode());

        // A server failure becomes an unchecked RuntimeException, so the subscribe methods that
        // call this fail with it rather than a checked exception.
        try {
            CommandExecutor commandExecutor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
            getCurrentPriceComponentsCommand =
                    (GetCurrentPriceComponentsCommand) commandExecutor.execute(ProductType.FX, getCurrentPriceComponentsCommand);
        } catch (ServerCommandException e) {
            throw new RuntimeException(getCurrentPriceComponentsCommand.toString() + " failed.", e);
        }

        // The server returns one config id per pair it considers relevant, possibly more than the
        // subscribed pair.
        PriceConfigId[] priceConfigIds = getCurrentPriceComponentsCommand.getPriceConfigIdsTO().getPriceConfigIds();

        Collection ccyPairsReloadPriceConfig = new ArrayList();

        // Marks a pair for reload if no config is held locally or the local unique id, parsed as a
        // long, is below the server change id. Local 41 against server 42 reloads; 42 against 42
        // does not. A non-numeric local id makes Long.parseLong throw NumberFormatException.
        for (int i = 0; i < priceConfigIds.length; i++) {
            CcyPair ccyPair = priceConfigIds[i].getCcyPair();
            if (rateComponentsRepository.hasPriceConfig(ccyPair)) {
                PriceConfig priceConfig = rateComponentsRepository.getPriceConfig(ccyPair);
                if (Long.parseLong(priceConfig.getUniqueId()) < priceConfigIds[i].getReflexCcyConfigChangeId()) {
                    ccyPairsReloadPriceConfig.add(priceConfig.getCcyPair());
                }
            } else {
                ccyPairsReloadPriceConfig.add(ccyPair);
            }
        }

        // All stale pairs are fetched in one command, and only when at least one needs it.
        if (ccyPairsReloadPriceConfig.size() != 0) {
            try {
                log.info("Price config update forced for " + ccyPairsReloadPriceConfig.toString());

                DampedSpotRateCalculator dampedSpotRateCalculator = (DampedSpotRateCalculator) Registry.getInstance().lookup("DampedSpotRateCalculator");

                GetPriceConfigsCommand53 configsCommand53 = new GetPriceConfigsCommand53();
                // The typed array sized to the collection receives the pairs in collection order.
                configsCommand53.setCcyPairsRequested((CcyPair[]) ccyPairsReloadPriceConfig.toArray(new CcyPair[ccyPairsReloadPriceConfig.size()]));
                CommandExecutor commandExecutor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
                configsCommand53 = (GetPriceConfigsCommand53) commandExecutor.execute(ProductType.FX, configsCommand53);
                PriceConfig[] priceConfigs = configsCommand53.getPriceConfigs();
                for (int i = 0; i < priceConfigs.length; i++) {
                    PriceConfig priceConfig = priceConfigs[i];
                    // Dumps the config and, for major pairs, each rung of each ladder group's
                    // active sub-ladder, only when decimal pricing is off and archive debug is
                    // enabled.
                    if (!decimalPricingSwitcher.isDecimalPricingEnabled() && ratesLog.isDebugEnabled()) {
                        ratesLog.debug("[price-config] " + priceConfig.format());
                        if (priceConfig.isMajor()) {
                            LadderGroup[] ladderGroups = priceConfig.getCcyConfig().getLadders();
                            for (int j = 0; j < ladderGroups.length; j++) {
                                LadderGroup ladderGroup = ladderGroups[j];
                                LadderRung[] rungs = ladderGroup.getActiveSubLadder().getRungs();
                                for (int k = 0; k < rungs.length; k++) {
                                    ratesLog.debug("[price-config] " + priceConfig.formatRung(ladderGroup, ladderGroup.getActiveSubLadder(), rungs[k]));
                                }
                            }
                        }
                    }
                    // The damped rate for the pair is cleaned up before the new config is stored,
                    // so no damped rate from the old config stays attached to the new one.
                    dampedSpotRateCalculator.cleanupDampedRate(priceConfig.getCcyPair());
                    rateComponentsRepository.putPriceConfig(priceConfig);
                }
            } catch (ServerCommandException e) {
                throw new RuntimeException("Failed to execute GetPriceConfigsCommand53 command", e);
            }
        }

        // In decimal mode base spot rates, damped rates and shades are not taken from this command
        // at all.
        if (!decimalPricingSwitcher.isDecimalPricingEnabled()) {
            BaseSpotRateTO[] baseSpotRateTOs = getCurrentPriceComponentsCommand.getBaseSpotRateTos();
            for (int i = 0; i < baseSpotRateTOs.length; i++) {
                BaseSpotRate baseSpotRate = BaseSpotRateConverter.convertBaseSpotRateTO(baseSpotRateTOs[i]);
                // Each snapshot rate is stamped with Long.MAX_VALUE as its client receive time
                // before any comparison or storage.
                baseSpotRate.setReceivedByClientTimestamp(Long.MAX_VALUE);
                // A base spot rate is stored only if it is valid and either the local components
                // are invalid or the local rate compares as older by UID, so a stale server
                // snapshot never overwrites a newer streamed rate.
                if (baseSpotRate.isValid() &&
                        (!currentRateComponents.isValid() ||
                                currentRateComponents.getBaseSpotRate(baseSpotRate.getCcyPair()).compareUID(baseSpotRate) < 0)) {
                    rateComponentsRepository.putBaseSpotRate(baseSpotRate);
                    // Reschedule grey price publishing for the pair.
                    greyPriceScheduler.reschedule(baseSpotRate.getCcyPair());
                }
            }

            // Damped spot rates are stored unconditionally, each one having its refresh task
            // scheduled first.
            DampedSpotRateTO[] dampedSpotRateTOs = getCurrentPriceComponentsCommand.getDampedSpotRateTOs();
            for (int i = 0; i < dampedSpotRateTOs.length; i++) {
                DampedSpotRate dampedSpotRate = DampedSpotRateConverter.convertDampedSpotRateTO(dampedSpotRateTOs[i]);
                DampedSpotRateCalculator dampedSpotRateCalculator = (DampedSpotRateCalculator) Registry.getInstance().lookup("DampedSpotRateCalculator");
                dampedSpotRateCalculator.scheduleRefreshDampedSpotRateTask(dampedSpotRate);
                rateComponentsRepository.putDampedSpotRate(dampedSpotRate);
            }

            // Shades carry market move separately from the converted object, so it is copied
            // across after conversion.
            ShadeTO[] shadeTOs = getCurrentPriceComponentsCommand.getShadeTos();
            for (int i = 0; i < shadeTOs.length; i++) {
                ShadeTO shadeTO = shadeTOs[i];
                Shade shade = ShadeConverter.convertShadeTO(shadeTO);
                // Copied onto the converted shade before it is compared with the current shade and
                // stored.
                shade.setMarketMove(shadeTO.getMarketMove());

                Shade currShadeInPriceStack = currentRateComponents.getShade(shade.getCcyPair());

                shade.setReceivedByClientTimestamp(Long.MAX_VALUE);
                // Compares the numeric part after the last colon of each unique id: "x:17" gives
                // 17, and an id without a colon is parsed whole because lastIndexOf returns -1. A
                // missing current id counts as -1 and a missing new id as 0, so an id-less new
                // shade still replaces an id-less current one.
                long curUniqueId = currShadeInPriceStack.getUniqueId() != null && currShadeInPriceStack.getUniqueId().length() != 0 ?
                        Long.parseLong(currShadeInPriceStack.getUniqueId().substring(currShadeInPriceStack.getUniqueId().lastIndexOf(':') + 1)) : -1;
                String uniqueId = shade.getUniqueId();
                long newUniqueId = uniqueId != null && uniqueId.length() != 0 ?
                        Long.parseLong(uniqueId.substring(uniqueId.lastIndexOf(':') + 1)) : 0;
                // Equal ids also replace, so a resent shade with the same id overwrites the stored
                // one.
                if (newUniqueId >= curUniqueId) {
                    rateComponentsRepository.putShade(shade);
                }
            }
        }

        // Forward quote sets matter only to non-spot subscriptions; one is stored when the server
        // sent one and none is held locally or the held one was received earlier.
        if (!rateSubscription.isSpot()
                && getCurrentPriceComponentsCommand.hasFwdQuoteSet() &&
                (!fwdComponentsRepository.hasQuoteSet(rateSubscription.getCcyPair()) ||
                        fwdComponentsRepository.getQuoteSet(rateSubscription.getCcyPair()).getTimeReceived() <
                                getCurrentPriceComponentsCommand.getFwdQuoteSet().getTimeReceived())) {
            fwdComponentsRepository.putQuoteSet(rateSubscription.getCcyPair(), getCurrentPriceComponentsCommand.getFwdQuoteSet());
        }
    }

    // Wires a standard or helper subscription to price updates: the listener is registered on the
    // underlying pair, the forward feed is opened for outright and swap, the public message
    // selector is widened, and the subscription is recorded in the maps last.
    private void subscribeElectronical(final RateSubscription rateSubscription, final RateListener rateListener) {
        log.info("subscribeElectronical for subscription - " + rateSubscription);

        // Each update builds a fresh zero-amount prototype price from the subscription. The pair
        // and client arguments are used only to find the latest price stack in decimal mode.
        PriceUpdateListener priceUpdateListener = new PriceUpdateListener() {
            public void priceUpdated(ClientPK clientPK, CcyPair ccyPair, Product product) {
                // The prototype is rebuilt from the stored components on every update rather than
                // taken from the distributor.
                Price price = createPrototypePrice(rateSubscription);
                PriceRepository priceRepository;
                // In decimal mode the update is skipped until a price stack exists for the pair
                // and client, and the stack's received timestamp becomes the price's client
                // receive time.
                if (isDecimalPricingEnabled()) {
                    priceRepository = (PriceRepository) Registry.getInstance().lookup("PriceRepository");
                    PriceStack priceStack =
                            priceRepository.findLatestPriceStack(ccyPair, clientPK.getClientId());
                    // With no stack yet, the listener is not called at all for this update.
                    if (priceStack == null) return;
                    price.setPriceStack(priceStack);
                    price.setClientPriceReceivedTimestamp(priceStack.getReceivedTimeStamp());

                }
                rateListener.onRate(price, rateSubscription.getId());
            }
        };

        RateComponentsRepository rateComponentsRepository = (RateComponentsRepository)
                Registry.getInstance().lookup("RateComponentsRepository");
        // EFP pairs are priced off their underlying pair, so listening and forward subscription
        // use the underlying while the quote keeps the subscribed pair. unsubscribe repeats this
        // resolution so removal matches.
        PriceConfig priceConfig = rateComponentsRepository.getPriceConfig(rateSubscription.getCcyPair());
        CcyPair underlyingPair = rateSubscription.getCcyPair();
        // getPriceConfig is dereferenced without a check, so a config for the pair must already be
        // in the repository.
        if (priceConfig.isEfp()) {
            underlyingPair = priceConfig.getEfpConfig().getUnderlyingCcyPair();
        }

        // Only outright and swap need forward components; unsubscribe releases the same underlying
        // pair for the same products.
        if (rateSubscription.getProduct() == Product.OUTRIGHT
                || rateSubscription.getProduct() == Product.SWAP) {
            FwdRateSubscriber fwdRateSubscriber = (FwdRateSubscriber) Registry.getInstance().lookup("FwdRateSubscriber");
            fwdRateSubscriber.subscribe(underlyingPair);
        }

        // The key is client, underlying pair and product, and unsubscribe must remove with the
        // same key and listener instance.
        PriceUpdateDistributor priceUpdateDistributor =
                (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
        priceUpdateDistributor.addPriceUpdateListener(rateSubscription.getClientPK(),
                underlyingPair,
                rateSubscription.getProduct(),
                priceUpdateListener);

        DeprecatedMessageSubscriber deprecatedMessageSubscriber =
                (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");

        // Opens the decimal-pricing spot feed for the subscribed pair, not the underlying.
        if (isDecimalPricingEnabled()) {
            SpotPriceSubscriber spotPriceSubscriber = (SpotPriceSubscriber) Registry.getInstance().lookup("SpotPriceSubscriber");
            spotPriceSubscriber.subscribe(rateSubscription.getCcyPair(), rateSubscription.getClientPK());
        }
        // Read after the listener is added, so the new pair's base codes are already included in
        // the selector.
        deprecatedMessageSubscriber.changeSelectorForPublicMessages(priceUpdateDistributor.getBaseCcyPairCodes());

        // Recorded last; a failure earlier leaves the maps without this id.
        updateListenerById.put(rateSubscription.getId(), priceUpdateListener);
        subscriptionById.put(rateSubscription.getId(), rateSubscription);
    }

    // Records an options subscription and its listener so unsubscribe and cancelCustomRequest can
    // find them; nothing is added to the distributor here.
    public void registerOptionsSubscription(RateSubscription rateSubscription, PriceUpdateListener priceUpdateListener) {
        updateListenerById.put(rateSubscription.getId(), priceUpdateListener);
        subscriptionById.put(rateSubscription.getId(), rateSubscription);
    }

    // Everything except the forward-rate release runs under the instance lock. Nested calls for
    // SSP legs, helper subscriptions and electronic parts re-enter the same monitor, which Java
    // allows. Unknown, null (an SSP leg has no helper id) or already-unsubscribed ids return quietly.
    public void unsubscribe(String subscriptionId) {
        // Declared outside the lock because the forward-feed release after the synchronized block
        // still needs them.
        RateSubscription rateSubscription;
        CcyPair underlyingPair;

        // Shares the instance monitor with the subscribe and cancel methods, so removal cannot
        // interleave with registration.
        synchronized (this) {
            checkState();

            InterventionRequester interventionRequester = (InterventionRequester)
                    Registry.getInstance().lookup("InterventionRequester");
            PriceUpdateDistributor priceUpdateDistributor =
                    (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");

            // checkState runs first, so even an unknown id throws when the service is stopped.
            if (subscriptionId == null || !subscriptionById.containsKey(subscriptionId)) {
                return;
            }
            // Removed before the rest of the teardown, so recursive calls and cancelCustomRequest
            // see the id as already gone.
            rateSubscription = (RateSubscription) subscriptionById.remove(subscriptionId);
            if (rateSubscription.isUnsubscribed()) {
                return;
            }

            RateComponentsRepository rateComponentsRepository = (RateComponentsRepository)
                    Registry.getInstance().lookup("RateComponentsRepository");
            // Same EFP resolution as subscribeElectronical so the listener and forward feed are
            // released on the pair they were registered on.
            PriceConfig priceConfig = rateComponentsRepository.getPriceConfig(rateSubscription.getCcyPair());
            underlyingPair = rateSubscription.getCcyPair();
            if (priceConfig.isEfp()) {
                underlyingPair = priceConfig.getEfpConfig().getUnderlyingCcyPair();
            }

            // The net-spot subscription of an SSP releases each non-spot leg through this same
            // method; spot legs share the net-spot id and need no separate call.
            if (rateSubscription.isSsp() && rateSubscription.isSpot() &&
                sspFwdSubscriptionsById.containsKey(subscriptionId)) {
                RateSubscription[] sspFwdSubscriptions = (RateSubscription[]) sspFwdSubscriptionsById.remove(subscriptionId);
                for (int i = 0; i < sspFwdSubscriptions.length; i++) {
                    unsubscribe(sspFwdSubscriptions[i].getId());
                }
            }

            // Custom teardown: release locked forward liquidity, the helper subscription and each
            // part, then tell the client if it traded.
            if (rateSubscription.isCustom()) {
                BatchFwdLockedLiquidity batchFwdLockedLiquidity = (BatchFwdLockedLiquidity)
                        Registry.getInstance().lookup("BatchFwdLockedLiquidity");
                batchFwdLockedLiquidity.unLockLiquidity(subscriptionId);

                // The helper id is null for SSP legs, which returns at the null check above.
                unsubscribe(rateSubscription.getWaitForFirstRateSubscriptionId());
                // An autopriced part is an electronic subscription and is unsubscribed; an
                // intervention part is accepted if the subscription traded and cancelled
                // otherwise.
                if (rateSubscription.isSpotPartSubscribed()) {
                    if (rateSubscription.isSpotAutopriced()) {
                        unsubscribe(rateSubscription.getSpotPartSubscriptionId());
                    } else if (rateSubscription.isTraded()) {
                        interventionRequester.acceptTraded(rateSubscription.getSpotPartSubscriptionId());
                    } else {
                        interventionRequester.cancelRequest(rateSubscription.getSpotPartSubscriptionId());
                    }
                }
                // Spot custom subscriptions never have a forward part, so this branch is skipped
                // for them even if the flag reads true.
                if (rateSubscription.isFwdPartSubscribed() && !rateSubscription.isSpot()) {
                    if (rateSubscription.isFwdAutopriced()) {
                        unsubscribe(rateSubscription.getFwdPartSubscriptionId());
                    } else if (rateSubscription.isTraded()) {
                        interventionRequester.acceptTraded(rateSubscription.getFwdPartSubscriptionId());
                    } else {
                        interventionRequester.cancelRequest(rateSubscription.getFwdPartSubscriptionId());
                    }
                }
                // Traded custom subscriptions always get an end notification here; untraded ones
                // get it from cancelCustomRequest when cancelled by timeout or error.
                if (rateSubscription.isTraded()) {
                    ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
                    clientNotifier.notifySubscriptionEnded(subscriptionId);
                }
            } else if (updateListenerById.containsKey(subscriptionId)) {
                // Base codes are read before and after removal so the pairs nobody listens to any
                // more can be found.
                String[] baseCPs = priceUpdateDistributor.getBaseCcyPairCodes();
                PriceUpdateListener priceUpdateListener = (PriceUpdateListener) updateListenerById.remove(subscriptionId);
                priceUpdateDistributor.removePriceUpdateListener(rateSubscription.getClientPK(), underlyingPair, rateSubscription.getProduct(), priceUpdateListener);
                // The selector narrows to the codes still needed once this listener is gone.
                String[] newBaseCPs = priceUpdateDistributor.getBaseCcyPairCodes();
                DeprecatedMessageSubscriber deprecatedMessageSubscriber =
                        (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
                deprecatedMessageSubscriber.changeSelectorForPublicMessages(newBaseCPs);

                // Mirrors the spot feed opened in subscribeElectronical for decimal pricing.
                if (decimalPricingSwitcher.isDecimalPricingEnabled()) {
                    SpotPriceSubscriber spotPriceSubscriber = (SpotPriceSubscriber) Registry.getInstance().lookup("SpotPriceSubscriber");
                    spotPriceSubscriber.unsubscribe(rateSubscription.getCcyPair(), rateSubscription.getClientPK());
                }

                // Invalidate base spot rates for pairs no longer subscribed.
                Set removedBaseCPs = new HashSet(Arrays.asList(baseCPs));
                removedBaseCPs.removeAll(Arrays.asList(newBaseCPs));
                // Codes present before but not after get an invalid base spot rate with no ladders
                // and an empty id; with before {EURUSD, USDJPY} and after {EURUSD}, only USDJPY is
                // invalidated.
                Iterator iterator = removedBaseCPs.iterator();
                while (iterator.hasNext()) {
                    String removedBaseCP = (String) iterator.next();
                    BaseSpotRate additionalBaseSpotRate = new BaseSpotRate();
                    additionalBaseSpotRate.getReflexSpotPrice().setCcyPair(removedBaseCP);
                    additionalBaseSpotRate.getReflexSpotPrice().setLadders(new LadderPrice[0]);
                    additionalBaseSpotRate.setUniqueId("");
                    additionalBaseSpotRate.setValid(false);
                    rateComponentsRepository.putBaseSpotRate(additionalBaseSpotRate);
                }
            }

            // Set inside the lock so callbacks waiting on the monitor see the subscription as
            // ended once they enter.
            rateSubscription.setUnsubscribed(true);
        }
        // The forward feed is released outside the lock. Custom subscriptions skip this, since
        // their helper and part subscriptions are standard ones and release their own feeds
        // through the recursive calls.
        if (!rateSubscription.isCustom()) {
            FwdRateSubscriber fwdRateSubscriber = (FwdRateSubscriber) Registry.getInstance().lookup("FwdRateSubscriber");
            if (rateSubscription.getProduct() == Product.OUTRIGHT
                    || rateSubscription.getProduct() == Product.SWAP) {
                fwdRateSubscriber.unsubscribe(underlyingPair);
            }
        }

        log.info("unsubscribe from subscription - " + rateSubscription.getId());
    }

    // Asks the distributor to treat the pair's spot rate as updated; an unknown id is ignored
    // after checkState.
    public synchronized void refreshQuotes(String subscriptionId) {
        checkState();
        log.info("refreshQuotes(" + subscriptionId + ")");

        RateSubscription rateSubscription = (RateSubscription) subscriptionById.get(subscriptionId);
        if (rateSubscription == null) {
            return;
        }

        PriceUpdateDistributor priceUpdateDistributor =
                (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
        // Keyed by the subscribed pair, not the EFP underlying.
        priceUpdateDistributor.spotRateUpdated(rateSubscription.getCcyPair());
    }

    // Only date tenors are checked; a mnemonic tenor passes without a holiday lookup.
    private void checkHoliday(Ccy baseCcy, Tenor tenor) throws FxApiException {
        if (tenor.isDate()) {
            HolidayRepository holidayRepository = (HolidayRepository) Registry.getInstance().lookup("HolidayRepository");
            if (holidayRepository.isHoliday(baseCcy, tenor.getDate())) {
                String[] args = {tenor.getMnemonic(), baseCcy.getCode()};
                throw new FxApiException("Trade maturity date " + tenor + " is a " + baseCcy + " holiday",
                        "server.dateIsHoliday", args);
            }
        }
    }

    // The base currency is checked first, so when both are holidays the error names the base
    // currency.
    private void checkHoliday(CcyPair ccyPair, Tenor tenor) throws FxApiException {
        Ccy baseCcy = ccyPair.getBaseCcy();
        Ccy quotedCcy = ccyPair.getQuotedCcy();
        checkHoliday(baseCcy, tenor);
        checkHoliday(quotedCcy, tenor);
    }

    // Custom single-leg request. Validation, permissions, holidays and credit all run before the
    // id is registered, so a rejection leaves nothing behind. The id is registered before the
    // helper subscription so a timeout or error can find it.
    public synchronized String subscribeCustom(RateSubscription rateSubscription) throws FxApiException {
        checkState();
        validator.validateCustom(rateSubscription);

        permissionChecker.checkPermissionsForSubscribe(rateSubscription);

        // Checks the maturity against both currencies of the pair.
        checkHoliday(rateSubscription.getCcyPair(), rateSubscription.getTenor());

        // Built before the credit check; its constructor reads zero limits for this subscription.
        CustomRateListener customRateListener = new CustomRateListener(rateSubscription);
        // Throws FxApiException on a failed credit check, before the subscription is stored.
        checkCredit(rateSubscription);
        setInteventionTtl(rateSubscription);

        log.info("subscribeCustom for subscription - " + rateSubscription);
        // Registered before the helper subscription is opened, so cancelCustomRequest finds the id
        // if the first rate arrives quickly and the next step fails.
        subscriptionById.put(rateSubscription.getId(), rateSubscription);
        if (rateSubscription.isSpot()) {
            subscribeCustomSpot(rateSubscription, customRateListener);
        } else {
            subscribeCustomFwd(rateSubscription, customRateListener);
        }
        // First timeout of 30 s plus TTL; CustomRateListener schedules a second one of TTL only
        // once its first quote is published, and whichever fires first ends the subscription.
        scheduleTermination(rateSubscription, TIME_TO_WAIT_FOR_FIRST_QUOTE_MILLIS);
        rateSubscription.setSubscribeCompleted(true);

        refreshRateComponents(rateSubscription);

        return rateSubscription.getId();
    }

    // Opens a standard SPOT helper and, on its first valid prototype price, continues with
    // subscribeCustomSpotAfterReceivedFirstRate. The helper id is stored so unsubscribe can
    // release it.
    private synchronized void subscribeCustomSpot(final RateSubscription rateSubscription,
                                                  final RateListener customRateListener) {
        // A standard subscription for the same pair and client, not custom, so
        // createPrototypePrice accepts it.
        final RateSubscription waitForFirstRateSubscription =
                RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                        rateSubscription.getClientPK().getClientId(), Product.SPOT);
        rateSubscription.setWaitForFirstRateSubscriptionId(waitForFirstRateSubscription.getId());
        RateListener rateListener = new RateListener() {
            private boolean updateReceived;

            // The incoming price is not used; validity is judged on a freshly built prototype from
            // the stored components.
            public void onRate(Price price, String subscriptionId) {
                Price prototypePrice = createPrototypePrice(waitForFirstRateSubscription);
                if (!prototypePrice.isValid()) {
                    return;
                }
                // The flag is guarded by the listener's own monitor so two concurrent valid
                // updates cannot start the next step twice; later updates return at once.
                synchronized (this) {
                    if (updateReceived) {
                        return;
                    }
                    updateReceived = true;
                }
                subscribeCustomSpotAfterReceivedFirstRate(rateSubscription, customRateListener);
            }

            public void onSubscriptionEnded(String subscriptionId, String reason) {

            }
        };
        subscribeElectronical(waitForFirstRateSubscription, rateListener);
    }

    // Same pattern as the spot variant, but the OUTRIGHT helper waits until the forward components
    // yield a valid price.
    private synchronized void subscribeCustomFwd(final RateSubscription rateSubscription,
                                                 final RateListener customRateListener) {
        // OUTRIGHT here also opens the forward feed through subscribeElectronical.
        final RateSubscription waitForFwdComponentsSubscription =
                RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                        rateSubscription.getClientPK().getClientId(), Product.OUTRIGHT);
        rateSubscription.setWaitForFirstRateSubscriptionId(waitForFwdComponentsSubscription.getId());
        RateListener rateListener = new RateListener() {
            private boolean updateReceived;

            public void onRate(Price price, String subscriptionId) {
                Price prototypePrice = createPrototypePrice(waitForFwdComponentsSubscription);
                if (!prototypePrice.isValid()) {
                    return;
                }
                synchronized (this) {
                    if (updateReceived) {
                        return;
                    }
                    updateReceived = true;
                }
                subscribeCustomOutrightAfterReceivedFwdComponents(rateSubscription, customRateListener);
            }

            public void onSubscriptionEnded(String subscriptionId, String reason) {

            }
        };
        subscribeElectronical(waitForFwdComponentsSubscription, rateListener);
    }

    // SSP variant: a single OUTRIGHT helper on the net-spot pair gates the whole batch before
    // subscribeCustomSspAfterReceivedValidPrice runs.
    private synchronized void subscribeCustomSsp(final RateSubscription netSpotRateSubscription,
                                                 final RateSubscription[] fwdRateSubscription,
                                                 final RateListener customRateListener) {
        // Built from the net spot's pair and client, so its validity stands in for every leg of
        // the batch.
        final RateSubscription waitForFirstRateSubscription =
                RateSubscription.createRateSubscription(netSpotRateSubscription.getCcyPair().getCode(),
                        netSpotRateSubscription.getClientPK().getClientId(), Product.OUTRIGHT);
        netSpotRateSubscription.setWaitForFirstRateSubscriptionId(waitForFirstRateSubscription.getId());
        RateListener rateListener = new RateListener() {
            private boolean updateReceived;

            public void onRate(Price price, String subscriptionId) {
                Price prototypePrice = createPrototypePrice(waitForFirstRateSubscription);
                if (!prototypePrice.isValid()) {
                    return;
                }
                synchronized (this) {
                    if (updateReceived) {
                        return;
                    }
                    updateReceived = true;
                }
                subscribeCustomSspAfterReceivedValidPrice(netSpotRateSubscription, fwdRateSubscription, customRateListener);
            }

            public void onSubscriptionEnded(String subscriptionId, String reason) {

            }
        };
        subscribeElectronical(waitForFirstRateSubscription, rateListener);
    }

    // Spot subscriptions use the spot credit check and all others the outright check with tenor; a
    // failure throws FxApiException to the caller.
    private void checkCredit(RateSubscription rateSubscription) throws FxApiException {
        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");
        if (rateSubscription.isSpot()) {
            interventionRequester.creditCheckSpot(rateSubscription.getCcyPair(),
                    rateSubscription.getBuySell(),
                    rateSubscription.getTradingCurrency(), rateSubscription.getAmount(),
                    rateSubscription.getClientPK());
        } else {
            interventionRequester.creditCheckOutright(rateSubscription.getCcyPair(),
                    rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                    rateSubscription.getTenor(), rateSubscription.getAmount(),
                    rateSubscription.getClientPK());
        }
    }

    // Checks the net spot and then each non-spot leg in order; the first failure stops the rest.
    private void checkSspCredit(RateSubscription netSpotRateSubscription,
                                RateSubscription[] fwdRateSubscription) throws FxApiException {
        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");
        interventionRequester.creditCheckSpot(netSpotRateSubscription.getCcyPair(),
                netSpotRateSubscription.getBuySell(),
                netSpotRateSubscription.getTradingCurrency(), netSpotRateSubscription.getAmount(),
                netSpotRateSubscription.getClientPK());

        // Spot legs are not passed here, so only non-spot legs get their own credit check.
        for (int i = 0; i < fwdRateSubscription.length; i++) {
            interventionRequester.creditCheckOutright(fwdRateSubscription[i].getCcyPair(),
                    fwdRateSubscription[i].getBuySell(),
                    fwdRateSubscription[i].getTradingCurrency(), fwdRateSubscription[i].getTenor(),
                    fwdRateSubscription[i].getAmount(), fwdRateSubscription[i].getClientPK());
        }
    }

    // Builds an SSP batch: one custom net-spot subscription plus one custom subscription per leg,
    // then credit, TTL, registration, helper and timeout in that order. Returns the net-spot id,
    // which is the handle used to unsubscribe the whole batch.
    public synchronized String subscribeCustomSsp(String ccyPairCode, String clientCode,
                                                  String buySell, String tradingCcyCode,
                                                  double netSpotAmount,
                                                  SspLeg[] sspLegs) throws FxApiException {
        checkState();

        // The net spot always uses the SPOT tenor and the net amount.
        RateSubscription netSpotRateSubscription = RateSubscription.createCustomSpotRateSubscription(ccyPairCode,
                buySell, tradingCcyCode, Tenor.SPOT.getMnemonic(), netSpotAmount, clientCode);
        netSpotRateSubscription.setSsp(true);
        // Holds every leg, spot and non-spot, in input order.
        RateSubscription[] fwdRateSubscription = new RateSubscription[sspLegs.length];
        RateComponentsRepository rateComponentsRepository = (RateComponentsRepository)
                Registry.getInstance().lookup("RateComponentsRepository");
        List tmpFwdRateSubscriptions = new Vector();
        // sspLegs must not be null; an empty array gives a batch with only the net spot.
        for (int i = 0; i < fwdRateSubscription.length; i++) {
            // A leg counts as spot if its tenor is SPOT or a date equal to the pair's configured
            // spot date; with spot date D, a leg dated D is spot and a leg dated D+1 is outright.
            boolean spot = Tenor.valueOf(sspLegs[i].getTenor()).isSpot() ||
                    (Tenor.valueOf(sspLegs[i].getTenor()).isDate() &&
                            rateComponentsRepository.getPriceConfig(CcyPair.createCcyPair(ccyPairCode)).
                                    getSpotDate().equals(Tenor.valueOf(sspLegs[i].getTenor()).getDate()));

            if (spot) {
                fwdRateSubscription[i] = RateSubscription.createCustomSpotRateSubscription(ccyPairCode,
                        sspLegs[i].getBuySell(), tradingCcyCode, sspLegs[i].getTenor(),
                        sspLegs[i].getAmount(), sspLegs[i].getClientPK().getClientId());
                // A spot leg takes the net spot's id, so it is never registered or unsubscribed
                // separately.
                fwdRateSubscription[i].setId(netSpotRateSubscription.getId());
            } else {
                // Non-spot legs keep their own ids and are the only legs that get credit, TTL, map
                // entries and timeouts.
                fwdRateSubscription[i] = RateSubscription.createCustomOutrightRateSubscription(ccyPairCode,
                        sspLegs[i].getBuySell(), tradingCcyCode, sspLegs[i].getTenor(),
                        sspLegs[i].getAmount(), sspLegs[i].getClientPK().getClientId());
                tmpFwdRateSubscriptions.add(fwdRateSubscription[i]);
            }
            fwdRateSubscription[i].setSsp(true);
            fwdRateSubscription[i].setNetSpotAmountForSsp(netSpotAmount);
            fwdRateSubscription[i].setBreakouts(sspLegs[i].getBreakouts());
        }
        // The net spot holds every leg in input order, while the maps and listener use the sorted
        // non-spot array.
        netSpotRateSubscription.setSspRateSubscriptions(fwdRateSubscription);
        RateSubscription[] nonSpotRateSubscriptions =
                (RateSubscription[]) tmpFwdRateSubscriptions.toArray(new RateSubscription[0]);
        // Sorts non-spot legs by ascending amount; amounts 5m, 1m, 3m become 1m, 3m, 5m.
        Arrays.sort(nonSpotRateSubscriptions, new Comparator() {
            public int compare(Object o1, Object o2) {
                double t1 = ((RateSubscription) o1).getAmount();
                double t2 = ((RateSubscription) o2).getAmount();
                if (t2 > t1) {
                    return -1;
                } else if (t2 < t1) {
                    return 1;
                }
                return 0;
            }
        });
        // The listener holds the sorted non-spot legs and waits for a price for each of them and
        // for the net spot.
        CustomSspRateListener customRateListener =
                new CustomSspRateListener(netSpotRateSubscription, nonSpotRateSubscriptions);

        // Credit failures throw before anything is registered.
        checkSspCredit(netSpotRateSubscription, nonSpotRateSubscriptions);
        setSspInteventionTtl(netSpotRateSubscription, nonSpotRateSubscriptions);

        log.info("subscribeCustom for subscription - " + netSpotRateSubscription);
        // The net spot and each non-spot leg are registered before the helper opens, so any of
        // them can be found if the batch is cancelled early.
        subscriptionById.put(netSpotRateSubscription.getId(), netSpotRateSubscription);
        for (int i = 0; i < nonSpotRateSubscriptions.length; i++) {
            subscriptionById.put(nonSpotRateSubscriptions[i].getId(), nonSpotRateSubscriptions[i]);
        }
        // Lets unsubscribe of the net spot reach every non-spot leg.
        sspFwdSubscriptionsById.put(netSpotRateSubscription.getId(), nonSpotRateSubscriptions);
        subscribeCustomSsp(netSpotRateSubscription, nonSpotRateSubscriptions, customRateListener);
        scheduleSspTermination(netSpotRateSubscription, nonSpotRateSubscriptions, TIME_TO_WAIT_FOR_FIRST_QUOTE_MILLIS);
        netSpotRateSubscription.setSubscribeCompleted(true);

        for (int i = 0; i < nonSpotRateSubscriptions.length; i++) {
            nonSpotRateSubscriptions[i].setSubscribeCompleted(true);
        }

        // Components are refreshed for the smallest non-spot leg only; a batch with no non-spot
        // legs refreshes nothing here.
        if (nonSpotRateSubscriptions.length > 0) {
            refreshRateComponents(nonSpotRateSubscriptions[0]);
        }

        return netSpotRateSubscription.getId();
    }

    // Custom swap: both tenors are holiday-checked and credit is checked on near and far legs
    // before registration. The listener is only built after the forward components are ready.
    public synchronized String subscribeCustomSwap(RateSubscription rateSubscription) throws FxApiException {
        checkState();
        validator.validateCustomSwap(rateSubscription);

        permissionChecker.checkPermissionsForSubscribe(rateSubscription);

        // Near and far tenors are each checked against both currencies.
        checkHoliday(rateSubscription.getCcyPair(), rateSubscription.getTenor());
        checkHoliday(rateSubscription.getCcyPair(), rateSubscription.getFarTenor());

        log.info("subscribeCustomSwap for subscription - " + rateSubscription);
        // TTL is set before the credit check so it is in place whatever happens next.
        setInteventionTtl(rateSubscription);
        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");
        interventionRequester.creditCheckSwap(rateSubscription.getCcyPair(),
                rateSubscription.getBuySell(),
                rateSubscription.getTradingCurrency(), rateSubscription.getTenor(),
                rateSubscription.getAmount(),
                rateSubscription.getFarTenor(),
                rateSubscription.getFarAmount(),
                rateSubscription.getClientPK());

        // Registered after the credit check and before the helper, so a failure in the next step
        // can cancel it.
        subscriptionById.put(rateSubscription.getId(), rateSubscription);
        final RateSubscription waitForFwdComponentsSubscription =
                RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                        rateSubscription.getClientPK().getClientId(), Product.OUTRIGHT);
        rateSubscription.setWaitForFirstRateSubscriptionId(waitForFwdComponentsSubscription.getId());
        // Same one-shot gate as the other helpers; the swap continues in
        // subscribeCustomSwapAfterReceivedFwdComponents.
        RateListener rateListener = new RateListener() {
            private boolean updateReceived;

            public void onRate(Price price, String subscriptionId) {
                Price prototypePrice = createPrototypePrice(waitForFwdComponentsSubscription);
                if (!prototypePrice.isValid()) {
                    return;
                }
                synchronized (this) {
                    if (updateReceived) {
                        return;
                    }
                    updateReceived = true;
                }
                subscribeCustomSwapAfterReceivedFwdComponents(rateSubscription);
            }

            public void onSubscriptionEnded(String subscriptionId, String reason) {

            }
        };
        subscribeElectronical(waitForFwdComponentsSubscription, rateListener);
        scheduleTermination(rateSubscription, TIME_TO_WAIT_FOR_FIRST_QUOTE_MILLIS);
        rateSubscription.setSubscribeCompleted(true);

        refreshRateComponents(rateSubscription);

        return rateSubscription.getId();
    }

    // Spot roll: validated like a swap and credit-checked as a swap, then gated on the client
    // rate's rounding before any helper is opened.
    public String subscribeCustomSpotRoll(RateSubscription rateSubscription) throws FxApiException {
        checkState();
        validator.validateCustomSwap(rateSubscription);

        log.info("subscribeCustomSpotRoll for subscription - " + rateSubscription);
        setInteventionTtl(rateSubscription);
        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");
        interventionRequester.creditCheckSwap(rateSubscription.getCcyPair(),
                rateSubscription.getBuySell(),
                rateSubscription.getTradingCurrency(), rateSubscription.getTenor(),
                rateSubscription.getAmount(),
                rateSubscription.getFarTenor(),
                rateSubscription.getFarAmount(),
                rateSubscription.getClientPK());
        subscriptionById.put(rateSubscription.getId(), rateSubscription);
        final RateSubscription waitForFwdComponentsSubscription =
                RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                        rateSubscription.getClientPK().getClientId(), Product.OUTRIGHT);
        // Built only to check the client rate's decimals against the pair's pricing.
        Price price = createPrototypePrice(waitForFwdComponentsSubscription);
        // On rejection the id is removed again before throwing, since it was registered just
        // above.
        if (!price.isClientRateRounded(rateSubscription.getClientRate())) {
            subscriptionById.remove(rateSubscription.getId());
            throw new FxApiException("Spot roll subscription failed. Client spot rate has too many decimals",
                    "fxapi.spotRollSubscriptionFailed", new String[0]);
        }
        rateSubscription.setWaitForFirstRateSubscriptionId(waitForFwdComponentsSubscription.getId());
        RateListener rateListener = new RateListener() {
            private boolean updateReceived;

            public void onRate(Price price, String subscriptionId) {
                Price prototypePrice = createPrototypePrice(waitForFwdComponentsSubscription);
                if (!prototypePrice.isValid()) {
                    return;
                }
                synchronized (this) {
                    if (updateReceived) {
                        return;
                    }
                    updateReceived = true;
                }
                subscribeCustomSpotRollAfterReceivedFwdComponents(rateSubscription);
            }

            public void onSubscriptionEnded(String subscriptionId, String reason) {

            }
        };
        subscribeElectronical(waitForFwdComponentsSubscription, rateListener);
        scheduleTermination(rateSubscription, TIME_TO_WAIT_FOR_FIRST_QUOTE_MILLIS);
        rateSubscription.setSubscribeCompleted(true);

        refreshRateComponents(rateSubscription);

        return rateSubscription.getId();
    }

    // Runs on the helper listener once, outside the monitor. It decides autopricing, then opens
    // either an electronic spot part or an intervention request, both feeding the custom listener.
    private void subscribeCustomSpotAfterReceivedFirstRate(final RateSubscription rateSubscription,
                                                           final RateListener customRateListener) {
        try {
            InterventionRequester interventionRequester = (InterventionRequester)
                    Registry.getInstance().lookup("InterventionRequester");
            // A timeout or unsubscribe during the wait leaves the subscription flagged
            // unsubscribed, and then no part is opened.
            if (rateSubscription.isUnsubscribed()) {
                return;
            }
            setInterventionFields(rateSubscription);
            // setInterventionFields has just decided this from liquidity, tradability and forced
            // intervention.
            if (rateSubscription.isSpotAutopriced()) {
                final RateSubscription spotPartSubscription =
                        RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                                rateSubscription.getClientPK().getClientId(), Product.SPOT);
                rateSubscription.setSpotPartSubscriptionId(spotPartSubscription.getId());
                subscribeElectronical(spotPartSubscription, customRateListener);
                // An immediate prototype price is pushed so the custom listener has a quote
                // without waiting for the next market update.
                customRateListener.onRate(createPrototypePrice(spotPartSubscription),
                        spotPartSubscription.getId());
            } else {
                // The intervention request returns the part id that the custom listener matches
                // incoming prices against.
                rateSubscription.setSpotPartSubscriptionId(interventionRequester.requestSpotRates(rateSubscription.getCcyPair(),
                        rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                        rateSubscription.getTenor(), rateSubscription.getAmount(),
                        rateSubscription.getClientPK(), customRateListener, false));

            }
        } catch (FxApiException e) {
            // Any intervention failure ends the whole custom subscription and tells the client
            // with SYSTEM ERROR.
            log.error("Intervention failed for rateSubscription=" + rateSubscription, e);
            cancelCustomRequest(rateSubscription.getId(), SYSTEM_ERROR);
        }
    }

    // Opens the spot part and then the forward part of a custom outright, each autopriced or by
    // intervention. CustomRateListener publishes only after both have delivered a price.
    private synchronized void subscribeCustomOutrightAfterReceivedFwdComponents(
            RateSubscription rateSubscription,
            RateListener customRateListener) {
        // Set only on the intervention spot path, so the catch block cancels that request only if
        // it was made.
        String spotPartSubscriptionId = null;
        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");

        try {
            if (rateSubscription.isUnsubscribed()) {
                return;
            }
            setInterventionFields(rateSubscription);
            if (rateSubscription.isSpotAutopriced()) {
                final RateSubscription spotPartSubscription =
                        RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                                rateSubscription.getClientPK().getClientId(), Product.SPOT);
                rateSubscription.setSpotPartSubscriptionId(spotPartSubscription.getId());
                subscribeElectronical(spotPartSubscription, customRateListener);
                customRateListener.onRate(createPrototypePrice(spotPartSubscription),
                        spotPartSubscription.getId());
            } else {
                // Intervention spot for an outright passes true where the plain spot path passes
                // false.
                spotPartSubscriptionId = interventionRequester.requestSpotRates(rateSubscription.getCcyPair(),
                        rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                        rateSubscription.getTenor(), rateSubscription.getAmount(),
                        rateSubscription.getClientPK(), customRateListener, true);
                rateSubscription.setSpotPartSubscriptionId(spotPartSubscriptionId);
            }
            // The forward part is decided independently of the spot part; an outright can mix an
            // autopriced spot with an intervention forward and the reverse.
            if (rateSubscription.isFwdAutopriced()) {
                final RateSubscription fwdPartSubscription =
                        RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                                rateSubscription.getClientPK().getClientId(), Product.OUTRIGHT);
                rateSubscription.setFwdPartSubscriptionId(fwdPartSubscription.getId());
                subscribeElectronical(fwdPartSubscription, customRateListener);
                customRateListener.onRate(createPrototypePrice(fwdPartSubscription),
                        fwdPartSubscription.getId());
            } else {
                rateSubscription.setFwdPartSubscriptionId(interventionRequester.requestOutrightRates(rateSubscription.getCcyPair(),
                        rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                        rateSubscription.getTenor(), rateSubscription.getAmount(),
                        rateSubscription.getClientPK(), customRateListener));
            }
        } catch (FxApiException e) {
            // An intervention spot request made before a failing forward request is cancelled
            // explicitly, since the subscription's part id may not be set yet.
            if (spotPartSubscriptionId != null) {
                interventionRequester.cancelRequest(spotPartSubscriptionId);
            }
            log.error("Intervention failed for rateSubscription=" + rateSubscription, e);
            cancelCustomRequest(rateSubscription.getId(), SYSTEM_ERROR);
        }
    }

    // Opens the net-spot part, then prepares each non-spot leg: it shares the net spot's spot
    // part, locks forward liquidity, and gets either the shared electronic outright part or its
    // own intervention request.
    private synchronized void subscribeCustomSspAfterReceivedValidPrice(
            RateSubscription netSpotRateSubscription, RateSubscription[] fwdRateSubscriptions,
            RateListener customRateListener) {

        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");

        try {
            // Ends without opening anything if the batch was cancelled while waiting.
            if (netSpotRateSubscription.isUnsubscribed()) {
                return;
            }
            setInterventionFields(netSpotRateSubscription);
            // The spot part is opened once for the batch and reused by every leg below.
            if (netSpotRateSubscription.isSpotAutopriced()) {
                final RateSubscription spotPartSubscription =
                        RateSubscription.createRateSubscription(netSpotRateSubscription.getCcyPair().getCode(),
                                netSpotRateSubscription.getClientPK().getClientId(), Product.SPOT);
                netSpotRateSubscription.setSpotPartSubscriptionId(spotPartSubscription.getId());
                subscribeElectronical(spotPartSubscription, customRateListener);
                customRateListener.onRate(createPrototypePrice(spotPartSubscription),
                        spotPartSubscription.getId());
            } else {
                netSpotRateSubscription.setSpotPartSubscriptionId(interventionRequester.requestSpotRates(netSpotRateSubscription.getCcyPair(),
                        netSpotRateSubscription.getBuySell(), netSpotRateSubscription.getTradingCurrency(),
                        netSpotRateSubscription.getTenor(), netSpotRateSubscription.getAmount(),
                        netSpotRateSubscription.getClientPK(), customRateListener, false));
            }

            // One FwdLockedLiquidity object is registered under each leg id and then receives that
            // leg's amount, so after the loop every leg id maps to the same object holding every
            // leg's amount.
            BatchFwdLockedLiquidity batchFwdLockedLiquidity = (BatchFwdLockedLiquidity)
                    Registry.getInstance().lookup("BatchFwdLockedLiquidity");
            FwdLockedLiquidity fwdLockedLiquidity = new FwdLockedLiquidity();
            RateSubscription fwdPartSubscription = null;
            for (int i = 0; i < fwdRateSubscriptions.length; i++) {
                // Each leg's spot part is the net spot's, so a spot price arrives under one id for
                // the whole batch.
                fwdRateSubscriptions[i].setSpotPartSubscriptionId(netSpotRateSubscription.getSpotPartSubscriptionId());
                batchFwdLockedLiquidity.lockLiquidity(fwdRateSubscriptions[i].getId(), fwdLockedLiquidity);

                fwdLockedLiquidity.add(fwdRateSubscriptions[i].getClientPK().getClientId(),
                        fwdRateSubscriptions[i].getAmount(), fwdRateSubscriptions[i].getTradingCurrency().getCode(),
                        fwdRateSubscriptions[i].getCcyPair().getCode(),
                        fwdRateSubscriptions[i].getBuySell().getName(),
                        fwdRateSubscriptions[i].getTenor().getMnemonic());

                // Decides forward autopricing per leg from that leg's own amount and tenor.
                setInterventionFields(fwdRateSubscriptions[i]);
                // Overwrites the leg's spot decision with the net spot's, since the legs share its
                // spot part.
                fwdRateSubscriptions[i].setSpotAutopriced(netSpotRateSubscription.isSpotAutopriced());
                if (fwdRateSubscriptions[i].isFwdAutopriced()) {
                    // All autopriced forward legs share one electronic outright subscription.
                    if (fwdPartSubscription == null) {
                        fwdPartSubscription =
                                RateSubscription.createRateSubscription(fwdRateSubscriptions[i].getCcyPair().getCode(),
                                        fwdRateSubscriptions[i].getClientPK().getClientId(), Product.OUTRIGHT);
                        fwdRateSubscriptions[i].setFwdPartSubscriptionId(fwdPartSubscription.getId());
                        subscribeElectronical(fwdPartSubscription, customRateListener);
                    } else {
                        fwdRateSubscriptions[i].setFwdPartSubscriptionId(fwdPartSubscription.getId());
                    }
                    customRateListener.onRate(createPrototypePrice(fwdPartSubscription), fwdPartSubscription.getId());
                } else {
                    String fwdPartSubscriptionId = interventionRequester.requestOutrightRates(fwdRateSubscriptions[i].getCcyPair(),
                            fwdRateSubscriptions[i].getBuySell(), fwdRateSubscriptions[i].getTradingCurrency(),
                            fwdRateSubscriptions[i].getTenor(), fwdRateSubscriptions[i].getAmount(),
                            fwdRateSubscriptions[i].getClientPK(), customRateListener);
                    fwdRateSubscriptions[i].setFwdPartSubscriptionId(fwdPartSubscriptionId);

                }
            }
        } catch (FxApiException e) {
            log.error("Intervention failed for rateSubscription=" + netSpotRateSubscription, e);
            cancelCustomRequest(netSpotRateSubscription.getId(), SYSTEM_ERROR);
        }
    }

    // Opens the spot and swap parts of a custom swap, autopriced or by intervention. A new
    // CustomRateListener is built here, combining the parts into swap quotes.
    private synchronized void subscribeCustomSwapAfterReceivedFwdComponents(RateSubscription rateSubscription) {
        String spotPartSubscriptionId = null;
        InterventionRequester interventionRequester = (InterventionRequester)
                Registry.getInstance().lookup("InterventionRequester");

        try {
            if (rateSubscription.isUnsubscribed()) {
                return;
            }
            setInterventionFields(rateSubscription);
            // This listener, not one passed in, receives both parts.
            CustomRateListener customRateListener = new CustomRateListener(rateSubscription);
            if (rateSubscription.isSpotAutopriced()) {
                final RateSubscription spotPartSubscription =
                        RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                                rateSubscription.getClientPK().getClientId(), Product.SPOT);
                rateSubscription.setSpotPartSubscriptionId(spotPartSubscription.getId());
                subscribeElectronical(spotPartSubscription, customRateListener);
                customRateListener.onRate(createPrototypePrice(spotPartSubscription),
                        spotPartSubscription.getId());

            } else {
                // The intervention spot is only the net of the two legs, always positive: near
                // 1,000,000 and far 1,500,000 request 500,000 at SPOT.
                double tempSpotAmount = Math.abs(rateSubscription.getFarAmount() -
                        rateSubscription.getAmount());
                spotPartSubscriptionId = interventionRequester.requestSpotRates(rateSubscription.getCcyPair(),
                        rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                        Tenor.SPOT, tempSpotAmount,
                        rateSubscription.getClientPK(), customRateListener, true);
                rateSubscription.setSpotPartSubscriptionId(spotPartSubscriptionId);
            }
            if (rateSubscription.isFwdAutopriced()) {
                // An autopriced forward part is a SWAP electronic subscription.
                final RateSubscription fwdPartSubscription =
                        RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                                rateSubscription.getClientPK().getClientId(), Product.SWAP);
                rateSubscription.setFwdPartSubscriptionId(fwdPartSubscription.getId());
                subscribeElectronical(fwdPartSubscription, customRateListener);
                customRateListener.onRate(createPrototypePrice(fwdPartSubscription),
                        fwdPartSubscription.getId());
            } else {
                rateSubscription.setFwdPartSubscriptionId(interventionRequester.requestSwapRates(rateSubscription.getCcyPair(),
                        rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                        rateSubscription.getTenor(), rateSubscription.getAmount(),
                        rateSubscription.getFarTenor(), rateSubscription.getFarAmount(),
                        rateSubscription.getClientPK(), customRateListener));
            }
        } catch (FxApiException e) {
            if (spotPartSubscriptionId != null) {
                interventionRequester.cancelRequest(spotPartSubscriptionId);
            }
            log.error("Intervention failed for rateSubscription=" + rateSubscription, e);
            cancelCustomRequest(rateSubscription.getId(), SYSTEM_ERROR);
        }
    }

    // Spot roll: the spot part is always electronic, whatever the autopricing decision, and only
    // the swap part may go to intervention.
    private synchronized void subscribeCustomSpotRollAfterReceivedFwdComponents(
            RateSubscription rateSubscription) {
        try {
            InterventionRequester interventionRequester = (InterventionRequester)
                    Registry.getInstance().lookup("InterventionRequester");
            if (rateSubscription.isUnsubscribed()) {
                return;
            }
            setInterventionFields(rateSubscription);
            CustomRateListener customRateListener = new CustomRateListener(rateSubscription);
            // Opened unconditionally; isSpotAutopriced is not consulted here.
            final RateSubscription spotPartSubscription =
                    RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                            rateSubscription.getClientPK().getClientId(), Product.SPOT);
            rateSubscription.setSpotPartSubscriptionId(spotPartSubscription.getId());
            subscribeElectronical(spotPartSubscription, customRateListener);
            customRateListener.onRate(createPrototypePrice(spotPartSubscription),
                    spotPartSubscription.getId());
            if (rateSubscription.isFwdAutopriced()) {
                final RateSubscription fwdPartSubscription =
                        RateSubscription.createRateSubscription(rateSubscription.getCcyPair().getCode(),
                                rateSubscription.getClientPK().getClientId(), Product.SWAP);
                rateSubscription.setFwdPartSubscriptionId(fwdPartSubscription.getId());
                subscribeElectronical(fwdPartSubscription, customRateListener);
                customRateListener.onRate(createPrototypePrice(fwdPartSubscription),
                        fwdPartSubscription.getId());
            } else {
                rateSubscription.setFwdPartSubscriptionId(interventionRequester.requestSwapRates(rateSubscription.getCcyPair(),
                        rateSubscription.getBuySell(), rateSubscription.getTradingCurrency(),
                        rateSubscription.getTenor(), rateSubscription.getAmount(),
                        rateSubscription.getFarTenor(), rateSubscription.getFarAmount(),
                        rateSubscription.getClientPK(), customRateListener));
            }
        } catch (FxApiException e) {
            log.error("Intervention failed for rateSubscription=" + rateSubscription, e);
            cancelCustomRequest(rateSubscription.getId(), SYSTEM_ERROR);
        }
    }

    // Schedules a one-off cancellation through Clock. It is called at subscribe with 30 s plus TTL
    // and again by CustomRateListener with TTL alone; once the subscription is gone, a later
    // firing finds no id and does nothing.
    private void scheduleTermination(final RateSubscription rateSubscription, long timeToWaitForFirstQuote) {
        Clock clock = (Clock) Registry.getInstance().lookup("Clock");
        // For a TTL of 15000 ms: 45000 ms at subscribe, 15000 ms after the first quote.
        final long timeoutMillis = timeToWaitForFirstQuote + rateSubscription.getInterventionTtl();
        log.info("Timeout " + timeoutMillis + " is scheduled for subscription=" + rateSubscription.getId());
        // Runtime exceptions are logged inside the task so a failing cancellation does not escape
        // the scheduled run.
        clock.create(timeoutMillis, 0,
                false,
                new Runnable() {
                    public void run() {
                        try {
                            log.debug("canceling custom subscription by timeout, subscription="
                                    + rateSubscription);
                            cancelCustomRequest(rateSubscription.getId());
                        } catch (RuntimeException e) {
                            log.error("Failed to timeout the subscription " + rateSubscription, e);
                        }
                    }
                }).start();
    }

    // SSP timeout: ends the net spot and then each non-spot leg. Cancelling the net spot already
    // unsubscribes the legs, so the per-leg calls find nothing left unless the net spot failed.
    private void scheduleSspTermination(final RateSubscription netSpotRateSubscription,
                                         final RateSubscription[] fwdRateSubscription,
                                         long timeToWaitForFirstQuote) {
        Clock clock = (Clock) Registry.getInstance().lookup("Clock");
        // Uses the net spot's TTL, which setSspInteventionTtl made equal for every leg.
        final long timeoutMillis = timeToWaitForFirstQuote + netSpotRateSubscription.getInterventionTtl();
        log.info("Timeout " + timeoutMillis + " is scheduled for ssp subscription=" +
                netSpotRateSubscription.getId());
        clock.create(timeoutMillis, 0,
                false,
                new Runnable() {
                    public void run() {
                        try {
                            log.debug("canceling custom ssp subscription by timeout, subscription="
                                    + netSpotRateSubscription.getId());
                            // No reason text, so the client receives a null reason for a timeout.
                            cancelCustomRequest(netSpotRateSubscription.getId());
                            for (int i = 0; i < fwdRateSubscription.length; i++) {
                                cancelCustomRequest(fwdRateSubscription[i].getId());
                            }
                        } catch (RuntimeException e) {
                            log.error("Failed to timeout the ssp subscription " + netSpotRateSubscription, e);
                        }
                    }
                }).start();
    }

    // Cancellation with no reason text, used by the timeout tasks.
    private void cancelCustomRequest(String subscriptionId) {
        cancelCustomRequest(subscriptionId, null);
    }

    // Ends a subscription and then notifies the client with the given reason. Re-entering the
    // monitor from unsubscribe is allowed because it is held by the same thread.
    private synchronized void cancelCustomRequest(String subscriptionId, String errorText) {
        // An id already removed, by unsubscribe or an earlier timeout, is skipped, so the client
        // is notified at most once from here.
        if (subscriptionById.containsKey(subscriptionId)) {
            unsubscribe(subscriptionId);
            ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
            clientNotifier.notifySubscriptionEnded(subscriptionId, errorText);
        }
    }

    // Reads the client profile; a missing profile makes this throw NullPointerException before the
    // subscription is registered.
    private void setInteventionTtl(RateSubscription rateSubscription) {
        ClientProfileRepository clientProfileRepository = (ClientProfileRepository)
                Registry.getInstance().lookup("ClientProfileRepository");
        ClientProfile clientProfile =
                clientProfileRepository.findClientProfileByClientPK(rateSubscription.getClientPK());
        // SPOT uses the spot RFS TTL; outright and swap both use the swap RFS TTL.
        rateSubscription.setInterventionTtl(rateSubscription.getProduct() == Product.SPOT ?
                clientProfile.getSpotRfsTTL() :
                clientProfile.getSwapRfsTTL());
    }

    // Gives every subscription in an SSP batch one TTL, the smaller of the two profile values.
    private void setSspInteventionTtl(RateSubscription netSpotRateSubscription,
                                       RateSubscription[] fwdRateSubscription) {
        ClientProfileRepository clientProfileRepository = (ClientProfileRepository)
                Registry.getInstance().lookup("ClientProfileRepository");
        ClientProfile clientProfile =
                clientProfileRepository.findClientProfileByClientPK(netSpotRateSubscription.getClientPK());
        // Spot 30000 ms and swap 20000 ms give 20000 ms for the net spot and every leg.
        long interventionTtl = Math.min(clientProfile.getSpotRfsTTL(), clientProfile.getSwapRfsTTL());
        netSpotRateSubscription.setInterventionTtl(interventionTtl);

        for (int i = 0; i < fwdRateSubscription.length; i++) {
            fwdRateSubscription[i].setInterventionTtl(interventionTtl);
        }
    }

    // Decides whether the spot and forward parts of a custom subscription are priced locally or
    // sent to intervention. It builds a sized prototype, spot-prices it, checks liquidity and
    // tradability, then forward-prices it for outright and swap.
    private void setInterventionFields(RateSubscription rateSubscription) {
        SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage)
                Registry.getInstance().lookup("SpotLiquidityUsage");
        FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage)
                Registry.getInstance().lookup("FwdLiquidityUsage");

        SpotPricer spotPricer = (SpotPricer) Registry.getInstance().lookup("SpotPricer");
        FwdPricer fwdPricer = (FwdPricer) Registry.getInstance().lookup("FwdPricer");
        // Building the custom prototype also updates the locked spot and forward liquidity under
        // this subscription id.
        Price prototypePrice = createCustomPrototypePrice(rateSubscription);

        // The swap's spot amount is taken from the prototype before spot pricing and may be zeroed
        // below.
        if (rateSubscription.getProduct() == Product.SWAP) {
            rateSubscription.setSpotAmountForSwap(prototypePrice.getSpotLeg().getAmount());
        }

        // Spot pricing fills rates and tradability on the prototype in place.
        spotPricer.price(prototypePrice);

        // An invalid spot price leaves both autopriced flags as they were, so the parts go to
        // intervention unless set earlier.
        if (!prototypePrice.isValid()) {
            return;
        }

        boolean canUseSpotLiquidity;
        boolean canUseFwdLiquidity;
        // A two-way request needs liquidity on both sides; a one-way request checks only the side
        // its direction and trading currency map to.
        if (rateSubscription.getBuySell() == BuySell.BUY_AND_SELL) {
            canUseSpotLiquidity =
                    spotLiquidityUsage.canUseLiquidityForBatch(prototypePrice,
                            MarketSide.BID, rateSubscription.getId())
                            && spotLiquidityUsage.canUseLiquidityForBatch(prototypePrice,
                            MarketSide.ASK, rateSubscription.getId());
            canUseFwdLiquidity =
                    fwdLiquidityUsage.canUseLiquidityForBatch(prototypePrice,
                            MarketSide.BID, rateSubscription.getId())
                            && fwdLiquidityUsage.canUseLiquidityForBatch(prototypePrice,
                            MarketSide.ASK, rateSubscription.getId());
        } else {
            // Direction plus trading currency give the market side; the same mapping is used in
            // isTradable.
            MarketSide marketSide = rateSubscription.getBuySell().
                    getMarketSide(rateSubscription.getTradingCurrency(),
                            rateSubscription.getCcyPair());
            canUseSpotLiquidity =
                    spotLiquidityUsage.canUseLiquidityForBatch(prototypePrice, marketSide,
                            rateSubscription.getId());
            canUseFwdLiquidity =
                    fwdLiquidityUsage.canUseLiquidityForBatch(prototypePrice, marketSide,
                            rateSubscription.getId());
        }
        RateComponentsRepository rateComponentsRepository = (RateComponentsRepository)
                Registry.getInstance().lookup("RateComponentsRepository");
        // NDF is read from the pair's config and also stored on the subscription for later
        // pricing.
        boolean ndf = rateComponentsRepository.getPriceConfig(rateSubscription.getCcyPair()).isNdf();
        // Round and zero-NPV swaps count as manual swaps for the forced intervention rule.
        boolean manualSwap = (rateSubscription.getProduct() == Product.SWAP
                && (prototypePrice.isRoundSwap()
                || prototypePrice.isZeroNpvSwap()));
        // Forced intervention does not apply to round or zero-NPV swaps.
        boolean forceIntervention = rateSubscription.isForcePriceIntervention() && !manualSwap;
        // NDF spot is always autopriced; otherwise it needs liquidity, a tradable price and no
        // forced intervention.
        rateSubscription.setSpotAutopriced(ndf
                || (canUseSpotLiquidity
                && isTradable(rateSubscription, prototypePrice)
                && !forceIntervention));
        rateSubscription.setNdf(ndf);
        // A manual swap whose spot goes to intervention carries no spot amount.
        if (!rateSubscription.isSpotAutopriced() && rateSubscription.getProduct() == Product.SWAP
                && (prototypePrice.isRoundSwap() || prototypePrice.isZeroNpvSwap())) {
            rateSubscription.setSpotAmountForSwap(0.0d);
        }

        // Spot subscriptions stop here with only the spot decision made.
        if (rateSubscription.getProduct() == Product.SWAP ||
                rateSubscription.getProduct() == Product.OUTRIGHT) {
            // Tradability is reset before forward pricing so the forward decision reflects the
            // forward pricer, not the earlier spot result.
            prototypePrice.setTradable(true, MarketSide.BID);
            prototypePrice.setTradable(true, MarketSide.ASK);

            fwdPricer.price(prototypePrice);

            // An invalid forward price leaves the forward flag unchanged.
            if (prototypePrice.isValid()) {
                // NDF forwards also need spot liquidity. Unlike the spot rule, forced intervention
                // applies here even to manual swaps.
                if (ndf) {
                    rateSubscription.setFwdAutopriced(canUseSpotLiquidity
                            && canUseFwdLiquidity
                            && isTradable(rateSubscription, prototypePrice) && !rateSubscription.isForcePriceIntervention());
                } else {
                    rateSubscription.setFwdAutopriced(canUseFwdLiquidity
                            && isTradable(rateSubscription, prototypePrice) && !rateSubscription.isForcePriceIntervention());
                }
            }
        }
    }

    // True only if every side the request can trade is tradable: both for BUY_AND_SELL, otherwise
    // the mapped side.
    private boolean isTradable(RateSubscription rateSubscription, Price prototypePrice) {
        boolean tradable;
        if (rateSubscription.getBuySell() == BuySell.BUY_AND_SELL) {
            tradable = prototypePrice.isTradable(MarketSide.BID)
                    && prototypePrice.isTradable(MarketSide.ASK);
        } else {
            tradable =
                    prototypePrice.isTradable(
                            rateSubscription.getBuySell().getMarketSide(rateSubscription.getTradingCurrency(),
                                    rateSubscription.getCcyPair()));
        }
        return tradable;
    }

    // Builds the sized prototype price for a custom subscription with its tenors, validates it,
    // and records its spot and forward liquidity as locked under the subscription id.
    private Price createCustomPrototypePrice(RateSubscription rateSubscription) {
        if (!rateSubscription.isCustom()) {
            throw new RuntimeException("Should be called only for custom subscription");
        }
        PriceFactory priceFactory = (PriceFactory) Registry.getInstance().lookup("PriceFactory");

        CcyPair ccyPair = rateSubscription.getCcyPair();
        ClientPK clientPK = rateSubscription.getClientPK();

        Price result;
        if (rateSubscription.getProduct() == Product.SPOT) {
            result = priceFactory.createLadderedSpotPrice(ccyPair,
                    clientPK,
                    rateSubscription.getTradingCurrency(),
                    rateSubscription.getAmount());
            setTenor(result.getSpotLeg(), rateSubscription.getTenor());
        } else if (rateSubscription.getProduct() == Product.OUTRIGHT) {
            result = priceFactory.createLadderedOutrightPrice(ccyPair, clientPK,
                    rateSubscription.getTradingCurrency(),
                    rateSubscription.getAmount());
            // For SSP legs the spot leg carries the batch's net spot amount, not the leg's own.
            if (rateSubscription.isSsp()) {
                result.getSpotLeg().setAmount(rateSubscription.getNetSpotAmountForSsp());
            }
            if (rateSubscription.isNdf()) {
                // Cap the spot amount at the liquidity available on both sides.
                double requestedAmount = rateSubscription.getAmount();
                // NDF caps the spot amount at the smaller available liquidity: 10m requested, 8m
                // bid and 6m ask available gives 6m.
                if (requestedAmount > result.getSpotLiquidity().getLiquidityAvailable(MarketSide.BID)) {
                    requestedAmount = result.getSpotLiquidity().getLiquidityAvailable(MarketSide.BID);
                }
                if (requestedAmount > result.getSpotLiquidity().getLiquidityAvailable(MarketSide.ASK)) {
                    requestedAmount = result.getSpotLiquidity().getLiquidityAvailable(MarketSide.ASK);
                }
                result.getSpotLeg().setAmount(requestedAmount);
            }
            setTenor(result.getOutrightLeg(), rateSubscription.getTenor());
        } else if (rateSubscription.getProduct() == Product.SWAP) {
            result = priceFactory.createLadderedSwapPrice(ccyPair, clientPK,
                    rateSubscription.getTradingCurrency(),
                    rateSubscription.getAmount(),
                    rateSubscription.getFarAmount());
            setTenor(result.getNearSwapLeg(), rateSubscription.getTenor());
            setTenor(result.getFarSwapLeg(), rateSubscription.getFarTenor());
        } else {
            throw new IllegalArgumentException("Unknown product " + rateSubscription.getProduct());
        }
        // Validation runs before the liquidity update, so an invalid price still locks liquidity.
        priceFactory.validatePrice(result);
        BatchSpotLockedLiquidity batchSpotLockedLiquidity = (BatchSpotLockedLiquidity)
                Registry.getInstance().lookup("BatchSpotLockedLiquidity");
        // Updates the batch locked liquidity for this id every time a custom prototype is built,
        // including on each quote.
        batchSpotLockedLiquidity.update(result.getSpotLiquidity(), rateSubscription.getId());
        BatchFwdLockedLiquidity batchFwdLockedLiquidity = (BatchFwdLockedLiquidity)
                Registry.getInstance().lookup("BatchFwdLockedLiquidity");
        // Forward liquidity is updated only when the price carries it.
        if (result.getFwdLiquidity() != null) {
            batchFwdLockedLiquidity.update(result.getFwdLiquidity(), rateSubscription.getId());
        }
        return result;
    }

    // Builds a zero-amount prototype in the base currency for a standard or helper subscription
    // and validates it; a custom subscription throws.
    private Price createPrototypePrice(RateSubscription rateSubscription) {
        if (rateSubscription.isCustom()) {
            throw new RuntimeException("Shouldn't be called for standard subscription");
        }
        PriceFactory priceFactory = (PriceFactory) Registry.getInstance().lookup("PriceFactory");

        CcyPair ccyPair = rateSubscription.getCcyPair();
        ClientPK clientPK = rateSubscription.getClientPK();

        Price result;
        // Zero amount means the price is built with no client size.
        if (rateSubscription.getProduct() == Product.SPOT) {
            result = priceFactory.createLadderedSpotPrice(ccyPair,
                    clientPK,
                    rateSubscription.getCcyPair().getBaseCcy(),
                    0.0D);
        } else if (rateSubscription.getProduct() == Product.OUTRIGHT) {
            result = priceFactory.createLadderedOutrightPrice(ccyPair,
                    clientPK,
                    rateSubscription.getCcyPair().getBaseCcy(),
                    0.0D);
        } else if (rateSubscription.getProduct() == Product.SWAP) {
            result = priceFactory.createLadderedSwapPrice(ccyPair,
                    clientPK,
                    rateSubscription.getCcyPair().getBaseCcy(),
                    0.0D,
                    0.0D);
        } else {
            throw new IllegalArgumentException("Unknown product " + rateSubscription.getProduct());
        }
        priceFactory.validatePrice(result);
        return result;
    }

    // A date tenor sets the leg's value date; any other tenor sets its mnemonic.
    private void setTenor(PriceLeg priceLeg, Tenor tenor) {
        if (tenor.isDate()) {
            priceLeg.setValueDate(tenor.getDate());
        } else {
            priceLeg.setTenor(tenor.getMnemonic());
        }
    }

    // Copies spot-part data into the non-spot price and returns it, mutating the non-spot price in
    // place. Tradability per side is the AND of both parts, and overridden client rates come from
    // the spot part.
    private Price combinePrice(Price spotPrice, Price nonSpotPrice) {
        PriceLeg spotLeg = spotPrice.getSpotLeg();
        PriceLeg nonSpotSpotLeg = nonSpotPrice.getSpotLeg();
        // Marking the spot leg as SPOT lets fillSpot copy the spot value date onto it.
        nonSpotSpotLeg.setTenor("SPOT");
        fillSpot(nonSpotSpotLeg, spotLeg);
        nonSpotSpotLeg.setAmount(spotLeg.getAmount());

        if (nonSpotPrice.getProduct() == Product.OUTRIGHT) {
            PriceLeg nonSpotOutrightLeg = nonSpotPrice.getOutrightLeg();
            fillSpot(nonSpotOutrightLeg, spotLeg);
        } else {
            PriceLeg nonSpotNearLeg = nonSpotPrice.getNearSwapLeg();
            PriceLeg nonSpotFarLeg = nonSpotPrice.getFarSwapLeg();
            fillSpot(nonSpotNearLeg, spotLeg);
            fillSpot(nonSpotFarLeg, spotLeg);
            // The spot side is used when near is smaller than far: near 1m and far 2m use it, so
            // the legs are not flagged opposite.
            boolean useSpotSide = nonSpotNearLeg.getAmount() < nonSpotFarLeg.getAmount();
            // For round swaps the choice depends only on whether it is a yen trade.
            if (nonSpotPrice.isRoundSwap()) {
                useSpotSide = nonSpotPrice.isYenTrade();
            }
            // All three legs get the same flag, so spot and swap legs agree on which spot side
            // they use.
            nonSpotSpotLeg.setUsingOppositeSpotSide(!useSpotSide);
            nonSpotNearLeg.setUsingOppositeSpotSide(!useSpotSide);
            nonSpotFarLeg.setUsingOppositeSpotSide(!useSpotSide);
        }
        // Spot rate and shade ids come from the spot part, so the combined quote refers to the
        // spot that priced it.
        nonSpotPrice.setSpotRateId(spotPrice.getSpotRateId());
        nonSpotPrice.setShadeId(spotPrice.getShadeId());
        // A side is tradable only if both parts are tradable on it.
        nonSpotPrice.setTradable(spotPrice.isTradable(MarketSide.BID)
                && nonSpotPrice.isTradable(MarketSide.BID), MarketSide.BID);
        nonSpotPrice.setTradable(spotPrice.isTradable(MarketSide.ASK)
                && nonSpotPrice.isTradable(MarketSide.ASK), MarketSide.ASK);
        // Overrides are copied only when the spot part has one, so a forward's own override is
        // kept otherwise.
        if (spotPrice.isRateOverridden(MarketSide.BID)) {
            nonSpotPrice.setOverriddenClientRate(spotPrice.getOverriddenClientRate(MarketSide.BID),
                    MarketSide.BID);
        }
        if (spotPrice.isRateOverridden(MarketSide.ASK)) {
            nonSpotPrice.setOverriddenClientRate(spotPrice.getOverriddenClientRate(MarketSide.ASK),
                    MarketSide.ASK);
        }
        return nonSpotPrice;
    }

    // Copies trader spot, mid and both markups from the spot leg onto a non-spot leg, and its
    // booking fields when the value dates match.
    private void fillSpot(PriceLeg nonSpotLeg, PriceLeg spotLeg) {
        nonSpotLeg.setTraderSpot(spotLeg.getTraderSpot(MarketSide.BID),
                MarketSide.BID);
        nonSpotLeg.setTraderSpot(spotLeg.getTraderSpot(MarketSide.ASK),
                MarketSide.ASK);
        nonSpotLeg.setMidSpot(spotLeg.getMidSpot());

        nonSpotLeg.setWlcSpotMarkup(spotLeg.getWlcSpotMarkup(MarketSide.BID),
                MarketSide.BID);
        nonSpotLeg.setWlcSpotMarkup(spotLeg.getWlcSpotMarkup(MarketSide.ASK),
                MarketSide.ASK);
        nonSpotLeg.setSalesSpotMarkup(spotLeg.getSalesSpotMarkup(MarketSide.BID),
                MarketSide.BID);
        nonSpotLeg.setSalesSpotMarkup(spotLeg.getSalesSpotMarkup(MarketSide.ASK),
                MarketSide.ASK);
        // Only a leg whose tenor is SPOT takes the spot value date; forward legs keep their own.
        if (nonSpotLeg.isTenorSpecified() && nonSpotLeg.getTenor().equals("SPOT")) {
            nonSpotLeg.setValueDate(spotLeg.getValueDate());
        }
        // Area, portfolio and dealer come from the spot leg only for legs settling on the spot
        // date.
        if (nonSpotLeg.getValueDate().equals(spotLeg.getValueDate())) {
            nonSpotLeg.setArea(spotLeg.getArea());
            nonSpotLeg.setPortfolio(spotLeg.getPortfolio());
            nonSpotLeg.setReflexDealer(spotLeg.getReflexDealer());
        }
    }

    // Listener for a single custom subscription. For non-spot products it collects the spot part
    // and the forward part, which arrive under their own part ids, and publishes only when both
    // have been seen. For spot it publishes each update.
    private class CustomRateListener implements RateListener {
        private RateSubscription rateSubscription;
        /**
         * These two flags latch true once each part has delivered a price.
         */
        private boolean hasSpotPart;
        private boolean hasFwdPart;
        private boolean scheduledTermination;
        /**
         * Quote sets from intervention parts, kept to rebuild those parts on every later update.
         */
        private QuoteSet spotQuoteSet;
        private QuoteSet fwdQuoteSet;
        /**
         * Last published price, republished as non-tradable when an invalid update arrives.
         */
        private Price lastPrice;
        /**
         * Read once when the listener is built.
         */
        private boolean zeroLimits;

        public CustomRateListener(RateSubscription rateSubscription) {
            this.rateSubscription = rateSubscription;
            zeroLimits = permissionChecker.isZeroLimits(rateSubscription);
        }

        /**
         * Builds the client price under the service monitor and publishes outside it. The monitor
         * holds off subscription state changes while both parts are matched and combined.
         */
        public void onRate(Price price, String subscriptionId) {
            // Invalid updates before any published price are dropped.
            if (lastPrice == null && !price.isValid()) {
                return;
            }

            // An invalid update republishes the last price with both sides non-tradable and skips
            // repricing.
            if (!price.isValid()) {
                lastPrice.setTradable(false, MarketSide.BID);
                lastPrice.setTradable(false, MarketSide.ASK);
                publishQuotes(lastPrice);
                return;
            }

            SpotSalesSpreader spotSalesSpreader = (SpotSalesSpreader) Registry.getInstance().lookup("SpotSalesSpreader");
            FwdSalesSpreader fwdSalesSpreader = (FwdSalesSpreader) Registry.getInstance().lookup("FwdSalesSpreader");
            EfpCharger efpCharger = (EfpCharger) Registry.getInstance().lookup("EfpCharger");

            Price result;
            // Locks the outer service, the same monitor as subscribe and unsubscribe, not this
            // listener.
            synchronized (RateSubscriberImpl.this) {

                if (!rateSubscription.isSpot()) {
                    // For NDF the spot comes from the forward quote set, so spot updates after the
                    // spot part has been seen are ignored.
                    if (price.isSpot() && rateSubscription.isNdf() && hasSpotPart) {
                        return;
                    }
                    // The update is matched against the part ids; a price from an unknown id only
                    // triggers a rebuild from what is already held.
                    if (rateSubscription.isSpotPartSubscribed() &&
                            rateSubscription.getSpotPartSubscriptionId().equals(subscriptionId)) {
                        // Autopriced parts are rebuilt from local components, so only intervention
                        // parts need their quote set kept.
                        if (!rateSubscription.isSpotAutopriced()) {
                            spotQuoteSet = price.getQuoteSet();
                        }
                        hasSpotPart = true;
                    }
                    if (rateSubscription.isFwdPartSubscribed() &&
                            rateSubscription.getFwdPartSubscriptionId().equals(subscriptionId)) {
                        if (!rateSubscription.isFwdAutopriced()) {
                            fwdQuoteSet = price.getQuoteSet();
                        }
                        hasFwdPart = true;
                    }
                    // Nothing is published until both parts have delivered at least once.
                    if (!hasSpotPart || !hasFwdPart) {
                        return;
                    }

                    try {
                        Price spotPart = createSpotPart();
                        Price fwdPart = createFwdPart();

                        // One invalid part skips publication and keeps the previous lastPrice.
                        if (!spotPart.isValid() || !fwdPart.isValid()) {
                            return;
                        }

                        // Spreads and EFP charges are applied to each part before combining, so
                        // the combined legs carry them.
                        spotSalesSpreader.applySpotSalesSpread(spotPart);
                        fwdSalesSpreader.applyFwdSalesSpread(fwdPart);
                        efpCharger.applyEfpCharges(fwdPart);

                        result = combinePrice(spotPart, fwdPart);
                        // NDF spot legs take their booking fields from the outright leg.
                        if (rateSubscription.isNdf()) {
                            result.getSpotLeg().setArea(result.getOutrightLeg().getArea());
                            result.getSpotLeg().setPortfolio(result.getOutrightLeg().getPortfolio());
                            result.getSpotLeg().setReflexDealer(result.getOutrightLeg().getReflexDealer());
                        }
                        lastPrice = result;
                    } catch (FxApiException e) {
                        log.error("can not create price for subscription:" + rateSubscription, e);
                        return;
                    }

                } else {
                    SpotPricer spotPricer = (SpotPricer) Registry.getInstance().lookup("SpotPricer");
                    SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage)
                            Registry.getInstance().lookup("SpotLiquidityUsage");
                    // Autopriced spot is repriced locally on every update, and each side stays
                    // tradable only if batch liquidity allows it.
                    if (rateSubscription.isSpotAutopriced()) {
                        result = createCustomPrototypePrice(rateSubscription);
                        spotPricer.price(result);
                        result.setTradable(result.isTradable(MarketSide.BID)
                                && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.BID,
                                subscriptionId), MarketSide.BID);
                        result.setTradable(result.isTradable(MarketSide.ASK)
                                && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.ASK,
                                subscriptionId), MarketSide.ASK);
                    } else {
                        // An intervention spot price is used as delivered.
                        result = price;
                    }
                    spotSalesSpreader.applySpotSalesSpread(result);
                    lastPrice = result;
                }
            }
            // Publishing happens outside the monitor; errors and invalid parts have already
            // returned above.
            publishQuotes(result);
        }

        /**
         * Autopriced forward parts are repriced locally and liquidity-gated per side; intervention
         * forwards are rebuilt from the stored quote set.
         */
        private Price createFwdPart() throws FxApiException {
            FwdPricer fwdPricer = (FwdPricer) Registry.getInstance().lookup("FwdPricer");
            FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage)
                    Registry.getInstance().lookup("FwdLiquidityUsage");

            Price result;
            // The forward autopriced flag comes from setInterventionFields.
            if (rateSubscription.isFwdAutopriced()) {
                result = createCustomPrototypePrice(rateSubscription);
                fwdPricer.price(result);
                result.setTradable(result.isTradable(MarketSide.BID)
                        && fwdLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.BID,
                        rateSubscription.getId()), MarketSide.BID);
                result.setTradable(result.isTradable(MarketSide.ASK)
                        && fwdLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.ASK,
                        rateSubscription.getId()), MarketSide.ASK);
            } else {
                result = createPriceFromQuoteSet(fwdQuoteSet);
            }
            return result;
        }

        /**
         * Builds the spot part in one of three ways: derived from the forward quote set for an NDF
         * with an intervention forward, priced locally for autopriced or client-quoted spot, or
         * rebuilt from the spot quote set.
         */
        private Price createSpotPart() throws FxApiException {
            SpotPricer spotPricer = (SpotPricer) Registry.getInstance().lookup("SpotPricer");
            SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage)
                    Registry.getInstance().lookup("SpotLiquidityUsage");

            Price result;
            // NDF with an intervention forward derives its spot from the forward quote set.
            if (rateSubscription.isNdf() && !rateSubscription.isFwdAutopriced()) {
                result = InterventionRequesterImpl.createSpotPrice(rateSubscription, fwdQuoteSet);
            } else if (rateSubscription.isSpotAutopriced() || rateSubscription.isClientQuote()) {
                result = createCustomPrototypePrice(rateSubscription);
                spotPricer.price(result);
                // NDF and client quotes are forced valid and tradable on both sides instead of
                // being liquidity-gated.
                if (rateSubscription.isNdf() || rateSubscription.isClientQuote()) {
                    result.setTradable(true, MarketSide.BID);
                    result.setTradable(true, MarketSide.ASK);
                    result.setValid(true);
                    if (rateSubscription.isClientQuote()) {
                        // The client's own rate replaces the market spot on both sides.
                        PriceLeg priceLeg = result.getSpotLeg();
                        priceLeg.setMidSpot(rateSubscription.getClientRate());
                        priceLeg.setTraderSpot(rateSubscription.getClientRate(), MarketSide.BID);
                        priceLeg.setTraderSpot(rateSubscription.getClientRate(), MarketSide.ASK);
                        priceLeg.setUnroundedTraderSpot(rateSubscription.getClientRate(), MarketSide.BID);
                        priceLeg.setUnroundedTraderSpot(rateSubscription.getClientRate(), MarketSide.ASK);
                        priceLeg.setSalesSpotMarkup(0, MarketSide.BID);
                        priceLeg.setSalesSpotMarkup(0, MarketSide.ASK);
                        result.setOverriddenClientRate(rateSubscription.getClientRate(), MarketSide.BID);
                        result.setOverriddenClientRate(rateSubscription.getClientRate(), MarketSide.ASK);
                    }
                } else {
                    result.setTradable(result.isTradable(MarketSide.BID)
                            && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.BID,
                            rateSubscription.getId()), MarketSide.BID);
                    result.setTradable(result.isTradable(MarketSide.ASK)
                            && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.ASK,
                            rateSubscription.getId()), MarketSide.ASK);
                }
            } else {
                result = createPriceFromQuoteSet(spotQuoteSet);
            }
            return result;
        }

        /**
         * A spot quote type builds a spot price; otherwise the subscription's product chooses
         * outright or swap, and any other product throws.
         */
        private Price createPriceFromQuoteSet(QuoteSet quoteSet) throws FxApiException {
            Price result;
            if (quoteSet.getQuoteType().isSpot()) {
                result = InterventionRequesterImpl.createSpotPrice(rateSubscription, quoteSet);
            } else if (rateSubscription.getProduct() == Product.OUTRIGHT) {
                result = InterventionRequesterImpl.createOutrightPrice(rateSubscription, quoteSet);
            } else if (rateSubscription.getProduct() == Product.SWAP) {
                result = InterventionRequesterImpl.createSwapPrice(rateSubscription, quoteSet);
            } else {
                throw new RuntimeException("Unknown product, product=" + rateSubscription.getProduct());
            }
            return result;
        }

        /**
         * Sends one quote for the subscription, and schedules the TTL timeout on the first
         * publication.
         */
        private void publishQuotes(Price result) {
            synchronized (RateSubscriberImpl.this) {
                // Quotes are dropped until the subscribing method has flagged the subscription
                // complete.
                if (!rateSubscription.isSubscribeCompleted()) {
                    return;
                }
                // The TTL timer starts from the first published quote and is scheduled only once.
                if (!scheduledTermination) {
                    scheduleTermination(rateSubscription, 0);
                    scheduledTermination = true;
                }
            }
            // Built and sent outside the monitor.
            PriceQuotes priceQuotes = new PriceQuotes(rateSubscription, result);
            priceQuotes.setZeroLimits(zeroLimits);
            ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
            clientNotifier.notifyQuotes(priceQuotes);
        }

        /**
         * Any part ending ends the whole custom subscription and passes the reason to the client.
         */
        public void onSubscriptionEnded(String subscriptionId, String reason) {
            cancelCustomRequest(rateSubscription.getId(), reason);
        }
    }

    // Listener for an SSP batch. It stores the latest price for the net spot and each non-spot
    // leg, and once every one has a price it builds and publishes spot and forward quotes
    // together.
    private class CustomSspRateListener implements RateListener {
        private RateSubscription netSpotRateSubscription;
        private RateSubscription[] fwdRateSubscriptions;
        /**
         * Net spot and each non-spot leg by their own ids, the set of ids that must all have a
         * price.
         */
        private Map rateSubscriptionById;
        /**
         * Latest price by net-spot or leg id, not by part id.
         */
        private Map receivedRatesBySubscriptionId;
        private boolean scheduledTermination;
        /**
         * Latches true once every id has had a price, so later checks skip the scan.
         */
        private boolean allPricesReceived = false;

        public CustomSspRateListener(RateSubscription netSpotRateSubscription,
                                     RateSubscription[] fwdRateSubscriptions) {
            this.netSpotRateSubscription = netSpotRateSubscription;
            this.fwdRateSubscriptions = fwdRateSubscriptions;
            this.rateSubscriptionById = new HashMap();
            this.receivedRatesBySubscriptionId = new HashMap();
            rateSubscriptionById.put(netSpotRateSubscription.getId(), netSpotRateSubscription);
            for (int i = 0; i < fwdRateSubscriptions.length; i++) {
                rateSubscriptionById.put(fwdRateSubscriptions[i].getId(), fwdRateSubscriptions[i]);
            }
        }

        /**
         * Maps a part id to the subscriptions it serves: the spot part to the net spot, and a
         * forward part to each leg using it. A shared autopriced outright part therefore updates
         * every leg at once.
         */
        public void onRate(Price price, String subscriptionId) {
            boolean notify = false;
            // The net spot's spot part is shared by all legs, but its price is stored only under
            // the net spot.
            if (netSpotRateSubscription.isSpotPartSubscribed() &&
                    netSpotRateSubscription.getSpotPartSubscriptionId().equals(subscriptionId)) {
                receivedRatesBySubscriptionId.put(netSpotRateSubscription.getId(), price);
                notify = true;
            }

            // All legs are scanned, so one update can fill several legs.
            for (int i = 0; i < fwdRateSubscriptions.length; i++) {
                if (fwdRateSubscriptions[i].isFwdPartSubscribed() &&
                        fwdRateSubscriptions[i].getFwdPartSubscriptionId().equals(subscriptionId)) {
                    receivedRatesBySubscriptionId.put(fwdRateSubscriptions[i].getId(), price);
                    notify = true;
                }
            }

            // Whether the batch is flagged untradable depends only on the update that triggered
            // this publication.
            if (notify && allPricesReceived()) {
                publishQuotes(!price.isValid());
            }
        }

        /**
         * Forward part for one leg: local pricing with per-side liquidity gating if autopriced,
         * otherwise rebuilt from the quote set of that leg's stored price.
         */
        private Price createFwdPart(Price price, RateSubscription rateSubscription) throws FxApiException {
            FwdPricer fwdPricer = (FwdPricer) Registry.getInstance().lookup("FwdPricer");
            FwdLiquidityUsage fwdLiquidityUsage = (FwdLiquidityUsage)
                    Registry.getInstance().lookup("FwdLiquidityUsage");

            Price result;
            if (rateSubscription.isFwdAutopriced()) {
                result = createCustomPrototypePrice(rateSubscription);
                fwdPricer.price(result);
                result.setTradable(result.isTradable(MarketSide.BID)
                        && fwdLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.BID,
                        rateSubscription.getId()), MarketSide.BID);
                result.setTradable(result.isTradable(MarketSide.ASK)
                        && fwdLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.ASK,
                        rateSubscription.getId()), MarketSide.ASK);
            } else {
                result = createPriceFromQuoteSet(price.getQuoteSet(), rateSubscription);
            }
            return result;
        }

        /**
         * Spot part used for combining into legs; NDF spot is forced valid and tradable instead of
         * being liquidity-gated.
         */
        private Price createSpotPart(Price price, RateSubscription rateSubscription) throws FxApiException {
            SpotPricer spotPricer = (SpotPricer) Registry.getInstance().lookup("SpotPricer");
            SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage)
                    Registry.getInstance().lookup("SpotLiquidityUsage");

            Price result;
            if (rateSubscription.isSpotAutopriced()) {
                result = createCustomPrototypePrice(rateSubscription);
                spotPricer.price(result);
                // Same NDF rule as in the single-subscription listener.
                if (rateSubscription.isNdf()) {
                    result.setTradable(true, MarketSide.BID);
                    result.setTradable(true, MarketSide.ASK);
                    result.setValid(true);
                } else {
                    result.setTradable(result.isTradable(MarketSide.BID)
                            && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.BID,
                            rateSubscription.getId()), MarketSide.BID);
                    result.setTradable(result.isTradable(MarketSide.ASK)
                            && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.ASK,
                            rateSubscription.getId()), MarketSide.ASK);
                }
            } else {
                result = createPriceFromQuoteSet(price.getQuoteSet(), rateSubscription);
            }
            return result;
        }

        /**
         * Client-facing net spot: always liquidity-gated when autopriced, with no NDF override,
         * otherwise the stored price as is.
         */
        private Price createSpot(Price price, RateSubscription rateSubscription) {
            SpotPricer spotPricer = (SpotPricer) Registry.getInstance().lookup("SpotPricer");
            SpotLiquidityUsage spotLiquidityUsage = (SpotLiquidityUsage)
                    Registry.getInstance().lookup("SpotLiquidityUsage");

            Price result;
            if (rateSubscription.isSpotAutopriced()) {
                result = createCustomPrototypePrice(rateSubscription);
                spotPricer.price(result);
                result.setTradable(result.isTradable(MarketSide.BID)
                        && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.BID,
                        rateSubscription.getId()), MarketSide.BID);
                result.setTradable(result.isTradable(MarketSide.ASK)
                        && spotLiquidityUsage.canUseLiquidityForBatch(result, MarketSide.ASK,
                        rateSubscription.getId()), MarketSide.ASK);
            } else {
                result = price;
            }
            return result;
        }

        /**
         * Only spot or outright quote sets are supported; SSP legs are never swaps here.
         */
        private Price createPriceFromQuoteSet(QuoteSet quoteSet, RateSubscription rateSubscription) throws FxApiException {
            Price result;
            if (quoteSet.getQuoteType().isSpot()) {
                result = InterventionRequesterImpl.createSpotPrice(rateSubscription, quoteSet);
            } else if (rateSubscription.getProduct() == Product.OUTRIGHT) {
                result = InterventionRequesterImpl.createOutrightPrice(rateSubscription, quoteSet);
            } else {
                throw new RuntimeException("Usupported product, product=" + rateSubscription.getProduct());
            }
            return result;
        }

        /**
         * Builds the batch quote from the stored prices, mirrors each leg's requested side onto
         * the opposite side, applies spreads and charges, and sends a single SspQuotes.
         */
        private synchronized void publishQuotes(boolean invalidPrice) {
            // Waits until the net spot and every leg have been flagged complete.
            if (!netSpotRateSubscription.isSubscribeCompleted()) {
                return;
            }
            for (int i = 0; i < fwdRateSubscriptions.length; i++) {
                if (!fwdRateSubscriptions[i].isSubscribeCompleted()) {
                    return;
                }
            }
            // The TTL-only timeout is scheduled once, at the first publication.
            if (!scheduledTermination) {
                scheduleSspTermination(netSpotRateSubscription, fwdRateSubscriptions, 0);
                scheduledTermination = true;
            }

            Price spotResult;
            Price[] fwdResult = new Price[fwdRateSubscriptions.length];
            try {
                // Net spot and spot part are built separately from the same stored price: one for
                // the client, one as input for the legs.
                spotResult = createSpot((Price) receivedRatesBySubscriptionId.get(netSpotRateSubscription.getId()), netSpotRateSubscription);
                Price spotPart = createSpotPart((Price) receivedRatesBySubscriptionId.get(netSpotRateSubscription.getId()), netSpotRateSubscription);
                for (int i = 0; i < fwdResult.length; i++) {
                    Price fwdPart = createFwdPart((Price) receivedRatesBySubscriptionId.get(fwdRateSubscriptions[i].getId()), fwdRateSubscriptions[i]);
                    fwdResult[i] = combinePrice(spotPart, fwdPart);
                    // The side comes from the net spot's direction and currency and applies to
                    // every leg.
                    MarketSide fwdSide =
                            netSpotRateSubscription.getBuySell().getMarketSide(
                                    netSpotRateSubscription.getTradingCurrency(),
                                    netSpotRateSubscription.getCcyPair());
                    PriceLeg fwdSpotLeg = fwdResult[i].getSpotLeg();
                    // The opposite side takes the requested side's trader spot, and its sales
                    // markup becomes the negated requested markup: with side BID, spot 1.1000 and
                    // markup 0.0002, ASK gets 1.1000 and -0.0002.
                    fwdSpotLeg.setTraderSpot(fwdSpotLeg.getTraderSpot(fwdSide),
                            fwdSide.invert());
                    // The opposite side gets the negated sales markup of the requested side.
                    fwdSpotLeg.setSalesSpotMarkup(-fwdSpotLeg.getSalesSpotMarkup(fwdSide),
                            fwdSide.invert());

                    PriceLeg fwdOutLeg = fwdResult[i].getOutrightLeg();
                    fwdOutLeg.setTraderSpot(fwdOutLeg.getTraderSpot(fwdSide),
                            fwdSide.invert());
                    fwdOutLeg.setSalesSpotMarkup(-fwdOutLeg.getSalesSpotMarkup(fwdSide),
                            fwdSide.invert());
                    // Swap points and their markup are mirrored the same way on the outright leg.
                    fwdOutLeg.setTraderSwapPoints(fwdOutLeg.getTraderSwapPoints(fwdSide),
                            fwdSide.invert());
                    fwdOutLeg.setSalesSwapPointsMarkup(-fwdOutLeg.getSalesSwapPointsMarkup(fwdSide),
                            fwdSide.invert());
                    if (log.isDebugEnabled()) {
                        log.debug("Using " + fwdSide.getName()
                                + " SPOT rate for Ssp fwd."
                                + " Original SPOT rate: " + spotResult.getSpotLeg()
                                + ". SPOT rate for FWD: " + fwdResult[i].getSpotLeg());
                    }
                }

            } catch (FxApiException e) {
                log.error("can not create price for SSP subscription:" + netSpotRateSubscription.getId(), e);
                return;
            }

            // Marks the net spot and every leg non-tradable on both sides when the triggering
            // update was invalid.
            if (invalidPrice) {
                spotResult.setTradable(false, MarketSide.BID);
                spotResult.setTradable(false, MarketSide.ASK);
                for (int i = 0; i < fwdResult.length; i++) {
                    fwdResult[i].setTradable(false, MarketSide.BID);
                    fwdResult[i].setTradable(false, MarketSide.ASK);
                }
            }

            // Spreads are applied after combining and mirroring; each leg gets spot spread,
            // forward spread and EFP charges.
            SpotSalesSpreader spotSalesSpreader =
                    (SpotSalesSpreader) Registry.getInstance().lookup("SpotSalesSpreader");
            spotSalesSpreader.applySpotSalesSpread(spotResult);
            for (int i = 0; i < fwdResult.length; i++) {
                spotSalesSpreader.applySpotSalesSpread(fwdResult[i]);
                FwdSalesSpreader fwdSalesSpreader = (FwdSalesSpreader)
                        Registry.getInstance().lookup("FwdSalesSpreader");
                fwdSalesSpreader.applyFwdSalesSpread(fwdResult[i]);

                EfpCharger efpCharger = (EfpCharger) Registry.getInstance().lookup("EfpCharger");
                efpCharger.applyEfpCharges(fwdResult[i]);
            }

            // The quote pairs the net spot price with the legs in sorted order.
            SspQuotes priceQuotes = new SspQuotes(netSpotRateSubscription, spotResult, fwdRateSubscriptions, fwdResult);

            ClientNotifier clientNotifier = (ClientNotifier) Registry.getInstance().lookup("ClientNotifier");
            clientNotifier.notifyQuotes(priceQuotes);
        }

        /**
         * Scans the required ids until each has a price, then caches the result.
         */
        private boolean allPricesReceived() {
            if (allPricesReceived) {
                return true;
            }

            boolean allPricesReceived = true;
            Set keySet = rateSubscriptionById.keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                // The scan does not stop at the first missing id.
                if (!receivedRatesBySubscriptionId.containsKey(iterator.next())) {
                    allPricesReceived = false;
                }
            }
            // Stored only as true or false from this scan; once true it is never recomputed.
            this.allPricesReceived = allPricesReceived;
            return allPricesReceived;
        }

        /**
         * Throws if the service is stopped. Otherwise it cancels the net spot, which unsubscribes
         * every leg through sspFwdSubscriptionsById, and sends no reason.
         */
        public void onSubscriptionEnded(String subscriptionId, String reason) {
            checkState();
            cancelCustomRequest(netSpotRateSubscription.getId());
        }
    }

    // Reads the switcher on each call, so a change takes effect on the next update.
    private boolean isDecimalPricingEnabled() {
        return decimalPricingSwitcher.isDecimalPricingEnabled();
    }

    // Reads the flag under runningLock.
    public boolean isRunning() {
        synchronized (runningLock) {
            return running;
        }
    }

    // Writes the flag under runningLock; start and stop call this.
    public void setRunning(boolean running) {
        synchronized (runningLock) {
            this.running = running;
        }
    }
}
