/*
 * Exercises trading in server mode against the test trading server: trades on streamed quotes,
 * partial fills, market and limit orders, direct quote trades, SSP bookings, trade history,
 * acknowledgement and spot liquidity usage. Before each test the class signs in, registers a
 * results collector on FxApi and registers itself with the TradeReceiver, so trade messages arrive
 * through onTrade into tradeIds. Asynchronous submissions are matched to their results by client
 * reference, while TradingDesk reports the affirmations and reject reports the server holds.
 * Helpers poll with fixed time limits, read liquidity from the SpotLiquidityCalculator and switch
 * decimal pricing through the registry's DecimalPricingSwitcher.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.db.abfx.cash.client.command.TradeAffirmationCommand;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeAction;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.abfx.cash.common.domain.trade.TradeState;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.spotpricer.DecimalPricingSwitcher;
import com.db.fxplus.entitylite.TradeLite;
import com.db.fxplus.pricing.Tenors;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.SuccessfulTradeResult;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriberImpl;
import ratesapi.fx.common.services.tradebooker.TradeBooker;
import ratesapi.fx.common.services.tradereceiver.TradeReceiver;
import ratesapi.fx.common.services.tradereceiver.TradeReceiverListener;
import ratesapi.fx.ext.XQuote;
import standin.PricingDesk;
import standin.TradingDesk;
import standin.TradingServer;

/**
 * Server mode trading against the stand-in server, decimal pricing on as shipped: trades submitted on quotes
 * (in full or in part), orders, trades straight on quotes, acknowledgement, trade history and the
 * liquidity kept in step with the server; then the rules these rest on.
 */
public class ServerTradingTest implements TradeReceiverListener {

    private final RecordingListener listener = new RecordingListener();
    /**
     * Collects asynchronous trade results by client reference; await returns null if none arrives
     * within the timeout.
     */
    private final MockTradingTest.Results results = new MockTradingTest.Results();
    private final FxApi api = FxApi.getInstance();
    private final TradingServer server = TradingServer.forRealm(ServerConnectTest.REALM);
    /**
     * Shows what the server received: affirmations and reject reports.
     */
    private final TradingDesk desk = TradingDesk.of(server);
    /**
     * Ids of trades delivered as trade messages; guarded by this object's monitor and appended
     * only by onTrade.
     */
    private final List tradeIds = new ArrayList();

    /**
     * The trade receiver listener is added after signing in, so trade messages from the session
     * reach onTrade.
     */
    @Before
    public void connect() throws Exception {
        assertEquals(0, RecordingListener.connect(listener, ServerConnectTest.as("alice", new String[0])));
        api.addTradeResultListener(results);
        ((TradeReceiver) Registry.getInstance().lookup("TradeReceiver")).addTradeRecieverListener(this);
    }

    /**
     * Pricing and ticking are switched back on because some tests turn them off, and this listener
     * is removed before disconnecting so it is not left registered for the next test.
     */
    @After
    public void disconnect() throws Exception {
        server.setPricingEnabled(true);
        PricingDesk.of(server).setTicking(true);
        ((TradeReceiver) Registry.getInstance().lookup("TradeReceiver")).removeTradeRecieverListener(this);
        api.disconnect();
    }

    @Test
    public void tradesSubmittedOnQuotesAreBookedReportedAndAffirmed() throws Exception {
        // A 1m spot buy, a 1m one-month sell and a spot against one-month swap of 1m near and 2m
        // far, all on EURUSD.
        Quote[] quotes = {tradable(api.subscribeSpot("EURUSD", ""), "B", "SPOT"), tradable(api.subscribeForward("EURUSD", ""), "S", "1M"),
            listener.await(api.subscribeSwap("EURUSD", ""), 0).getSwapQuote("B", "SPOT", "1M", "EUR", 1000000, 2000000)};
        for (int i = 0; i < quotes.length; i++) {
            // All three are submitted before any result is awaited; results then come back in any
            // order and are looked up by reference.
            api.submitTrade("q" + i, quotes[i], "");
        }
        for (int i = 0; i < quotes.length; i++) {
            TradeResult result = results.await("q" + i, 5000);
            assertEquals(1, result.getStatus());
            assertEquals(quotes[i].getNearDate(), result.getNearValueDate());
            // A result without a far leg reports an empty far value date, where the quote's far
            // date is null.
            assertEquals(quotes[i].getFarDate() == null ? "" : quotes[i].getFarDate(), result.getFarValueDate());
            assertTrue(affirmed(result.getTradeId(), false));
        }
        TradeResult swap = results.await("q2", 0);
        assertTrue(results.await("q0", 0).isSpot() && results.await("q1", 0).isOutright() && swap.isSwap());
        assertEquals("B", swap.getBuySell());
        assertEquals(2000000, swap.getFarLeftAmount(), 0);
        assertEquals(quotes[2].getFarRate(), swap.getFarRate(), 1e-9);
        // points in the quote's unit, booked one way (a swap's from its booked rates) or straight on the quote
        assertEquals(quotes[1].getNearForwardPoints(), results.await("q1", 0).getForwardPoints(), 1e-9);
        // Swap points follow from the booked rates times 10000, within 0.011 points.
        assertEquals((swap.getFarRate() - swap.getNearRate()) * 10000, swap.getSwapPoints(), 0.011);
        Quote direct = tradable(api.subscribeForward("EURUSD", ""), "S", "3M");
        // trade on the quote itself books at once and returns the result, with the same points as
        // the quote.
        assertEquals(direct.getNearForwardPoints(), direct.trade("direct").getForwardPoints(), 1e-9);
    }

    @Test
    public void partialTradeIsBookedForItsAmountAtTheClientRate() throws Exception {
        Quote quote = tradable(api.subscribeSpot("EURUSD", ""), "B", "SPOT");
        // A buy at 0.0001 above the quoted rate is worse for the client, so the server books it at
        // exactly that rate.
        double rate = quote.getNearRate() + 0.0001;
        api.submitTrade("partial", quote, 400000, rate, "");
        TradeResult partial = results.await("partial", 5000);
        assertEquals(1, partial.getStatus());
        assertEquals(400000, partial.getNearLeftAmount(), 0);
        assertEquals(rate, partial.getNearRate(), 1e-9);
    }

    @Test
    public void ordersFillAtTheDeskRateOrOnceTheRateReachesTheirLimit() throws Exception {
        api.submitMarketOrder("market", "EURUSD", "B", "SPOT", "EUR", 1000000, "");
        // A sell limit at 1.0 fills at its limit, while the buy limit at the same 1.0 must stay
        // unfilled.
        api.submitLimitOrder("limit", "EURUSD", "S", "1M", "EUR", 1000000, 1.0, "");
        api.submitLimitOrder("waiting", "EURUSD", "B", "SPOT", "EUR", 1000000, 1.0, "");
        TradeResult market = results.await("market", 5000);
        TradeResult limit = results.await("limit", 5000);
        CcyPair pair = CcyPair.createCcyPair("EURUSD");
        // The desk's rate for the spot date; its element at index 1 is what the buy market order
        // should fill at, within 0.001.
        double[] rate = PricingDesk.of(server).getRate(pair, Tenors.approximateTenor(pair, "SPOT"));
        assertEquals(1, market.getStatus());
        assertEquals(rate[1], market.getNearRate(), 0.001);
        assertTrue(limit.isOutright() && limit.getStatus() == 1);
        assertEquals(1.0, limit.getNearRate(), 0);
        // Waits one second and expects no result, so the buy limit is still working.
        assertNull(results.await("waiting", 1000));
    }

    @Test
    public void quotesTradeStraightThroughTheServer() throws Exception {
        // a still market, so the quote's guard lets it trade again
        XQuote quote = (XQuote) tradable(api.subscribeSpot("EURUSD", ""), "B", "SPOT");
        // Ticking stops after a tradable quote is found, so that quote can be traded several ways
        // in a row.
        PricingDesk.of(server).setTicking(false);
        double rate = quote.getNearRate() + 0.0001;
        // tradeEveryWay books the quote once per trading method, with references d1, d2 and so on,
        // in the order asserted below.
        TradeResult[] traded = RecordingListener.tradeEveryWay(quote, "d", rate, "TC1002");
        for (int i = 0; i < traded.length; i++) {
            assertEquals(traded[i].toString(), 1, traded[i].getStatus());
            assertEquals("d" + (i + 1), traded[i].getClientReference());
            assertTrue(affirmed(traded[i].getTradeId(), false));
        }
        assertEquals("TC1002", traded[1].getClientId());
        assertEquals(100000, traded[2].getNearLeftAmount(), 0);
        assertEquals(rate, traded[3].getNearRate(), 1e-9);

        // an SSP quote's legs are booked together
        SspLeg month = new SspLeg("B", "1M", 2000000, "EUR");
        SspLeg spot = new SspLeg("S", "SPOT", 1000000, "EUR");
        month.setClientPK(ClientPK.valueOf("TC1001", "LDN"));
        spot.setClientPK(month.getClientPK());
        RateSubscriberImpl rates = (RateSubscriberImpl) Registry.getInstance().lookup("RateSubscriber");
        // Ticking is resumed before subscribing to SSP so that its quotes keep arriving.
        PricingDesk.of(server).setTicking(true);
        SspQuotes ssp = (SspQuotes) listener.await(rates.subscribeCustomSsp("EURUSD", "TC1001", "B", "EUR", 1000000, new SspLeg[] {month, spot}), 0);
        // The net spot quote and all filled legs are booked in one call and affirmed under a
        // single trade id.
        TradeResult legs = ((TradeBooker) Registry.getInstance().lookup("TradeBooker")).bookSspTrade("ssp", "",
                (PriceQuote) ssp.getNetSpotQuote(), ssp.getOrderedFilledSspLegs());
        assertEquals(1, legs.getStatus());
        assertTrue(affirmed(legs.getTradeId(), false));
    }

    @Test
    public void historyListsTheNewestTradeFirst() throws Exception {
        api.submitMarketOrder("older", "EURUSD", "S", "SPOT", "EUR", 1000000, "");
        String older = results.await("older", 5000).getTradeId();
        api.submitMarketOrder("newer", "EURUSD", "S", "SPOT", "EUR", 1000000, "");
        String newer = results.await("newer", 5000).getTradeId();
        // Both trades are from today, so a query from today to today contains them.
        String today = api.getToday();
        TradeResult[] history = api.fetchTrades(new TradeQuery(today, today, ""));
        // The newer trade comes first in the history, before the older one.
        assertEquals(newer, history[0].getTradeId());
        assertEquals(older, history[1].getTradeId());
    }

    @Test
    public void acknowledgingAResultSendsAnAcknowledgedAffirmation() throws Exception {
        api.submitMarketOrder("ack", "EURUSD", "S", "SPOT", "EUR", 1000000, "");
        TradeResult result = results.await("ack", 5000);
        // Acknowledging the result must produce a second affirmation at the server, flagged as
        // acknowledged.
        result.acknowledge();
        assertTrue(affirmed(result.getTradeId(), true));
    }

    @Test
    public void historyTradeMessagesAndLiquidityFollowTheServer() throws Exception {
        // Usage on the ask side before the 2m buy is taken as the baseline.
        double before = used("EURUSD", MarketSide.ASK);
        api.submitMarketOrder("history", "EURUSD", "B", "SPOT", "EUR", 2000000, "");
        String id = results.await("history", 5000).getTradeId();
        assertTrue(received(id));
        // the order took no liquidity when placed: the bridge books the trade the server made of it
        double after = before + 2000000;
        assertEquals(after, used("EURUSD", MarketSide.ASK), 0.01);

        assertTrue(fromHistory(id) instanceof SuccessfulTradeResult);

        // after a reconnect the usages are restored from the server
        server.setHeartbeating(false);
        assertTrue(listener.awaitStatus(2));
        server.setHeartbeating(true);
        assertTrue(awaitLastStatus(0));
        // After the reconnect the usage must again equal the baseline plus 2m, as restored from
        // the server.
        assertEquals(after, used("EURUSD", MarketSide.ASK), 0.01);
    }

    // ---- rules ----

    @Test
    public void bookedTradesMapToTheClientsSideAlikeFromResultsAndHistory() throws Exception {
        // Selling 1.1m USD with a limit of 2.0 books a buy of EUR, for example 1,100,000 / 2.0 =
        // 550,000 EUR.
        api.submitLimitOrder("sell usd", "EURUSD", "S", "SPOT", "USD", 1100000, 2.0, "");
        api.submitLimitOrder("sell eur", "EURUSD", "S", "SPOT", "EUR", 1000000, 1.0, "");
        TradeResult usd = results.await("sell usd", 5000);
        TradeResult eur = results.await("sell eur", 5000);
        // selling the quoted currency buys the base
        assertEquals("B", usd.getBuySell());
        assertEquals(550000, usd.getNearLeftAmount(), 0.01);
        assertEquals(1100000, usd.getNearRightAmount(), 0.01);
        assertEquals("S", eur.getBuySell());
        assertEquals(1000000, eur.getNearLeftAmount(), 0.01);
        assertEquals(1000000, eur.getNearRightAmount(), 0.01);
        // The history entry must render exactly like the result, so both map the server's trade to
        // the client's side the same way.
        assertEquals(usd.toString(), fromHistory(usd.getTradeId()).toString());
    }

    @Test
    public void refusalsReachTheCallerWithTheirErrorCodes() throws Exception {
        Quote quote = tradable(api.subscribeSpot("EURUSD", ""), "B", "SPOT");
        try {
            // A zero amount fails at once with IllegalArgumentException, before any request is
            // sent.
            quote.partialFill(0, quote.getNearRate(), "zero");
            fail("a zero amount booked");
        } catch (IllegalArgumentException expected) {
        }
        // A buy 0.01 below the quote is better than the market, so the server refuses it as
        // INVALID RATE.
        api.submitTrade("too good", quote, 100000, quote.getNearRate() - 0.01, "");
        api.submitMarketOrder("too large", "EURUSD", "B", "SPOT", "EUR", 50000000, "");
        assertEquals("INVALID RATE", results.await("too good", 5000).getErrorCode());
        TradeResult tooLarge = results.await("too large", 5000);
        assertEquals(2, tooLarge.getStatus());
        assertEquals("INSUFFICIENT LIQUIDITY", tooLarge.getErrorCode());
        // A refused order has status 2 and an empty trade id.
        assertEquals("", tooLarge.getTradeId());

        // with decimal pricing off the asynchronous methods refuse, a trade taking no liquidity
        Quote unsent = tradable(api.subscribeSpot("EURUSD", ""), "B", "SPOT");
        double before = used("EURUSD", MarketSide.ASK);
        // With the switch off, both the asynchronous order and the trade must throw, and the
        // quote's trade must not leave liquidity taken.
        decimalPricing(false);
        try {
            api.submitMarketOrder("no decimal", "EURUSD", "B", "SPOT", "EUR", 1000000, "");
            fail("sent without decimal pricing");
        } catch (FxApiException expected) {
            assertEquals("fxApi.systemError", expected.getKey());
        }
        try {
            api.submitTrade("no decimal", unsent, "");
            fail("sent without decimal pricing");
        } catch (FxApiException expected) {
            assertEquals(before, used("EURUSD", MarketSide.ASK), 0.01);
        }
        decimalPricing(true);

        // a key outside the known codes reaches the caller as SYSTEM ERROR; refusals made on the
        // client are reported to the server
        TradeResult local = tradable(api.subscribeForward("EURUSD", ""), "B", "1M").partialFill(100000, "local");
        assertEquals("SYSTEM ERROR", local.getErrorCode());
        api.disconnect();
        // The desk's reject reports must include one for the local refusal, identified by its
        // client reference.
        assertTrue(Arrays.asList(desk.getRejectReports()).toString().indexOf("Client ref: local") >= 0);
    }

    @Test
    public void aRefusedTradeGivesItsLiquidityBackAndABookedOneCountsOnce() throws Exception {
        String id = api.subscribeSpot("EURUSD", "");
        Quote quote = tradable(id, "B", "SPOT");
        double before = used("EURUSD", MarketSide.ASK);
        // With pricing disabled on the server the trade is refused, and the liquidity reserved for
        // it must be given back.
        server.setPricingEnabled(false);
        TradeResult refused = quote.trade("refused");
        assertEquals("TRADING DISABLED", refused.getErrorCode());
        assertEquals(before, used("EURUSD", MarketSide.ASK), 0.01);
        server.setPricingEnabled(true);
        // A fresh tradable quote is fetched after pricing returns, and the booked 1m must raise
        // usage by exactly 1m, counted once.
        TradeResult booked = tradable(id, "B", "SPOT").trade("booked");
        assertEquals(1, booked.getStatus());
        assertTrue(received(booked.getTradeId()));
        assertEquals(before + 1000000, used("EURUSD", MarketSide.ASK), 0.01);
    }

    @Test
    public void tradesOfOtherDealersTakeLiquidityWhileTheUsersOwnDoNot() throws Exception {
        UserAuthenticator user = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        double before = used("EURUSD", MarketSide.ASK);
        // One trade under the signed-in user's own dealer id and one under another dealer's id,
        // both for the same client.
        String[] dealers = {user.getUserId(), "CAROL"};
        for (int i = 0; i < dealers.length; i++) {
            Trade trade = new Trade();
            // Ids -1 and -2 are what received waits for below.
            trade.setTradeId(new Long(-1 - i));
            trade.setSource(TradeSource.CLIENT);
            trade.setTradeAction(TradeAction.NEW);
            trade.setState(TradeState.BOOKED);
            trade.setProduct(Product.SPOT);
            trade.setCcyPair(CcyPair.createCcyPair("EURUSD"));
            trade.setClientPk(user.getClientPK());
            trade.setDealerUserId(dealers[i]);
            trade.setBankNearLeftAmount(-1000000);
            // Sent as a client message, as the server sends trade messages, so each reaches
            // onTrade and the liquidity bookkeeping.
            server.sendClientMessage(user.getClientId(), "tradeLite", new TradeLite(trade));
        }
        assertTrue(received("-1") && received("-2"));
        // Only the other dealer's trade raises usage, by its 1m; the user's own trade adds
        // nothing.
        assertEquals(before + 1000000, used("EURUSD", MarketSide.ASK), 0.01);
    }

    // ---- helpers ----

    public synchronized void onTrade(Trade trade) {
        // Called from the trade receiver's thread; notifyAll wakes a received call waiting on this
        // monitor.
        tradeIds.add(trade.getTradeId().toString());
        notifyAll();
    }

    /** Waits up to 5 s for the trade to arrive as a trade message. */
    private synchronized boolean received(String tradeId) throws InterruptedException {
        // wait(50) releases the monitor so onTrade can add ids; returns false if the id has not
        // arrived within 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!tradeIds.contains(tradeId) && System.currentTimeMillis() < end) {
            wait(50);
        }
        return tradeIds.contains(tradeId);
    }

    /** Waits up to 5 s for the server to have an affirmation of the trade. */
    private boolean affirmed(String tradeId, boolean acknowledged) throws InterruptedException {
        // Polls the desk's affirmations 100 times, 50 ms apart; both the id and the acknowledged
        // flag must match, so a plain affirmation does not satisfy a check for an acknowledged
        // one.
        for (int n = 0; n < 100; n++) {
            TradeAffirmationCommand[] affirmations = desk.getAffirmations();
            for (int i = 0; i < affirmations.length; i++) {
                if (String.valueOf(affirmations[i].getTradeId()).equals(tradeId) && affirmations[i].isAcknowledged() == acknowledged) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    private boolean awaitLastStatus(int status) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about 10 s, looking only at the most recent status under
        // the listener's monitor.
        for (int n = 0; n < 200; n++) {
            synchronized (listener) {
                if (((Integer) listener.statuses.get(listener.statuses.size() - 1)).intValue() == status) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A tradable quote for 1m EUR from the stream. */
    private Quote tradable(String id, String buySell, String tenor) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The first try takes the latest update; later tries wait past the current count for a
            // newer one, giving up after 100 tries.
            Quotes quotes = listener.await(id, i == 0 ? 0 : listener.count(id));
            // A missing update or a null quote counts as a miss, like an untradable quote.
            Quote quote = quotes == null ? null : quotes.getQuote(buySell, tenor, "EUR", 1000000);
            if (quote != null && quote.isTradable()) {
                return quote;
            }
        }
        throw new AssertionError("no tradable quote");
    }

    /** Today's trade of that id in the trade history; null when it is not there. */
    private TradeResult fromHistory(String tradeId) throws Exception {
        String today = api.getToday();
        // Searches only trades from today, and returns null when the id is missing.
        TradeResult[] history = api.fetchTrades(new TradeQuery(today, today, ""));
        for (int i = 0; i < history.length; i++) {
            if (history[i].getTradeId().equals(tradeId)) {
                return history[i];
            }
        }
        return null;
    }

    /** The logged-in client's spot liquidity used in the pair on the side. */
    private static double used(String pair, MarketSide side) {
        // Usage belongs to the signed-in user's client and is read from the same liquidity
        // calculator the trade flow updates.
        ClientPK client = ((UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator")).getClientPK();
        return ((SpotLiquidityCalculator) Registry.getInstance().lookup("SpotLiquidityCalculator"))
                .getLiquidity(client, CcyPair.createCcyPair(pair)).getLiquidityUsed(side);
    }

    /**
     * Reconfigures the registry's switcher with a component element holding a decimalPricing
     * child; static so the quote tests can call it to turn decimal pricing off and back on.
     */
    static void decimalPricing(boolean on) throws Exception {
        DefaultConfiguration switcher = new DefaultConfiguration("component");
        DefaultConfiguration setting = new DefaultConfiguration("decimalPricing");
        setting.setValue(on);
        switcher.addChild(setting);
        ((DecimalPricingSwitcher) Registry.getInstance().lookup("DecimalPricingSwitcher")).configure(switcher);
    }
}
