/* Stand-in for the platform's rate components repository: price configs per pair plus the latest base spot rates, damped rates, shades and positions, and the pricing-suspended state. */
package com.db.abfx.cash.common.service.quote;

import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.domain.DampedSpotRate;
import com.db.abfx.cash.common.domain.Position;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.Shade;
import com.db.tradingplus.common.domain.CcyPair;

public interface RateComponentsRepository {

    /** A snapshot for the pair and, for a cross, its configured USD legs. */
    RateComponents getCurrentRateComponents(CcyPair ccyPair);

    /** The configured crosses priced from this USD pair; empty for any other pair. */
    CcyPair[] getDependentCcyPairs(CcyPair ccyPair);

    /** Pairs that have a price config. */
    CcyPair[] getCcyPairs();

    boolean hasPriceConfig(CcyPair ccyPair);

    /** @throws IllegalArgumentException when the pair has no price config */
    PriceConfig getPriceConfig(CcyPair ccyPair);

    void putPriceConfig(PriceConfig priceConfig);

    void putBaseSpotRate(BaseSpotRate baseSpotRate);

    void putDampedSpotRate(DampedSpotRate dampedSpotRate);

    void putShade(Shade shade);

    /** Keyed by the position's currency. */
    void putPosition(Position position);

    /** Drops rates, damped rates, shades and positions; price configs stay. */
    void clearVolatileRateComponets();

    boolean isPricingSuspended();

    void suspendPricing();

    void resumePricing();
}
