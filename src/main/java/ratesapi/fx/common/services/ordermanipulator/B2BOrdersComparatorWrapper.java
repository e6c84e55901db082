/*
 * Lets a comparator written for the underlying order-leg objects sort DefaultB2BOrderLeg wrappers,
 * by unwrapping both arguments before delegating.
 */
package ratesapi.fx.common.services.ordermanipulator;

import java.util.Comparator;

class B2BOrdersComparatorWrapper implements Comparator
{
   private Comparator delegate;
   
   B2BOrdersComparatorWrapper(Comparator delegate)
   {
      this.delegate = delegate;
   }
   
   /**
    * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
    */
   public int compare(Object first, Object second)
   {
      // Both arguments must be DefaultB2BOrderLeg instances, or the cast throws
      // ClassCastException.
      return delegate.compare(((DefaultB2BOrderLeg) first).getDelegate(), ((DefaultB2BOrderLeg) second).getDelegate());
   }
}
