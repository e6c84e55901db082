/* Stand-in for the platform's batch spot liquidity locks: per subscription id, the spot liquidity last priced with. */
package com.db.abfx.cash.common.service.liquidity;

import java.util.HashMap;
import java.util.Map;

import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;

public class BatchSpotLockedLiquidity {

    private final Map liquidityById = new HashMap();

    public synchronized void update(SpotLiquidity liquidity, String subscriptionId) {
        liquidityById.put(subscriptionId, liquidity);
    }
}
