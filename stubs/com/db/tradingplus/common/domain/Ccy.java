/* Stand-in for the trading platform's currency: a value type keyed by its code, one shared instance per code. */
package com.db.tradingplus.common.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Ccy implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map byCode = new HashMap();

    public static final Ccy FXI = createCcy("FXI");

    private final String code;

    private Ccy(String code) {
        this.code = code;
    }

    public static Ccy createCcy(String code) {
        if (code == null) throw new IllegalArgumentException("Ccy code can not be null");
        synchronized (byCode) {
            Ccy ccy = (Ccy) byCode.get(code);
            if (ccy == null) {
                ccy = new Ccy(code);
                byCode.put(code, ccy);
            }
            return ccy;
        }
    }

    public String getCode() {
        return code;
    }

    public boolean equals(Object o) {
        return o instanceof Ccy && ((Ccy) o).code.equals(code);
    }

    public int hashCode() {
        return code.hashCode();
    }

    public String toString() {
        return code;
    }
}
