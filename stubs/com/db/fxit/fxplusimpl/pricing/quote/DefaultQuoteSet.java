/* Stand-in for the trading platform's quote set implementation: an immutable holder of one quote set update. */
package com.db.fxit.fxplusimpl.pricing.quote;

import com.db.fxplus.pricing.MaturityDate;
import com.db.fxplus.pricing.quote.FwdQuote;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.fxplus.pricing.quote.SpotQuote;

public class DefaultQuoteSet implements QuoteSet {

    private static final long serialVersionUID = 1L;

    private static final long MILLIS_PER_DAY = 86400000L;

    private final String id;
    private final String ccyPair;
    private final String streamId;
    private final QuoteType quoteType;
    private final boolean rfs;
    private final boolean cancellation;
    private final boolean termination;
    private final CancelReason cancelReason;
    private final long timeReceived;
    private final SpotQuote spot;
    private final FwdQuote[] fwds;
    private final FwdQuote[] nearFwds;

    /**
     * fwds are the outright (or swap far) quotes and nearFwds the swap near quotes; null arrays
     * count as empty. A null cancelReason means NULL_REASON.
     */
    public DefaultQuoteSet(String id, String ccyPair, String streamId, QuoteType quoteType,
            boolean rfs, boolean cancellation, boolean termination, CancelReason cancelReason,
            long timeReceived, SpotQuote spot, FwdQuote[] fwds, FwdQuote[] nearFwds) {
        this.id = id;
        this.ccyPair = ccyPair;
        this.streamId = streamId;
        this.quoteType = quoteType;
        this.rfs = rfs;
        this.cancellation = cancellation;
        this.termination = termination;
        this.cancelReason = cancelReason == null ? NULL_REASON : cancelReason;
        this.timeReceived = timeReceived;
        this.spot = spot;
        this.fwds = fwds == null ? new FwdQuote[0] : (FwdQuote[]) fwds.clone();
        this.nearFwds = nearFwds == null ? new FwdQuote[0] : (FwdQuote[]) nearFwds.clone();
    }

    /**
     * A copy flagged as a cancellation, with the same id, time received and quotes, so readers can
     * tell its points are no longer live.
     */
    public QuoteSet createCancelationClone() {
        return new DefaultQuoteSet(id, ccyPair, streamId, quoteType, rfs, true, termination,
                cancelReason, timeReceived, spot, fwds, nearFwds);
    }

    public String getId() {
        return id;
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public String getStreamId() {
        return streamId;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public QuoteType getQuoteType() {
        return quoteType;
    }

    public boolean isRFS() {
        return rfs;
    }

    public boolean isTermination() {
        return termination;
    }

    public boolean isCancellation() {
        return cancellation;
    }

    public CancelReason getCancelReason() {
        return cancelReason;
    }

    public SpotQuote getSpot() {
        return spot;
    }

    public FwdQuote[] listFwds() {
        return (FwdQuote[]) fwds.clone();
    }

    public FwdQuote getFwdByTenor(String tenorId) {
        return byTenor(fwds, tenorId);
    }

    public FwdQuote getFwdByMaturityDate(long time) {
        return byMaturity(fwds, time);
    }

    public FwdQuote getNearFwdByTenor(String tenorId) {
        return byTenor(nearFwds, tenorId);
    }

    public FwdQuote getNearFwdByMaturityDate(long time) {
        return byMaturity(nearFwds, time);
    }

    public MaturityDate getMaturityDateFromTenorId(String tenorId) {
        FwdQuote quote = byTenor(fwds, tenorId);
        return quote == null ? null : quote.getPointsLeg().getMaturityDate();
    }

    private static FwdQuote byTenor(FwdQuote[] quotes, String tenorId) {
        if (tenorId == null) {
            return null;
        }
        for (int i = 0; i < quotes.length; i++) {
            if (quotes[i].getPointsLeg() != null && tenorId.equals(quotes[i].getPointsLeg().getTenorId())) {
                return quotes[i];
            }
        }
        return null;
    }

    private static FwdQuote byMaturity(FwdQuote[] quotes, long time) {
        long day = Math.floorDiv(time, MILLIS_PER_DAY);
        for (int i = 0; i < quotes.length; i++) {
            if (quotes[i].getPointsLeg() != null && quotes[i].getPointsLeg().getMaturityDate() != null
                    && Math.floorDiv(quotes[i].getPointsLeg().getMaturityDate().getTime(), MILLIS_PER_DAY) == day) {
                return quotes[i];
            }
        }
        return null;
    }

    public String toString() {
        return "QuoteSet[id=" + id + ", pair=" + ccyPair + ", stream=" + streamId + ", type=" + quoteType
                + ", rfs=" + rfs + ", cancellation=" + cancellation + ", termination=" + termination
                + ", reason=" + cancelReason + ", received=" + timeReceived + ", spot=" + spot
                + ", fwds=" + fwds.length + ", nearFwds=" + nearFwds.length + "]";
    }
}
