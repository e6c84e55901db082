/*
 * Stand-in for the trading platform's order leg filter: holds the filter criteria, applies them to
 * orders locally and gives them as an SQL condition on the server's order leg table (one row per
 * leg with its order's fields; the stand-in server's standin.OrderDesk) with its values apart.
 */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.screen;

import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.fxplus.orders.lite.OrderLite;
import com.db.tradingplus.common.util.TokenizedString;

public class OrderLegFilter {

    private String[] ccyPair;
    private String acceptedBy;
    private String assignedBy;
    private String buySell;
    private String ccy;
    private String clientId;
    private String clientType;
    private String displayStatus;
    private String executedBy;
    private String legStatus;
    private String legType;
    private String orderTypeString;
    private String originatorId;
    private String watchedBy;

    /** A filter that accepts every leg. */
    public OrderLegFilter() {
    }

    /** Null or empty criteria accept any value. */
    public OrderLegFilter(String[] ccyPairs, String acceptedBy, String assignedBy, String buySell, String ccy,
            String clientId, String clientType, String displayStatus, String executedBy, String legStatus,
            String legType, String orderTypeString, String originatorId, String watchedBy) {
        this.ccyPair = ccyPairs;
        this.acceptedBy = acceptedBy;
        this.assignedBy = assignedBy;
        this.buySell = buySell;
        this.ccy = ccy;
        this.clientId = clientId;
        this.clientType = clientType;
        this.displayStatus = displayStatus;
        this.executedBy = executedBy;
        this.legStatus = legStatus;
        this.legType = legType;
        this.orderTypeString = orderTypeString;
        this.originatorId = originatorId;
        this.watchedBy = watchedBy;
    }

    private static boolean any(String criterion) {
        return criterion == null || criterion.length() == 0;
    }

    private static boolean matches(String criterion, String value) {
        return any(criterion) || criterion.equals(value);
    }

    /**
     * Checks the leg and its order against every criterion that is set: pairs (any of), currency
     * (either side of the pair), buy/sell, leg type and leg status (as their letter or number),
     * and the people and type fields. The client type is not held by orders and is not checked here.
     */
    public synchronized boolean isAcceptable(OrderLite order, OrderLegLite leg) {
        if (ccyPair != null && ccyPair.length > 0) {
            boolean found = false;
            for (int i = 0; i < ccyPair.length && !found; i++) {
                found = ccyPair[i] != null && ccyPair[i].equals(leg.getCcyPair());
            }
            if (!found) {
                return false;
            }
        }
        if (!any(ccy) && (leg.getCcyPair() == null || leg.getCcyPair().indexOf(ccy) < 0)) {
            return false;
        }
        return matches(buySell, String.valueOf(leg.getBuySell()))
                && matches(legType, String.valueOf(leg.getLegType()))
                && matches(legStatus, String.valueOf(leg.getLegStatus()))
                && matches(displayStatus, leg.getDisplayStatus())
                && matches(executedBy, leg.getExecutedBy())
                && matches(watchedBy, leg.getWatchedBy())
                && matches(acceptedBy, order.getAcceptedBy())
                && matches(assignedBy, order.getAssignedBy())
                && matches(clientId, order.getClientId())
                && matches(orderTypeString, order.getOrderTypeString())
                && matches(originatorId, order.getOriginatorId());
    }

    /**
     * The criteria that are set, as isAcceptable checks them plus the client type (a column of the
     * server's table), joined by AND; each value is a ? placeholder, filled in order from
     * getFilterValues. "" when no criterion is set.
     */
    public synchronized String getFilterAsSQLWhereClause() {
        return condition(new TokenizedString());
    }

    public synchronized TokenizedString getFilterValues() {
        TokenizedString values = new TokenizedString();
        condition(values);
        return values;
    }

    private String condition(TokenizedString values) {
        StringBuffer sql = new StringBuffer();
        if (ccyPair != null && ccyPair.length > 0) {
            sql.append("ccy_pair IN (");
            for (int i = 0; i < ccyPair.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                values.addToken(ccyPair[i]);
            }
            sql.append(")");
        }
        add(sql, values, "POSITION(? IN ccy_pair) > 0", ccy);
        add(sql, values, "buy_sell = ?", buySell);
        add(sql, values, "leg_type = ?", legType);
        add(sql, values, "CAST(leg_status AS VARCHAR) = ?", legStatus);
        add(sql, values, "display_status = ?", displayStatus);
        add(sql, values, "executed_by = ?", executedBy);
        add(sql, values, "watched_by = ?", watchedBy);
        add(sql, values, "accepted_by = ?", acceptedBy);
        add(sql, values, "assigned_by = ?", assignedBy);
        add(sql, values, "client_id = ?", clientId);
        add(sql, values, "client_type = ?", clientType);
        add(sql, values, "order_type_string = ?", orderTypeString);
        add(sql, values, "originator_id = ?", originatorId);
        return sql.toString();
    }

    private static void add(StringBuffer sql, TokenizedString values, String condition, String value) {
        if (!any(value)) {
            sql.append(sql.length() == 0 ? "" : " AND ").append(condition);
            values.addToken(value);
        }
    }

    /** The watch criterion: legs watched by that user (the watched-by criterion); null for every leg. */
    public synchronized String getWatchMode() {
        return watchedBy;
    }

    public synchronized void setAcceptedBy(String acceptedBy) {
        this.acceptedBy = acceptedBy;
    }

    public synchronized void setAssignedBy(String assignedBy) {
        this.assignedBy = assignedBy;
    }

    public synchronized void setCcyPair(String[] ccyPair) {
        this.ccyPair = ccyPair;
    }

    public synchronized void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public synchronized void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public synchronized void setDisplayStatus(String displayStatus) {
        this.displayStatus = displayStatus;
    }

    public synchronized void setExecutedBy(String executedBy) {
        this.executedBy = executedBy;
    }

    public synchronized void setOrderTypeString(String orderTypeString) {
        this.orderTypeString = orderTypeString;
    }

    public synchronized void setWatchedBy(String watchedBy) {
        this.watchedBy = watchedBy;
    }

    public synchronized String getAcceptedBy() {
        return acceptedBy;
    }

    public synchronized String getAssignedBy() {
        return assignedBy;
    }

    public synchronized String getBuySell() {
        return buySell;
    }

    public synchronized String getCcy() {
        return ccy;
    }

    public synchronized String[] getCcyPair() {
        return ccyPair;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public synchronized String getDisplayStatus() {
        return displayStatus;
    }

    public synchronized String getExecutedBy() {
        return executedBy;
    }

    public synchronized String getLegStatus() {
        return legStatus;
    }

    public synchronized String getLegType() {
        return legType;
    }

    public synchronized String getOrderTypeString() {
        return orderTypeString;
    }

    public synchronized String getOriginatorId() {
        return originatorId;
    }

    public synchronized String getWatchedBy() {
        return watchedBy;
    }
}
