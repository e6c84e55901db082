/* Stand-in for the trading platform's candidate queue: the order legs of one pair ranked around the mid rate. */
package com.db.fxplus.orders.candidatequeue;

import com.db.fxplus.orders.lite.OrderLegLite;

import java.io.Serializable;
import java.util.Vector;

public interface CandidateQueueLite extends Serializable {

    void addOrderLeg(OrderLegLite leg);

    void removeOrderLeg(OrderLegLite leg);

    /** CandidateQueueLeg elements with a target above the mid rate, nearest first. */
    Vector getAbove();

    /** CandidateQueueLeg elements with a target at or below the mid rate, nearest first. */
    Vector getBelow();

    OrderLegLite[] getAllAvailableLegs();

    String getCcyPair();

    double getMidRate();

    void setMidRate(double midRate);

    int getStatus();

    /** Marks the queue's current content as published. */
    void publishedChanges();
}
