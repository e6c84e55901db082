/*
 * Drives FxApi in mock mode the way a caller would. Each test connects through
 * RecordingListener.connect, then subscribes and reads the quotes or log messages that the mock
 * market pushes to the listener from its own threads. FxApi is one shared instance, so the @After
 * method disconnects after every test and each test starts disconnected. Every wait is a bounded
 * poll, so a silent stream fails an assertion instead of hanging.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.After;
import org.junit.Test;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.mock.domain.ForwardPoints;
import ratesapi.fx.mock.services.fwdpoints.ForwardPointsGeneratorImpl;
import ratesapi.fx.mock.services.fwdpoints.ForwardPointsListener;

/**
 * Mock mode through FxApi as a caller uses it: connect, stream spot quotes, read them,
 * unsubscribe, disconnect; the market speed and the log callbacks.
 */
public class MockSpotQuotesTest {

    /**
     * Key, value pairs read in order: mock mode, a connect that always succeeds so connect returns
     * 0, and the fastest market speed so the timing checks finish in about a second.
     */
    private static final String[] SUPERFAST = {"fxapi.mock", "true", "fxapi.mock.always.connect", "true", "fxapi.mock.market.speed", "SUPERFAST"};

    @After
    public void disconnect() {
        FxApi.getInstance().disconnect();
    }

    @Test
    public void streamsSpotQuotesAfterMockConnect() throws Exception {
        RecordingListener listener = new RecordingListener();
        assertEquals(0, RecordingListener.connect(listener, SUPERFAST));
        FxApi api = FxApi.getInstance();

        String eurusd = api.subscribeSpot("EURUSD", "");
        String usdjpy = api.subscribeSpot("USDJPY", "");
        // An after count of 0 returns the latest USDJPY quotes once at least one update has
        // arrived, or null after 10 s.
        assertNotNull("no USDJPY quotes", listener.await(usdjpy, 0));
        // awaitValid reads up to 200 updates until the buy 1,000,000 EUR spot quote is valid.
        Quote quote = listener.awaitValid(eurusd, "B", "SPOT", "EUR", 1000000);
        assertTrue(quote.isSpot());
        assertEquals("EURUSD", quote.getCurrencyPair());
        // configured mid 1.1650; the mock market walks at most 20% away from it
        assertTrue("rate " + quote.getSpotRate(), Math.abs(quote.getSpotRate() - 1.1650) < 0.2330);
        TenorCalculator tenors = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
        // The expected near date is the SPOT tenor resolved by the TenorCalculator in the
        // Registry, turned into the ISO form that quotes carry.
        String spotDate = FxApiUtilities.finDateToIso8601(tenors.resolveTenor(CcyPair.createCcyPair("EURUSD"), "SPOT"));
        assertEquals(spotDate, quote.getNearDate());

        // a superfast market sends many quotes a second (a standard one a few)
        int before = listener.count(usdjpy);
        Thread.sleep(1000);
        // 20 updates within 1000 ms means an average gap of at most 50 ms.
        assertTrue("quotes in a second: " + (listener.count(usdjpy) - before), listener.count(usdjpy) - before >= 20);

        api.unsubscribe(eurusd);
        // Quotes already in flight when unsubscribe returns may still arrive, so the count is
        // taken only after a 300 ms pause; without it one late quote would fail the equality
        // below.
        Thread.sleep(300);
        before = listener.count(eurusd);
        Thread.sleep(1000);
        assertEquals("quotes after unsubscribe", before, listener.count(eurusd));
        // Passing the current count waits for a fresh update, showing USDJPY still streams after
        // EURUSD is dropped.
        assertNotNull(listener.await(usdjpy, listener.count(usdjpy)));
    }

    @Test
    public void aSuperfastMarketSendsAPairsForwardPointsAtMostEvery100Millis() throws Exception {
        assertEquals(0, RecordingListener.connect(new RecordingListener(), SUPERFAST));
        DefaultConfiguration pair = new DefaultConfiguration("currencypair");
        pair.setAttribute("name", "EURUSD");
        DefaultConfiguration config = new DefaultConfiguration("component");
        config.addChild(pair);
        ForwardPointsGeneratorImpl generator = new ForwardPointsGeneratorImpl();
        generator.configure(config);
        final List times = new ArrayList();
        ForwardPointsListener l = new ForwardPointsListener() {
            public void newForwardPoints(ForwardPoints fp) {
                // The callback runs on the generator's thread, so appends are synchronized on the
                // list.
                synchronized (times) {
                    times.add(new Long(System.currentTimeMillis()));
                }
            }
        };
        generator.addForwardPointsListener("EURUSD", l);
        Thread.sleep(1500);
        generator.removeForwardPointsListener("EURUSD", l);
        // the first is the latest snapshot, sent at once; the shortest delay is 100 ms
        assertTrue(times.size() > 3);
        // Starting at 2 skips the gap between the snapshot and the first timed update; 90 rather
        // than 100 leaves slack for timer resolution, e.g. times 0, 4, 106, 209 check only the
        // gaps 102 and 103.
        for (int i = 2; i < times.size(); i++) {
            long gap = ((Long) times.get(i)).longValue() - ((Long) times.get(i - 1)).longValue();
            assertTrue("gap " + gap, gap >= 90);
        }
    }

    @Test
    public void subscribeFailsForBadPairAndWhenDisconnected() throws Exception {
        // No connect has happened yet in this test, so this first subscribe must fail.
        FxApi api = FxApi.getInstance();
        try {
            api.subscribeSpot("EURUSD", "");
            fail("subscribed while disconnected");
        } catch (FxApiException e) {
            assertEquals("fxapi.subscriptionFailed", e.getKey());
        }
        assertEquals(0, RecordingListener.connect(new RecordingListener(), SUPERFAST));
        try {
            api.subscribeSpot("EURUS", "");
            fail("subscribed to a five-letter pair");
        } catch (FxApiException e) {
            assertEquals("fxapi.subscriptionFailed", e.getKey());
        }
    }

    @Test
    public void logMessagesReachTheListenerUntilDisconnect() throws Exception {
        RecordingListener listener = new RecordingListener();
        assertEquals(0, RecordingListener.connect(listener, SUPERFAST));
        FxApi api = FxApi.getInstance();
        api.subscribeSpot("GBPUSD", "");
        assertTrue(listener.messages.toString(), listener.messages.toString().indexOf("Subscribing for spot: ccyPair=GBPUSD") >= 0);
        api.disconnect();
        // Count taken after disconnect: the failed subscribe below must add nothing to this
        // listener.
        int before = listener.messages.size();
        try {
            api.subscribeSpot("GBPUSD", "");
            fail("subscribed after disconnect");
        } catch (FxApiException e) {
            // logged, but not to the disconnected listener
        }
        assertEquals(before, listener.messages.size());
    }
}
