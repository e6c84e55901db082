/* Stand-in for the trading platform's submit-RFS responder: told whether an RFS request was accepted. */
package com.db.fxplus.gui.fxplusapplet.guiserverclient;

import com.db.fxplus.pricing.ratereceiver.RateRequestResult;

public interface RespondToSubmitRFS {

    void respondSubmitRFSSuccess(RateRequestResult result, String requestId, String streamId);

    void respondSubmitRFSFail(Throwable error, String requestId, String streamId);
}
