/* Stand-in for the trading platform's outright product request: holds the request id, pair, side, dealt side and one forward leg. */
package com.db.fxit.fxplusimpl.coreserver.productrequest;

import com.db.abfx.cash.client.domain.LiquidityTO;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.coreserver.productrequest.OutrightPR;
import com.db.fxplus.coreserver.productrequest.PRLeg;
import com.db.fxplus.exception.ExceptionType;
import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;

public class DefaultOutrightPR implements OutrightPR, Serializable {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String ccyPair;
    private final char buySell;
    private final char leftRight;
    private final PRLeg fwdPRLeg;
    private LiquidityTO liquidityTO;

    /**
     * The leg is dated by exactly one of maturityDate and tenorId; giving both or neither is
     * refused with key "fxapi.tenorInvalid".
     */
    public DefaultOutrightPR(String uid, String ccyPair, char buySell, char leftRight, double amount,
            MaturityDate maturityDate, String tenorId) throws FormattedException {
        if ((maturityDate == null) == (tenorId == null)) {
            throw new FormattedException(ExceptionType.BUSINESS_NORMAL,
                    "Outright leg for " + ccyPair + " needs either a maturity date or a tenor",
                    "fxapi.tenorInvalid", new String[] { String.valueOf(tenorId) });
        }
        this.uid = uid;
        this.ccyPair = ccyPair;
        this.buySell = buySell;
        this.leftRight = leftRight;
        this.fwdPRLeg = new PRLeg(amount, maturityDate, tenorId);
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public PRLeg getFwdPRLeg() {
        return fwdPRLeg;
    }

    public char getLeftRight() {
        return leftRight;
    }

    public synchronized void setLiquidityTO(LiquidityTO liquidityTO) {
        this.liquidityTO = liquidityTO;
    }

    public synchronized String toString() {
        return "OutrightPR[uid=" + uid + ", pair=" + ccyPair + ", buySell=" + buySell + ", leftRight=" + leftRight
                + ", leg=" + fwdPRLeg + ", liquidity=" + liquidityTO + "]";
    }
}
