/*
 * Wraps an OrderDetails describing an order to be entered, with getters and validate forwarded to
 * it. The public constructor unwraps the leg details into a Vector and builds a
 * DefaultOrderDetails. It then stamps that object with a request reference made from the client ID
 * and the current time. The package constructor wraps an existing instance, and getDelegate lets
 * other classes in the package reach it.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.gui.fxplusapplet.util.FxPlusUtilities;
import com.db.fxit.fxplusimpl.orders.DefaultOrderDetails;
import com.db.fxplus.orders.OrderDetails;
import com.db.fxplus.orders.OrderLegDetails;

import java.util.Date;
import java.util.Vector;

public class DefaultB2BOrderDetails
{
   private OrderDetails delegate;
   
   DefaultB2BOrderDetails(OrderDetails delegate)
   {
      this.delegate = delegate;
   }
   
   /**
    * clientName and expirationGTC are passed to DefaultOrderDetails, but this class has no getter
    * for either.
    */
   public DefaultB2BOrderDetails(String acceptedBy, int orderType, int matchType, String originatorID, String assignedToDealer, String boCity, 
         String boEndTime, String boStartTime, String clientID, String clientName, String contactAltPhone, String contactName, 
         String contactPhone, String contactUserId, String expirationCity, boolean expirationGTC, String expirationTime, 
         DefaultB2BOrderLegDetails[] legDetails)
   {
      // Keeps the legs in argument order. legDetails must not be null, and an empty array gives
      // details with no legs.
      Vector legs = new Vector();
      for(int i=0;i<legDetails.length;i++)
         legs.add(legDetails[i].getDelegate());
      
      delegate = new DefaultOrderDetails(acceptedBy, orderType, matchType, originatorID, assignedToDealer, boCity, boEndTime, boStartTime, 
            clientID, clientName, contactAltPhone, contactName, contactPhone, contactUserId, expirationCity, expirationGTC, 
            expirationTime, legs);
      // The reference is set once, at construction, from clientID and new Date(). Two objects for
      // the same client built at different moments get references made from different times.
      delegate.setRequestRef(FxPlusUtilities.createRequestRef(clientID, new Date()));
   }
   
   public String getBoCity()
   {
      return delegate.getBoCity();
   }
   
   public String getBoEndTime()
   {
      return delegate.getBoEndTime();
   }
   
   public String getBoStartTime()
   {
      return delegate.getBoStartTime();
   }
   
   public String getClientId()
   {
      return delegate.getClientId();
   }
   
   public String getContactAltPhone()
   {
      return delegate.getContactAltPhone();
   }
   
   public String getContactName()
   {
      return delegate.getContactName();
   }
   
   public String getContactPhone()
   {
      return delegate.getContactPhone();
   }
   
   public String getContactUserId()
   {
      return delegate.getContactUserId();
   }
   
   public String getExpirationCity()
   {
      return delegate.getExpirationCity();
   }
   
   public String getExpirationTime()
   {
      return delegate.getExpirationTime();
   }
   
   public int getMatchType()
   {
      return delegate.getMatchType();
   }
   
   /**
    * The constructor takes no memo, so this returns whatever the delegate holds.
    */
   public String getMemo()
   {
      return delegate.getMemo();
   }
   
   /**
    * The on-behalf-of client ID is not a constructor argument either, so it too comes only from
    * the delegate's state.
    */
   public String getOnBehalfOfClientId()
   {
      return delegate.getOnBehalfOfClientId();
   }
   
   /**
    * Legs come back as raw OrderLegDetails, not as the DefaultB2BOrderLegDetails wrappers the
    * constructor accepted.
    */
   public OrderLegDetails[] getOrderLegDetails()
   {
      return delegate.getOrderLegDetails();
   }
   
   public int getOrderType()
   {
      return delegate.getOrderType();
   }
   
   public String getOriginatorId()
   {
      return delegate.getOriginatorId();
   }
   
   /**
    * Returns the String from the delegate's validate unchanged, and no check is added here.
    */
   public String validate()
   {
      return delegate.validate();
   }
   
   /**
    * Package-private access to the wrapped details for other classes in this package.
    */
   OrderDetails getDelegate()
   {
      return delegate;
   }
}
