/* Stand-in for the trading platform's spot trader spread of a client: which ladder of a pair's price config the client is priced on. */
package com.db.abfx.cash.common.domain.spread;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.db.tradingplus.common.domain.CcyPair;

public class SpotTraderSpread implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String defaultLadderName;
    private final Map ladderNamesByPairCode;

    /**
     * @param ladderNamesByPairCode pair code to ladder name, for pairs that do not use the default
     */
    public SpotTraderSpread(String defaultLadderName, Map ladderNamesByPairCode) {
        this.defaultLadderName = defaultLadderName;
        this.ladderNamesByPairCode = new HashMap(ladderNamesByPairCode);
    }

    public String getLadderName(CcyPair ccyPair) {
        String name = (String) ladderNamesByPairCode.get(ccyPair.getCode());
        return name != null ? name : defaultLadderName;
    }
}
