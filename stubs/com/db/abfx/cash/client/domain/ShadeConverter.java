/* Stand-in for the trading platform's shade converter: copies a transfer object into the domain object. */
package com.db.abfx.cash.client.domain;

import com.db.abfx.cash.common.domain.Shade;

public class ShadeConverter {

    public static Shade convertShadeTO(ShadeTO to) {
        Shade shade = new Shade(to.ccyPair, to.armShade, to.valid, to.uniqueId);
        shade.setMarketMove(to.getMarketMove());
        return shade;
    }
}
