/* Stand-in for the trading platform's asynchronous trade result message: the trade, whether it was booked, the client's request time and, for a rejection, the server's booking exception. */
package com.db.abfx.cash.common.domain.trade;

import java.io.Serializable;

import com.db.fxplus.coreserver.trading.BookingException;

public class TradeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Trade trade;
    private final long clientTradeRequestedTimestamp;
    private final BookingException bookingException;

    /**
     * @param trade never null, also for a rejection (it names pair, product and reference)
     * @param bookingException why the trade was refused; null when it was booked
     */
    public TradeResult(Trade trade, long clientTradeRequestedTimestamp, BookingException bookingException) {
        this.trade = trade;
        this.clientTradeRequestedTimestamp = clientTradeRequestedTimestamp;
        this.bookingException = bookingException;
    }

    public Trade getTrade() {
        return trade;
    }

    public boolean isTraded() {
        return bookingException == null;
    }

    public long getClientTradeRequestedTimestamp() {
        return clientTradeRequestedTimestamp;
    }

    public BookingException getBookingException() {
        return bookingException;
    }

    public String toString() {
        return "TradeResult[" + (isTraded() ? "traded" : "rejected " + bookingException) + " requestedAt="
                + clientTradeRequestedTimestamp + " " + trade + "]";
    }
}
