/*
 * Each connecting test passes mock properties and a user.name to RecordingListener.connect. The
 * user "mockinterest" makes the registry's RateSubscriber the interest mock, while another user
 * keeps the standard one. Quotes are polled through tradable() until a stack is valid and
 * tradeable. used() reads the client's used ask liquidity so trades can be checked against it. The
 * last two tests drive the interest stack repository and the rate repository directly through the
 * registry without calling connect. The @After disconnect runs after every test.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.domain.interestapi.InterestApiRung;
import com.db.abfx.cash.common.domain.interestapi.InterestStack;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.interestapi.InterestQuotes;
import ratesapi.fx.interestapi.services.intereststack.InterestStackRepository;
import ratesapi.fx.interestapi.services.ratesubscriber.InterestRateSubscriberMock;
import ratesapi.fx.mock.RateSubscriberMock;

/**
 * Mock mode for a client with interest pricing (the mock user "mockinterest"): interest quotes
 * streamed, read, traded and managed through FxApi, other users' standard quotes; then the
 * interest stack's recalculation and interpolation.
 */
public class MockInterestTest {

    /**
     * Records the quote updates of each subscription so tests can await them by subscription id.
     */
    private final RecordingListener listener = new RecordingListener();
    /**
     * Collects trade results by client reference once it is registered as a trade result listener
     * in connect.
     */
    private final MockTradingTest.Results results = new MockTradingTest.Results();
    /**
     * getInstance returns the one API object, which is why every test disconnects it afterwards.
     */
    private final FxApi api = FxApi.getInstance();

    private void connect(String user) throws Exception {
        // The array holds key and value pairs: mock mode, an always-successful connect, a fast
        // market and the mock user. The expected 0 is the connected status.
        assertEquals(0, RecordingListener.connect(listener, new String[] {"fxapi.mock", "true", "fxapi.mock.always.connect", "true",
                "fxapi.mock.market.speed", "FAST", "user.name", user}));
        // The results listener is added after each connect, so submitted trades report into this
        // test's results.
        api.addTradeResultListener(results);
    }

    @After
    public void disconnect() {
        api.disconnect();
    }

    /** Quotes of the subscription whose stack is valid and tradable. */
    static InterestQuotes tradable(RecordingListener listener, String id) throws Exception {
        // Polls at most 200 times, first with 0 and then with the listener's current count for
        // this id. It fails with an AssertionError if no update carried a stack that is both valid
        // and tradeable.
        for (int i = 0; i < 200; i++) {
            InterestQuotes quotes = (InterestQuotes) listener.await(id, i == 0 ? 0 : listener.count(id));
            // await may give null, which counts as one more attempt.
            if (quotes != null && quotes.getInterestStack().isValid() && quotes.getInterestStack().isTradeable()) {
                return quotes;
            }
        }
        throw new AssertionError("no tradable interest quotes");
    }

    /** The logged-in client's spot liquidity used in EURUSD when it buys EUR. */
    static double used() {
        // Both the calculator and the authenticator come from the registry, so the figure is for
        // whichever client the connected user resolved to.
        return ((SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator")).getLiquidity(
                ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getClientPK(),
                CcyPair.createCcyPair("EURUSD")).getLiquidityUsed(MarketSide.ASK);
    }

    @Test
    public void interestClientStreamsQuotesFromTheInterestStack() throws Exception {
        connect("mockinterest");
        assertTrue(Registry.getInstance().lookup("RateSubscriber") instanceof InterestRateSubscriberMock);
        InterestQuotes quotes = tradable(listener, api.subscribeSpot("EURUSD", ""));
        InterestApiRung[] stack = quotes.getInterestStack().getInterestApiRungs();
        Quote[] rungs = quotes.getPriceRungs("B", "SPOT", "EUR");
        // The interest ladder has no zero rung: rung 0 is 1,000,000, and rung 3 reaches the
        // maximum tradable amount.
        assertEquals(4, rungs.length);
        for (int i = 0; i < rungs.length; i++) {
            // The 0.0000051 tolerance allows for rounding to the five EURUSD decimals, which is at
            // most 0.000005 off.
            assertEquals(stack[i].getAskRate(), rungs[i].getSpotRate(), 0.0000051);
        }
        // the mock's spot has no spread and the positions are flat: the 1m rung is 0.1 pip above the mid
        assertEquals(quotes.getInterestStack().getMidSpot() + 0.00001, stack[0].getAskRate(), 1e-9);
        assertEquals(1000000, rungs[0].getNearAmount(), 0);
        // The maximum is the 20,000,000 limit minus liquidity already used, so it is 19,700,000
        // after 300,000 is used.
        assertEquals(20000000 - used(), quotes.getMaxTradable("B", "SPOT", "EUR"), 0.01);
        assertEquals(rungs[3].getNearAmount(), quotes.getMaxTradable("B", "SPOT", "EUR"), 0.01);
    }

    @Test
    public void interestQuotesTradeAndUseTheClientsLiquidity() throws Exception {
        connect("mockinterest");
        String id = api.subscribeSpot("EURUSD", "");
        Quote quote = tradable(listener, id).getPriceRungs("B", "SPOT", "EUR")[0];
        double rate = quote.getSpotRate();
        // The returned results carry references i1, i2 and so on, in the order the trades were
        // made.
        TradeResult[] traded = RecordingListener.tradeEveryWay(quote, "i", rate, "OTHER");
        for (int i = 0; i < traded.length; i++) {
            assertEquals("i" + (i + 1), traded[i].getClientReference());
        }
        // 50,000,000 exceeds the 20,000,000 limit, so the trade comes back with status 2
        // (rejected) and the code "TRADING DISABLED".
        TradeResult refused = listener.await(id, 0).getQuote("B", "SPOT", "EUR", 50000000).trade("too much");
        assertEquals(2, refused.getStatus());
        assertEquals("TRADING DISABLED", refused.getErrorCode());

        // the mock books most trades; a booked one takes its amount from the client's liquidity
        for (int i = 0; ; i++) {
            double before = used();
            Quote part = tradable(listener, id).getQuote("B", "SPOT", "EUR", 300000);
            TradeResult result = part.trade("used" + i);
            if (result.getStatus() == 1) {
                assertEquals(part.getSpotRate(), result.getNearRate(), 1e-9);
                // A booked 300,000 raises the used liquidity by exactly that amount, for example
                // from 1,000,000 to 1,300,000.
                assertEquals(before + 300000, used(), 0.01);
                break;
            }
        }
        // Outcomes arrive through results under each client reference, with up to 5000 ms of
        // waiting. Any status (1, 2 or 3) passes, and the partial trade reuses the earlier rung's
        // rate for 200,000.
        api.submitTrade("submitted", tradable(listener, id).getPriceRungs("B", "SPOT", "EUR")[0], "");
        api.submitTrade("partial", tradable(listener, id).getPriceRungs("B", "SPOT", "EUR")[0], 200000, rate, "");
        assertTrue(results.await("submitted", 5000).getStatus() > 0);
        assertTrue(results.await("partial", 5000).getStatus() > 0);
    }

    @Test
    public void interestSubscriptionsRefreshAndEndWhileCustomOnesFail() throws Exception {
        connect("mockinterest");
        String id = api.subscribeSpot("EURUSD", "");
        listener.await(id, 0);
        api.refreshQuotes(id);
        api.unsubscribe(id);
        // After 300 ms for the unsubscribe to settle, the count must stay the same over a further
        // second, which shows that no updates come after the stream ends.
        Thread.sleep(300);
        int count = listener.count(id);
        Thread.sleep(1000);
        assertEquals(count, listener.count(id));
        // Each custom kind fails for an interest client under its own message key, with an
        // UnsupportedOperationException as the cause.
        String[] keys = {"fxapi.customSubscriptionFailed", "fxapi.customSwapSubscriptionFailed", "fxapi.customSpotRollSubscriptionFailed"};
        for (int i = 0; i < keys.length; i++) {
            try {
                if (i == 0) {
                    api.subscribeCustom("EURUSD", "B", "SPOT", "EUR", 1000000, "");
                } else if (i == 1) {
                    api.subscribeCustomSwap("EURUSD", "B", "SPOT", "1M", "EUR", 1000000, 1000000, "");
                } else {
                    api.subscribeCustomSpotRoll("EURUSD", "B", "EUR", 1000000, 1000000, "1W", "");
                }
                fail("custom subscription " + i);
            } catch (FxApiException e) {
                assertEquals(keys[i], e.getKey());
                assertTrue(e.getCause() instanceof UnsupportedOperationException);
            }
        }
    }

    @Test
    public void otherMockUsersKeepTheStandardSubscriber() throws Exception {
        connect("alice");
        assertTrue(Registry.getInstance().lookup("RateSubscriber") instanceof RateSubscriberMock);
        // A user other than "mockinterest" resolves to client MOCKCLIENT, and its spot stream
        // gives plain Quotes instead of InterestQuotes.
        assertEquals("MOCKCLIENT", ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getClientId());
        assertFalse(listener.await(api.subscribeSpot("EURUSD", ""), 0) instanceof InterestQuotes);
    }

    // ---- rules ----

    @Test
    public void amountsBetweenRungsAreQuotedAtInterpolatedRates() throws Exception {
        connect("mockinterest");
        InterestQuotes quotes = tradable(listener, api.subscribeSpot("GBPUSD", ""));
        InterestApiRung[] stack = quotes.getInterestStack().getInterestApiRungs();
        // 3m lies halfway between the 1m and the 5m rung
        Quote between = quotes.getQuote("S", "SPOT", "GBP", 3000000);
        assertEquals((stack[0].getBidRate() + stack[1].getBidRate()) / 2, between.getSpotRate(), 0.0000051);
        assertEquals(3000000, between.getNearAmount(), 0);
        // An amount below the first rung takes the first rung's rate unchanged.
        assertEquals(stack[0].getBidRate(), quotes.getQuote("S", "SPOT", "GBP", 500000).getSpotRate(), 0.0000051);
        // An amount of 11,000,000 GBP gives a quote that is not tradable.
        assertFalse(quotes.getQuote("S", "SPOT", "GBP", 11000000).isTradable());
    }

    @Test
    public void aSubscribedStackIsRecalculatedWhenItsRateChanges() throws Exception {
        // a pair no mock subscription of this class prices
        InterestStackRepository stacks = (InterestStackRepository) Registry.getInstance().lookup("fxapi/InterestStackRepository");
        CcyPair pair = CcyPair.createCcyPair("USDJPY");
        // Only after subscriptionAdded for this pair and "STANDARD" does spotRateUpdated rebuild
        // the stack.
        stacks.subscriptionAdded(pair, "STANDARD");
        double[] mids = {155.2, 155.5};
        for (int i = 0; i < mids.length; i++) {
            putRate(pair, mids[i], "R" + i);
            stacks.spotRateUpdated(pair);
            InterestStack stack = stacks.getInterestRungs(pair, "STANDARD");
            // The rebuilt stack carries the id of the rate it was built from: R0, then R1.
            assertEquals("R" + i, stack.getSpotRateId());
            // the 1m rung is 0.3 pips wide around the rate; flat positions do not skew it
            assertEquals(mids[i] + 0.0015, stack.getInterestApiRungs()[0].getAskRate(), 1e-9);
        }
        // Once the subscription is removed, a new rate (R2) no longer rebuilds the stack, and the
        // stack reads as invalid.
        stacks.subscriptionRemoved(pair, "STANDARD");
        putRate(pair, 156, "R2");
        stacks.spotRateUpdated(pair);
        assertFalse(stacks.getInterestRungs(pair, "STANDARD").isValid());
    }

    /**
     * Builds a zero-spread rate (bid = ask = mid) that is valid and tradeable, and stores it under
     * its pair so that the stack's mid is exactly the given mid.
     */
    private static void putRate(CcyPair pair, double mid, String id) {
        BaseSpotRate rate = new BaseSpotRate();
        rate.getReflexSpotPrice().setCcyPair(pair.getCode());
        rate.getReflexSpotPrice().setBid(mid);
        rate.getReflexSpotPrice().setAsk(mid);
        rate.getReflexSpotPrice().setTradeable(true);
        rate.setValid(true);
        rate.setUniqueId(id);
        ((RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository")).putBaseSpotRate(rate);
    }
}
