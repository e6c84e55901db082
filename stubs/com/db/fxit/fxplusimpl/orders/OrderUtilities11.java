/*
 * Stand-in for the trading platform's order utilities: the display texts of the order codes and the
 * order rules an order screen uses. The texts are the names of the codes in DefaultB2BOrder and
 * DefaultB2BOrderLeg and the order desk's (order type 0-9, leg status 0-5, match type 0-3, leg type
 * S/T/C/O, buy/sell B/S); an unknown code gets "Unknown <what>: <code>". The client rule uses the
 * logged-in client's id, which the client side holds since login (UserAuthenticator). Order times
 * are yyyy-MM-dd'T'HH:mm or yyyy-MM-dd'T'HH:mm:ss.
 */
package com.db.fxit.fxplusimpl.orders;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

public class OrderUtilities11 {

    private static final String[] ORDER_TYPES = {"CALL", "STOPLS", "TAKEPR", "IFDSMP", "DLOOP", "OCO", "IFDOCO", "ORO", "IFDORO", "LOOP"};

    private static final String[] LEG_STATUSES = {"NEW", "MODIFIED", "CANCELLED", "EXECUTED", "AUTOCANCELLED", "AUTOEXPIRED"};

    private static final String[] MATCH_TYPES = {"UNDEFINED", "AUTO", "MANUAL", "SELF"};

    private static final String[] LEG_TYPES = {"STOPLS", "TAKEPR", "CALL", "STOPLS_OT"};

    private OrderUtilities11() {
    }

    private static String text(String[] texts, int code, String what, String shown) {
        return code >= 0 && code < texts.length ? texts[code] : "Unknown " + what + ": " + shown;
    }

    /** Buy or Sell, as an entry form labels the side. */
    public static String getEntryGuiStringFromBuySell(char buySell) {
        return text(new String[] {"Buy", "Sell"}, "BS".indexOf(buySell), "buy/sell", String.valueOf(buySell));
    }

    public static String getGuiStringBuySell(char buySell) {
        return text(new String[] {"BUY", "SELL"}, "BS".indexOf(buySell), "buy/sell", String.valueOf(buySell));
    }

    public static String getGuiShortStringBuySell(char buySell) {
        return text(new String[] {"B", "S"}, "BS".indexOf(buySell), "buy/sell", String.valueOf(buySell));
    }

    public static String getGuiStringFromLegStatus(int legStatus) {
        return text(LEG_STATUSES, legStatus, "leg status", String.valueOf(legStatus));
    }

    public static String getGuiStringFromLegType(char legType) {
        return text(LEG_TYPES, "STCO".indexOf(legType), "leg type", String.valueOf(legType));
    }

    public static String getGuiStringFromMatchType(int matchType) {
        return text(MATCH_TYPES, matchType, "match type", String.valueOf(matchType));
    }

    public static String getGuiStringFromOrderType(int orderType) {
        return text(ORDER_TYPES, orderType, "order type", String.valueOf(orderType));
    }

    /**
     * The order is the logged-in client's own, names its client, has a known order type and a pair
     * of two currencies, and is back-to-back only when placed on behalf of another client.
     */
    public static boolean isOrderValidForClient(String clientId, String clientName, String onBehalfOfClientId,
            int orderType, String ccyPair, boolean createBackToBack) {
        String loggedIn;
        try {
            loggedIn = ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getClientId();
        } catch (IllegalArgumentException notStarted) {
            // no Boot has named the authenticator yet: nobody is logged in
            loggedIn = null;
        }
        boolean onBehalf = onBehalfOfClientId != null && onBehalfOfClientId.length() > 0 && !onBehalfOfClientId.equals(clientId);
        return loggedIn != null && loggedIn.equals(clientId) && clientName != null && clientName.length() > 0
                && orderType >= 0 && orderType < ORDER_TYPES.length && ccyPair != null && ccyPair.length() == 6
                && (onBehalf || !createBackToBack);
    }

    /**
     * A sales order is still with sales: pending (not accepted, cancelled, executed or expired) at a
     * location; one-touch orders go to the dealers' automatic matching and never are.
     */
    public static boolean isSalesOrder(boolean oneTouch, String status, String statusLocation) {
        return !oneTouch && "PENDING".equals(status) && statusLocation != null && statusLocation.length() > 0;
    }

    /** True when the time is a whole date and time of day, with or without seconds. */
    public static boolean isValidOrderEntryTime(String entryTime) {
        return parses(entryTime, "yyyy-MM-dd'T'HH:mm") || parses(entryTime, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /** The time without its seconds; any other text as it is. */
    public static String removeSeconds(String expirationTime) {
        return parses(expirationTime, "yyyy-MM-dd'T'HH:mm:ss") ? expirationTime.substring(0, expirationTime.length() - 3) : expirationTime;
    }

    private static boolean parses(String time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return time != null && format.parse(time, position) != null && position.getIndex() == time.length();
    }
}
