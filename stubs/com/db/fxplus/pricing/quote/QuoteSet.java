/* Stand-in for the trading platform's quote set: one update of spot and forward quotes for a pair or an RFS stream. */
package com.db.fxplus.pricing.quote;

import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public interface QuoteSet extends Serializable {

    /** The reason of a quote set that was not cancelled or terminated. */
    CancelReason NULL_REASON = new CancelReason("No reason");

    String getId();

    /** The 6-letter pair code; may be null. */
    String getCcyPair();

    String getStreamId();

    long getTimeReceived();

    QuoteType getQuoteType();

    boolean isRFS();

    /** The stream has ended; no further quotes follow. */
    boolean isTermination();

    /** The quotes are withdrawn, but the stream stays open. */
    boolean isCancellation();

    CancelReason getCancelReason();

    SpotQuote getSpot();

    /** The forward quotes of the set (far legs for a swap); never null. */
    FwdQuote[] listFwds();

    /** The forward quote whose points leg has this tenor id, or null. */
    FwdQuote getFwdByTenor(String tenorId);

    /** The forward quote whose points leg matures on the day of this time, or null. */
    FwdQuote getFwdByMaturityDate(long time);

    /** As getFwdByTenor, over the near legs of a swap. */
    FwdQuote getNearFwdByTenor(String tenorId);

    /** As getFwdByMaturityDate, over the near legs of a swap. */
    FwdQuote getNearFwdByMaturityDate(long time);

    /** The maturity date of the forward quote with this tenor id, or null. */
    MaturityDate getMaturityDateFromTenorId(String tenorId);

    /** Kind of a quote set: spot or forward. Canonical instances. */
    final class QuoteType implements Serializable {

        private static final long serialVersionUID = 1L;

        private static final Map byName = new HashMap();

        public static final QuoteType SPOT = new QuoteType("SPOT");

        public static final QuoteType FORWARD = new QuoteType("FORWARD");

        private final String name;

        private QuoteType(String name) {
            this.name = name;
            byName.put(name, this);
        }

        public static QuoteType valueOf(String name) {
            QuoteType type = (QuoteType) byName.get(name);
            if (type == null) {
                throw new IllegalArgumentException("Unknown quote type " + name);
            }
            return type;
        }

        public boolean isSpot() {
            return this == SPOT;
        }

        private Object readResolve() {
            return valueOf(name);
        }

        public String toString() {
            return name;
        }
    }

    /** Why a quote set was cancelled or terminated; equal when the messages are equal. */
    final class CancelReason implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String message;

        public CancelReason(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean equals(Object other) {
            if (!(other instanceof CancelReason)) {
                return false;
            }
            String m = ((CancelReason) other).message;
            return message == null ? m == null : message.equals(m);
        }

        public int hashCode() {
            return message == null ? 0 : message.hashCode();
        }

        public String toString() {
            return message;
        }
    }
}
