/* Stand-in for the trading platform's swap product request: a near and a far leg. */
package com.db.fxplus.coreserver.productrequest;

public interface SwapPR extends PR {

    PRLeg getNearPRLeg();

    PRLeg getFarPRLeg();
}
