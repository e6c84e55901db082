/*
 * Wraps an OrderLite to give read access to an order's fields and legs. The public constructor
 * builds a DefaultOrderLite from its arguments and the unwrapped legs, then links each
 * DefaultOrderLegLite leg back to the new order. The package constructor wraps an order that
 * already exists, as B2BOrderListenerAdapter does for incoming messages. Field getters forward to
 * the delegate, and the leg accessors wrap OrderLegLite values as new DefaultB2BOrderLeg objects
 * on each call.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.orders.lite.DefaultOrderLegLite;
import com.db.fxit.fxplusimpl.orders.lite.DefaultOrderLite;
import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.fxplus.orders.lite.OrderLite;

import java.util.Date;
import java.util.Vector;

public class DefaultB2BOrder  
{
   /**
    * Integer order-type codes from 0 to 9. Nothing in this class checks the orderType argument or
    * the getOrderType result against them.
    */
   public static final int CALL = 0;
   public static final int STOPLS = 1;
   public static final int TAKEPR = 2;
   public static final int IFDSMP = 3;
   public static final int DLOOP = 4;
   public static final int OCO = 5;
   public static final int IFDOCO = 6;
   public static final int ORO = 7;
   public static final int IFDORO = 8;
   public static final int LOOP = 9;
   
   /**
    * Order-type names. Only eight codes have one here, as ORO and IFDORO have no string constant.
    * No code in this class maps between these names and the codes above.
    */
   public static final String CALL_STRING = "CALL";
   public static final String STOPLS_STRING = "STOPLS";
   public static final String TAKEPR_STRING = "TAKEPR";
   public static final String IFDSMP_STRING = "IFDSMP";
   public static final String LOOP_STRING = "LOOP";
   public static final String DLOOP_STRING = "DLOOP";
   public static final String OCO_STRING = "OCO";
   public static final String IFDOCO_STRING = "IFDOCO";
   
   /**
    * Match-type codes. The constructor's matchType and the result of getMatchType are plain ints
    * that are not checked against these values.
    */
   public static final int MATCH_UNDEFINED = 0;
   public static final int MATCH_AUTO = 1;
   public static final int MATCH_MANUAL = 2;
   public static final int MATCH_SELF = 3;
   
   /**
    * Expiration label for good-till-cancelled orders, offered as a public constant for callers.
    */
   public static final String EXPIRATION_GTC_STRING = "GTC";
   
   /**
    * The wrapped order that every getter reads from. Only the constructors assign it.
    */
   private OrderLite delegate;
   
   public DefaultB2BOrder(String acceptedBy, String assignedBy, String boTimezone, Date boEndTimeasGMT, Date boEndTimeasLocal, 
         Date boStartTimeasGMT, Date boStartTimeasLocal, String childOrderId, Date entryTime, Date entryTimeAsLocal, String clientId, 
         Date expirationTimeGMT, Date expirationTimeLocalTimezone, String expirationTimezone, String lastUserId, String 
         memo, String onBehalfOfClientId, String onBehalfOfClientName, String orderId, String originatorId, String parentOrderId,
         Date timeStamp, String statusLocation, boolean isRiskSite, boolean createBackToBack, int matchType, 
         int orderStatus, int orderType, String contactName, String contactPhone, String contactAltPhone, boolean isEuc, String orderTypeString, 
         String contactUserId, DefaultB2BOrderLeg[] legs) 
   {
      // Collects each leg's underlying OrderLegLite in argument order. legs must not be null, and
      // an empty array gives an order with no legs.
      Vector orderLegs = new Vector();
      for(int i=0;i<legs.length;i++)
         orderLegs.add(legs[i].getDelegate());
      
      // The arguments are passed to DefaultOrderLite in the order this constructor declares them,
      // so a change to either parameter list must keep the two aligned.
      delegate = new DefaultOrderLite(acceptedBy,assignedBy, boTimezone, boEndTimeasGMT, boEndTimeasLocal, 
            boStartTimeasGMT, boStartTimeasLocal, childOrderId, entryTime, entryTimeAsLocal, clientId, 
            expirationTimeGMT, expirationTimeLocalTimezone, expirationTimezone, lastUserId, 
            memo, onBehalfOfClientId, onBehalfOfClientName, orderId, originatorId, parentOrderId,
            timeStamp, statusLocation, isRiskSite, createBackToBack, matchType, 
            orderStatus, orderType, contactName, contactPhone, contactAltPhone, isEuc, orderTypeString, 
            contactUserId, orderLegs);
      
      // This back-link can only be set once the order exists, so it has to follow construction.
      // Legs whose delegate is not a DefaultOrderLegLite get no parent link here.
      for(int i=0;i<legs.length;i++)
      {
         if(legs[i].getDelegate() instanceof DefaultOrderLegLite)
         {
            ((DefaultOrderLegLite)legs[i].getDelegate()).setParentOrder(delegate);
         }
      }
   }
   
   /**
    * Package-private: stores the given OrderLite reference as the delegate.
    */
   DefaultB2BOrder(OrderLite delegate)
   {
      this.delegate = delegate;
   }
   
   /**
    * Package-private, giving other classes in this package access to the wrapped order.
    */
   OrderLite getDelegate()
   {
      return delegate;
   }
   
   public String getAcceptedBy()
   {
      return delegate.getAcceptedBy();
   }
   
   public String getAssignedBy()
   {
      return delegate.getAssignedBy();
   }   
   
   /**
    * The four blackout getters forward to the delegate's Bo-prefixed accessors under longer names.
    */
   public Date getBlackoutEndTimeAsGMT()
   {
      return delegate.getBoEndTimeAsGMT();
   }
   
   public Date getBlackoutEndTimeAsLocal()
   {
      return delegate.getBoEndTimeAsLocal();
   }
   
   public Date getBlackoutStartTimeAsGMT()
   {
      return delegate.getBoStartTimeAsGMT();
   }
   
   public Date getBlackoutStartTimeAsLocal()
   {
      return delegate.getBoStartTimeAsLocal(); 
   }
   
   public String getBlackoutTimezone()
   {
      return delegate.getBoTimezone();
   }
   
   public String getChildOrderId()
   {
      return delegate.getChildOrderId();
   }
   
   public String getClientId()
   {
      return delegate.getClientId();
   }
   
   public String getClientName()
   {
      return delegate.getClientName();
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
   
   public boolean getCreateBTB()
   {
      return delegate.getCreateBTB();
   }
   
   public Date getEntryTime()
   {
      return delegate.getEntryTime();
   }
   
   public Date getEntryTimeLocal()
   {
      return delegate.getEntryTimeLocal();
   }
   
   public Date getExpirationTimeAsGMT()
   {
      return delegate.getExpirationTimeAsGMT();
   }
   
   public Date getExpirationTimeAsLocal()
   {
      return delegate.getExpirationTimeAsLocal();
   }
   
   public String getExpirationTimezone()
   {
      return delegate.getExpirationTimezone();
   }
   
   public String getLastUserId()
   {
      return delegate.getLastUserId();
   }
   
   /**
    * Returns a new wrapper on each call. Which indexes are valid depends on OrderLite.getLeg.
    */
   public DefaultB2BOrderLeg getLeg(int index)
   {
      return new DefaultB2BOrderLeg(delegate.getLeg(index));
   }
   
   /**
    * Builds a new wrapper array on each call. For example, an order with two legs gives a new
    * two-element array each time, so replacing elements in it does not change the order.
    */
   public DefaultB2BOrderLeg[] getLegs()
   {
      OrderLegLite[] legs = delegate.getLegs();
      DefaultB2BOrderLeg[] b2bLegs = new DefaultB2BOrderLeg[legs.length];
      for (int i = 0; i < b2bLegs.length; i++)
      {
         b2bLegs[i] = new DefaultB2BOrderLeg(legs[i]);
      }
      return b2bLegs;
   }
   
   public int getMatchType()
   {
      return delegate.getMatchType();
   }
   
   public String getMemo()
   {
      return delegate.getMemo();
   }
   
   public int getNumLegs()
   {
      return delegate.getNumLegs();
   }
   
   public String getOnBehalfOfClientId()
   {
      return delegate.getOnBehalfOfClientId();
   }
   
   public String getOnBehalfOfClientName()
   {
      return delegate.getOnBehalfOfClientName();
   }
   
   public String getOrderId()
   {
      return delegate.getOrderId();
   }
   
   public int getOrderStatus()
   {
      return delegate.getOrderStatus();
   }
   
   public int getOrderType()
   {
      return delegate.getOrderType();
   }
   
   public String getOrderTypeString()
   {
      return delegate.getOrderTypeString();
   }
   
   public String getOriginatorId()
   {
      return delegate.getOriginatorId();
   }
   
   public String getParentOrderId()
   {
      return delegate.getParentOrderId();
   }
   
   /**
    * Row state is not a constructor argument, so it reflects whatever the delegate holds.
    */
   public String getRowState()
   {
      return delegate.getRowState();
   }
   
   public String getStatusLocation()
   {
      return delegate.getStatusLocation();
   }
   
   public Date getTimeStamp()
   {
      return delegate.getTimeStamp();
   }
   
   public int hashCode()
   {
      return delegate.hashCode();
   }
   
   public boolean hasOneTouchLeg()
   {
      return delegate.hasOneTouchLeg();
   }
   
   public boolean isBlackedOut()
   {
      return delegate.isBlackedOut();
   }

   public boolean isEucOrder()
   {
      return delegate.isEucOrder();
   }
   
   public boolean isRiskSite()
   {
      return delegate.isRiskSite();
   }
   
   public boolean isRoutedAbove()
   {
      return delegate.isRoutedAbove();
   }
   
   public boolean isRoutedFromBelow()
   {
      return delegate.isRoutedFromBelow();
   }
}
