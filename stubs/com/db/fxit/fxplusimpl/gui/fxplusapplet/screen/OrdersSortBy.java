/*
 * Stand-in for the trading platform's order sort order: keeps sort criteria, compares order legs
 * by them locally and gives them as the SQL ordering of the server's order leg table (one row per
 * leg with its order's fields; the stand-in server's standin.OrderDesk).
 */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.screen;

import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.fxplus.orders.lite.OrderLite;

import java.util.Comparator;
import java.util.Vector;

public class OrdersSortBy {

    /** Field codes: 0 order id, 1 target rate, 2 pair, 3 buy/sell, 4 watched by, 5 amount, 6 status, 7 accepted by, 8 customer id, 9 originator id. */
    private final Vector fieldVec = new Vector();

    /** Boolean ascending flags, at the same index as fieldVec. */
    private final Vector ascVec = new Vector();

    public synchronized void addSortCriteria(boolean ascending, int field) {
        if (field < 0 || field > 9) {
            throw new IllegalArgumentException("Unknown sort field " + field);
        }
        fieldVec.add(Integer.valueOf(field));
        ascVec.add(Boolean.valueOf(ascending));
    }

    public Vector getFieldVec() {
        return fieldVec;
    }

    public Vector getAscVec() {
        return ascVec;
    }

    /** The order leg table's column of each field code. */
    private static final String[] COLUMNS = {"order_id", "target_rate", "ccy_pair", "buy_sell", "watched_by", "amount",
        "order_status", "accepted_by", "client_id", "originator_id"};

    /** The criteria in order as "column ASC|DESC, ..." (nulls sort first, as in the comparator); "" when none. */
    public synchronized String getFilterAsSQLOrderByClause() {
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < fieldVec.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(COLUMNS[((Integer) fieldVec.get(i)).intValue()]);
            sql.append(((Boolean) ascVec.get(i)).booleanValue() ? " ASC" : " DESC");
        }
        return sql.toString();
    }

    /** Compares OrderLegLite objects by the criteria in order; nulls sort first. */
    public Comparator getComparator() {
        final int[] fields;
        final boolean[] ascending;
        synchronized (this) {
            fields = new int[fieldVec.size()];
            ascending = new boolean[fields.length];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = ((Integer) fieldVec.get(i)).intValue();
                ascending[i] = ((Boolean) ascVec.get(i)).booleanValue();
            }
        }
        return new Comparator() {
            public int compare(Object a, Object b) {
                for (int i = 0; i < fields.length; i++) {
                    int c = compareValues(key((OrderLegLite) a, fields[i]), key((OrderLegLite) b, fields[i]));
                    if (c != 0) {
                        return ascending[i] ? c : -c;
                    }
                }
                return 0;
            }
        };
    }

    private static int compareValues(Comparable a, Comparable b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    private static Comparable key(OrderLegLite leg, int field) {
        OrderLite order = leg.getParentOrder();
        switch (field) {
        case 0:
            return leg.getParentOrderId();
        case 1:
            return Double.valueOf(leg.getTargetRate());
        case 2:
            return leg.getCcyPair();
        case 3:
            return Character.valueOf(leg.getBuySell());
        case 4:
            return leg.getWatchedBy();
        case 5:
            return Double.valueOf(leg.getAmount());
        case 6:
            return order == null ? null : Integer.valueOf(order.getOrderStatus());
        case 7:
            return order == null ? null : order.getAcceptedBy();
        case 8:
            return order == null ? null : order.getClientId();
        default:
            return order == null ? null : order.getOriginatorId();
        }
    }
}
