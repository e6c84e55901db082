/* Stand-in for the trading platform's candidate queue entry: an order leg and whether the market is within its target. */
package com.db.fxplus.orders.candidatequeue;

import com.db.fxplus.orders.lite.OrderLegLite;

import java.io.Serializable;

public interface CandidateQueueLeg extends Serializable {

    OrderLegLite getOrderLeg();

    boolean isWithinTarget();
}
