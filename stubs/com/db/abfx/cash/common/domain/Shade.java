/* Stand-in for the trading platform's shade of a pair: the ARM shade (odd pip), market move, validity and a unique id "prefix:counter". */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.reflex.messages.config.ArmShade;
import com.db.tradingplus.common.domain.CcyPair;

public class Shade implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CcyPair ccyPair;
    private final ArmShade armShade;
    private final boolean valid;
    private final String uniqueId;
    private int marketMove;
    private long receivedByClientTimestamp;

    public Shade(CcyPair ccyPair, ArmShade armShade, boolean valid, String uniqueId) {
        this.ccyPair = ccyPair;
        this.armShade = armShade;
        this.valid = valid;
        this.uniqueId = uniqueId;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public ArmShade getArmShade() {
        return armShade;
    }

    public boolean isValid() {
        return valid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public int getMarketMove() {
        return marketMove;
    }

    public void setMarketMove(int marketMove) {
        this.marketMove = marketMove;
    }

    public void setReceivedByClientTimestamp(long timestamp) {
        this.receivedByClientTimestamp = timestamp;
    }

    public String toString() {
        return "Shade[" + ccyPair + " " + uniqueId + (valid ? " " : " invalid ") + armShade + " move=" + marketMove + "]";
    }
}
