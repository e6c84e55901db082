/* Stand-in for the platform's spot liquidity category repository. A category is known here only by its key (its limits are the SpotLiquidityCalculator's configuration), so the key stands for the category. */
package com.db.abfx.cash.common.service.liquidity;

import com.db.tradingplus.common.domain.pk.SpotLiquidityCategoryPK;

public class SpotLiquidityCategoryRepository {

    /** The caller ignores the result; the category type is never named in the project. */
    public Object findSpotLiquidityCategoryByPK(SpotLiquidityCategoryPK pk) {
        return pk;
    }
}
