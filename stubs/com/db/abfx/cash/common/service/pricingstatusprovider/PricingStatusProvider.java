/* Stand-in for the platform's pricing status provider: pricing is enabled while every source that reported says so. */
package com.db.abfx.cash.common.service.pricingstatusprovider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PricingStatusProvider {

    private final Map enabledBySource = new HashMap();

    public synchronized void setPricingEnabled(PricingStatusSource source, boolean enabled) {
        enabledBySource.put(source, Boolean.valueOf(enabled));
    }

    /** True when no source has reported yet. */
    public synchronized boolean isPricingEnabled() {
        for (Iterator it = enabledBySource.values().iterator(); it.hasNext();) {
            if (!((Boolean) it.next()).booleanValue()) {
                return false;
            }
        }
        return true;
    }
}
