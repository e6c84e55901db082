/* Stand-in for the trading platform's typesafe-enum base: named, numbered instances registered in a per-type Vector. */
package com.db.tradingplus.common.util.enum_;

import java.io.Serializable;
import java.util.Vector;

public class Enum implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int ordinal;

    protected Enum(Vector values, String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
        values.add(this);
    }

    public static Enum get(Vector values, String name) {
        for (int i = 0; i < values.size(); i++) {
            Enum e = (Enum) values.get(i);
            if (e.name.equals(name)) return e;
        }
        throw new IllegalArgumentException("No enum constant named " + name);
    }

    public static Enum get(Vector values, int ordinal) {
        for (int i = 0; i < values.size(); i++) {
            Enum e = (Enum) values.get(i);
            if (e.ordinal == ordinal) return e;
        }
        throw new IllegalArgumentException("No enum constant with ordinal " + ordinal);
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
