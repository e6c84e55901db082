/* Stand-in for the trading platform's outright product request: one forward leg. */
package com.db.fxplus.coreserver.productrequest;

public interface OutrightPR extends PR {

    PRLeg getFwdPRLeg();
}
