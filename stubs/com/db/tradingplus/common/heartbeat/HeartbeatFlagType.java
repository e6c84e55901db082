/* Stand-in for the trading platform's heartbeat flag kinds (typesafe enum, compared with ==). */
package com.db.tradingplus.common.heartbeat;

import java.util.HashMap;
import java.util.Map;

public final class HeartbeatFlagType {
    private static final Map byName = new HashMap();

    public static final HeartbeatFlagType SERVER_STARTUP = new HeartbeatFlagType("SERVER_STARTUP");
    public static final HeartbeatFlagType SERVER_SHUTDOWN = new HeartbeatFlagType("SERVER_SHUTDOWN");
    public static final HeartbeatFlagType PRICING_ENABLED = new HeartbeatFlagType("PRICING_ENABLED");

    private final String name;

    private HeartbeatFlagType(String name) {
        this.name = name;
        byName.put(name, this);
    }

    /** The constant of that name; IllegalArgumentException for an unknown name. */
    public static HeartbeatFlagType valueOf(String name) {
        HeartbeatFlagType type = (HeartbeatFlagType) byName.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown heartbeat flag type: " + name);
        }
        return type;
    }

    public String toString() {
        return name;
    }
}
