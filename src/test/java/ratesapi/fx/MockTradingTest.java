/*
 * Trades in mock mode on one connection opened in @BeforeClass and closed in @AfterClass, shared
 * by every test through the static listener, Results and FxApi fields. Quotes arrive at
 * RecordingListener, trades go out through FxApi or straight from a Quote, and their results come
 * back asynchronously to Results, keyed by client reference, where tests wait for them with a
 * timeout. The order of tests is not fixed, so a test that removes the trade result listener adds
 * it back before it ends.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.ext.XQuote;
import com.db.tradingplus.common.services.systemdate.SystemDate;

/**
 * Mock mode: trading through the API and on quotes, orders, acknowledgement, trade history, the
 * business date and holidays.
 */
public class MockTradingTest {

    /**
     * Callbacks and await all synchronize on this object, so the notifyAll in a callback wakes a
     * waiting await.
     */
    static class Results implements TradeResultListener, HolidaysChangeListener {
        final Map byReference = new HashMap();
        int holidayChanges;

        public synchronized void tradeAccepted(TradeResult result) {
            byReference.put(result.getClientReference(), result);
            notifyAll();
        }

        public synchronized void tradeRejected(TradeResult result) {
            // A rejected result is stored like an accepted one, so await returns as soon as either
            // arrives and the caller checks the status.
            tradeAccepted(result);
        }

        /**
         * Waits in 50 ms steps until a result for the reference exists or the deadline passes,
         * then returns it, or null if none came.
         */
        synchronized TradeResult await(String reference, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!byReference.containsKey(reference) && System.currentTimeMillis() < end) {
                wait(50);
            }
            return (TradeResult) byReference.get(reference);
        }

        public synchronized void holidaysChanged() {
            holidayChanges++;
        }
    }

    private static RecordingListener listener = new RecordingListener();

    private static Results results = new Results();

    private static FxApi api = FxApi.getInstance();

    @BeforeClass
    public static void connect() throws Exception {
        // FAST market and no random subscribe failures; the trade result listener is registered
        // once here for the whole class.
        assertEquals(0, RecordingListener.connect(listener, new String[] {"fxapi.mock", "true", "fxapi.mock.always.connect", "true",
                "fxapi.mock.market.speed", "FAST", "fxapi.mock.subscribe.fails.chance.percent", "0"}));
        api.addTradeResultListener(results);
    }

    @AfterClass
    public static void disconnect() {
        api.disconnect();
    }

    private static Quote tradable(String id, String buySell, String tenor) throws Exception {
        for (int i = 0; i < 100; i++) {
            Quote quote = listener.awaitValid(id, buySell, tenor, "EUR", 1000000);
            if (quote.isTradable()) {
                return quote;
            }
        }
        throw new AssertionError("no tradable quote");
    }

    private static void assertMatches(Quote quote, TradeResult result) {
        assertNotNull(result);
        // A status 1 result must repeat the quote's side, near rate, near date, amount (compared
        // by absolute value) and far date, a null far date on the quote matching an empty string;
        // any other status must carry a non-empty error code.
        if (result.getStatus() == 1) {
            assertEquals(quote.getBuySell(), result.getBuySell());
            assertEquals(quote.getNearRate(), result.getNearRate(), 1e-9);
            assertEquals(quote.getNearDate(), result.getNearValueDate());
            assertEquals(quote.getNearAmount(), Math.abs(result.getNearLeftAmount()), 0);
            assertEquals(quote.getFarDate() == null ? "" : quote.getFarDate(), result.getFarValueDate());
        } else {
            assertFalse(result.getErrorCode().equals(""));
        }
    }

    @Test
    public void submittedTradesReachTheTradeResultListener() throws Exception {
        String spot = api.subscribeSpot("EURUSD", "");
        String fwd = api.subscribeForward("EURUSD", "");
        // ids differ only by the millisecond they were made in
        Thread.sleep(5);
        String swap = api.subscribeSwap("EURUSD", "");
        Quote spotQuote = tradable(spot, "B", "SPOT");
        api.submitTrade("spot", spotQuote, "");
        assertMatches(spotQuote, results.await("spot", 5000));
        Quote outright = tradable(fwd, "S", "1M");
        api.submitTrade("outright", outright, "");
        assertMatches(outright, results.await("outright", 5000));
        listener.await(swap, 0);
        Quote swapQuote = null;
        for (int i = 0; i < 100 && (swapQuote == null || !swapQuote.isTradable()); i++) {
            // Each try waits for a fresh update and builds a buy swap of 1,000,000 EUR on both
            // legs, near 1W and far 1M.
            swapQuote = listener.await(swap, listener.count(swap)).getSwapQuote("B", "1W", "1M", "EUR", 1000000, 1000000);
        }
        api.submitTrade("swap", swapQuote, "");
        assertMatches(swapQuote, results.await("swap", 5000));
        try {
            // A partial fill with an amount and client rate must be refused for a swap quote with
            // an FxApiException.
            api.submitTrade("partial swap", swapQuote, 500000, 1.1, "");
            fail("partial trade on a swap quote");
        } catch (FxApiException expected) {
        }
        api.submitTrade("partial", tradable(spot, "S", "SPOT"), 500000, 1.1, "");
        TradeResult partial = results.await("partial", 5000);
        if (partial.getStatus() == 1) {
            assertEquals(500000, partial.getNearLeftAmount(), 0);
            assertEquals(1.1, partial.getNearRate(), 0);
        }

        api.removeTradeResultListener(results);
        api.submitTrade("removed", tradable(spot, "B", "SPOT"), "");
        // With the listener removed, no result may arrive within 1 s; the listener is then added
        // back for the other tests that share it.
        assertEquals(null, results.await("removed", 1000));
        api.addTradeResultListener(results);
    }

    @Test
    public void quotesTradeDirectlyAndBookedTradesUseLiquidity() throws Exception {
        String id = api.subscribeSpot("EURUSD", "");
        XQuote quote = (XQuote) tradable(id, "B", "SPOT");
        // Eleven trades, references t1 to t11, one per trade method of Quote and XQuote; each
        // result must carry the reference at its position.
        TradeResult[] traded = RecordingListener.tradeEveryWay(quote, "t", 1.3, "OTHER");
        for (int i = 0; i < traded.length; i++) {
            assertEquals("t" + (i + 1), traded[i].getClientReference());
        }

        // more than the liquidity left is quoted as not tradable
        Quote tooLarge = listener.await(id, 0).getQuote("B", "SPOT", "EUR", 50000000);
        assertFalse(tooLarge.isTradable());
        // Trading the non-tradable quote still returns a result, whose error code is checked; t12
        // follows the eleven references above.
        assertEquals("TRADING DISABLED", tooLarge.trade("t12").getErrorCode());

        TradeResult booked = null;
        double before = 0;
        // Tries fresh quotes until a 1,000,000 buy books with status 1, keeping the maximum
        // tradable amount of the quotes it traded on.
        for (int i = 0; booked == null || booked.getStatus() != 1; i++) {
            Quotes quotes = listener.await(id, listener.count(id));
            before = quotes.getMaxTradable("B", "SPOT", "EUR");
            booked = quotes.getQuote("B", "SPOT", "EUR", 1000000).trade("used" + i);
        }
        Quotes next = listener.await(id, listener.count(id));
        // The next update must show that liquidity less the booked amount, e.g. 20,000,000 before
        // gives 19,000,000, within 0.01.
        assertEquals(before - 1000000, next.getMaxTradable("B", "SPOT", "EUR"), 0.01);

        booked.acknowledge();
        try {
            // Acknowledging a result that did not book throws IllegalStateException, while the
            // booked one above acknowledges without error.
            tooLarge.trade("t13").acknowledge();
            fail("acknowledged a failed trade");
        } catch (IllegalStateException expected) {
        }

        String today = api.getToday();
        TradeResult[] history = api.fetchTrades(new TradeQuery(today, today, ""));
        List ids = new ArrayList();
        for (int i = 0; i < history.length; i++) {
            ids.add(history[i].getTradeId());
        }
        assertTrue(ids.contains(booked.getTradeId()));
        try {
            // A from date in dotted form instead of the ISO form getToday returns must be refused
            // with the trade history key.
            api.fetchTrades(new TradeQuery("17.12.2026", today, ""));
            fail("bad date accepted");
        } catch (FxApiException e) {
            assertEquals("tradeBlotter.alert.failTradeHistory", e.getKey());
        }
    }

    @Test
    public void ordersEndInATradeResult() throws Exception {
        // Submitted first but awaited last: the far-off buy limit must wait out the order's time
        // before it fails, so it gets 30 s while the others get 10 s.
        api.submitLimitOrder("never", "EURUSD", "B", "SPOT", "EUR", 1000000, 0.01, "");
        api.submitMarketOrder("market spot", "EURUSD", "B", "SPOT", "EUR", 1000000, "");
        api.submitMarketOrder("market 1M", "EURUSD", "S", "1M", "EUR", 1000000, "");
        api.submitLimitOrder("limit 1M", "EURUSD", "S", "1M", "EUR", 1000000, 0.01, "");
        assertTrue(results.await("market spot", 10000).getStatus() > 0);
        assertTrue(results.await("market 1M", 10000).getStatus() > 0);
        assertNotNull(results.await("limit 1M", 10000));
        // a buy limit far below the market is never met and fails after the order's wait
        assertEquals(2, results.await("never", 30000).getStatus());
    }

    @Test
    public void businessDateAndHolidays() throws Exception {
        SystemDate systemDate = (SystemDate) Registry.getInstance().lookup("SystemDate");
        assertEquals(FxApiUtilities.finDateToIso8601(systemDate.getBusinessDate()), api.getToday());
        String[] eur = api.getHolidays("EUR");
        assertTrue(eur.length > 0);
        String[] sorted = (String[]) eur.clone();
        Arrays.sort(sorted);
        assertEquals(Arrays.asList(sorted), Arrays.asList(eur));
        assertEquals(0, api.getHolidays("CHF").length);

        // results is registered for holiday changes only here, so its count starts at 0.
        // Configuring the HolidayRepository with one CHF holiday must notify it once and make
        // getHolidays return exactly that day; after removal the same configure must leave the
        // count at 1.
        api.addHolidaysChangeListener(results);
        DefaultConfiguration holidays = new DefaultConfiguration("component", "test");
        DefaultConfiguration chf = new DefaultConfiguration("currency", "test");
        chf.setAttribute("code", "CHF");
        DefaultConfiguration day = new DefaultConfiguration("holiday", "test");
        day.setAttribute("date", "2027-08-01");
        chf.addChild(day);
        holidays.addChild(chf);
        ((Configurable) Registry.getInstance().lookup("HolidayRepository")).configure(holidays);
        assertEquals(1, results.holidayChanges);
        assertEquals(Arrays.asList(new String[] {"2027-08-01"}), Arrays.asList(api.getHolidays("CHF")));
        api.removeHolidaysChangeListener(results);
        ((Configurable) Registry.getInstance().lookup("HolidayRepository")).configure(holidays);
        assertEquals(1, results.holidayChanges);
    }
}
