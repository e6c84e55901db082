/*
 * Declares a store of interest stacks per currency pair and category. Spot, config, position,
 * subscription, reset and pricing-state events drive recalculation, and getInterestRungs reads the
 * latest stack for one pair and category.
 */
package ratesapi.fx.interestapi.services.intereststack;

import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;

public interface InterestStackRepository {

    public void spotRateUpdated(CcyPair ccyPair);
    public void configUpdated(CcyPair ccyPair);
    public void positionUpdated(Ccy ccy);
    public void subscriptionAdded(CcyPair ccyPair, String ccyPairCategoryName);
    public void subscriptionRemoved(CcyPair ccyPair, String ccyPairCategoryName);
    public void reset();

    public InterestStack getInterestRungs(CcyPair ccyPair, String ccyPairCategoryName);
    public void suspendPricing();
    public void resumePricing();
}
