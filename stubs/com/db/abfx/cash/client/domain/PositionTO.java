/* Stand-in for the trading platform's position transfer object, as the server sends it in a price components snapshot. */
package com.db.abfx.cash.client.domain;

import java.io.Serializable;

import com.db.reflex.messages.config.ArmPosition;

public class PositionTO implements Serializable {

    private static final long serialVersionUID = 1L;

    final ArmPosition position;
    final String uniqueId;

    public PositionTO(ArmPosition position, String uniqueId) {
        this.position = position;
        this.uniqueId = uniqueId;
    }
}
