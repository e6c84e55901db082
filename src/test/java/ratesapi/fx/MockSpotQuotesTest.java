package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.FxApiUtilities;

/**
 * Mock mode through FxApi as a caller uses it: connect, stream spot quotes, read them,
 * unsubscribe, disconnect.
 */
public class MockSpotQuotesTest {

    static class Listener implements FxApiListener {
        final List quotes = new ArrayList();

        public synchronized void onQuotes(Quotes q) {
            quotes.add(q);
            notifyAll();
        }

        synchronized Quotes await(String subscriptionId, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                for (int i = quotes.size() - 1; i >= 0; i--) {
                    Quotes q = (Quotes) quotes.get(i);
                    if (q.getSubscriptionId().equals(subscriptionId)) {
                        return q;
                    }
                }
                wait(100);
            }
            return null;
        }

        synchronized int count(String subscriptionId) {
            int n = 0;
            for (int i = 0; i < quotes.size(); i++) {
                if (((Quotes) quotes.get(i)).getSubscriptionId().equals(subscriptionId)) {
                    n++;
                }
            }
            return n;
        }

        public void onConnectionChanged(int status) {
        }

        public void onSubscriptionEnded(String subscriptionId) {
        }

        public void onDebug(String message) {
        }

        public void onInfo(String message) {
        }

        public void onWarning(String message) {
        }

        public void onError(String message) {
        }
    }

    static int connectMock(FxApiListener listener) throws Exception {
        Properties props = new Properties();
        props.setProperty("fxapi.mock", "true");
        props.setProperty("fxapi.mock.always.connect", "true");
        props.setProperty("fxapi.mock.market.speed", "SUPERFAST");
        File file = File.createTempFile("fxapi", ".properties");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        props.store(out, null);
        out.close();
        return FxApi.getInstance().connect(listener, file.getPath());
    }

    @After
    public void disconnect() {
        FxApi.getInstance().disconnect();
    }

    @Test
    public void streamsSpotQuotesAfterMockConnect() throws Exception {
        Listener listener = new Listener();
        assertEquals(0, connectMock(listener));
        FxApi api = FxApi.getInstance();

        String eurusd = api.subscribeSpot("EURUSD", "");
        String usdjpy = api.subscribeSpot("USDJPY", "");
        assertNotNull("no USDJPY quotes", listener.await(usdjpy, 10000));
        // the mock market sends an invalid base rate now and then
        Quote quote = null;
        for (int i = 0; i < 100 && (quote == null || !quote.isValid()); i++) {
            Quotes eur = listener.await(eurusd, 10000);
            assertNotNull("no EURUSD quotes", eur);
            quote = eur.getQuote("B", "SPOT", "EUR", 1000000);
            Thread.sleep(100);
        }
        assertTrue(quote.isValid());
        assertTrue(quote.isSpot());
        assertEquals("EURUSD", quote.getCurrencyPair());
        // configured mid 1.1650; the mock market walks at most 20% away from it
        assertTrue("rate " + quote.getSpotRate(), Math.abs(quote.getSpotRate() - 1.1650) < 0.2330);
        TenorCalculator tenors = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
        String spotDate = FxApiUtilities.finDateToIso8601(tenors.resolveTenor(CcyPair.createCcyPair("EURUSD"), "SPOT"));
        assertEquals(spotDate, quote.getNearDate());

        api.unsubscribe(eurusd);
        Thread.sleep(300);
        int before = listener.count(eurusd);
        Thread.sleep(1000);
        assertEquals("quotes after unsubscribe", before, listener.count(eurusd));
        assertNotNull(listener.await(usdjpy, 1000));
    }

    @Test
    public void subscribeFailsForBadPairAndWhenDisconnected() throws Exception {
        FxApi api = FxApi.getInstance();
        try {
            api.subscribeSpot("EURUSD", "");
            fail("subscribed while disconnected");
        } catch (FxApiException e) {
            assertEquals("fxapi.subscriptionFailed", e.getKey());
        }
        assertEquals(0, connectMock(new Listener()));
        try {
            api.subscribeSpot("EURUS", "");
            fail("subscribed to a five-letter pair");
        } catch (FxApiException e) {
            assertEquals("fxapi.subscriptionFailed", e.getKey());
        }
    }
}
