/*
 * Stand-in for the trading platform's order leg filter: holds the filter criteria and applies them
 * to orders locally; the SQL form for the server's order tables needs the server's schema.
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

    public String getFilterAsSQLWhereClause() {
        throw new UnsupportedOperationException("OrderLegFilter.getFilterAsSQLWhereClause");
    }

    public TokenizedString getFilterValues() {
        throw new UnsupportedOperationException("OrderLegFilter.getFilterValues");
    }

    public String getWatchMode() {
        throw new UnsupportedOperationException("OrderLegFilter.getWatchMode");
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
