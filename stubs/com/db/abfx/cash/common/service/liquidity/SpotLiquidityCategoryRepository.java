/* Stand-in for the platform's spot liquidity category repository; categories are server data, so the lookup is not supported here. */
package com.db.abfx.cash.common.service.liquidity;

import com.db.tradingplus.common.domain.pk.SpotLiquidityCategoryPK;

public class SpotLiquidityCategoryRepository {

    /** The caller ignores the result; the category type is never named in the project. */
    public Object findSpotLiquidityCategoryByPK(SpotLiquidityCategoryPK pk) {
        throw new UnsupportedOperationException("SpotLiquidityCategoryRepository.findSpotLiquidityCategoryByPK");
    }
}
