/*
 * Runs a client with interest pricing against the trading server for realm
 * ServerConnectTest.REALM. It checks which rate subscriber the Registry holds after login and how
 * interest quotes line up with the interest or price stack. It also covers trades, refreshes and
 * unsubscribes, failed subscriptions and the client's remaining liquidity. connect sets the
 * pricing mode and logs in, and still freezes the market so that quotes can be compared with
 * server state. The @After method restores pricing and ticking, because tests switch both off on a
 * server object shared by every test.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.domain.interestapi.InterestApiRung;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.PriceQuotes;
import ratesapi.fx.common.services.price.PriceRepository;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriberImpl;
import ratesapi.fx.interestapi.InterestQuotes;
import ratesapi.fx.interestapi.services.ratesubscriber.InterestRateSubscriberImpl;
import standin.PricingDesk;
import standin.TradingServer;

/**
 * Server mode for a client with interest pricing (carol, client TC1003) against the stand-in
 * server: interest quotes streamed from the interest stack or, with decimal pricing, the price
 * stack; traded on the quote and through FxApi; managed; other users' standard quotes; then the
 * client's liquidity applied to the stack.
 */
public class ServerInterestTest {

    private final RecordingListener listener = new RecordingListener();
    /**
     * Collects trade results delivered asynchronously, which tests read with await(reference,
     * timeout in ms).
     */
    private final MockTradingTest.Results results = new MockTradingTest.Results();
    private final FxApi api = FxApi.getInstance();
    private final TradingServer server = TradingServer.forRealm(ServerConnectTest.REALM);

    /**
     * The decimal-pricing mode is set before logging in, the login code must be 0, and the results
     * listener is added only after a successful connect.
     */
    private void connect(String user, boolean decimalPricing) throws Exception {
        ServerTradingTest.decimalPricing(decimalPricing);
        assertEquals(0, RecordingListener.connect(listener, ServerConnectTest.as(user, new String[0])));
        api.addTradeResultListener(results);
    }

    @After
    public void disconnect() {
        // Pricing and ticking are switched back on before disconnecting, since some tests turn
        // them off and the next test would otherwise start with a frozen or disabled server.
        server.setPricingEnabled(true);
        PricingDesk.of(server).setTicking(true);
        api.disconnect();
    }

    /** The latest quotes of the subscription once the market stands still. */
    private InterestQuotes still(String id) throws Exception {
        // It first waits for a tradable quote, then stops ticking, and allows 500 ms for updates
        // already in flight. It then reads again, so the returned quotes match the server's latest
        // stack.
        MockInterestTest.tradable(listener, id);
        PricingDesk.of(server).setTicking(false);
        Thread.sleep(500);
        return MockInterestTest.tradable(listener, id);
    }

    @Test
    public void interestClientStreamsQuotesFromTheInterestStack() throws Exception {
        connect("carol", false);
        // An interest-pricing client gets InterestRateSubscriberImpl as its RateSubscriber; the
        // last test checks that a standard client keeps RateSubscriberImpl.
        assertTrue(Registry.getInstance().lookup("RateSubscriber") instanceof InterestRateSubscriberImpl);
        InterestQuotes quotes = MockInterestTest.tradable(listener, api.subscribeSpot("EURUSD", ""));
        InterestStack stack = quotes.getInterestStack();
        assertTrue(stack.getSpotRateId().startsWith("EURUSD:") && stack.getBasePositionId().startsWith("EUR:"));
        InterestApiRung[] rungs = stack.getInterestApiRungs();
        Quote[] quoted = quotes.getPriceRungs("S", "SPOT", "EUR");
        assertEquals(4, quoted.length);
        for (int i = 0; i < quoted.length; i++) {
            // The tolerance, just above 0.000005, lets each quoted spot rate differ from its
            // rung's bid by up to half of 0.00001.
            assertEquals(rungs[i].getBidRate(), quoted[i].getSpotRate(), 0.0000051);
        }
        // the server's bank is long 10m EUR (of 50m) and short 12m USD (of 80m): 0.5 pips of skew
        // times (0.2 + 0.15) / 2 moves both rates down
        assertEquals(stack.getMidSpot() - 0.00000875, (rungs[0].getBidRate() + rungs[0].getAskRate()) / 2, 1e-9);
        // The most the client can trade equals the near amount of the fourth and largest quoted
        // rung.
        assertEquals(quoted[3].getNearAmount(), quotes.getMaxTradable("S", "SPOT", "EUR"), 0.01);
        // A 5,000,000 request is priced at the second rung's bid, not the first's.
        assertEquals(rungs[1].getBidRate(), quotes.getQuote("S", "SPOT", "EUR", 5000000).getSpotRate(), 0.0000051);
    }

    @Test
    public void withDecimalPricingInterestQuotesComeFromThePriceStack() throws Exception {
        connect("carol", true);
        InterestQuotes quotes = still(api.subscribeSpot("EURUSD", ""));
        PriceStack stack = ((PriceRepository) Registry.getInstance().lookup("PriceRepository"))
                .findLatestPriceStack(CcyPair.createCcyPair("EURUSD"), "TC1003");
        // With decimal pricing, the interest stack's spot rate id is the id of the client's latest
        // price stack, looked up for client TC1003.
        assertEquals(stack.getStackId(), quotes.getInterestStack().getSpotRateId());
        Quote[] quoted = quotes.getPriceRungs("B", "SPOT", "EUR");
        assertEquals(stack.getAskPrices().length, quoted.length);
        for (int i = 0; i < quoted.length; i++) {
            // Buying EUR uses the stack's ask prices, one quote per ask level and in the same
            // order.
            assertEquals(stack.getAskPrices()[i], quoted[i].getSpotRate(), 1e-9);
        }
    }

    @Test
    public void interestQuotesTradeThroughTheServerAndUseTheClientsLiquidity() throws Exception {
        connect("carol", false);
        String id = api.subscribeSpot("EURUSD", "");
        Quote quote = MockInterestTest.tradable(listener, id).getPriceRungs("B", "SPOT", "EUR")[0];
        double rate = quote.getSpotRate();
        // The client's used liquidity is read before trading, so the assertions below check only
        // the growth these trades cause.
        double before = MockInterestTest.used();
        TradeResult[] traded = RecordingListener.tradeEveryWay(quote, "i", rate, "TC1002");
        for (int i = 0; i < traded.length; i++) {
            assertEquals(traded[i].toString(), 1, traded[i].getStatus());
            // Client references are numbered from 1 after the given prefix, in the order
            // tradeEveryWay returns the results.
            assertEquals("i" + (i + 1), traded[i].getClientReference());
            assertEquals(rate, traded[i].getNearRate(), 1e-9);
        }
        assertEquals(100000, traded[2].getNearLeftAmount(), 0);
        // All the trades together use 4,400,000 of the client's liquidity.
        assertEquals(before + 4400000, MockInterestTest.used(), 0.01);
        server.setPricingEnabled(false);
        TradeResult refused = quote.trade("refused");
        assertEquals("TRADING DISABLED", refused.getErrorCode());
        // The refused trade leaves used liquidity unchanged.
        assertEquals(before + 4400000, MockInterestTest.used(), 0.01);
    }

    @Test
    public void interestQuotesSubmittedThroughFxApiAreBookedAtTheClientsStack() throws Exception {
        // FxApi.submitTrade sends the trade one way, which needs decimal pricing
        connect("carol", true);
        Quote quote = still(api.subscribeSpot("EURUSD", "")).getPriceRungs("B", "SPOT", "EUR")[0];
        api.submitTrade("whole", quote, "");
        // a partial trade at the client's rate (worse than the quote's, so the server takes it)
        api.submitTrade("part", quote, 400000, quote.getSpotRate() + 0.0001, "");
        // Both submissions are asynchronous, so each result is awaited for up to 5 s under its
        // client reference.
        TradeResult whole = results.await("whole", 5000);
        assertEquals(1, whole.getStatus());
        assertEquals(quote.getSpotRate(), whole.getNearRate(), 1e-9);
        assertEquals(1000000, whole.getNearLeftAmount(), 0);
        assertEquals(400000, results.await("part", 5000).getNearLeftAmount(), 0);
        // A timeout of 0 reads the result already received above.
        assertEquals(quote.getSpotRate() + 0.0001, results.await("part", 0).getNearRate(), 1e-9);
        server.setPricingEnabled(false);
        api.submitTrade("refused", quote, 100000, quote.getSpotRate(), "");
        assertEquals("TRADING DISABLED", results.await("refused", 5000).getErrorCode());
    }

    @Test
    public void interestSubscriptionsRefreshAndEndWhileCustomOnesFail() throws Exception {
        connect("carol", false);
        String id = api.subscribeSpot("USDJPY", "");
        int count = listener.count(id);
        api.refreshQuotes(id);
        // Awaiting beyond the current count waits for the update produced by the refresh, which
        // must again be interest quotes.
        assertTrue(listener.await(id, count) instanceof InterestQuotes);
        api.unsubscribe(id);
        // The 300 ms pause lets updates already in flight arrive before the count is taken, so a
        // count still unchanged 1 s later shows the subscription has ended.
        Thread.sleep(300);
        count = listener.count(id);
        Thread.sleep(1000);
        assertEquals(count, listener.count(id));
        try {
            api.subscribeCustom("EURUSD", "B", "SPOT", "EUR", 1000000, "");
            fail("custom interest subscription");
        } catch (FxApiException e) {
            assertEquals("fxapi.customSubscriptionFailed", e.getKey());
            // Custom subscriptions are not offered to interest clients: the failure key wraps an
            // UnsupportedOperationException.
            assertTrue(e.getCause() instanceof UnsupportedOperationException);
        }
    }

    @Test
    public void aSubscriptionTheServerFailsLeavesNoListenerBehind() throws Exception {
        connect("carol", false);
        String id = api.subscribeSpot("EURUSD", "");
        // The market is frozen first, so any rise in the count later comes from switching pricing
        // off, not from ticks.
        still(id);
        try {
            // configured in fxapi.xml, but the stand-in server does not price it
            api.subscribeSpot("GBPUSD", "");
            fail("GBPUSD subscription");
        } catch (FxApiException e) {
            assertEquals("fxapi.subscriptionFailed", e.getKey());
        }
        // suspending pricing re-prices every listener: only the EURUSD one is left
        int count = listener.count(id);
        server.setPricingEnabled(false);
        Thread.sleep(1500);
        assertTrue(listener.count(id) > count);
        // After the failed GBPUSD subscription, the listener's latest quotes hold only one
        // subscription.
        assertEquals(1, listener.latest.size());
    }

    @Test
    public void clientsWithoutInterestPricingKeepTheStandardSubscriber() throws Exception {
        connect("alice", false);
        assertTrue(Registry.getInstance().lookup("RateSubscriber") instanceof RateSubscriberImpl);
        assertTrue(listener.await(api.subscribeSpot("EURUSD", ""), 0) instanceof PriceQuotes);
    }

    // ---- rules ----

    @Test
    public void theClientsLiquidityLeftCapsTheStackInItsQuotes() throws Exception {
        connect("carol", false);
        String id = api.subscribeSpot("EURUSD", "");
        // One trade on the first buy rung uses some of the client's liquidity before the caps are
        // checked.
        assertEquals(1, MockInterestTest.tradable(listener, id).getPriceRungs("B", "SPOT", "EUR")[0].trade("used").getStatus());
        // 20,000,000 is the fourth rung's ask limit on the shared stack, checked just below.
        double left = 20000000 - MockInterestTest.used();
        InterestQuotes quotes = MockInterestTest.tradable(listener, id);
        // the shared stack keeps its 20m rung; the client's quotes show what its liquidity leaves
        assertEquals(20000000, quotes.getInterestStack().getInterestApiRungs()[3].getAskLimit(), 0);
        assertEquals(left, quotes.getPriceRungs("B", "SPOT", "EUR")[3].getNearAmount(), 0.01);
        assertEquals(left, quotes.getMaxTradable("B", "SPOT", "EUR"), 0.01);
        // The first rung, smaller than what is left, keeps its 1,000,000.
        assertEquals(1000000, quotes.getPriceRungs("B", "SPOT", "EUR")[0].getNearAmount(), 0);
        // An amount 1,000 above the liquidity left cannot be traded.
        assertFalse(quotes.getQuote("B", "SPOT", "EUR", left + 1000).isTradable());
    }
}
