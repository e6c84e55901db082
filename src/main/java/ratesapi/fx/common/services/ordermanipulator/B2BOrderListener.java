/*
 * Callback contract for receiving order updates, one order at a time or as a batch.
 */
package ratesapi.fx.common.services.ordermanipulator;

public interface B2BOrderListener
{
   public void orderUpdated(DefaultB2BOrder order);
   
   public void multipleOrdersUpdated(DefaultB2BOrder[] orders);
}
