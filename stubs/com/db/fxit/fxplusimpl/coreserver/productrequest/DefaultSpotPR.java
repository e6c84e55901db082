/* Stand-in for the trading platform's spot product request: holds the request id, pair, side, dealt side and amount. */
package com.db.fxit.fxplusimpl.coreserver.productrequest;

import com.db.abfx.cash.client.domain.LiquidityTO;
import com.db.fxplus.coreserver.productrequest.SpotPR;

import java.io.Serializable;

public class DefaultSpotPR implements SpotPR, Serializable {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String ccyPair;
    private final char buySell;
    private final char leftRight;
    private final double amount;
    private LiquidityTO liquidityTO;

    /** buySell is 'B', 'S' or 'T' (two-way); leftRight is 'L' when the amount is in the base currency, else 'R'. */
    public DefaultSpotPR(String uid, String ccyPair, char buySell, char leftRight, double amount) {
        this.uid = uid;
        this.ccyPair = ccyPair;
        this.buySell = buySell;
        this.leftRight = leftRight;
        this.amount = amount;
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public double getAmount() {
        return amount;
    }

    public char getLeftRight() {
        return leftRight;
    }

    public synchronized void setLiquidityTO(LiquidityTO liquidityTO) {
        this.liquidityTO = liquidityTO;
    }

    public synchronized String toString() {
        return "SpotPR[uid=" + uid + ", pair=" + ccyPair + ", buySell=" + buySell + ", leftRight=" + leftRight
                + ", amount=" + amount + ", liquidity=" + liquidityTO + "]";
    }
}
