/* Stand-in for the trading platform's price stack: a client's laddered spot prices (amounts and prices per side) from decimal pricing. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;

public class PriceStack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CcyPair ccyPair;
    private final String stackId;
    private final FinDate spotDate;
    private final int displayDecimals;
    private final double rounding;
    private final boolean tradable;
    private final double[] bidAmounts;
    private final double[] bidPrices;
    private final double[] askAmounts;
    private final double[] askPrices;
    private final long receivedTimeStamp;

    /** Amounts are in base currency, one per rung, with the price of the same rung at the same index. */
    public PriceStack(CcyPair ccyPair, String stackId, FinDate spotDate, int displayDecimals, double rounding,
            boolean tradable, double[] bidAmounts, double[] bidPrices, double[] askAmounts, double[] askPrices,
            long receivedTimeStamp) {
        this.ccyPair = ccyPair;
        this.stackId = stackId;
        this.spotDate = spotDate;
        this.displayDecimals = displayDecimals;
        this.rounding = rounding;
        this.tradable = tradable;
        this.bidAmounts = bidAmounts;
        this.bidPrices = bidPrices;
        this.askAmounts = askAmounts;
        this.askPrices = askPrices;
        this.receivedTimeStamp = receivedTimeStamp;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public String getStackId() {
        return stackId;
    }

    public FinDate getSpotDate() {
        return spotDate;
    }

    public int getDisplayDecimals() {
        return displayDecimals;
    }

    public double getRounding() {
        return rounding;
    }

    public boolean isTradable() {
        return tradable;
    }

    public double[] getBidAmounts() {
        return bidAmounts;
    }

    public double[] getBidPrices() {
        return bidPrices;
    }

    public double[] getAskAmounts() {
        return askAmounts;
    }

    public double[] getAskPrices() {
        return askPrices;
    }

    public long getReceivedTimeStamp() {
        return receivedTimeStamp;
    }
}
