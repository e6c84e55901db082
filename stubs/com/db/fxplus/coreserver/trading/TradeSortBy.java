/* Stand-in for the trading platform's trade blotter sort order: an ordered list of sort fields. */
package com.db.fxplus.coreserver.trading;

import java.io.Serializable;

public interface TradeSortBy extends Serializable {

    /** Appends a sort field (a blotter column code) with its direction. */
    void addOrderBy(byte field, boolean ascending);
}
