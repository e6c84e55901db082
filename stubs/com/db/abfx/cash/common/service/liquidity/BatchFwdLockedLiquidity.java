/* Stand-in for the platform's batch forward liquidity locks: per subscription id, the forward liquidity last priced with and the batch lock it shares. */
package com.db.abfx.cash.common.service.liquidity;

import java.util.HashMap;
import java.util.Map;

import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;

public class BatchFwdLockedLiquidity {

    private final Map liquidityById = new HashMap();
    private final Map lockById = new HashMap();

    public synchronized void update(FwdLiquidity liquidity, String subscriptionId) {
        liquidityById.put(subscriptionId, liquidity);
    }

    public synchronized void lockLiquidity(String subscriptionId, FwdLockedLiquidity lockedLiquidity) {
        lockById.put(subscriptionId, lockedLiquidity);
    }

    /** Forgets the subscription's lock and liquidity. */
    public synchronized void unLockLiquidity(String subscriptionId) {
        lockById.remove(subscriptionId);
        liquidityById.remove(subscriptionId);
    }
}
