/* Stand-in for the trading platform's heartbeat decoder. Wire form: byte 0 is the product
   (0 = FX, 1 = TPLUS, 2 = APITA), then one byte per flag of the configured pattern, non-zero = on. */
package com.db.tradingplus.common.heartbeat;

import com.db.tradingplus.common.enum_.ProductType;
import java.util.HashSet;
import java.util.Set;

public class ProductHeartbeatConverter {
    private static final ProductType[] PRODUCTS = {ProductType.FX, ProductType.TPLUS, ProductType.APITA};

    private ProductHeartbeatConverter() {
    }

    public static ProductHeartbeat convert(byte[] data, HeartbeatFlagType[] flagPattern) {
        if (data.length < 1 + flagPattern.length) {
            throw new IllegalArgumentException("Heartbeat of " + data.length + " bytes, expected "
                    + (1 + flagPattern.length));
        }
        int product = data[0];
        if (product < 0 || product >= PRODUCTS.length) {
            throw new IllegalArgumentException("Unknown heartbeat product code " + product);
        }
        Set setFlags = new HashSet();
        for (int i = 0; i < flagPattern.length; i++) {
            if (data[1 + i] != 0) {
                setFlags.add(flagPattern[i]);
            }
        }
        return new ProductHeartbeat(PRODUCTS[product], setFlags);
    }
}
