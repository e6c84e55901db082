/* Stand-in for the platform's price rounder: rounds values to a multiple of a tick (half-up, down or up), with TICKS[n] = 10^-n. */
package com.db.abfx.cash.common.service.rounder;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceRounder {

    /** TICKS[n] is the tick of n decimal places, 10^-n. */
    public static final double[] TICKS = new double[16];

    static {
        for (int i = 0; i < TICKS.length; i++) {
            TICKS[i] = BigDecimal.ONE.movePointLeft(i).doubleValue();
        }
    }

    /** Nearest multiple of the tick, halves away from zero. */
    public double round(double value, double tick) {
        return round(value, tick, RoundingMode.HALF_UP);
    }

    /** Largest multiple of the tick not above the value. */
    public double roundDown(double value, double tick) {
        return round(value, tick, RoundingMode.FLOOR);
    }

    /** Smallest multiple of the tick not below the value. */
    public double roundUp(double value, double tick) {
        return round(value, tick, RoundingMode.CEILING);
    }

    /** Works on the decimal text of the double, so 1.00005 at 0.0001 rounds up as written. */
    private static double round(double value, double tick, RoundingMode mode) {
        if (!(tick > 0) || Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        BigDecimal step = BigDecimal.valueOf(tick);
        return BigDecimal.valueOf(value).divide(step, 0, mode).multiply(step).doubleValue();
    }
}
