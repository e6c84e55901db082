/* Stand-in for the trading platform's trade request factory: builds the spot, outright and swap requests (with their product requests) that the client sends to book a trade. The rates travel in the price set on the request. */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.util;

import com.db.abfx.cash.common.domain.Product;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultOutrightPR;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSpotPR;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSwapPR;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultProductTraded;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultRequest;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxit.fxplusimpl.pricing.DefaultMaturityDate;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.fxplus.pricing.MaturityDate;
import com.db.fxplus.util.ValidationException;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;

import java.text.ParseException;

public class TradeRequestFactory {

    private static final String DATE_TENOR = "UD1:";

    private static int requests;

    private TradeRequestFactory() {
    }

    public static TradeRequest createSpotTradeRequest(String tradeSourceCode, String stubId, double spotRate,
            String ccyPair, char buySell, char leftRight, double amount, String userId, String clientId,
            String tradeType, boolean intervention) {
        String ref = nextRef(userId);
        return request(new DefaultSpotPR(ref, ccyPair, buySell, leftRight, amount), Product.SPOT, ccyPair, buySell, ref);
    }

    /** tenor is a mnemonic or "UD1:" followed by a dd-MMM-yyyy date. */
    public static TradeRequest createOutrightTradeRequest(String tradeSourceCode, String stubId, double spotRate,
            String ccyPair, char buySell, char leftRight, double amount, String fwdId, String tenor,
            Object valueDate, double rate, String userId, String clientId, String tradeType,
            boolean intervention, Object options) throws ParseException, ValidationException {
        String ref = nextRef(userId);
        try {
            PR pr = new DefaultOutrightPR(ref, ccyPair, buySell, leftRight, amount, maturity(tenor), tenorId(tenor));
            return request(pr, Product.OUTRIGHT, ccyPair, buySell, ref);
        } catch (FormattedException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    /** Tenors are mnemonics or "UD1:" followed by a dd-MMM-yyyy date. */
    public static TradeRequest createSwapTradeRequest(String tradeSourceCode, String stubId, double spotRate,
            String ccyPair, char buySell, char leftRight, double amount, String fwdId, String nearTenor,
            Object nearValueDate, double nearRate, String farTenor, Object farValueDate, double farRate,
            double farAmount, String userId, String clientId, String tradeType, boolean intervention)
            throws ParseException, ValidationException {
        String ref = nextRef(userId);
        try {
            PR pr = new DefaultSwapPR(ref, ccyPair, buySell, leftRight, amount, farAmount, maturity(nearTenor),
                    tenorId(nearTenor), maturity(farTenor), tenorId(farTenor));
            return request(pr, Product.SWAP, ccyPair, buySell, ref);
        } catch (FormattedException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    /** 'B' deals on the ASK, 'S' on the BID, 'T' (two-way) on no single side. */
    private static TradeRequest request(PR pr, Product product, String ccyPair, char buySell, String ref) {
        MarketSide side = buySell == 'B' ? MarketSide.ASK : buySell == 'S' ? MarketSide.BID : null;
        return new DefaultRequest(new DefaultProductTraded(pr), product, CcyPair.createCcyPair(ccyPair), side, ref);
    }

    /** A request reference of the user, unique in this process. */
    private static synchronized String nextRef(String userId) {
        return userId + "-" + (++requests);
    }

    private static MaturityDate maturity(String tenor) throws ParseException {
        return tenor.startsWith(DATE_TENOR) ? new DefaultMaturityDate(tenor.substring(DATE_TENOR.length()), DefaultMaturityDate.DF) : null;
    }

    private static String tenorId(String tenor) {
        return tenor.startsWith(DATE_TENOR) ? null : tenor;
    }
}
