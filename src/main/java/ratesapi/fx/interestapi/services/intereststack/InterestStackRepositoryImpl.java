/*
 * Keeps the latest interest stack for each subscribed currency pair and category, and recalculates
 * it when spot rates, configuration, positions or pricing state change. Subscriptions are counted
 * per pair and category. Only pairs with counts are recalculated, and when a category's last
 * subscription is removed its cached stack is dropped too. Recalculation reads the pair's current
 * RateComponents from the registry, wraps them in a RateComponentsWrapper and runs an
 * InterestPricer once per category. It stores the stack when it is valid, and otherwise marks the
 * cached stack untradeable. Most public methods are synchronized on the instance, and configure
 * has to run before spot or position events because it sets the collaborators those events use.
 */
package ratesapi.fx.interestapi.services.intereststack;

import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.interestapi.InterestApiRung;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.spotpricer.DecimalPricingSwitcher;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.interestapi.InterestRung;
import com.db.reflex.interestapi.pricing.InterestPricer;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class InterestStackRepositoryImpl implements InterestStackRepository, Configurable {

    private static final Log log = LogFactory.getLog(InterestStackRepositoryImpl.class);

    // Keeps a mapping of categoryName to interest rungs and subscription count for each ccyPair.
    private Map subscriptionsCountByCategoryNameByCcyPair = new ConcurrentHashMap();
    /**
     * Outer key is the CcyPair, inner map goes from category name to that category's last valid
     * InterestStack. recalculate creates entries lazily, and they are removed once the category's
     * subscription count reaches zero.
     */
    private Map rungsByCategoryNameByCcyPair = new ConcurrentHashMap();

    // Cached rate components repository
    private RateComponentsRepository rateComponentsRepository;

    // Decimal pricing switcher
    private DecimalPricingSwitcher decimalPricingSwitcher;

    // Ccy to ccyPair map for quick look up
    private Map ccyPairsArrayByCcy = new ConcurrentHashMap();

    /*
     * Recalculating iStack
     */
    public synchronized void spotRateUpdated(CcyPair ccyPair) {
        // The updated pair is recalculated first. When decimal pricing is off, the pairs whose
        // rates depend on it follow, but only those that have subscriptions. Any exception is
        // logged and not rethrown.
        try {
            recalculate(ccyPair);

            if (!decimalPricingSwitcher.isDecimalPricingEnabled()) {
                CcyPair[] dependentCcyPairs = rateComponentsRepository.getDependentCcyPairs(ccyPair);
                recalculate(dependentCcyPairs);
            }
        } catch (Exception e) {
            log.error("Unable to process " + ccyPair + " spot rate update", e);
        }
    }

    /**
     * Skips pairs with no subscription entry before calling the single-pair overload, which
     * repeats the check by testing for a non-empty count map.
     */
    private void recalculate(CcyPair[] ccyPairs) {
        for (int i = 0; i < ccyPairs.length; ++i) {
            // If there are no subscriptions for the provided ccyPair then there is no point
            // in running the expensive recalculate method.
            if (hasSubscriptionsForCcyPair(ccyPairs[i])) {
                recalculate(ccyPairs[i]);
            }
        }
    }

    /**
     * Prices every subscribed category of the pair from one RateComponents snapshot, so all
     * categories of a pair are computed from the same data. Does nothing when the pair has no
     * count map or an empty one.
     */
    private void recalculate(final CcyPair ccyPair) {
        // Fetch subscription counts by category for this ccyPair
        final Map subscriptionsCountByCcyPairCategoryName =
                    (Map)subscriptionsCountByCategoryNameByCcyPair.get(ccyPair);

        // If there are subscriptions for this ccyPair then proceed further, else no need to 
        // to do anything here.
        if (subscriptionsCountByCcyPairCategoryName != null &&
                    !subscriptionsCountByCcyPairCategoryName.isEmpty()) {
            // Fetch the ccyPairCategoryName to rungs map for this ccyPair
            if (!rungsByCategoryNameByCcyPair.containsKey(ccyPair)) {
                // subscriptionAdded never creates this inner map, so the first recalculation after
                // a subscription is what adds the pair to the rungs map.
                rungsByCategoryNameByCcyPair.put(ccyPair, new ConcurrentHashMap());
            }
            Map interestStackMap =
                        (Map)rungsByCategoryNameByCcyPair.get(ccyPair);

            // Get the current RateComponents
            final RateComponentsRepository repository =
                    (RateComponentsRepository)Registry.getInstance().lookup("RateComponentsRepository");
            // This one snapshot feeds the pricing of every category in the loop below.
            final RateComponents rateComponents = repository.getCurrentRateComponents(ccyPair);

            // For each categoryName subscribed, calculate and update rungs for the added subscriptions.
            Iterator ccyPairCategoryNameItr =
                        subscriptionsCountByCcyPairCategoryName.keySet().iterator();
            while (ccyPairCategoryNameItr.hasNext()) {

                final String ccyPairCategoryName =
                            (String)ccyPairCategoryNameItr.next();

                InterestStack interestStack =
                            calculateInterestRungs(rateComponents, ccyPair, ccyPairCategoryName);

                // Only add the InterestStack to the map if it is valid, that
                // is that it is totally tradeable, otherwise we have to
                // assume it is not valid for publishing to the mw
                if (interestStack.isValid()) {
                    // Replaces any earlier stack for the category, so later getInterestRungs calls
                    // return this new object.
                    interestStackMap.put(ccyPairCategoryName, interestStack);
                } else {
                    // If the iStack is not tradeable and we already have a
                    // tradeable iStack for this particularCategory for this
                    // currency, then we need to set the isTradeable member in
                    // the existing to false
                    final InterestStack existingIStack =
                            (InterestStack)interestStackMap.get(ccyPairCategoryName);
                    if (existingIStack != null) {
                        // The old stack stays cached with its last rungs but flagged untradeable.
                        // If no valid stack was ever stored for the category, nothing is stored
                        // and readers get the empty invalid stack from getInterestRungs.
                        existingIStack.setTradeable(false);
                    }
                }
            }
        }
    }

    /**
     * Recalculates only the given pair, unlike spotRateUpdated, which also covers dependent pairs.
     * Exceptions are logged and not rethrown.
     */
    public synchronized void configUpdated(CcyPair ccyPair) {
        try {
            recalculate(ccyPair);
        } catch (Exception e) {
            log.error("Unable to process " + ccyPair + " config update", e);
        }
    }

    /**
     * A position in one currency feeds every pair that has it as base or quoted currency, so each
     * such pair that has subscriptions is recalculated.
     */
    public synchronized void positionUpdated(Ccy ccy) {
        try {
            final CcyPair[] ccyPairs = getCcyPairsContainingCcy(ccy);
            recalculate(ccyPairs);
        } catch (Exception e) {
            log.error("Unable to process " + ccy + " position update", e);
        }
    }

    /**
     * The result is cached per currency in ccyPairsArrayByCcy and kept until reset clears it.
     * Example: for USD, with repository pairs EURUSD, USDJPY and EURGBP, it returns and caches
     * [EURUSD, USDJPY]. A currency in no pair caches an empty array.
     */
    private CcyPair[] getCcyPairsContainingCcy(Ccy ccy) {
        if (ccyPairsArrayByCcy.containsKey(ccy)) {
            return (CcyPair[])ccyPairsArrayByCcy.get(ccy);
        }

        final List ccyPairs = new ArrayList();

        final CcyPair[] ccyPairArr = rateComponentsRepository.getCcyPairs();
        for (int i = 0; i < ccyPairArr.length; ++i) {
            if (ccyPairArr[i].getBaseCcy().equals(ccy) ||
                        ccyPairArr[i].getQuotedCcy().equals(ccy)) {
                ccyPairs.add(ccyPairArr[i]);
            }
        }

        final CcyPair[] ccyPairsArray = (CcyPair[])ccyPairs.toArray(new CcyPair[0]);
        ccyPairsArrayByCcy.put(ccy, ccyPairsArray);

        return ccyPairsArray;
    }

    /**
     * Only bumps the count and triggers no recalculation. The new category's stack first appears
     * after the next spot, config, position or pricing event for the pair, and until then
     * getInterestRungs returns the empty invalid stack.
     */
    public synchronized void subscriptionAdded(CcyPair ccyPair, String ccyPairCategoryName) {
        log.info("Adding subscription: ccyPair= " + ccyPair + ", ccyPairCategoryName=" +
                    ccyPairCategoryName);
        incrementSubscriptionsCountByCcyPair(ccyPair, ccyPairCategoryName);
    }

    /**
     * Creates the pair's count map on first use, then stores a new Integer for each change.
     * Example: two adds for category A and one for B give {A=2, B=1}.
     */
    private void incrementSubscriptionsCountByCcyPair(CcyPair ccyPair, String ccyPairCategoryName) {
        if (!subscriptionsCountByCategoryNameByCcyPair.containsKey(ccyPair)) {
            subscriptionsCountByCategoryNameByCcyPair.put(ccyPair, new ConcurrentHashMap());
        }
        Map subscriptionCountByCcyPairCategoryName =
                    (Map)subscriptionsCountByCategoryNameByCcyPair.get(ccyPair);
        if (subscriptionCountByCcyPairCategoryName.containsKey(ccyPairCategoryName)) {
            Integer currentSubscriptionCountInt =
                    (Integer)subscriptionCountByCcyPairCategoryName.get(ccyPairCategoryName);
            subscriptionCountByCcyPairCategoryName.put(ccyPairCategoryName,
                    new Integer(currentSubscriptionCountInt.intValue() + 1));
        } else {
            subscriptionCountByCcyPairCategoryName.put(ccyPairCategoryName, new Integer(1));
        }
    }

    /**
     * An unknown pair or category is ignored, so extra removals never push a count below zero.
     * Example: {A=2} becomes {A=1} after one removal. A second removal deletes A from both maps,
     * and because that empties the count map, the pair is removed as well.
     */
    private void decrementSubscriptionsCountByCcyPair(CcyPair ccyPair, String ccyPairCategoryName) {
        if (subscriptionsCountByCategoryNameByCcyPair.containsKey(ccyPair)) {
            Map subscriptionCountByCcyPairCategoryName =
                        (Map)subscriptionsCountByCategoryNameByCcyPair.get(ccyPair);
            if (subscriptionCountByCcyPairCategoryName.containsKey(ccyPairCategoryName)) {
                Integer currentSubscriptionCountInt =
                        (Integer)subscriptionCountByCcyPairCategoryName.get(ccyPairCategoryName);
                int newSubscriptionCount = currentSubscriptionCountInt.intValue() - 1;
                if (newSubscriptionCount > 0) {
                    // If there are still subscriptions left for this ccyPair and category, then just
                    // decrement the count.
                    subscriptionCountByCcyPairCategoryName.put(ccyPairCategoryName,
                        new Integer(newSubscriptionCount));
                } else {
                    // Otherwise remove the ccyPair subscription count from the map
                    subscriptionCountByCcyPairCategoryName.remove(ccyPairCategoryName);
                    if (subscriptionCountByCcyPairCategoryName.isEmpty()) {
                        // Removing the emptied pair entry keeps hasSubscriptionsForCcyPair, which
                        // only tests for the key, in step with whether any category is still
                        // counted.
                        subscriptionsCountByCategoryNameByCcyPair.remove(ccyPair);
                    }

                    // And also remove the category from the rungs map
                    Map interestStackMap =
                            (Map)rungsByCategoryNameByCcyPair.get(ccyPair);
                    if (interestStackMap != null && interestStackMap.containsKey(ccyPairCategoryName)) {
                        interestStackMap.remove(ccyPairCategoryName);
                        if (interestStackMap.isEmpty()) {
                            // Drops the pair once its last cached stack is gone, so recalculate
                            // will create a fresh inner map if the pair is subscribed again.
                            rungsByCategoryNameByCcyPair.remove(ccyPair);
                        }
                    }
                }
            }
        }
    }

    public synchronized void subscriptionRemoved(CcyPair ccyPair, String ccyPairCategoryName) {
        log.info("Removing subscription: ccyPair= " + ccyPair + ", ccyPairCategoryName=" +
                    ccyPairCategoryName);
        decrementSubscriptionsCountByCcyPair(ccyPair, ccyPairCategoryName);
    }

    /**
     * Clears the subscription counts and the per-currency pair cache along with the stacks.
     * Nothing is recalculated until subscriptions are added again.
     */
    public synchronized void reset() {
        rungsByCategoryNameByCcyPair.clear();
        subscriptionsCountByCategoryNameByCcyPair.clear();
        ccyPairsArrayByCcy.clear();
    }

    /**
     * A cached stack is returned as the same object that recalculate may later flag untradeable.
     * Otherwise a fresh stack is built for the pair, invalid, with no rungs and empty ids,
     * timestamped with the current time.
     */
    public synchronized InterestStack getInterestRungs(CcyPair ccyPair, String ccyPairCategoryName) {
        Map interestStackMap =
                    (Map)rungsByCategoryNameByCcyPair.get(ccyPair);
        if (interestStackMap != null && interestStackMap.containsKey(ccyPairCategoryName)) {
            return (InterestStack)interestStackMap.get(ccyPairCategoryName);
        } else {
            // Return an empty, invalid stack
            final InterestStack iStack = new InterestStack();
            iStack.setCcyPair(ccyPair);
            iStack.setInterestApiRungs(new InterestApiRung[0]);
            iStack.setValid(false);
            iStack.setBasePositionId("");
            iStack.setQuotedPositionId("");
            iStack.setShadeId("");
            iStack.setSpotRateId("");
            iStack.setCalculatedTimestamp(System.currentTimeMillis());
            return iStack;
        }
    }

    /**
     * The configuration argument is ignored. Both collaborators are resolved from the registry by
     * name, and spotRateUpdated and getCcyPairsContainingCcy depend on them being set.
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        rateComponentsRepository = (RateComponentsRepository)Registry.getInstance().
                    lookup("RateComponentsRepository");
        decimalPricingSwitcher = (DecimalPricingSwitcher) Registry.getInstance().
                    lookup("DecimalPricingSwitcher");
    }


    /*
     * Calculate interest rungs based on provided rate components
     */
    private InterestStack calculateInterestRungs(RateComponents rateComponents,
                                                            CcyPair ccyPair, String ccyPairCategoryName) {

        // The same wrapper is passed in all five cache positions, so every lookup the pricer makes
        // is answered from this one RateComponents snapshot.
        final RateComponentsWrapper rateComponentsWrapper = new RateComponentsWrapper(rateComponents);

        // Set up the pricer
        final InterestPricer pricer =  new InterestPricer(
            rateComponentsWrapper,
            rateComponentsWrapper,
            rateComponentsWrapper,
            rateComponentsWrapper,
            rateComponentsWrapper,
            new DampedSpotRateCalculator(),
            new HashMap());

        // Calculate the interest rungs
        final InterestRung[] interestRungs =
            pricer.priceInterestRungs(ccyPair.getCode(), ccyPairCategoryName, ccyPairCategoryName, ccyPairCategoryName);

        // Each priced rung is wrapped one-to-one in the same order and marked as not interpolated.
        final InterestApiRung[] interestApiRungs = new InterestApiRung[interestRungs.length];
        for (int i = 0; i < interestApiRungs.length; ++i) {
            interestApiRungs[i] = new InterestApiRung();
            interestApiRungs[i].setInterestRung(interestRungs[i]);
            interestApiRungs[i].setInterpolated(false);
        }

        // Create interest stack and populate it
        final InterestStack interestStack = new InterestStack();
        interestStack.setInterestApiRungs(interestApiRungs);
        interestStack.snapshotRateComponentsData(rateComponents);
        interestStack.setCalculatedTimestamp(System.currentTimeMillis());

        return interestStack;
    }

    /**
     * Not synchronized. It reads the ConcurrentHashMap directly and is true while the pair has at
     * least one category with a positive count.
     */
    public boolean hasSubscriptionsForCcyPair(CcyPair ccyPair) {
        return subscriptionsCountByCategoryNameByCcyPair.containsKey(ccyPair);
    }

    /**
     * Recalculates every subscribed pair the repository knows about. This class keeps no suspended
     * state of its own, and resumePricing runs the same steps.
     */
    public synchronized void suspendPricing() {
        final RateComponentsRepository repository =
                    (RateComponentsRepository)Registry.getInstance().lookup("RateComponentsRepository");
        final CcyPair[] ccyPairArr = repository.getCcyPairs();
        recalculate(ccyPairArr);
    }

    /**
     * Same steps as suspendPricing: a full recalculation of all subscribed pairs from the current
     * rate components.
     */
    public synchronized void resumePricing() {
        final RateComponentsRepository repository =
                    (RateComponentsRepository)Registry.getInstance().lookup("RateComponentsRepository");
        final CcyPair[] ccyPairArr = repository.getCcyPairs();
        recalculate(ccyPairArr);
    }
}
