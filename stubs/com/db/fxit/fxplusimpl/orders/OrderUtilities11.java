/* Stand-in for the trading platform's order utilities: the display texts and order rules are the server's. */
package com.db.fxit.fxplusimpl.orders;

public class OrderUtilities11 {

    private OrderUtilities11() {
    }

    public static String getEntryGuiStringFromBuySell(char buySell) {
        throw new UnsupportedOperationException("OrderUtilities11.getEntryGuiStringFromBuySell");
    }

    public static String getGuiStringBuySell(char buySell) {
        throw new UnsupportedOperationException("OrderUtilities11.getGuiStringBuySell");
    }

    public static String getGuiShortStringBuySell(char buySell) {
        throw new UnsupportedOperationException("OrderUtilities11.getGuiShortStringBuySell");
    }

    public static String getGuiStringFromLegStatus(int legStatus) {
        throw new UnsupportedOperationException("OrderUtilities11.getGuiStringFromLegStatus");
    }

    public static String getGuiStringFromLegType(char legType) {
        throw new UnsupportedOperationException("OrderUtilities11.getGuiStringFromLegType");
    }

    public static String getGuiStringFromMatchType(int matchType) {
        throw new UnsupportedOperationException("OrderUtilities11.getGuiStringFromMatchType");
    }

    public static String getGuiStringFromOrderType(int orderType) {
        throw new UnsupportedOperationException("OrderUtilities11.getGuiStringFromOrderType");
    }

    public static boolean isOrderValidForClient(String clientId, String clientName, String onBehalfOfClientId,
            int orderType, String ccyPair, boolean createBackToBack) {
        throw new UnsupportedOperationException("OrderUtilities11.isOrderValidForClient");
    }

    public static boolean isSalesOrder(boolean oneTouch, String status, String statusLocation) {
        throw new UnsupportedOperationException("OrderUtilities11.isSalesOrder");
    }

    public static boolean isValidOrderEntryTime(String entryTime) {
        throw new UnsupportedOperationException("OrderUtilities11.isValidOrderEntryTime");
    }

    public static String removeSeconds(String expirationTime) {
        throw new UnsupportedOperationException("OrderUtilities11.removeSeconds");
    }
}
