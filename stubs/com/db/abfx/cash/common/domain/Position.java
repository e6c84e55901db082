/* Stand-in for the trading platform's position in one currency: the ARM position plus the unique id of the update. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.reflex.messages.config.ArmPosition;

public class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArmPosition position;
    private String uniqueId;

    public ArmPosition getPosition() {
        return position;
    }

    public void setPosition(ArmPosition position) {
        this.position = position;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String toString() {
        return "Position[" + uniqueId + " " + position + "]";
    }
}
