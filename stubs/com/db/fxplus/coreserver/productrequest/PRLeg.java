/* Stand-in for the trading platform's product request leg: an amount dated either by a maturity date or by a tenor id. */
package com.db.fxplus.coreserver.productrequest;

import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;

public class PRLeg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double amount;

    private final MaturityDate maturityDate;

    private final String tenorId;

    /** Exactly one of maturityDate and tenorId is non-null. */
    public PRLeg(double amount, MaturityDate maturityDate, String tenorId) {
        if ((maturityDate == null) == (tenorId == null)) {
            throw new IllegalArgumentException("A leg needs either a maturity date or a tenor id");
        }
        this.amount = amount;
        this.maturityDate = maturityDate;
        this.tenorId = tenorId;
    }

    public double getAmount() {
        return amount;
    }

    /** Null when the leg is dated by a maturity date. */
    public String getTenorId() {
        return tenorId;
    }

    /** Null when the leg is dated by a tenor id. */
    public MaturityDate getMaturityDate() {
        return maturityDate;
    }

    public String toString() {
        return "PRLeg[amount=" + amount + ", " + (tenorId != null ? "tenor=" + tenorId : "maturity=" + maturityDate) + "]";
    }
}
