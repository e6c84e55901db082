/* Stand-in for the platform's forward pricer; pricing forward legs from server rate components is not supported here. */
package com.db.abfx.cash.common.service.fwdpricer;

import com.db.abfx.cash.common.domain.Price;

public class FwdPricer {

    public void price(Price price) {
        throw new UnsupportedOperationException("FwdPricer.price");
    }
}
