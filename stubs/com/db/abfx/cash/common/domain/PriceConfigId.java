/* Stand-in for the trading platform's price config id: a pair and the change id of its current Reflex config. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.tradingplus.common.domain.CcyPair;

public class PriceConfigId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CcyPair ccyPair;
    private final long reflexCcyConfigChangeId;

    public PriceConfigId(CcyPair ccyPair, long reflexCcyConfigChangeId) {
        this.ccyPair = ccyPair;
        this.reflexCcyConfigChangeId = reflexCcyConfigChangeId;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public long getReflexCcyConfigChangeId() {
        return reflexCcyConfigChangeId;
    }
}
