/* Stand-in for the Reflex interest config cache: interest pair configs per (category, pair) and ccy limit configs per (limits name, ccy). */
package com.db.reflex.interestapi;

import com.db.reflex.messages.interestapi.InterestCcyLimitsConfig;
import com.db.reflex.messages.interestapi.InterestCcyPairConfig;
import com.db.reflex.messages.interestapi.InterestConfigCarrierListener;

public interface InterestConfigCache {

    InterestCcyPairConfig getCcyPairConfig(String ccyPairCategoryName, String ccyPairCode);

    InterestCcyLimitsConfig getCcyLimitsConfig(String ladderLimitsName, String ccyCode);

    void setInterestAPIMessageListener(InterestConfigCarrierListener listener);
}
