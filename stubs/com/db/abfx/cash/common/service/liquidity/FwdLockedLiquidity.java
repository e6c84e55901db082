/* Stand-in for the platform's forward liquidity locked by one batch of forward legs: the list of (client, amount, currency, pair, side, tenor) entries added. */
package com.db.abfx.cash.common.service.liquidity;

import java.util.ArrayList;
import java.util.List;

public class FwdLockedLiquidity {

    /** Elements: Object[] {clientId, Double amount, tradingCcyCode, ccyPairCode, buySellName, tenorMnemonic}. */
    private final List entries = new ArrayList();

    public synchronized void add(String clientId, double amount, String tradingCcyCode, String ccyPairCode,
            String buySellName, String tenorMnemonic) {
        entries.add(new Object[] {clientId, new Double(amount), tradingCcyCode, ccyPairCode, buySellName, tenorMnemonic});
    }

    public synchronized String toString() {
        StringBuffer text = new StringBuffer("FwdLockedLiquidity[");
        for (int i = 0; i < entries.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(java.util.Arrays.asList((Object[]) entries.get(i)));
        }
        return text.append(']').toString();
    }
}
