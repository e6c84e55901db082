/* Stand-in for the JDK's sun.misc.Perf high-resolution counter: System.nanoTime at 1e9 ticks per second. */
package sun.misc;

public final class Perf {

    private static final Perf instance = new Perf();

    private Perf() {
    }

    public static Perf getPerf() {
        return instance;
    }

    public long highResFrequency() {
        return 1000000000L;
    }

    public long highResCounter() {
        return System.nanoTime();
    }
}
