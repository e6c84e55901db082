/* Stand-in for the trading platform's spot product request. */
package com.db.fxplus.coreserver.productrequest;

public interface SpotPR extends PR {
}
