/* Stand-in for the trading platform's order location: a location name and the time zone orders there run in. */
package com.db.abfx.cash.common.domain.order;

import java.io.Serializable;
import java.util.TimeZone;

public class OrderLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String location;
    private final TimeZone timezone;

    public OrderLocation(String location, TimeZone timezone) {
        this.location = location;
        this.timezone = timezone;
    }

    public String getLocation() {
        return location;
    }

    public TimeZone getTimezone() {
        return timezone;
    }
}
