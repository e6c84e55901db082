/* Stand-in for the trading platform's rate request result: the stream an accepted RFS request is quoted on. */
package com.db.fxplus.pricing.ratereceiver;

import java.io.Serializable;

public class RateRequestResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String streamId;

    public RateRequestResult(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }

    public String toString() {
        return "RateRequestResult[stream=" + streamId + "]";
    }
}
