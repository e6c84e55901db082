/* Stand-in for the trading platform's maturity date: a GMT calendar day parsed from text. */
package com.db.fxit.fxplusimpl.pricing;

import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DefaultMaturityDate implements MaturityDate, Serializable {

    private static final long serialVersionUID = 1L;

    private static final long MILLIS_PER_DAY = 86400000L;

    /** The domain date format, e.g. "15-Mar-2024", in GMT. Not thread-safe: lock it while in use. */
    public static final DateFormat DF = new SimpleDateFormat("dd-MMM-yyyy", Locale.UK);

    static {
        DF.setTimeZone(TimeZone.getTimeZone("GMT"));
        DF.setLenient(false);
    }

    /** Days since 1970-01-01 (GMT). */
    private final long day;

    /** Parses the date with the given format; any time of day is dropped. */
    public DefaultMaturityDate(String date, DateFormat format) throws ParseException {
        if (date == null) {
            throw new ParseException("No maturity date", 0);
        }
        Date parsed;
        synchronized (format) {
            parsed = format.parse(date);
        }
        this.day = floorDay(parsed.getTime());
    }

    private static long floorDay(long millis) {
        long d = millis / MILLIS_PER_DAY;
        return (millis % MILLIS_PER_DAY < 0) ? d - 1 : d;
    }

    public long getTime() {
        return day * MILLIS_PER_DAY;
    }

    public boolean same(MaturityDate other) {
        return day == floorDay(other.getTime());
    }

    public boolean before(MaturityDate other) {
        return day < floorDay(other.getTime());
    }

    public boolean after(MaturityDate other) {
        return day > floorDay(other.getTime());
    }

    public boolean equals(Object other) {
        return other instanceof MaturityDate && same((MaturityDate) other);
    }

    public int hashCode() {
        return (int) (day ^ (day >>> 32));
    }

    public String toString() {
        synchronized (DF) {
            return DF.format(new Date(getTime()));
        }
    }
}
