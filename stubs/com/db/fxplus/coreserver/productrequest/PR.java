/* Stand-in for the trading platform's product request: what a client asks to be quoted (pair, side, amounts, tenors). */
package com.db.fxplus.coreserver.productrequest;

import com.db.abfx.cash.client.domain.LiquidityTO;

public interface PR {

    /** The 6-letter pair code. */
    String getCcyPair();

    void setLiquidityTO(LiquidityTO liquidityTO);
}
