/* Stand-in for the trading platform's shade transfer object, as the server sends it in a price components snapshot. */
package com.db.abfx.cash.client.domain;

import java.io.Serializable;

import com.db.reflex.messages.config.ArmShade;
import com.db.tradingplus.common.domain.CcyPair;

public class ShadeTO implements Serializable {

    private static final long serialVersionUID = 1L;

    final CcyPair ccyPair;
    final ArmShade armShade;
    final boolean valid;
    final String uniqueId;
    private final int marketMove;

    public ShadeTO(CcyPair ccyPair, ArmShade armShade, boolean valid, String uniqueId, int marketMove) {
        this.ccyPair = ccyPair;
        this.armShade = armShade;
        this.valid = valid;
        this.uniqueId = uniqueId;
        this.marketMove = marketMove;
    }

    public int getMarketMove() {
        return marketMove;
    }
}
