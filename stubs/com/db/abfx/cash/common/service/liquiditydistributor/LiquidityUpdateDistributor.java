/* Stand-in for the platform's liquidity update distributor: listeners per client and pair, called by the liquidity usage services when usage changes. */
package com.db.abfx.cash.common.service.liquiditydistributor;

import java.util.ArrayList;
import java.util.List;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class LiquidityUpdateDistributor {

    /** Elements: Object[] {ClientPK, CcyPair, LiquidityUpdateListener}. */
    private final List registrations = new ArrayList();

    public synchronized void addLiquidityUpdateListener(ClientPK clientPK, CcyPair ccyPair, LiquidityUpdateListener listener) {
        registrations.add(new Object[] {clientPK, ccyPair, listener});
    }

    public synchronized void removeLiquidityUpdateListener(ClientPK clientPK, CcyPair ccyPair, LiquidityUpdateListener listener) {
        for (int i = 0; i < registrations.size(); i++) {
            Object[] r = (Object[]) registrations.get(i);
            if (r[2] == listener && r[1].equals(ccyPair) && r[0].equals(clientPK)) {
                registrations.remove(i);
                return;
            }
        }
    }

    /** Calls, outside the lock, every listener of the client and pair. */
    public void liquidityUpdated(ClientPK clientPK, CcyPair ccyPair) {
        List targets = new ArrayList();
        synchronized (this) {
            for (int i = 0; i < registrations.size(); i++) {
                Object[] r = (Object[]) registrations.get(i);
                if (r[1].equals(ccyPair) && r[0].equals(clientPK)) {
                    targets.add(r[2]);
                }
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            ((LiquidityUpdateListener) targets.get(i)).liquidityUpdated(clientPK, ccyPair);
        }
    }
}
