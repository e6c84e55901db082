/* Stand-in for the trading platform's candidate queue: keeps a pair's order legs and ranks them around the mid rate. */
package com.db.fxit.fxplusimpl.orders.candidatequeue;

import com.db.fxplus.orders.candidatequeue.CandidateQueueLite;
import com.db.fxplus.orders.lite.OrderLegLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class DefaultCandidateQueueLite implements CandidateQueueLite {

    private static final long serialVersionUID = 1L;

    private final String ccyPair;
    private final int matchType;
    private final int status;
    private final String ownerId;
    private final List legs = new ArrayList();
    private double midRate = Double.NaN;
    private boolean changed;

    public DefaultCandidateQueueLite(String ccyPair, int matchType, int status, String ownerId) {
        this.ccyPair = ccyPair;
        this.matchType = matchType;
        this.status = status;
        this.ownerId = ownerId;
    }

    /** Adds the leg, replacing an equal one already queued. */
    public synchronized void addOrderLeg(OrderLegLite leg) {
        legs.remove(leg);
        legs.add(leg);
        changed = true;
    }

    public synchronized void removeOrderLeg(OrderLegLite leg) {
        changed |= legs.remove(leg);
    }

    /** Legs whose target is above the mid rate, nearest first; empty while no mid rate is set. */
    public synchronized Vector getAbove() {
        return rank(true);
    }

    /** Legs whose target is at or below the mid rate, nearest first; empty while no mid rate is set. */
    public synchronized Vector getBelow() {
        return rank(false);
    }

    /**
     * A leg is within target when its target is no more than one tick (10^-tickSize of the leg) away
     * from the mid rate.
     */
    private Vector rank(final boolean above) {
        List side = new ArrayList();
        if (!Double.isNaN(midRate)) {
            for (int i = 0; i < legs.size(); i++) {
                OrderLegLite leg = (OrderLegLite) legs.get(i);
                if ((leg.getTargetRate() > midRate) == above) {
                    side.add(leg);
                }
            }
        }
        Collections.sort(side, new Comparator() {
            public int compare(Object a, Object b) {
                double ta = ((OrderLegLite) a).getTargetRate();
                double tb = ((OrderLegLite) b).getTargetRate();
                return above ? Double.compare(ta, tb) : Double.compare(tb, ta);
            }
        });
        Vector result = new Vector();
        for (int i = 0; i < side.size(); i++) {
            OrderLegLite leg = (OrderLegLite) side.get(i);
            double tick = Math.pow(10, -leg.getTickSize());
            boolean within = Math.abs(leg.getTargetRate() - midRate) <= tick * (1 + 1e-9);
            result.add(new DefaultCandidateQueueLeg(leg, within));
        }
        return result;
    }

    public synchronized OrderLegLite[] getAllAvailableLegs() {
        return (OrderLegLite[]) legs.toArray(new OrderLegLite[legs.size()]);
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public synchronized double getMidRate() {
        return midRate;
    }

    public synchronized void setMidRate(double midRate) {
        if (Double.compare(this.midRate, midRate) != 0) {
            this.midRate = midRate;
            changed = true;
        }
    }

    public int getStatus() {
        return status;
    }

    /** Clears the record of changes made since the last publication. */
    public synchronized void publishedChanges() {
        changed = false;
    }

    /** Queues are equal when they are for the same pair, match type and owner. */
    public boolean equals(Object other) {
        if (!(other instanceof DefaultCandidateQueueLite)) {
            return false;
        }
        DefaultCandidateQueueLite q = (DefaultCandidateQueueLite) other;
        return matchType == q.matchType && equal(ccyPair, q.ccyPair) && equal(ownerId, q.ownerId);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (ccyPair == null ? 0 : ccyPair.hashCode()) * 31 + matchType * 17 + (ownerId == null ? 0 : ownerId.hashCode());
    }

    public synchronized String toString() {
        return "CandidateQueue[" + ccyPair + ", match=" + matchType + ", status=" + status + ", owner=" + ownerId
                + ", mid=" + midRate + ", legs=" + legs.size() + (changed ? ", unpublished changes" : "") + "]";
    }
}
