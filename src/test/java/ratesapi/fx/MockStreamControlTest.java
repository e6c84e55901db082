/*
 * Exercises mock mode in a slow market: refreshing a spot stream, a custom stream that ends after
 * a limited number of quotes, the end notice surviving a quote delivered after it, and the connect
 * result drawn when connect is not forced. Each test connects through RecordingListener.connect
 * and the @After method disconnects the shared FxApi instance.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.services.clientnotifier.ClientNotifierImpl;

/**
 * Mock mode in a slow market: refreshing a stream, a stream reaching its quote limit, and the
 * drawn connect result.
 */
public class MockStreamControlTest {

    /**
     * Subscribe failures are turned off so every subscribe succeeds, and custom streams end after
     * two to three quotes.
     */
    private static final String[] SLOW = {"fxapi.mock", "true", "fxapi.mock.always.connect", "true", "fxapi.mock.market.speed", "SLOW",
        "fxapi.mock.subscribe.fails.chance.percent", "0",
        "fxapi.mock.custom.subscribe.minimum.quotes", "2", "fxapi.mock.custom.subscribe.maximum.quotes", "3"};

    @After
    public void disconnect() {
        FxApi.getInstance().disconnect();
    }

    @Test
    public void refreshPublishesAtOnceAndAStreamEndsAtItsQuoteLimit() throws Exception {
        RecordingListener listener = new RecordingListener();
        assertEquals(0, RecordingListener.connect(listener, SLOW));
        FxApi api = FxApi.getInstance();
        String id = api.subscribeSpot("EURUSD", "");
        assertNotNull(listener.await(id, 0));
        int before = listener.count(id);
        api.refreshQuotes(id);
        // An after count of before waits for an update beyond those already seen.
        assertNotNull("no quotes on refresh", listener.await(id, before));
        try {
            api.refreshQuotes("unknown");
            fail("refreshed an unknown subscription");
        } catch (FxApiException e) {
            assertEquals("fxapi.subscriptionRefreshFailed", e.getKey());
        }
        try {
            api.unsubscribe("unknown");
            fail("unsubscribed an unknown subscription");
        } catch (RuntimeException expected) {
        }

        // a custom stream of at most three quotes, driven by refreshes
        String custom = api.subscribeCustom("EURUSD", "B", "SPOT", "EUR", 1000000, "");
        // Refreshes up to five times, 100 ms apart, stopping as soon as the end is reported; five
        // is more than the maximum of three quotes.
        for (int i = 0; i < 5 && !listener.ended.contains(custom); i++) {
            api.refreshQuotes(custom);
            Thread.sleep(100);
        }
        assertTrue(listener.ended.contains(custom));
        assertTrue(listener.count(custom) <= 3);
    }

    @Test
    public void aQuoteComingLateDoesNotHideTheEndOfItsStream() throws Exception {
        RecordingListener listener = new RecordingListener();
        assertEquals(0, RecordingListener.connect(listener, SLOW));
        String id = FxApi.getInstance().subscribeSpot("EURUSD", "");
        Quotes late = listener.await(id, 0);
        FxApi.getInstance().unsubscribe(id);
        ClientNotifierImpl notifier = (ClientNotifierImpl) Registry.getInstance().lookup("ClientNotifier");
        // With the notifier stopped, the end notice and then the older quote are queued in that
        // order; restarting it delivers the late quote after the end, and the listener must still
        // record the end within 100 polls of 50 ms.
        notifier.stop();
        notifier.notifySubscriptionEnded(id);
        notifier.notifyQuotes(late);
        notifier.start();
        for (int i = 0; i < 100 && !listener.ended.contains(id); i++) {
            Thread.sleep(50);
        }
        assertTrue(listener.ended.contains(id));
    }

    @Test
    public void connectWithoutAlwaysConnectDrawsItsResult() throws Exception {
        Set results = new HashSet();
        // Forty connects without always.connect: each status must be 0, 1 or 2, and across the
        // draws a 0 and at least one other value must appear. Disconnecting each time lets the
        // next connect draw again.
        for (int i = 0; i < 40; i++) {
            int status = RecordingListener.connect(new RecordingListener(), new String[] {"fxapi.mock", "true", "fxapi.mock.always.connect", "false"});
            assertTrue("status " + status, status >= 0 && status <= 2);
            results.add(new Integer(status));
            FxApi.getInstance().disconnect();
        }
        assertTrue(results.toString(), results.contains(new Integer(0)) && results.size() > 1);
    }
}
