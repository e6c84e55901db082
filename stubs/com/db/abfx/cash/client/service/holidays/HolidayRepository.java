/* Stand-in for the client's holiday calendar service: holidays per currency, the NZDJPY spot date and holiday change listeners. */
package com.db.abfx.cash.client.service.holidays;

import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.FinDate;

import ratesapi.fx.HolidaysChangeListener;

public interface HolidayRepository {

    /** The currency's holidays, earliest first; an empty array when it has none. */
    FinDate[] getHolidays(Ccy ccy);

    boolean isHoliday(Ccy ccy, FinDate date);

    /** The NZDJPY spot value date under the holiday calendars. */
    FinDate getNzdJpySpot();

    void addHolidaysChangeListener(HolidaysChangeListener listener);

    void removeHolidaysChangeListener(HolidaysChangeListener listener);
}
