/*
 * Sorts long samples into buckets of width accuracy, keyed by value / accuracy rounded half away
 * from zero. A TreeMap keeps the keys in ascending order. Each sample is recorded later, on one
 * daemon executor thread and under the histogram's own lock, so addSample returns before the
 * sample is counted. toCSV, toString and getMean report under the same lock. processQoSdata
 * unpacks a byte array of shorts into samples, and both paths can log periodically when a log
 * frequency is set.
 */
package ratesapi.fx.common;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Executor;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Histogram data logging utility
 */
public class Histogram {
    private static final Log log = LogFactory.getLog(Histogram.class);

    /**
     * Maps a Long bucket key to its HistogramData; the keys iterate from lowest to highest.
     */
    private final Map data;
    private final int accuracy;
    /**
     * A percentage: a bucket is printed only if it holds more than (100 - threshold) % of all
     * samples, so 100 prints every non-empty bucket.
     */
    private final double threshold;
    private long logFrequency = 0; // milliseconds; 0 = disabled
    /**
     * Zero until the first sample or buffer arrives; that first call only sets it, without
     * logging.
     */
    private long lastLog = 0;
    /**
     * A single worker, so queued samples are applied in the order they were submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(DAEMON);

    /** Daemon workers, so that quote statistics never keep the JVM running. */
    static final ThreadFactory DAEMON = new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "Quote statistics");
            thread.setDaemon(true);
            return thread;
        }
    };
    private long totalSamples = 0;
    private String id = "Histogram";

    private static NumberFormat fmt = new DecimalFormat("##.##");

    // only buckets holding more than (100 - threshold) % of all samples are printed
    public Histogram(int accuracy, double threshold) {
        data = new TreeMap();
        this.accuracy = accuracy;
        this.threshold = threshold;
    }

    public Histogram(String id, int accuracy, double threshold) {
        this(accuracy, threshold);
        this.id = id;
    }

    public Histogram(int accuracy, double threshold, int logFrequencySeconds) {
        this(accuracy, threshold);
        // Multiplying by a long gives milliseconds, so 60 seconds become 60000.
        logFrequency = logFrequencySeconds * 1000L;
    }

    public Histogram(String id, int accuracy, double threshold, int logFrequencySeconds) {
        this(accuracy, threshold, logFrequencySeconds);
        this.id = id;
    }

    public long getTotalSamples() {
        return totalSamples;
    }

    public synchronized void clear() {
        data.clear();
        totalSamples = 0;
    }

    public void merge(Histogram other) {
        // Buckets line up only when their widths match.
        if (accuracy != other.accuracy)
            throw new IllegalArgumentException("Cannot merge histograms with different accuracies");

        // Totals are added first; matching buckets are then combined with HistogramData.add. other
        // is read but not changed.
        totalSamples += other.totalSamples;
        for (Iterator i = other.data.keySet().iterator(); i.hasNext();) {
            Long key = (Long)i.next();
            HistogramData h1 = (HistogramData)other.data.get(key);
            HistogramData h2 = (HistogramData)data.get(key);
            if (h2 == null) {
                // The bucket from other is copied, so later samples added to other do not show here.
                h2 = new HistogramData(h1.min);
                h2.max = h1.max; h2.total = h1.total; h2.samples = h1.samples;
                data.put(key, h2);
            } else {
                h2.add(h1);
            }
        }
    }

    /**
     * Process a buffer of histogram data: one leading byte followed by short samples
     *
     * @param data the histogram data to process
     * @throws InterruptedException
     */
    public void processQoSdata(final byte[] data) throws InterruptedException {
        executor.execute(new Runnable() {
            public void run() {
                // The bytes after the first are read as big-endian signed shorts, the ByteBuffer
                // default. The array needs at least one byte, and an even count after it, or wrap
                // or getShort throws. Each short is queued again through addSample.
                ByteBuffer buffer = ByteBuffer.wrap(data, 1, data.length - 1); // first byte is the flavour of metrics
                while (buffer.position() < buffer.limit()) {
                    addSample(buffer.getShort());
                }
            }
        });

        // Log periodically when a log frequency is set
        long now = System.currentTimeMillis();
        // No log is written until more than logFrequency ms have passed since the first call.
        if (lastLog == 0) lastLog = now;
        if (logFrequency > 0 && now - lastLog > logFrequency) {
            log.info("*** " + toString());
            lastLog = now;
        }
    }

    public synchronized void addSample (final long sample) {
        executor.execute(new Runnable() {
            public void run() {
                // Under the lock that toCSV, toString and getMean hold, so they never read a
                // bucket map that is being changed.
                synchronized (Histogram.this) {
                    ++totalSamples;
                    long value = sample;
                    // Rounds half away from zero before the integer division. With accuracy 10,
                    // sample 14 gives 19 / 10 = bucket 1, 15 gives 20 / 10 = bucket 2, and -15
                    // gives -20 / 10 = bucket -2.
                    if (value > 0) value += accuracy / 2;
                    else if (value < 0) value -= accuracy / 2;
                    Long key = new Long(value / accuracy);
                    HistogramData bucket = (HistogramData)data.get(key);
                    if (bucket == null) {
                        // The bucket stores the raw sample, not the rounded value, so its min, max
                        // and total are real values.
                        bucket = new HistogramData(sample);
                        data.put(key, bucket);
                    } else {
                        bucket.addSample(sample);
                    }

                    // Log periodically when a log frequency is set
                    long now = HRTimer.currentTimeMillis();
                    if (lastLog == 0) lastLog = now;
                    if (logFrequency > 0 && now - lastLog > logFrequency) {
                        // This path writes the CSV form to standard error, not to the log.
                        System.err.println(id + " (" + getTotalSamples() + "): " + toCSV());
                        lastLog = now;
                    }
                }
            }
        });
    }

    public synchronized double getMean(double fraction){

    	if (data.isEmpty()) {
            return 0.0;
        }

    	double mean = 0;
    	long samples = 0;

    	// fraction is a percentage. getMean(50) with 200 samples sets the limit to 100. Buckets
    	// are summed from the lowest key until more than 100 samples are included, and the result
    	// is their summed total divided by their summed samples.
    	double percentage = getTotalSamples() * fraction / 100;
    	Iterator index = data.keySet().iterator();

    	// The do-while always takes at least one bucket. It stops at the last bucket if the limit
    	// is never passed.
    	do {
    		Long key = (Long)index.next();
            HistogramData sample = (HistogramData)data.get(key);
            samples += sample.getSamples();
            mean    += sample.getTotal();
    	} while (!(samples > percentage) && index.hasNext());

    	mean /= samples;

    	return mean;
    }

    /**
     * Print histogram in CSV format
     */
    public synchronized String toCSV() {
        if (data.isEmpty()) {
            return "<no data>";
        }

        // With threshold 95 and 1000 samples the cutoff is 50, so only buckets with more than 50
        // samples appear.
        double cutoff = (double)totalSamples * (100 - threshold) / 100;

        StringBuffer result = new StringBuffer();
        Iterator index = data.keySet().iterator();
        do {
            Long key = (Long)index.next();
            HistogramData sample = (HistogramData)data.get(key);
            if (sample.getSamples() > cutoff) {
                // The bucket's share of all samples in percent; Math.max keeps the divisor at
                // least 1.
                double percentile = (double)sample.getSamples() * 100 / Math.max(1,totalSamples);
                double average = (double)sample.getTotal()/sample.getSamples();
                // Each entry reads "average, percent; ", both printed with at most two decimals.
                result.append(fmt.format(average)).append(", ").append(fmt.format(percentile)).append("; ");
            }
        } while (index.hasNext());

        return result.toString();
    }

    /**
     * Print histogram in text format
     */
    public synchronized String toString() {
        if (data.isEmpty()) {
            return "<no data>";
        }

        // only buckets holding more than (100 - threshold) % of all samples are printed
        double cutoff = (double)totalSamples * (100 - threshold)/100;

        StringBuffer result = new StringBuffer();
        Iterator index = data.keySet().iterator();

        // The map was checked to be non-empty, so this first next() succeeds. That bucket goes
        // through the same cutoff as the rest.
        HistogramData sample = (HistogramData)data.get(index.next());
        if (sample.getSamples() > cutoff) {
            result.append(sample.toString()).append("; ");
        }

        while (index.hasNext()) {
            sample = (HistogramData)data.get(index.next());
            if (sample.getSamples() > cutoff) {
                result.append(sample.toString()).append("; ");
            }
        }

        return result.toString();
    }

    private static class HistogramData {
        /**
         * These starting values are overwritten by the constructor with the bucket's first sample.
         */
        long min = Long.MAX_VALUE;
        long max = 0;
        long total = 0;
        long samples = 0;

        public long getSamples() {
            return samples;
        }

        public long getTotal() {
            return total;
        }

        public void addSample (long value) {
            ++samples;
            total += value;
            // min <= max holds from construction on, so a new value can move at most one of them.
            if (value < min) {
                min = value;
            } else if (value > max) {
                max = value;
            }
        }

        public HistogramData(long value) {
            max = min = total = value;
            samples = 1;
        }

        public void add(HistogramData other) {
            // Adds counts and totals and widens the range to cover both buckets.
            samples += other.samples;
            total += other.total;
            if (other.min < min) {
                min = other.min;
            }
            if (other.max > max) {
                max = other.max;
            }
        }

        public synchronized String toString() {
            StringBuffer result = new StringBuffer("[");
            // A single value prints as "[v]:n". A range prints as "[min,max]:n(avg)" with an
            // integer average, so values 10 and 14 give "[10,14]:2(12)".
            if (min == max) {
                result.append(min);
            } else {
                result.append(min).append(",").append(max);
            }

            result.append("]:").append(String.valueOf(samples));
            if (min != max) {
                result.append("(").append(String.valueOf(total / samples)).append(")");
            }

            return result.toString();
        }
    }
}
