/* Stand-in for the trading platform's exception severity: a typesafe enum with canonical instances. */
package com.db.fxplus.exception;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ExceptionType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map byName = new HashMap();

    /** A business rejection that needs no action (e.g. an invalid amount or a stale quote). */
    public static final ExceptionType BUSINESS_NORMAL = new ExceptionType("BUSINESS_NORMAL");

    /** A failure whose outcome is unknown and which someone has to look at. */
    public static final ExceptionType BUSINESS_REQUIRES_ATTENTION = new ExceptionType("BUSINESS_REQUIRES_ATTENTION");

    private final String name;

    private ExceptionType(String name) {
        this.name = name;
        byName.put(name, this);
    }

    public static ExceptionType valueOf(String name) {
        ExceptionType type = (ExceptionType) byName.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown exception type " + name);
        }
        return type;
    }

    /** Keeps instances canonical across serialisation, so == still works. */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(name);
    }

    public String toString() {
        return name;
    }
}
