/* Stand-in for the trading platform's static helpers: decimal rounding and comparison, GMT date text, string splitting. */
package com.db.tradingplus.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class Utilities {

    public static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

    /** Differences below this are taken as rounding noise by the two-argument compare. */
    private static final double EPSILON = 1e-9;

    private Utilities() {
    }

    /** The date as yyyy-MM-dd in GMT. */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(GMT_TIMEZONE);
        return format.format(date);
    }

    /** Sign of a - b, treating differences below 1e-9 as equal. */
    public static int compare(double a, double b) {
        if (Math.abs(a - b) < EPSILON) return 0;
        return a < b ? -1 : 1;
    }

    /** Sign of a - b after rounding both half-up to the given number of decimals. */
    public static int compare(double a, double b, int decimals) {
        return Double.compare(roundHalfUp(a, decimals), roundHalfUp(b, decimals));
    }

    public static boolean equals(double a, double b) {
        return compare(a, b) == 0;
    }

    /** True when the value has no more than maxDecimals decimals. */
    public static boolean checkAmtDec(double value, int maxDecimals) {
        return isFinite(value) && decimal(value).stripTrailingZeros().scale() <= maxDecimals;
    }

    public static double roundHalfUp(double value, int decimals) {
        return round(value, decimals, BigDecimal.ROUND_HALF_UP);
    }

    /** Rounds towards negative infinity at 10^-decimals. */
    public static double roundDown(double value, int decimals) {
        return round(value, decimals, BigDecimal.ROUND_FLOOR);
    }

    /** Rounds towards positive infinity at 10^-decimals. */
    public static double roundUp(double value, int decimals) {
        return round(value, decimals, BigDecimal.ROUND_CEILING);
    }

    /** Splits at each delimiter occurrence, keeping empty parts. */
    public static String[] parseToStringArray(String text, String delimiter) {
        List parts = new ArrayList();
        int start = 0;
        int at;
        while ((at = text.indexOf(delimiter, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + delimiter.length();
        }
        parts.add(text.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    private static double round(double value, int decimals, int mode) {
        return isFinite(value) ? decimal(value).setScale(decimals, mode).doubleValue() : value;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** The shortest decimal that reads back as the double, so 1.005 is 1.005, not 1.00499... */
    private static BigDecimal decimal(double value) {
        return new BigDecimal(Double.toString(value));
    }
}
