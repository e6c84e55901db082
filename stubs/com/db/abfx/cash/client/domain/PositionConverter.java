/* Stand-in for the trading platform's position converter: copies a transfer object into the domain object. */
package com.db.abfx.cash.client.domain;

import com.db.abfx.cash.common.domain.Position;

public class PositionConverter {

    public static Position convertPositionTO(PositionTO to) {
        Position position = new Position();
        position.setPosition(to.position);
        position.setUniqueId(to.uniqueId);
        return position;
    }
}
