/* Stand-in for the trading platform's spot liquidity category key: opaque here (the project only passes it on). */
package com.db.tradingplus.common.domain.pk;

import java.io.Serializable;

public class SpotLiquidityCategoryPK implements Serializable {

    private static final long serialVersionUID = 1L;
}
