/* Stand-in for the trading platform's interest config of a pair in a client category: the Reflex dealer to book with and the Reflex pair config. */
package com.db.abfx.cash.common.domain.interestapi;

import java.io.Serializable;

import com.db.reflex.messages.interestapi.InterestCcyPairConfig;

public class CcyPairInterestConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String reflexDealer;
    private final InterestCcyPairConfig ccyPairConfig;

    public CcyPairInterestConfig(String reflexDealer, InterestCcyPairConfig ccyPairConfig) {
        this.reflexDealer = reflexDealer;
        this.ccyPairConfig = ccyPairConfig;
    }

    public String getReflexDealer() {
        return reflexDealer;
    }

    public InterestCcyPairConfig getCcyPairConfig() {
        return ccyPairConfig;
    }
}
