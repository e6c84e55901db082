/* Stand-in for the platform's EFP charger; charging EFP prices belongs to server-fed pricing, not supported here. */
package com.db.abfx.cash.common.service.efp;

import com.db.abfx.cash.common.domain.Price;

public class EfpCharger {

    public void applyEfpCharges(Price price) {
        throw new UnsupportedOperationException("EfpCharger.applyEfpCharges");
    }
}
