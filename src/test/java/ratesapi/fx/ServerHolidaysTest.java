/*
 * Checks that holiday calendar changes on the trading server reach FxApi's holiday listeners. A
 * listener added before login is told once at login. It is told again when the server adds a USD
 * holiday on the one-month forward's near date, after which that date shows in getHolidays and
 * quotes for it stop being tradable. A second listener, added and then removed, must hear nothing.
 * Changes counts notifications under its own monitor, so await can block until a count arrives.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.TradingServer;

/**
 * Server mode: the stand-in server's holiday calendars reach a caller's listener at login and on
 * each change the server publishes.
 */
public class ServerHolidaysTest {

    static class Changes implements HolidaysChangeListener {
        int count;

        /**
         * Synchronized with await, and notifyAll wakes a waiting await so it re-checks count at
         * once instead of sleeping out its 50 ms slice.
         */
        public synchronized void holidaysChanged() {
            count++;
            notifyAll();
        }

        /** The count once it reaches n, or after 10 s. */
        synchronized int await(int n) throws InterruptedException {
            // On timeout it returns the lower count rather than throwing, so the caller's
            // assertEquals reports the mismatch.
            long end = System.currentTimeMillis() + 10000;
            while (count < n && System.currentTimeMillis() < end) {
                wait(50);
            }
            return count;
        }
    }

    @After
    public void disconnect() {
        // FxApi is a single shared instance, so each test disconnects to let the next one log in
        // afresh.
        FxApi.getInstance().disconnect();
    }

    @Test
    public void listenersHearTheServersHolidaysAtLoginAndOnEachChange() throws Exception {
        FxApi api = FxApi.getInstance();
        Changes told = new Changes();
        Changes removed = new Changes();
        api.addHolidaysChangeListener(told);
        api.addHolidaysChangeListener(removed);
        // It is added and then removed, so its count staying 0 at the end shows that removal took
        // effect.
        api.removeHolidaysChangeListener(removed);
        RecordingListener listener = new RecordingListener();
        assertEquals(0, RecordingListener.connect(listener, ServerConnectTest.as("alice", new String[0])));
        assertEquals(1, told.await(1));

        String id = api.subscribeForward("EURUSD", "");
        // The near date of the one-month quote becomes the holiday date below, so the holiday
        // falls on a date this subscription actually prices.
        String date = listener.await(id, 0).getQuote("B", "1M", "EUR", 1000000).getNearDate();
        assertTrue(listener.await(id, 0).getQuote("B", date, "EUR", 1000000).isTradable());
        assertFalse(Arrays.asList(api.getHolidays("USD")).contains(date));
        TradingServer.forRealm(ServerConnectTest.REALM).addHoliday("USD", date);
        assertEquals(2, told.await(2));
        assertTrue(Arrays.asList(api.getHolidays("USD")).contains(date));
        // Passing the current count as the minimum waits for an update newer than any already
        // seen, so the quote read reflects the new holiday.
        assertFalse(listener.await(id, listener.count(id)).getQuote("B", date, "EUR", 1000000).isTradable());
        assertEquals(0, removed.count);
    }
}
