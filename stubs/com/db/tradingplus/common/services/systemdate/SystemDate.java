/* Stand-in for the trading platform's system date (registry "SystemDate"): today's GMT date and the current time; the registry's instance is getInstance()'s. */
package com.db.tradingplus.common.services.systemdate;

import java.util.Date;

import com.db.tradingplus.common.domain.FinDate;

public class SystemDate {

    private static SystemDate instance;

    /** The first instance made, by the registry or by getInstance(), is the one getInstance() returns. */
    public SystemDate() {
        synchronized (SystemDate.class) {
            if (instance == null) instance = this;
        }
    }

    public static synchronized SystemDate getInstance() {
        if (instance == null) new SystemDate();
        return instance;
    }

    /** Today's calendar date in GMT. */
    public FinDate getBusinessDate() {
        return FinDate.forGmtDate(getTimestamp());
    }

    public Date getTimestamp() {
        return new Date();
    }
}
