/* Stand-in for the trading platform's server command:
   credit check of a client for a request-for-stream price request.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.fxplus.coreserver.productrequest.PR;
import java.io.Serializable;

public class CheckRfsCreditCommand implements Serializable {
    private String requesterClientId;
    private String requesterUserId;
    private PR priceRequest;
    private boolean creditCheckPassed;

    public String getRequesterClientId() { return requesterClientId; }
    public void setRequesterClientId(String requesterClientId) { this.requesterClientId = requesterClientId; }
    public String getRequesterUserId() { return requesterUserId; }
    public void setRequesterUserId(String requesterUserId) { this.requesterUserId = requesterUserId; }
    public PR getPriceRequest() { return priceRequest; }
    public void setPriceRequest(PR priceRequest) { this.priceRequest = priceRequest; }

    // reply, filled in by the server
    public boolean isCreditCheckPassed() { return creditCheckPassed; }
    public void setCreditCheckPassed(boolean creditCheckPassed) { this.creditCheckPassed = creditCheckPassed; }
}
