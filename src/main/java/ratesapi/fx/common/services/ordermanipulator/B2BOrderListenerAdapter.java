/*
 * Bridges messaging callbacks to a B2BOrderListener. Incoming OrderLite payloads are each wrapped
 * in a new DefaultB2BOrder and passed to the delegate. A single order goes to orderUpdated, and a
 * batch goes to multipleOrdersUpdated as an array. The receive method chooses the path from the
 * message name, and the two process methods take the same paths directly.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxplus.orders.lite.MultipleOrderLiteUpdate;
import com.db.fxplus.orders.lite.OrderLite;
import com.db.tradingplus.comms.MessageReceiver;

import java.io.Serializable;
import java.util.Vector;

class B2BOrderListenerAdapter implements MessageReceiver
{
   private B2BOrderListener delegate;
   
   B2BOrderListenerAdapter(B2BOrderListener delegate)
   {
      this.delegate = delegate;
   }
   
   public void processMultipleOrderLiteUpdate(MultipleOrderLiteUpdate ordLites)
   {
      Vector lites = ordLites.getOrderLites();
      
      // The array length equals the batch size, so an empty batch still reaches the delegate as a
      // zero-length array.
      DefaultB2BOrder[] orderLites = new DefaultB2BOrder[lites.size()];
      for (int i = 0; i < orderLites.length; i++)
      {
         // Every element of the Vector must be an OrderLite, or the cast throws
         // ClassCastException.
         orderLites[i] = new DefaultB2BOrder((OrderLite)lites.get(i));
      }
      
      delegate.multipleOrdersUpdated(orderLites);
   }
   
   public void processOrderLite(OrderLite ordLite)
   {
      delegate.orderUpdated(new DefaultB2BOrder(ordLite));
   }

   /**
    * @see com.db.tradingplus.comms.MessageReceiver#receive(java.lang.String, java.io.Serializable)
    */
   public void receive(String msgName, Serializable msg)
   {
      // Both names are compared without regard to case. A message with any other name is dropped
      // and the delegate is not called.
      if(msgName.equalsIgnoreCase("orderLite"))
      {
         delegate.orderUpdated(new DefaultB2BOrder((OrderLite)msg));
      } 
      else if(msgName.equalsIgnoreCase("MultipleOrderLiteUpdate"))
      {
         // This repeats the conversion in processMultipleOrderLiteUpdate, so a change to one
         // should be made in both.
         Vector lites = ((MultipleOrderLiteUpdate)msg).getOrderLites();
         
         DefaultB2BOrder[] orderLites = new DefaultB2BOrder[lites.size()];
         for (int i = 0; i < orderLites.length; i++)
         {
            orderLites[i] = new DefaultB2BOrder((OrderLite)lites.get(i));
         }
         
         delegate.multipleOrdersUpdated(orderLites);
      }
   }
}
