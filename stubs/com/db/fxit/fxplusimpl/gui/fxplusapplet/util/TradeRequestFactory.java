/* Stand-in for the trading platform's trade request factory: building server trade requests needs the server's request implementation. */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.util;

import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.fxplus.util.ValidationException;

import java.text.ParseException;

public class TradeRequestFactory {

    private TradeRequestFactory() {
    }

    public static TradeRequest createSpotTradeRequest(String tradeSourceCode, String stubId, double spotRate,
            String ccyPair, char buySell, char leftRight, double amount, String userId, String clientId,
            String tradeType, boolean intervention) {
        throw new UnsupportedOperationException("TradeRequestFactory.createSpotTradeRequest");
    }

    /** tenor is a mnemonic or "UD1:" followed by a dd-MMM-yyyy date. */
    public static TradeRequest createOutrightTradeRequest(String tradeSourceCode, String stubId, double spotRate,
            String ccyPair, char buySell, char leftRight, double amount, String fwdId, String tenor,
            Object valueDate, double rate, String userId, String clientId, String tradeType,
            boolean intervention, Object options) throws ParseException, ValidationException {
        throw new UnsupportedOperationException("TradeRequestFactory.createOutrightTradeRequest");
    }

    /** Tenors are mnemonics or "UD1:" followed by a dd-MMM-yyyy date. */
    public static TradeRequest createSwapTradeRequest(String tradeSourceCode, String stubId, double spotRate,
            String ccyPair, char buySell, char leftRight, double amount, String fwdId, String nearTenor,
            Object nearValueDate, double nearRate, String farTenor, Object farValueDate, double farRate,
            double farAmount, String userId, String clientId, String tradeType, boolean intervention)
            throws ParseException, ValidationException {
        throw new UnsupportedOperationException("TradeRequestFactory.createSwapTradeRequest");
    }
}
