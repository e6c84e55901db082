/* Stand-in for the trading platform's order operation status: whether an operation on an order succeeded, with its message and the order. */
package com.db.fxplus.orders;

import com.db.fxplus.orders.lite.OrderLite;
import com.db.tradingplus.common.localisation.ResourceData;

import java.io.Serializable;

public class OrderOperationStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean valid;

    private final ResourceData resourceData;

    private final OrderLite order;

    public OrderOperationStatus(boolean valid, ResourceData resourceData, OrderLite order) {
        this.valid = valid;
        this.resourceData = resourceData;
        this.order = order;
    }

    public boolean isValid() {
        return valid;
    }

    public ResourceData getResourceData() {
        return resourceData;
    }

    /** The order as it stands after the operation; may be null. */
    public OrderLite getOrder() {
        return order;
    }

    public String toString() {
        return "OrderOperationStatus[valid=" + valid + ", " + resourceData + ", order=" + order + "]";
    }
}
