/* Stand-in for the trading platform's asynchronous trade result message: the trade, whether it was booked, the client's request time and, for a rejection, the server's error; readable as an API trade result. */
package com.db.abfx.cash.common.domain.trade;

import java.io.Serializable;

import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.exception.ExceptionType;

import ratesapi.fx.common.FailedTradeResult;
import ratesapi.fx.common.SuccessfulTradeResult;

public class TradeResult implements ratesapi.fx.TradeResult, Serializable {

    private static final long serialVersionUID = 1L;

    private final Trade trade;
    private final boolean traded;
    private final long clientTradeRequestedTimestamp;
    private final FormattedException error;
    /** The API view: a successful result of the trade, or a failed one carrying the error. */
    private transient ratesapi.fx.TradeResult view;

    /**
     * @param trade never null, also for a rejection (it names pair, product and reference)
     * @param error why a rejected trade was refused; null for a booked one
     */
    public TradeResult(Trade trade, boolean traded, long clientTradeRequestedTimestamp, FormattedException error) {
        this.trade = trade;
        this.traded = traded;
        this.clientTradeRequestedTimestamp = clientTradeRequestedTimestamp;
        this.error = error;
    }

    public Trade getTrade() {
        return trade;
    }

    public boolean isTraded() {
        return traded;
    }

    public long getClientTradeRequestedTimestamp() {
        return clientTradeRequestedTimestamp;
    }

    private synchronized ratesapi.fx.TradeResult view() {
        if (view == null) {
            if (traded) {
                view = new SuccessfulTradeResult(trade);
            } else {
                FormattedException e = error != null ? error
                        : new FormattedException(ExceptionType.BUSINESS_NORMAL, "Trade rejected", "SYSTEM ERROR", new String[0]);
                view = new FailedTradeResult(2, trade.getCcyPair().getCode(), trade.getProduct(), e, trade.getClientReference());
            }
        }
        return view;
    }

    public String getCurrencyPair() { return view().getCurrencyPair(); }
    public boolean isSpot() { return view().isSpot(); }
    public boolean isOutright() { return view().isOutright(); }
    public boolean isSwap() { return view().isSwap(); }
    public int getStatus() { return view().getStatus(); }
    public String getErrorMessage() { return view().getErrorMessage(); }
    public String getErrorCode() { return view().getErrorCode(); }
    public String[] getErrorParameters() { return view().getErrorParameters(); }
    public String getTradeId() { return view().getTradeId(); }
    public String getClientReference() { return view().getClientReference(); }
    public String getTradeDateTime() { return view().getTradeDateTime(); }
    public String getDealerUserId() { return view().getDealerUserId(); }
    public String getClientName() { return view().getClientName(); }
    public String getClientId() { return view().getClientId(); }
    public String getCounterpartyName() { return view().getCounterpartyName(); }
    public String getBuySell() { return view().getBuySell(); }
    public double getNearLeftAmount() { return view().getNearLeftAmount(); }
    public double getNearRightAmount() { return view().getNearRightAmount(); }
    public double getNearRate() { return view().getNearRate(); }
    public String getNearValueDate() { return view().getNearValueDate(); }
    public double getFarLeftAmount() { return view().getFarLeftAmount(); }
    public double getFarRightAmount() { return view().getFarRightAmount(); }
    public double getFarRate() { return view().getFarRate(); }
    public String getFarValueDate() { return view().getFarValueDate(); }
    public double getForwardPoints() { return view().getForwardPoints(); }
    public double getSwapPoints() { return view().getSwapPoints(); }
    public void acknowledge() { view().acknowledge(); }

    public String toString() {
        return "TradeResult[" + (traded ? "traded" : "rejected" + (error != null ? " " + error.getKey() + ": " + error.getMessage() : ""))
                + " requestedAt=" + clientTradeRequestedTimestamp + " " + trade + "]";
    }
}
