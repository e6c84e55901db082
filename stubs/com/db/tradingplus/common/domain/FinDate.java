/* Stand-in for the trading platform's financial date: a calendar day, held as midnight GMT. */
package com.db.tradingplus.common.domain;

import java.io.Serializable;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class FinDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long MILLIS_PER_DAY = 86400000L;
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** Days since 1970-01-01 (GMT). */
    private final long day;

    private FinDate(long day) {
        this.day = day;
    }

    /** The GMT calendar day that contains the given instant. */
    public static FinDate forGmtDate(Date date) {
        return new FinDate(Math.floorDiv(date.getTime(), MILLIS_PER_DAY));
    }

    /** Parses the whole text with the pattern, in GMT; any time part is dropped. */
    public static FinDate parse(String text, String pattern) throws ParseException {
        SimpleDateFormat format = gmtFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            int at = position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex();
            throw new ParseException("Unparseable date: \"" + text + "\" (pattern " + pattern + ")", at);
        }
        return forGmtDate(date);
    }

    public String format(String pattern) {
        return gmtFormat(pattern).format(getDate());
    }

    /** Midnight GMT of this day. */
    public Date getDate() {
        return new Date(day * MILLIS_PER_DAY);
    }

    public boolean before(FinDate other) {
        return day < other.day;
    }

    public boolean after(FinDate other) {
        return day > other.day;
    }

    public boolean equals(Object o) {
        return o instanceof FinDate && ((FinDate) o).day == day;
    }

    public int hashCode() {
        return (int) (day ^ (day >>> 32));
    }

    public String toString() {
        return format("yyyy-MM-dd");
    }

    private static SimpleDateFormat gmtFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(GMT);
        return format;
    }
}
