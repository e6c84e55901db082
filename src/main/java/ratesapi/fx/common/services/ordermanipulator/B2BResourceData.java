/*
 * Converts a ResourceData message into a tree of B2BResourceData objects. The key, the parameters
 * and any chained message are copied recursively at conversion time.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.tradingplus.common.localisation.ResourceData;

public class B2BResourceData
{
   private String key;
   private Object[] parameters;
   private B2BResourceData chainedMessage;
   
   public static B2BResourceData convert(ResourceData data)
   {
      // A null input gives a null result, so optional data can be converted without a separate
      // check.
      if(data == null)
         return null;
      return new B2BResourceData(data);
   }
   
   private B2BResourceData(ResourceData data)
   {
      this.key = data.getKey();
      // When the source has no data array, parameters stays null rather than becoming an empty
      // array.
      if(data.getData() != null)
      {
         this.parameters = new Object[data.getData().length];
         for (int i = 0; i < parameters.length; i++)
         {
            Object od = data.getData()[i];
            // A nested ResourceData parameter becomes a nested B2BResourceData. Any other value is
            // stored as the same object reference.
            if(od instanceof ResourceData)
               parameters[i] = new B2BResourceData((ResourceData)od);
            else
               parameters[i] = od;
         }
      }
      // The chained message is converted recursively, so a chain of three messages gives three
      // linked B2BResourceData objects.
      this.chainedMessage = data.getChainedMessage() == null ? null : new B2BResourceData(data.getChainedMessage());
   }

   public String getKey()
   {
      return key;
   }

   public Object[] getParameters()
   {
      return parameters;
   }

   public B2BResourceData getChainedMessage()
   {
      return chainedMessage;
   }
}
