/* Stand-in for the trading platform's server command:
   one-way affirmation (or acknowledgement) of a booked trade.
   Holds the request values that a (stand-in) server reads. */
package com.db.abfx.cash.client.command;

import java.io.Serializable;

public class TradeAffirmationCommand implements Serializable {
    private long tradeId;
    private int clientBookingTime;
    private boolean acknowledged;

    public TradeAffirmationCommand(long tradeId) {
        this.tradeId = tradeId;
    }

    public long getTradeId() { return tradeId; }
    public int getClientBookingTime() { return clientBookingTime; }
    public void setClientBookingTime(int clientBookingTime) { this.clientBookingTime = clientBookingTime; }
    public boolean isAcknowledged() { return acknowledged; }
    public void setAcknowledged(boolean acknowledged) { this.acknowledged = acknowledged; }
}
