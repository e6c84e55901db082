/* Stand-in for the trading platform's interest config of a client: the pair category the client is priced in, per pair. */
package com.db.abfx.cash.common.domain.interestapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.db.tradingplus.common.domain.CcyPair;

public class ClientInterestConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String defaultCategory;
    private final Map categoriesByPairCode;

    /**
     * @param categoriesByPairCode pair code to category name, for pairs not in the default category
     */
    public ClientInterestConfig(String defaultCategory, Map categoriesByPairCode) {
        this.defaultCategory = defaultCategory;
        this.categoriesByPairCode = new HashMap(categoriesByPairCode);
    }

    public String getCcyPairCategory(CcyPair ccyPair) {
        String category = (String) categoriesByPairCode.get(ccyPair.getCode());
        return category != null ? category : defaultCategory;
    }
}
