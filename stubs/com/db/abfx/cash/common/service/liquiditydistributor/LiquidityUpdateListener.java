/* Stand-in for the platform's liquidity update callback: told when a client's used liquidity in a pair changed. */
package com.db.abfx.cash.common.service.liquiditydistributor;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public interface LiquidityUpdateListener {

    void liquidityUpdated(ClientPK clientPK, CcyPair ccyPair);
}
