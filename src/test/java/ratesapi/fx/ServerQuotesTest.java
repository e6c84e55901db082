/*
 * Exercises quote streaming in server mode against the test trading server for the realm, signed
 * in through FxApi as a client user before each test and disconnected after it. Each test
 * subscribes, waits on the RecordingListener for a Quotes update, then checks prices, rungs,
 * liquidity limits, dealer interventions or statistics. A PricingDesk bound to the same server is
 * used both to inspect the server's side (intervention streams, forward pairs) and to freeze or
 * resume ticking. Ticking and decimal pricing are global switches, so the teardown restores both,
 * keeping later tests independent of the order they run in.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.Histogram;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.PriceQuotes;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.Statistics;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriberImpl;
import standin.PricingDesk;
import standin.TradingServer;

/**
 * Server mode quote streams against the stand-in server (decimal pricing on as shipped, off for the
 * first; quote statistics on): standard and custom streams, refresh and unsubscribe, SSP.
 */
public class ServerQuotesTest {

    static {
        // Set in a static initializer so the statistics settings are in place before any test
        // object or connection of this class exists; the interval of 4 matches the four getQuote
        // calls made in the statistics test.
        System.setProperty("ratesapi.fx.common.PriceQuotes.gatherStatistics", "true");
        System.setProperty("ratesapi.fx.common.PriceQuotes.createHistogram", "true");
        System.setProperty("ratesapi.fx.common.PriceQuotes.statisticsInterval", "4");
    }

    /**
     * Collects quotes, statuses, log messages and ended stream ids from the API; tests wait on it
     * through await, count and awaitIn.
     */
    private final RecordingListener listener = new RecordingListener();
    private final FxApi api = FxApi.getInstance();
    /**
     * Bound to the server for the test realm: it reports intervention stream ids and forward
     * pairs, and can pause the market ticks.
     */
    private final PricingDesk desk = PricingDesk.of(TradingServer.forRealm(ServerConnectTest.REALM));

    /**
     * Each test starts signed in as the same client user; connect returns 0 on success, so any
     * other code fails the test before it runs.
     */
    @Before
    public void connect() throws Exception {
        assertEquals(0, RecordingListener.connect(listener, ServerConnectTest.as("alice", new String[0])));
    }

    /**
     * FxApi is a singleton and the ticking and decimal pricing switches are shared, so a test that
     * changes them would leak that state into the next test without this restore.
     */
    @After
    public void disconnect() throws Exception {
        // Turned back on first, because the refresh test pauses ticking and may fail before
        // resuming it.
        desk.setTicking(true);
        api.disconnect();
        ServerTradingTest.decimalPricing(true);
    }

    @Test
    public void streamsSpotForwardAndSwapQuotesOnTwoPairs() throws Exception {
        // the non-decimal path, reached by switching decimal pricing off
        api.disconnect();
        // Switched while disconnected and then reconnected, so every subscription below is made
        // with decimal pricing off.
        ServerTradingTest.decimalPricing(false);
        connect();
        String spot = api.subscribeSpot("EURUSD", "");
        String forward = api.subscribeForward("USDJPY", "");
        String swap = api.subscribeSwap("EURUSD", "");
        Quotes spots = listener.await(spot, 0);
        Quote ask = spots.getQuote("B", "SPOT", "EUR", 1000000);
        Quote bid = spots.getQuote("S", "SPOT", "EUR", 1000000);
        assertTrue(ask.isTradable() && bid.isTradable() && ask.getSpotRate() > bid.getSpotRate());
        // non-decimal: the base rate widened by the 1m rung (0.2 pips) and the sales spread (0.2 pips)
        ReflexSpotPrice market = ((PriceQuote) ask).getPrice().getRateComponents().getBaseSpotRate().getReflexSpotPrice();
        // No price stack on the price confirms the non-decimal path was taken.
        assertNull(((PriceQuote) ask).getPrice().getPriceStack());
        assertEquals(market.getAsk() + 0.00003, ask.getSpotRate(), 1e-9);
        assertTrue(spots.getQuote("B", "SPOT", "EUR", 10000000).getSpotRate() > ask.getSpotRate());
        // The buy side's tradable limit is 20m, the top rung checked below.
        assertEquals(20000000, spots.getMaxTradable("B", "SPOT", "EUR"), 0);
        Quote[] rungs = spots.getPriceRungs("B", "SPOT", "EUR");
        // the zero rung, then the server's ladder (price configs reloaded) up to the limit
        double[] amounts = {0, 1000000, 5000000, 10000000, 20000000};
        assertEquals(amounts.length, rungs.length);
        for (int i = 0; i < rungs.length; i++) {
            assertEquals(amounts[i], rungs[i].getNearAmount(), 0);
        }
        // in the quoted currency: the same limits at the mid
        Quote[] inUsd = spots.getPriceRungs("B", "SPOT", "USD");
        for (int i = 0; i < inUsd.length; i++) {
            // The same rungs converted at the ask rate, with a tolerance of 0.1% of the rung; for
            // example, at a rate of 1.1 the 5m rung must be about 5.5m USD, give or take 5,000.
            assertEquals(amounts[i] * ask.getSpotRate(), inUsd[i].getNearAmount(), amounts[i] * 0.001);
        }
        // A client-chosen ask 0.0005 worse for the buyer is accepted, and its near rate must land
        // within 1.1e-5 of what was asked.
        Quote client = spots.getClientQuote("B", "SPOT", "EUR", 1000000, ask.getSpotRate() + 0.0005);
        assertEquals(ask.getSpotRate() + 0.0005, client.getNearRate(), 1.1e-5);
        try {
            // Asking to buy at the bid, below the market's ask, is refused with the
            // quoteUnavailable key rather than a null quote.
            spots.getClientQuote("B", "SPOT", "EUR", 1000000, bid.getSpotRate());
            fail("an ask below the market is refused");
        } catch (FxApiException expected) {
            assertEquals("fxapi.quoteUnavailable", expected.getKey());
        }

        Quotes forwards = listener.await(forward, 0);
        Quote month = forwards.getQuote("B", "1M", "USD", 1000000);
        // On USDJPY the forward points are divided by 100 to give the rate, whereas the EURUSD
        // checks divide by 10000.
        assertEquals(month.getSpotRate() + month.getNearForwardPoints() / 100, month.getNearRate(), 1e-9);
        // Asking by the quote's value date must return the same rate as asking by the 1M tenor.
        assertEquals(month.getNearRate(), forwards.getQuote("B", month.getNearDate(), "USD", 1000000).getNearRate(), 0);
        // Both the forward on USDJPY and the swap on EURUSD turn forward points on at the desk;
        // the pairs are sorted because the desk's order is not asserted.
        assertEquals(Arrays.asList(new String[] {"EURUSD", "USDJPY"}), sorted(desk.getForwardPairs(ServerConnectTest.session())));

        Quote swapQuote = listener.await(swap, 0).getSwapQuote("B", "SPOT", "1M", "EUR", 1000000, 1000000);
        assertTrue(swapQuote.isTradable());
        assertEquals(swapQuote.getFarRate() - swapQuote.getNearRate(), swapQuote.getSwapPoints() / 10000, 1e-9);
    }

    @Test
    public void customQuotesArePricedElectronicallyOrThroughInterventions() throws Exception {
        String small = api.subscribeCustom("EURUSD", "B", "SPOT", "EUR", 1000000, "");
        assertTrue(listener.await(small, 0).getQuote("B", "SPOT", "EUR", 1000000).isTradable());
        // A 1m spot request fits the electronic liquidity, so no dealer stream is opened.
        assertEquals(0, desk.getStreamIds().length);
        // beyond the 20m spot liquidity: a dealer streams it
        String large = api.subscribeCustom("EURUSD", "S", "SPOT", "EUR", 25000000, "");
        assertTrue(listener.await(large, 0).getQuote("S", "SPOT", "EUR", 25000000).isTradable());
        assertEquals(1, desk.getStreamIds().length);
        // within spot but beyond the 10m forward liquidity: the forward part is streamed
        String outright = api.subscribeCustom("EURUSD", "B", "1M", "EUR", 15000000, "");
        Quote month = listener.await(outright, 0).getQuote("B", "1M", "EUR", 15000000);
        assertEquals(month.getSpotRate() + month.getNearForwardPoints() / 10000, month.getNearRate(), 1e-9);
        // The outright adds a second dealer stream even though its spot amount is within the spot
        // limit.
        assertEquals(2, desk.getStreamIds().length);

        String swap = api.subscribeCustomSwap("EURUSD", "B", "SPOT", "3M", "EUR", 1000000, 2000000, "");
        assertTrue(listener.await(swap, 0).getSwapQuote("B", "SPOT", "3M", "EUR", 1000000, 2000000).isTradable());
        try {
            // 60m exceeds the client's credit, so the subscription itself throws instead of
            // returning an id.
            api.subscribeCustom("EURUSD", "B", "SPOT", "EUR", 60000000, "");
            fail("beyond the client's 50m credit");
        } catch (FxApiException expected) {
            assertEquals("fxapi.notEnoughCredit", expected.getKey());
        }

        // Terminating the dealer streams must end only the two intervention subscriptions; the
        // electronically priced one keeps streaming.
        desk.terminateStreams("Dealer away");
        assertTrue(awaitIn(listener, listener.ended, large) && awaitIn(listener, listener.ended, outright));
        assertTrue(!listener.ended.contains(small));
    }

    @Test
    public void anotherTenorOnTheSameQuotesIsPricedAtItsOwnDate() throws Exception {
        Quotes forwards = listener.await(api.subscribeForward("EURUSD", ""), 0);
        Quote twoWeeks = forwards.getQuote("S", "2W", "EUR", 4000000);
        Quote twoMonths = forwards.getQuote("S", "2M", "EUR", 4000000);
        // Both tenors come from one forward subscription, yet each is priced at its own later date
        // and carries larger points.
        assertTrue(twoMonths.getNearDate().compareTo(twoWeeks.getNearDate()) > 0);
        assertTrue(twoMonths.getNearForwardPoints() > twoWeeks.getNearForwardPoints());
        Quotes spots = listener.await(api.subscribeSpot("EURUSD", ""), 0);
        String spotDate = spots.getQuote("B", "SPOT", "EUR", 1000000).getNearDate();
        // A quote can also be asked for by the spot value date instead of the SPOT tenor.
        assertTrue(spots.getQuote("B", spotDate, "EUR", 1300000).isTradable());
        assertEquals(spotDate, spots.getQuote("S", "SPOT", "EUR", 1300000).getNearDate());
        // a side blocked on the subscription's price stays blocked when the other side's quote is reused
        ((PriceQuotes) spots).getPrice().setTradable(false, MarketSide.BID);
        assertTrue(!spots.getQuote("S", spotDate, "EUR", 1300000).isTradable());
    }

    @Test
    public void quotesAboveTheForwardLiquidityAreUntradable() throws Exception {
        Quotes forwards = listener.await(api.subscribeForward("EURUSD", ""), 0);
        Quote large = forwards.getQuote("B", "1M", "EUR", 15000000);
        // An untradable quote above the limit reports a near amount of zero rather than the amount
        // requested.
        assertTrue(!large.isTradable() && large.getNearAmount() == 0);
        assertTrue(forwards.getQuote("B", "1M", "EUR", 5000000).isTradable());
        Quote largeSwap = listener.await(api.subscribeSwap("EURUSD", ""), 0).getSwapQuote("B", "1W", "3M", "EUR", 15000000, 15000000);
        assertTrue(!largeSwap.isTradable());
        String[] tenors = {"1M", "3M"};
        for (int t = 0; t < tenors.length; t++) {
            // one quote per rung of the client's stack; the 20m rung is above the 10m forward liquidity
            Quote[] rungs = forwards.getPriceRungs("B", tenors[t], "EUR");
            // The 20m rung is still listed but comes back with amount 0, and a rung is tradable
            // exactly when its amount is positive.
            double[] amounts = {1000000, 5000000, 10000000, 0};
            assertEquals(amounts.length, rungs.length);
            for (int i = 0; i < rungs.length; i++) {
                assertEquals(amounts[i], rungs[i].getNearAmount(), 0);
                assertEquals(amounts[i] > 0, rungs[i].isTradable());
            }
        }
    }

    @Test
    public void spotRollStreamsAtTheClientsSpotRateAndRefusesOneWithTooManyDecimals() throws Exception {
        String roll = api.subscribeCustomSpotRoll("EURUSD", "B", "EUR", 1000000, 1.1650, "1W", "");
        Quote rolled = listener.await(roll, 0).getSwapQuote("B", "SPOT", "1W", "EUR", 1000000, 1000000);
        assertTrue(rolled.isTradable());
        assertEquals("SPOT1W", rolled.getNearTenor() + rolled.getFarTenor());
        assertEquals(1.1650, rolled.getNearRate(), 0);
        try {
            // 1.1650001 has a digit in the seventh decimal place, which the subscription refuses
            // with spotRollSubscriptionFailed.
            api.subscribeCustomSpotRoll("EURUSD", "B", "EUR", 1000000, 1.1650001, "1W", "");
            fail("a spot rate with too many decimals");
        } catch (FxApiException expected) {
            assertEquals("fxapi.spotRollSubscriptionFailed", expected.getKey());
        }
    }

    @Test
    public void refreshRepublishesAtOnceAndUnsubscribeTurnsForwardPointsOff() throws Exception {
        String forward = api.subscribeForward("USDJPY", "");
        listener.await(forward, 0);
        // Ticking is stopped and 300 ms allowed to pass, so the count taken next cannot be
        // overtaken by a normal market update.
        desk.setTicking(false);
        Thread.sleep(300);
        int received = listener.count(forward);
        // Waiting beyond the count taken with the market still shows the new update came from
        // refreshQuotes.
        api.refreshQuotes(forward);
        assertTrue(listener.await(forward, received) != null);
        api.unsubscribe(forward);
        // Unsubscribing the only forward subscription leaves the desk with no pair that needs
        // forward points.
        assertEquals(0, desk.getForwardPairs(ServerConnectTest.session()).length);
        // Ticking resumes before the silence check, so no further quotes proves the unsubscribe,
        // not a still market.
        desk.setTicking(true);
        assertNoMoreQuotes(forward);
    }

    @Test
    public void sspSubscriptionStreamsSspQuotesUntilUnsubscribed() throws Exception {
        SspLeg month = new SspLeg("B", "1M", 2000000, "EUR");
        SspLeg spot = new SspLeg("S", "SPOT", 1000000, "EUR");
        // Both legs carry the same client key as the net subscription's client.
        month.setClientPK(ClientPK.valueOf("TC1001", "LDN"));
        spot.setClientPK(month.getClientPK());
        // SSP is subscribed through the registry's RateSubscriberImpl rather than FxApi, but
        // updates still reach the same listener under the returned id.
        RateSubscriberImpl rates = (RateSubscriberImpl) Registry.getInstance().lookup("RateSubscriber");
        String id = rates.subscribeCustomSsp("EURUSD", "TC1001", "B", "EUR", 1000000, new SspLeg[] {month, spot});
        SspQuotes quotes = (SspQuotes) listener.await(id, 0);
        assertTrue(quotes.getNetSpotQuote().isTradable());
        Quote leg = quotes.getSspQuoteByIndex(quotes.getMarketSideByIndex(0), 0);
        // Leg 0 is the one-month leg, so its rate must equal spot plus points divided by 10000.
        assertEquals(leg.getSpotRate() + leg.getNearForwardPoints() / 10000, leg.getNearRate(), 1e-9);
        // the spot leg sells while the net spot, which alone prices it, buys
        try {
            // Asking for the spot leg under the net spot's side must throw, since that leg is on
            // the opposite side.
            quotes.getSspQuoteByIndex(quotes.getMarketSideByIndex(1), 1);
            fail("the net spot's side answered for the other");
        } catch (FxApiException expected) {
        }
        api.unsubscribe(id);
        assertNoMoreQuotes(id);
    }

    @Test
    public void quoteStatisticsAreLoggedWhileGetQuoteAnswers() throws Exception {
        Quotes quotes = listener.await(api.subscribeSpot("USDJPY", ""), 0);
        for (int i = 0; i < 4; i++) {
            // Four calls, one per amount from 1m to 4m, fill the statistics interval of 4 set at
            // class load.
            assertTrue(quotes.getQuote("B", "SPOT", "USD", 1000000 * (i + 1)).isValid());
        }
        // The invocations line shows that the statistics were logged at all.
        assertTrue(awaitIn(listener, listener.messages, "getQuote() invocations: "));
        boolean histogram = false;
        // The listener's lists are read under its monitor, the same lock awaitIn holds.
        synchronized (listener) {
            for (int i = 0; i < listener.messages.size(); i++) {
                String message = (String) listener.messages.get(i);
                // The histogram line starts with *** but, unlike the statistics line, does not
                // mention invocations.
                histogram |= message.startsWith("*** ") && message.indexOf("invocations") < 0;
            }
        }
        assertTrue("the histogram's line comes first", histogram);
    }

    @Test
    public void statisticsAnswerBeforeTheirFirstIntervalAndAMergedHistogramKeepsItsOwnCounts() throws Exception {
        // A statistics object that has not completed an interval still answers, starting with a
        // zero count.
        assertTrue(new Statistics(null, 4, true, false, false).getStatistics().startsWith("0; "));
        Histogram merged = new Histogram(1, 100);
        Histogram other = new Histogram(1, 100);
        other.addSample(5);
        while (other.getTotalSamples() < 1) Thread.sleep(10);
        merged.merge(other);
        other.addSample(5);
        while (other.getTotalSamples() < 2) Thread.sleep(10);
        // Merging copies the counts at that moment: the second sample added to the other histogram
        // leaves the merged one at a single sample of 5.
        assertEquals("[5]:1; ", merged.toString());
    }

    /** Once quotes already on their way have arrived, no more come. */
    private void assertNoMoreQuotes(String id) throws InterruptedException {
        // The first pause lets quotes already on their way arrive; only the count after it must
        // stay the same through the next 500 ms.
        Thread.sleep(300);
        int received = listener.count(id);
        Thread.sleep(500);
        assertEquals(received, listener.count(id));
    }

    /** Waits up to 10 s for an element of one of the listener's lists that contains the text. */
    static boolean awaitIn(RecordingListener listener, List list, String text) throws InterruptedException {
        // Checks every 50 ms until the 10 s deadline; returns false only if no element matched by
        // then.
        long end = System.currentTimeMillis() + 10000;
        // Holding the listener's monitor keeps its lists stable while they are scanned; wait
        // releases it, so the listener can append and notify in between.
        synchronized (listener) {
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < list.size(); i++) {
                    // Matches any element whose string form contains the text, so a stream id or
                    // the start of a log line is enough.
                    if (list.get(i).toString().indexOf(text) >= 0) {
                        return true;
                    }
                }
                listener.wait(50);
            }
        }
        return false;
    }

    private static List sorted(String[] codes) {
        // Sorts the given array in place; the list returned is backed by that array.
        Arrays.sort(codes);
        return Arrays.asList(codes);
    }
}
