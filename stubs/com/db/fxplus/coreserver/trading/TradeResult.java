/* Stand-in for the trading platform's synchronous trade result: a booked trade (or SSP legs) or the booking rejection. */
package com.db.fxplus.coreserver.trading;

import com.db.fxplus.entitylite.TradeLite;

import java.io.Serializable;

public class TradeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TradeLite trade;

    private final TradeResult[] sspLegs;

    private final BookingException bookingException;

    /** A booked trade. */
    public TradeResult(TradeLite trade) {
        this(trade, null, null);
    }

    /** A booked SSP trade: one result per leg, in leg order. */
    public TradeResult(TradeResult[] sspLegs) {
        this(null, sspLegs, null);
    }

    /** A refused trade. */
    public TradeResult(BookingException bookingException) {
        this(null, null, bookingException);
    }

    private TradeResult(TradeLite trade, TradeResult[] sspLegs, BookingException bookingException) {
        this.trade = trade;
        this.sspLegs = sspLegs;
        this.bookingException = bookingException;
    }

    public boolean isTradeBooked() {
        return bookingException == null;
    }

    public boolean isSsp() {
        return sspLegs != null;
    }

    /** The booked trade; null for a refused or an SSP result (see getSspLegs). */
    public TradeLite getTrade() {
        return trade;
    }

    public TradeResult[] getSspLegs() {
        return sspLegs;
    }

    /** Non-null exactly when the trade was not booked. */
    public BookingException getBookingException() {
        return bookingException;
    }

    public String toString() {
        if (!isTradeBooked()) {
            return "TradeResult[rejected: " + bookingException + "]";
        }
        return isSsp() ? "TradeResult[booked SSP, legs=" + java.util.Arrays.asList(sspLegs) + "]"
                : "TradeResult[booked " + trade + "]";
    }
}
