/* Stand-in for the trading platform's trade blotter sort order: keeps the sort fields in the order they were added. */
package com.db.fxit.fxplusimpl.coreserver.trading;

import com.db.fxplus.coreserver.trading.TradeSortBy;

import java.util.ArrayList;
import java.util.List;

public class DefaultTradeSortBy implements TradeSortBy {

    private static final long serialVersionUID = 1L;

    /** Sort field codes (Byte) and, at the same index, their directions (Boolean). */
    private final List fields = new ArrayList();

    private final List ascending = new ArrayList();

    public synchronized void addOrderBy(byte field, boolean ascending) {
        this.fields.add(Byte.valueOf(field));
        this.ascending.add(Boolean.valueOf(ascending));
    }

    /** For the stand-in server: how many sort fields, and each one's code and direction. */
    public synchronized int getFieldCount() {
        return fields.size();
    }

    public synchronized byte getField(int i) {
        return ((Byte) fields.get(i)).byteValue();
    }

    public synchronized boolean isAscending(int i) {
        return ((Boolean) ascending.get(i)).booleanValue();
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer("TradeSortBy[");
        for (int i = 0; i < fields.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(fields.get(i))
                    .append(((Boolean) ascending.get(i)).booleanValue() ? " asc" : " desc");
        }
        return sb.append(']').toString();
    }
}
