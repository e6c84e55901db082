/*
 * Static pass-throughs to the OrderUtilities11 helpers, so callers of this package can format
 * buy/sell, leg, match and order-type values for display, and check order validity, without using
 * that class directly. Each method forwards its arguments unchanged and returns the result as is.
 * None of them holds state.
 */
package ratesapi.fx.common.services.ordermanipulator;

import com.db.fxit.fxplusimpl.orders.OrderUtilities11;

public class B2BOrderUtilities
{
   public static String getEntryBuySellString(char buySell)
   {
      return OrderUtilities11.getEntryGuiStringFromBuySell(buySell);
   }

   public static String getBuySellString(char buySell)
   {
      return OrderUtilities11.getGuiStringBuySell(buySell);
   }

   public static String getShortBuySellString(char buySell)
   {
      return OrderUtilities11.getGuiShortStringBuySell(buySell);
   }

   public static String getLegStatusString(int legStatus)
   {
      return OrderUtilities11.getGuiStringFromLegStatus(legStatus);
   }
   public static String getLegTypeString(char legType)
   {
      return OrderUtilities11.getGuiStringFromLegType(legType);
   }
   public static String getMatchTypeString(int matchType)
   {
      return OrderUtilities11.getGuiStringFromMatchType(matchType);
   }
   public static String getOrderTypeString(int orderType)
   {
      return OrderUtilities11.getGuiStringFromOrderType(orderType);
   }
   /**
    * All six arguments are passed on in the same order. The boolean result is decided entirely by
    * OrderUtilities11, and no check is done here.
    */
   public static boolean isOrderValidForClient(String clientId, String clientName, String onBehalfOfClientId, int orderType, String ccyPair,
                                               boolean createBackToBack)
   {
      return OrderUtilities11.isOrderValidForClient(clientId, clientName, onBehalfOfClientId, orderType, ccyPair, createBackToBack);
   }

   /**
    * The result depends only on these three inputs as OrderUtilities11.isSalesOrder reads them.
    */
   public static boolean isSalesOrder(boolean oneTouch, String status, String statusLocation)
   {
      return OrderUtilities11.isSalesOrder(oneTouch, status, statusLocation);
   }
   public static boolean isValidOrderEntryTime(String entryTime)
   {
      return OrderUtilities11.isValidOrderEntryTime(entryTime);
   }
   /**
    * The string returned by OrderUtilities11.removeSeconds is handed back unchanged.
    */
   public static String removeSeconds(String expirationTime)
   {
      return OrderUtilities11.removeSeconds(expirationTime);
   }
}
