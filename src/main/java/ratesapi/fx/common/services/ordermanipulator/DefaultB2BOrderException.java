/*
 * Checked exception for order operations. It can carry localised resource data, a separately
 * chained exception, and the number of the order that failed.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.tradingplus.common.localisation.ResourceData;

public class DefaultB2BOrderException extends Exception
{

   private static final long serialVersionUID = 5457777789281517339L;
   
   private B2BResourceData resourceData;
   private DefaultB2BOrderException chainedException;
   /**
    * Stays 0 unless the two-argument public constructor supplies it.
    */
   private int failedOrderNumber;
   
   /**
    * The key becomes the exception message. rd must not be null, because getKey is called before
    * the conversion.
    */
   DefaultB2BOrderException(ResourceData rd)
   {
      super(rd.getKey());
      resourceData = B2BResourceData.convert(rd);
   }
   
   /**
    * With this constructor, resourceData stays null and failedOrderNumber stays 0.
    */
   DefaultB2BOrderException(Throwable cause)
   {
      super(cause);
   }
   
   public DefaultB2BOrderException(Throwable cause, int failedOrderNumber)
   {
      super(cause);
      this.failedOrderNumber = failedOrderNumber;
   }

   public B2BResourceData getResourceData()
   {
      return resourceData;
   }

   /**
    * This chain is separate from the Throwable cause and can be set or replaced at any time after
    * construction.
    */
   public void setChainedException(DefaultB2BOrderException chainedException)
   {
      this.chainedException = chainedException;
   }

   public DefaultB2BOrderException getChainedException()
   {
      return chainedException;
   }
   
   public int getFailedOrderNumber()
   {
      return failedOrderNumber;
   }
}
