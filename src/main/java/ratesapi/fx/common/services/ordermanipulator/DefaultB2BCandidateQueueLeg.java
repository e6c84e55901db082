/*
 * Wraps a CandidateQueueLeg. It wraps either an existing leg taken from a queue, or a new
 * DefaultCandidateQueueLeg built from an order leg and a within-target flag. Equality, hashing and
 * string form all go to the delegate.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.orders.candidatequeue.DefaultCandidateQueueLeg;
import com.db.fxplus.orders.candidatequeue.CandidateQueueLeg;

public class DefaultB2BCandidateQueueLeg
{
   private CandidateQueueLeg delegate;
   
   /**
    * Package-private, used by DefaultB2BCandidateQueue to wrap legs already present in the queue.
    */
   DefaultB2BCandidateQueueLeg(CandidateQueueLeg delegate)
   {
      this.delegate = delegate;
   }
   
   public DefaultB2BCandidateQueueLeg(DefaultB2BOrderLeg orderLeg, boolean withinTarget)
   {
      delegate = new DefaultCandidateQueueLeg(orderLeg.getDelegate(), withinTarget);
   }
   
   public boolean equals(Object other)
   {
      return other instanceof DefaultB2BCandidateQueueLeg && delegate.equals(((DefaultB2BCandidateQueueLeg)other).delegate);
   }
   
   public DefaultB2BOrderLeg getOrderLeg()
   {
      // Returns a new DefaultB2BOrderLeg wrapper on each call, around the order leg the delegate
      // holds.
      return new DefaultB2BOrderLeg(delegate.getOrderLeg());
   }
   
   public int hashCode()
   {
      return delegate.hashCode();
   }
   
   public boolean isWithinTarget()
   {
      return delegate.isWithinTarget();
   }
   
   public String toString()
   {
      return delegate.toString();
   }
}
