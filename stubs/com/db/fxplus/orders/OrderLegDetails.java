/* Stand-in for the trading platform's order leg entry details: pair, amount, sides, leg type and target rate. */
package com.db.fxplus.orders;

import java.io.Serializable;

public interface OrderLegDetails extends Serializable {

    String getCcyPair();

    double getAmount();

    /** 'L' when the amount is in the base currency, 'R' when in the quoted currency. */
    char getAmountSide();

    /** 'B' or 'S'. */
    char getBuySell();

    /** 'S' stop loss, 'T' take profit, 'C' call, 'O' one-touch stop loss. */
    char getLegType();

    double getTargetRate();

    /** Null when the leg is complete, otherwise a description of the first problem. */
    String validate();
}
