/*
 * All tests share one static listener and one connection, opened in @BeforeClass and closed in
 * @AfterClass, with the subscribe failure chance set to 0 percent. Subscriptions are never
 * unsubscribed, so they build up across the tests. Most tests subscribe, wait through the listener
 * for a valid quote of a given side, tenor, currency and amount, and then read further quotes from
 * the subscription's recorded Quotes. One test builds a QuoteCommonDetailsBuilder directly to
 * check its validation.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ratesapi.fx.common.QuoteCommonDetailsBuilder;

/**
 * Mock mode: forward, swap and custom streams, and what a caller reads from their quotes.
 */
public class MockQuoteStreamsTest {

    private static RecordingListener listener = new RecordingListener();

    private static FxApi api = FxApi.getInstance();

    @BeforeClass
    public static void connect() throws Exception {
        // Setting the failure chance to 0 means each subscribe call in these tests returns an id
        // instead of failing at random.
        assertEquals(0, RecordingListener.connect(listener, new String[] {"fxapi.mock", "true", "fxapi.mock.always.connect", "true",
                "fxapi.mock.market.speed", "FAST", "fxapi.mock.subscribe.fails.chance.percent", "0"}));
    }

    @AfterClass
    public static void disconnect() {
        api.disconnect();
    }

    /**
     * Passes only if getQuote throws FxApiException; a quote that comes back, even an invalid one,
     * fails the test.
     */
    private static void assertFails(Quotes quotes, String buySell, String tenor, String ccy, double amount) {
        try {
            quotes.getQuote(buySell, tenor, ccy, amount);
            fail("quoted " + buySell + " " + tenor + " " + ccy + " " + amount);
        } catch (FxApiException expected) {
        }
    }

    private static String plusDays(String isoDate, int days) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Working in GMT keeps adding whole days of 86,400,000 ms clear of daylight-saving shifts.
        // For example, "2024-01-31" plus 10 gives "2024-02-10".
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The L suffix makes the product a long, so a large day count cannot overflow an int.
        return format.format(new java.util.Date(format.parse(isoDate).getTime() + days * 86400000L));
    }

    @Test
    public void forwardQuotesAddPillarOrInterpolatedPointsToSpot() throws Exception {
        String id = api.subscribeForward("EURUSD", "");
        Quote oneMonth = listener.awaitValid(id, "B", "1M", "EUR", 1000000);
        assertTrue(oneMonth.isOutright());
        assertEquals("1M", oneMonth.getNearTenor());
        // configured 1M mid 9.0 plus spread 0.4 for the ask side, moved by at most 5%
        double points = oneMonth.getNearForwardPoints();
        assertTrue("points " + points, points > 8.9 && points < 9.9);
        // The outright rate is the spot rate plus points / 10000. For example, spot 1.16500 with
        // 9.4 points gives 1.16594.
        assertEquals(oneMonth.getSpotRate() + points / 10000, oneMonth.getNearRate(), 1e-9);

        Quotes quotes = listener.await(id, 0);
        Quote m1 = quotes.getQuote("B", "1M", "EUR", 1000000);
        Quote m2 = quotes.getQuote("B", "2M", "EUR", 1000000);
        // A date 10 days after the 1M date lies between the 1M and 2M pillars, so its points fall
        // strictly between theirs, and the quote keeps the requested date as its near date.
        Quote between = quotes.getQuote("B", plusDays(m1.getNearDate(), 10), "EUR", 1000000);
        assertTrue(between.getNearForwardPoints() > m1.getNearForwardPoints());
        assertTrue(between.getNearForwardPoints() < m2.getNearForwardPoints());
        assertEquals(plusDays(m1.getNearDate(), 10), between.getNearDate());
        // no 3W pillar, and only 1M and 2M surround none of it
        assertFails(quotes, "B", "3W", "EUR", 1000000);
    }

    @Test
    public void swapQuotesGiveBothLegsAndSwapPoints() throws Exception {
        String id = api.subscribeSwap("EURUSD", "");
        listener.await(id, 0);
        Quote swap = null;
        // Tries up to 100 updates until the swap quote is valid; the later checks assume it became
        // valid.
        for (int i = 0; i < 100 && (swap == null || !swap.isValid()); i++) {
            swap = listener.await(id, listener.count(id)).getSwapQuote("B", "1W", "1M", "EUR", 1000000, 1000000);
        }
        assertTrue(swap.isSwap());
        assertEquals("1W", swap.getNearTenor());
        assertEquals("1M", swap.getFarTenor());
        assertTrue(swap.getNearDate().compareTo(swap.getFarDate()) < 0);
        assertEquals(swap.getFarForwardPoints() - swap.getNearForwardPoints(), swap.getSwapPoints(), 1e-9);
        assertEquals(1000000, swap.getFarAmount(), 0);
        // the quote's id carries the far leg's own points
        assertEquals(swap.getFarForwardPoints(), Double.parseDouble(swap.getId().split("\\^")[18]), 0.1);
        try {
            // With the tenors reversed, the far date comes before the near date, so getSwapQuote
            // must throw.
            listener.await(id, 0).getSwapQuote("B", "1M", "1W", "EUR", 1000000, 1000000);
            fail("far date before near date quoted");
        } catch (FxApiException expected) {
        }
    }

    @Test
    public void aQuoteWithoutANearTenorIsNotBuilt() {
        try {
            // getDetails checks its fields even for a quote marked invalid, and a missing near
            // tenor is reported by name.
            new QuoteCommonDetailsBuilder().setCurrencyPair("EURUSD").setBuySell("B").setTradingCurrency("EUR").setNearDate("2024-01-02")
                    .setValid(false).getDetails();
            fail("built without a near tenor");
        } catch (IllegalStateException expected) {
            assertEquals("Invalid: nearTenor", expected.getMessage());
        }
    }

    @Test
    public void customStreamsQuoteOnlyTheRequestedSideCurrencyAndAmount() throws Exception {
        String spot = api.subscribeCustom("EURUSD", "B", "SPOT", "EUR", 1000000, "");
        Quote quote = listener.awaitValid(spot, "B", "SPOT", "EUR", 1000000);
        assertTrue(quote.isSpot());
        assertEquals(1000000, quote.getNearAmount(), 0);
        Quotes quotes = listener.await(spot, 0);
        // A custom stream quotes only what was subscribed, so another amount or another currency
        // throws.
        assertFails(quotes, "B", "SPOT", "EUR", 2000000);
        assertFails(quotes, "B", "SPOT", "USD", 1000000);

        String outright = api.subscribeCustom("EURUSD", "S", "1M", "EUR", 1000000, "");
        assertEquals("1M", listener.awaitValid(outright, "S", "1M", "EUR", 1000000).getNearTenor());

        // the spot date as a date is a spot subscription
        String spotDate = api.subscribeCustom("EURUSD", "B", quote.getSpotDate(), "EUR", 1000000, "");
        assertTrue(listener.awaitValid(spotDate, "B", "SPOT", "EUR", 1000000).isSpot());

        String swapId = api.subscribeCustomSwap("EURUSD", "B", "1W", "1M", "EUR", 1000000, 2000000, "");
        listener.await(swapId, 0);
        Quote swap = listener.await(swapId, 0).getSwapQuote("B", "1W", "1M", "EUR", 1000000, 2000000);
        assertEquals(1000000, swap.getNearAmount(), 0);
        // The far amount reads 2,000,000 only when the quote is tradable, and 0 otherwise.
        assertEquals(swap.isTradable() ? 2000000 : 0, swap.getFarAmount(), 0);

        String roll = api.subscribeCustomSpotRoll("EURUSD", "B", "EUR", 1000000, 1.1650, "1W", "");
        Quote rolled = listener.await(roll, 0).getSwapQuote("B", "SPOT", "1W", "EUR", 1000000, 1000000);
        assertEquals("SPOT", rolled.getNearTenor());
        assertEquals("1W", rolled.getFarTenor());
        // The near leg of a spot roll is exactly the client's 1.1650, as the zero tolerance
        // checks.
        assertEquals(1.1650, rolled.getNearRate(), 0);
    }

    @Test
    public void readsMaxTradableRungsClientQuoteAndDecimals() throws Exception {
        String id = api.subscribeSpot("EURUSD", "");
        listener.awaitValid(id, "B", "SPOT", "EUR", 1000000);
        Quotes spot = listener.await(id, 0);
        // configured EURUSD spot limit, nothing traded
        assertEquals(20000000, spot.getMaxTradable("B", "SPOT", "EUR"), 0);
        Quote[] rungs = spot.getPriceRungs("B", "SPOT", "EUR");
        // the zero rung, then the configured ladder up to the limit
        double[] amounts = {0, 1000000, 5000000, 10000000, 20000000};
        assertEquals(amounts.length, rungs.length);
        for (int i = 0; i < rungs.length; i++) {
            assertEquals(amounts[i], rungs[i].getNearAmount(), 0);
            // The zero rung is the only untradable one, and the buy rates never fall as the amount
            // grows.
            assertEquals(i > 0, rungs[i].isTradable());
            assertTrue(i == 0 || rungs[i].getSpotRate() >= rungs[i - 1].getSpotRate());
        }
        // A client quote at the given rate 1.2 keeps the requested 1,000,000 amount.
        assertEquals(1000000, spot.getClientQuote("B", "SPOT", "EUR", 1000000, 1.2).getNearAmount(), 0);
        // EURUSD spot rates carry 5 decimals, with a tick size of 4.
        assertEquals(5, spot.getSpotPriceDecimals());
        assertEquals(4, spot.getSpotTickSize());

        String fwd = api.subscribeForward("USDJPY", "");
        listener.awaitValid(fwd, "S", "1M", "USD", 1000000);
        Quotes forward = listener.await(fwd, 0);
        // USDJPY has its own 10,000,000 limit, 0 decimals for JPY amounts and 3 spot decimals.
        assertEquals(10000000, forward.getMaxTradable("S", "1M", "USD"), 0);
        assertTrue(forward.getPriceRungs("S", "1M", "USD").length > 1);
        assertEquals(0, forward.getCurrencyDecimals("JPY"));
        assertEquals(3, forward.getSpotPriceDecimals());
    }
}
