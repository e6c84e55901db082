/*
 * Stands in for the interest stack repository with no stacks at all: lookups return null and every
 * event callback does nothing.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;

import ratesapi.fx.interestapi.services.intereststack.InterestStackRepository;

/**
 * Mock interest stack repository that provides no stacks.
 * 
 */
public class InterestStackRepositoryMock implements InterestStackRepository{


    /**
     * Always returns null, whatever the pair or stack type, so callers must treat null as "no
     * stack".
     */
    public InterestStack getInterestRungs(CcyPair ccyPair, String interestStackType) {
        return null;
    }

    /**
     * These notifications leave no state behind, so calling them in any order or not at all
     * changes nothing.
     */
    public void spotRateUpdated(CcyPair ccyPair) {

    }

    public void configUpdated(CcyPair ccyPair) {
       
    }

    public void positionUpdated(Ccy pairCcy) {

    }

    public void reset() {
       
    }

    public void resumePricing() {
    }

    public void suspendPricing() {
    }

    public void subscriptionAdded(CcyPair ccyPair, String interestStackStrategy) {
       

    }

    public void subscriptionRemoved(CcyPair ccyPair, String interestStackStrategy) {
        // Nothing to be done here
    }

 
}
