/* Stand-in for the trading platform's server command:
   request for the order locations and their time zones.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command.order;

import com.db.abfx.cash.common.domain.order.OrderLocation;
import java.io.Serializable;

public class GetOrderLocationsCommand implements Serializable {
    private OrderLocation[] locations = new OrderLocation[0];


    // reply, filled in by the server
    public OrderLocation[] getLocations() { return locations; }
    public void setLocations(OrderLocation[] locations) { this.locations = locations; }
}
