/* Stand-in for the trading platform's currency pair: a value type over its 6-letter code (base ccy + quoted ccy). */
package com.db.tradingplus.common.domain;

import java.io.Serializable;

public final class CcyPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final Ccy baseCcy;
    private final Ccy quotedCcy;

    private CcyPair(String code) {
        this.code = code;
        this.baseCcy = Ccy.createCcy(code.substring(0, 3));
        this.quotedCcy = Ccy.createCcy(code.substring(3));
    }

    public static CcyPair createCcyPair(String code) {
        if (code == null || code.length() != 6) {
            throw new IllegalArgumentException("Ccy pair code must have 6 letters: " + code);
        }
        return new CcyPair(code);
    }

    public String getCode() {
        return code;
    }

    public Ccy getBaseCcy() {
        return baseCcy;
    }

    public Ccy getQuotedCcy() {
        return quotedCcy;
    }

    public boolean containsCcy(Ccy ccy) {
        return baseCcy.equals(ccy) || quotedCcy.equals(ccy);
    }

    public boolean equals(Object o) {
        return o instanceof CcyPair && ((CcyPair) o).code.equals(code);
    }

    public int hashCode() {
        return code.hashCode();
    }

    public String toString() {
        return code;
    }
}
