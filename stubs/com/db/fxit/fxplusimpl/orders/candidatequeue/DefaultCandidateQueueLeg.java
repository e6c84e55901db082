/* Stand-in for the trading platform's candidate queue entry: holds an order leg and its within-target flag. */
package com.db.fxit.fxplusimpl.orders.candidatequeue;

import com.db.fxplus.orders.candidatequeue.CandidateQueueLeg;
import com.db.fxplus.orders.lite.OrderLegLite;

public class DefaultCandidateQueueLeg implements CandidateQueueLeg {

    private static final long serialVersionUID = 1L;

    private final OrderLegLite orderLeg;

    private final boolean withinTarget;

    public DefaultCandidateQueueLeg(OrderLegLite orderLeg, boolean withinTarget) {
        this.orderLeg = orderLeg;
        this.withinTarget = withinTarget;
    }

    public OrderLegLite getOrderLeg() {
        return orderLeg;
    }

    public boolean isWithinTarget() {
        return withinTarget;
    }

    /** Entries are equal when they hold equal order legs. */
    public boolean equals(Object other) {
        return other instanceof CandidateQueueLeg && orderLeg.equals(((CandidateQueueLeg) other).getOrderLeg());
    }

    public int hashCode() {
        return orderLeg.hashCode();
    }

    public String toString() {
        return "CandidateQueueLeg[" + orderLeg + (withinTarget ? ", within target" : "") + "]";
    }
}
