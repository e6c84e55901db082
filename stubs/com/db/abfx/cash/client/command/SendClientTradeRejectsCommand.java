/* Stand-in for the trading platform's server command:
   report of trades the client rejected locally.
   Holds the request values that a (stand-in) server reads. */
package com.db.abfx.cash.client.command;

import java.io.Serializable;

public class SendClientTradeRejectsCommand implements Serializable {
    private int rejectsCount;
    private String[] rejectDetails;

    public int getRejectsCount() { return rejectsCount; }
    public void setRejectsCount(int rejectsCount) { this.rejectsCount = rejectsCount; }
    public String[] getRejectDetails() { return rejectDetails; }
    public void setRejectDetails(String[] rejectDetails) { this.rejectDetails = rejectDetails; }
}
