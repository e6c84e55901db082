/* Stand-in for the trading platform's product heartbeat: the product that sent it and which of its
   flags are set (value object). */
package com.db.tradingplus.common.heartbeat;

import com.db.tradingplus.common.enum_.ProductType;
import java.util.Set;

public class ProductHeartbeat {
    private final ProductType productType;
    private final Set setFlags;

    /** setFlags holds the HeartbeatFlagTypes that are on. */
    public ProductHeartbeat(ProductType productType, Set setFlags) {
        this.productType = productType;
        this.setFlags = setFlags;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean getFlag(HeartbeatFlagType flag) {
        return setFlags.contains(flag);
    }

    public boolean equals(Object o) {
        if (!(o instanceof ProductHeartbeat)) {
            return false;
        }
        ProductHeartbeat other = (ProductHeartbeat) o;
        return productType == other.productType && setFlags.equals(other.setFlags);
    }

    public int hashCode() {
        return System.identityHashCode(productType) * 31 + setFlags.hashCode();
    }

    public String toString() {
        return "ProductHeartbeat[" + productType + ", flags on " + setFlags + "]";
    }
}
