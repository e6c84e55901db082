/*
 * Times activities per thread and hands each duration, with the count of activities in flight, to
 * a single-thread executor that calls addStat. The accumulators are therefore updated from that
 * executor thread under the object lock. activityStart must precede activityEnd on the same
 * thread, because the start time lives in a static thread-local shared by every instance. After
 * every statisticsInterval samples, the interval sums roll into the totals, a summary line is
 * logged and the interval resets.
 */
package ratesapi.fx.common;

import com.db.tradingplus.common.logging.Log;

import edu.emory.mathcs.backport.java.util.concurrent.Executor;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Collects and prints statistics about its operation. It uses single thread to collect data from other threads.
 */
public class Statistics {

    private final Log log;

    /**
     * Prints at most two decimals, so 3.14159 shows as 3.14.
     */
    private NumberFormat fmt = new DecimalFormat("##.##");

    private final boolean gatherStatistics;

    private final boolean createHistogram;

    private final boolean printHistogram;

    private final int statisticsInterval;

    private long startTimestamp = 0;

    private long invocations = 0;

    private long threads = 0;

    private long totalInvocations = 0;

    private long totalThreads = 0;

    private double time = 0, squareTime = 0;

    private double totalTime = 0, totalSquareTime = 0;

    /**
     * Single thread executor acts as a channel to pass messages to the statistics data collector
     */
    private final Executor statistics = Executors.newSingleThreadExecutor(Histogram.DAEMON);

    private final AtomicInteger nThreads = new AtomicInteger(0);

    private Histogram histogram = new Histogram(1, 99.9, 0);

    /**
     * Execution timeframe: start time
     */
    private static ThreadLocal startTime = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Long(0);
        }
    };

    /**
     * Ctor.
     */
    public Statistics(Log log, int interval, boolean gatherStatistics, boolean createHistogram, boolean printHistogram) {
        this.log = log;
        this.gatherStatistics = gatherStatistics;
        this.statisticsInterval = interval;
        // Printing needs samples, so asking to print forces histogram collection on.
        this.createHistogram = createHistogram || printHistogram;
        this.printHistogram = printHistogram;
    }

    public void activityStart() {
        if (!gatherStatistics) {
            return;
        }

        // Overwrites any earlier start on this thread, so with nested activities the outer
        // activityEnd also measures from the inner start.
        startTime.set(new Long(HRTimer.currentTimeMillis()));
        nThreads.incrementAndGet();
    }

    public void activityEnd() {
        if (!gatherStatistics) {
            return;
        }

        // On a thread that never called activityStart the value is 0, so t becomes the full timer
        // reading.
        final long started = ((Long) startTime.get()).longValue();
        final long t = HRTimer.currentTimeMillis() - started;

        // getAndDecrement returns the count before decrementing, so nt includes the ending
        // activity: with three activities open, the one that ends reports 3.
        final int nt = nThreads.getAndDecrement();

        // Recording runs asynchronously, so getStatistics may not yet include activities that have
        // just ended.
        statistics.execute(new Runnable() {
            public void run() {
                addStat(started, t, nt);
            }
        });
    }

    public String getHistogramData() {
        return histogram.toCSV();
    }
    
    public double getMean(double percentile) {
        return histogram.getMean(percentile);
    }
    
    /**
     * Totals only move after a full interval. Until then totalInvocations is 0, and the means
     * read NaN and the threads 0.
     */
    public synchronized String getStatistics() {
        double meanTime = totalTime / totalInvocations;
        double sigmaTime = Math.sqrt((totalSquareTime / totalInvocations) - meanTime * meanTime);

        return new StringBuffer(String.valueOf(totalInvocations)).append("; ")
                .append("E(t)=").append(fmt.format(meanTime)).append("ms, ")
                .append("D(t)=").append(fmt.format(sigmaTime)).append("; ")
                .append("E(threads)=").append(totalThreads / Math.max(1, totalInvocations)).toString();
    }

    public synchronized void addStat(long st, long t, int nt) {
        // The first sample of each interval sets its start, which the log uses as the span up to
        // the latest sample's start.
        if (startTimestamp == 0) {
            startTimestamp = st;
        }

        if (createHistogram) {
            histogram.addSample(t);
        }
        
        invocations++;
        time += t;
        // t * t is computed in long arithmetic before it is added to the double sum.
        squareTime += t * t;
        threads += nt;

        // An interval of zero or less never matches after the increment, so the totals then stay
        // at zero.
        if (invocations == statisticsInterval) {
            // update total statistics
            totalInvocations += invocations;
            totalTime += time;
            totalSquareTime += squareTime;
            totalThreads += threads;

            // calculate interval statistics
            double meanTime = time / invocations;
            double meanTimeTotal = totalTime / totalInvocations;
            // Standard deviation is taken from the mean of squares: samples of 2 and 4 ms give a
            // mean of 3 and a square sum of 20, and 20/2 - 9 = 1, so sigma is 1.
            double sigmaTime = Math.sqrt((squareTime / invocations) - meanTime * meanTime);
            double sigmaTimeTotal = Math.sqrt((totalSquareTime / totalInvocations) - meanTimeTotal * meanTimeTotal);

            if (printHistogram) {
                log.info("*** " + histogram.toCSV());
            }

            // Thread means use long division, so 5 threads over 2 invocations prints 2.
            log.info(new StringBuffer("*** getQuote() invocations: ").append(totalInvocations).append(" (last ")
                    .append(statisticsInterval).append(" in ")
                    .append(st - startTimestamp).append("ms); ")
                    .append("E(t)=").append(fmt.format(meanTime)).append("(").append(fmt.format(meanTimeTotal)).append(") ms, ")
                    .append("D(t)=").append(fmt.format(sigmaTime)).append("(").append(fmt.format(sigmaTimeTotal)).append("); ")
                    .append("E(threads)=").append(threads / invocations).append("(").append(totalThreads / totalInvocations).append(")").toString());

            // reset interval
            threads = 0;
            invocations = 0;
            startTimestamp = 0;
            squareTime = 0;
            time = 0;
        }
    }
}
