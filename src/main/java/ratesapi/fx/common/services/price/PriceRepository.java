package ratesapi.fx.common.services.price;

import com.db.abfx.cash.common.domain.PriceStack;
import com.db.tradingplus.common.domain.CcyPair;

/**
 * Price stacks are looked up and added per client key, so one currency pair may hold different
 * stacks for different clients.
 */
public interface PriceRepository {

    /**
     * Find the latest price stacks of an FX rate.
     * @param ccyPair currency pair of the rate.
     * @return the latest price stack if found, otherwise <code>null</code>.
     *
     */
    PriceStack findLatestPriceStack(CcyPair ccyPair, String cpClientPk);

    /**
     * Add a price stack into repository.
     * @param priceStack price stack to be added
     */
    void addPriceStack(PriceStack priceStack, String cpClientPk);
}
