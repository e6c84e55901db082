/* Stand-in for the trading platform's for-benefit-of booking instruction: carried opaquely with a trade request. */
package com.db.abfx.cash.common.domain.trade;

import java.io.Serializable;

public class FboInstruction implements Serializable {

    private static final long serialVersionUID = 1L;
}
