/* Stand-in for the trading platform's name of a remote object; equal when the names are equal. */
package com.db.tradingplus.common.comms.callwrapper;

import java.io.Serializable;

public class RemoteReference implements Serializable {
    private final String name;

    public RemoteReference(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public boolean equals(Object o) {
        return o instanceof RemoteReference && name.equals(((RemoteReference) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
