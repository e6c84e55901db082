/* Stand-in for the trading platform's multiple-order update message: a batch of changed orders. */
package com.db.fxplus.orders.lite;

import java.io.Serializable;
import java.util.Vector;

public class MultipleOrderLiteUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Vector orderLites;

    /** orderLites holds OrderLite elements. */
    public MultipleOrderLiteUpdate(Vector orderLites) {
        this.orderLites = orderLites == null ? new Vector() : orderLites;
    }

    public Vector getOrderLites() {
        return orderLites;
    }

    public String toString() {
        return "MultipleOrderLiteUpdate" + orderLites;
    }
}
