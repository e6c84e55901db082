/* Stand-in for the trading platform's server command:
   request for a filtered, sorted range of order legs.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.tradingplus.common.util.TokenizedString;
import java.io.Serializable;

public class GetRangeOfOrdersCommand implements Serializable {
    private String whereClauses;
    private TokenizedString filterValues;
    private String orderBys;
    private int rowFrom;
    private int rowTo;
    private OrderLegLite[] orderLegs = new OrderLegLite[0];

    public String getWhereClauses() { return whereClauses; }
    public void setWhereClauses(String whereClauses) { this.whereClauses = whereClauses; }
    /** The values of the where clause's ? placeholders, in order; null when there are none. */
    public TokenizedString getFilterValues() { return filterValues; }
    public void setFilterValues(TokenizedString filterValues) { this.filterValues = filterValues; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
    public int getRowFrom() { return rowFrom; }
    public void setRowFrom(int rowFrom) { this.rowFrom = rowFrom; }
    public int getRowTo() { return rowTo; }
    public void setRowTo(int rowTo) { this.rowTo = rowTo; }

    // reply, filled in by the server
    public OrderLegLite[] getOrderLegs() { return orderLegs; }
    public void setOrderLegs(OrderLegLite[] orderLegs) { this.orderLegs = orderLegs; }
}
