/*
 * Wraps a CandidateQueueLite, and the public constructor builds a DefaultCandidateQueueLite for a
 * currency pair, match type, status and owner. Order legs are added and removed by unwrapping
 * DefaultB2BOrderLeg to its delegate. The queue's above and below lists are returned as
 * DefaultB2BCandidateQueueLeg wrappers. Equality, hash code and string form all come from the
 * delegate, so two wrappers are equal exactly when their delegates are.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.orders.candidatequeue.DefaultCandidateQueueLite;
import com.db.fxplus.orders.candidatequeue.CandidateQueueLeg;
import com.db.fxplus.orders.candidatequeue.CandidateQueueLite;
import com.db.fxplus.orders.lite.OrderLegLite;

import java.util.Vector;

public class DefaultB2BCandidateQueue
{
   private CandidateQueueLite delegate;
   
   public DefaultB2BCandidateQueue(String ccyPair, int matchType, int status, String ownerId)
   {
      delegate = new DefaultCandidateQueueLite(ccyPair, matchType, status, ownerId);
   }
   
   public void addOrderLeg(DefaultB2BOrderLeg leg)
   {
      delegate.addOrderLeg(leg.getDelegate());
   }
   
   public boolean equals(Object other)
   {
      // Compares the wrapped delegates rather than the wrapper objects, which matches hashCode
      // below.
      return other instanceof DefaultB2BCandidateQueue && delegate.equals(((DefaultB2BCandidateQueue)other).delegate);
   }
   
   /**
    * Builds a new array of new wrappers on every call. Two calls therefore return different
    * wrapper objects, but those wrappers still compare equal through their delegates. Each element
    * of the list must be a CandidateQueueLeg.
    */
   public DefaultB2BCandidateQueueLeg[] getAbove()
   {
      Vector above = delegate.getAbove();
      DefaultB2BCandidateQueueLeg[] above_b2b = new DefaultB2BCandidateQueueLeg[above.size()];
      
      for(int i = 0; i < above_b2b.length; i++)
      {
         above_b2b[i] = new DefaultB2BCandidateQueueLeg((CandidateQueueLeg)above.get(i));
      }
      
      return above_b2b;
   }
   
   public DefaultB2BCandidateQueueLeg getAbove(int index)
   {
      // The above list is fetched again on each call. An index outside the list makes Vector.get
      // throw ArrayIndexOutOfBoundsException.
      return new DefaultB2BCandidateQueueLeg((CandidateQueueLeg)delegate.getAbove().get(index));
   }
   
   /**
    * The count comes from the same list, so it matches getAbove().length when both are read with
    * no change in between.
    */
   public int getAboveCount()
   {
      return delegate.getAbove().size();
   }
   
   /**
    * Returns the delegate's OrderLegLite array directly, with the legs not wrapped as
    * DefaultB2BOrderLeg.
    */
   public OrderLegLite[] getAllAvailableLegs()
   {
      return delegate.getAllAvailableLegs();
   }
   
   /**
    * Mirrors getAbove for the below list: a new wrapper array is built on each call.
    */
   public DefaultB2BCandidateQueueLeg[] getBelow()
   {
      Vector below = delegate.getBelow();
      DefaultB2BCandidateQueueLeg[] below_b2b = new DefaultB2BCandidateQueueLeg[below.size()];
      
      for(int i = 0; i < below_b2b.length; i++)
      {
         below_b2b[i] = new DefaultB2BCandidateQueueLeg((CandidateQueueLeg)below.get(i));
      }
      
      return below_b2b;
   }
   
   public DefaultB2BCandidateQueueLeg getBelow(int index)
   {
      // Fetched again on each call, like getAbove(int), and with the same index rule.
      return new DefaultB2BCandidateQueueLeg((CandidateQueueLeg)delegate.getBelow().get(index));
   }
   
   public int getBelowCount()
   {
      return delegate.getBelow().size();
   }
   
   public String getCcyPair()
   {
      return delegate.getCcyPair();
   }
   
   public double getMidRate()
   {
      return delegate.getMidRate();
   }
   
   public int getStatus()
   {
      return delegate.getStatus();
   }
   
   public int hashCode()
   {
      return delegate.hashCode();
   }
   
   public void publishedChanges()
   {
      delegate.publishedChanges();
   }
   
   public void removeOrderLeg(DefaultB2BOrderLeg leg)
   {
      // The leg is matched by its underlying delegate, so a different wrapper around the same leg
      // removes it.
      delegate.removeOrderLeg(leg.getDelegate());
   }
   
   public void setMidRate(double midRate)
   {
      delegate.setMidRate(midRate);
   }
   
   public String toString()
   {
      return delegate.toString();
   }
}
