/* Stand-in for the trading platform's swap product request: holds the request id, pair, side, dealt side and near and far legs. */
package com.db.fxit.fxplusimpl.coreserver.productrequest;

import com.db.abfx.cash.client.domain.LiquidityTO;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.coreserver.productrequest.PRLeg;
import com.db.fxplus.coreserver.productrequest.SwapPR;
import com.db.fxplus.exception.ExceptionType;
import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;

public class DefaultSwapPR implements SwapPR, Serializable {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String ccyPair;
    private final char buySell;
    private final char leftRight;
    private final PRLeg nearPRLeg;
    private final PRLeg farPRLeg;
    private LiquidityTO liquidityTO;

    /**
     * Each leg is dated by exactly one of its maturity date and tenor id; giving both or neither
     * is refused with key "fxapi.tenorInvalid".
     */
    public DefaultSwapPR(String uid, String ccyPair, char buySell, char leftRight, double nearAmount,
            double farAmount, MaturityDate nearMaturityDate, String nearTenorId,
            MaturityDate farMaturityDate, String farTenorId) throws FormattedException {
        checkLeg(ccyPair, "near", nearMaturityDate, nearTenorId);
        checkLeg(ccyPair, "far", farMaturityDate, farTenorId);
        this.uid = uid;
        this.ccyPair = ccyPair;
        this.buySell = buySell;
        this.leftRight = leftRight;
        this.nearPRLeg = new PRLeg(nearAmount, nearMaturityDate, nearTenorId);
        this.farPRLeg = new PRLeg(farAmount, farMaturityDate, farTenorId);
    }

    private static void checkLeg(String ccyPair, String which, MaturityDate maturityDate, String tenorId)
            throws FormattedException {
        if ((maturityDate == null) == (tenorId == null)) {
            throw new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "Swap " + which + " leg for " + ccyPair + " needs either a maturity date or a tenor",
                    "fxapi.tenorInvalid", new String[] { String.valueOf(tenorId) });
        }
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public PRLeg getNearPRLeg() {
        return nearPRLeg;
    }

    public PRLeg getFarPRLeg() {
        return farPRLeg;
    }

    public char getLeftRight() {
        return leftRight;
    }

    public synchronized void setLiquidityTO(LiquidityTO liquidityTO) {
        this.liquidityTO = liquidityTO;
    }

    public synchronized String toString() {
        return "SwapPR[uid=" + uid + ", pair=" + ccyPair + ", buySell=" + buySell + ", leftRight=" + leftRight
                + ", near=" + nearPRLeg + ", far=" + farPRLeg + ", liquidity=" + liquidityTO + "]";
    }
}
