/*
 * Gives a millisecond time made from the JVM's high-resolution counter. The counter is tied at
 * class load to System.currentTimeMillis; later readings add the ticks elapsed since then, scaled
 * to milliseconds.
 */
package ratesapi.fx.common;

import sun.misc.Perf;

/**
* High-Resolution timer
*/
public class HRTimer {
    private static final Perf perf = Perf.getPerf();
    private static final long ticksPerSecond = perf.highResFrequency();
    private static final long startTick, startTime;

    static {
        // wait for time to increment
        long previous = System.currentTimeMillis();
        while (previous == System.currentTimeMillis()) {};
        startTick = perf.highResCounter();
        startTime = System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        // Multiplying before dividing keeps parts of a second. At 1,000,000 ticks per second,
        // 2,500,000 elapsed ticks give 2,500,000 * 1000 / 1,000,000 = 2500 ms after startTime.
        return startTime + (perf.highResCounter()-startTick) * 1000 / ticksPerSecond;
    }
}
