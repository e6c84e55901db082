package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.db.abfx.cash.common.domain.PriceStack;

import ratesapi.fx.common.PriceQuote;

/**
 * Rules the server quote streams rest on, with decimal pricing on as shipped: quotes are built
 * from the client's price stack, and a custom stream ends at its time to live.
 */
public class ServerPricingRulesTest {

    private final RecordingListener listener = new RecordingListener();

    @After
    public void disconnect() {
        FxApi.getInstance().disconnect();
    }

    @Test
    public void decimalPricingQuotesFromTheClientsPriceStack() throws Exception {
        assertEquals(0, RecordingListener.connect(listener, ServerConnectTest.as("alice", new String[0])));
        Quotes quotes = listener.await(FxApi.getInstance().subscribeSpot("EURUSD", ""), 0);
        Quote ask = quotes.getQuote("B", "SPOT", "EUR", 5000000);
        PriceStack stack = ((PriceQuote) ask).getPrice().getPriceStack();
        assertEquals("EURUSD", stack.getCcyPair().getCode());
        assertEquals(5000000, stack.getAskAmounts()[1], 0);
        // the stack's 5m rung plus the 0.2 pip sales spread
        assertEquals(stack.getAskPrices()[1] + 0.00002, ask.getSpotRate(), 1e-9);
        assertEquals(stack.getBidAmounts().length, quotes.getPriceRungs("B", "SPOT", "EUR").length);
    }

    @Test
    public void customStreamEndsAtItsTimeToLive() throws Exception {
        // bob's client profile gives spot interventions 1.5 s to live
        assertEquals(0, RecordingListener.connect(listener, ServerConnectTest.as("bob", new String[0])));
        String id = FxApi.getInstance().subscribeCustom("EURUSD", "B", "SPOT", "EUR", 1000000, "");
        assertTrue(listener.await(id, 0).getQuote("B", "SPOT", "EUR", 1000000).isTradable());
        long quoted = System.currentTimeMillis();
        assertTrue(ServerQuotesTest.awaitIn(listener, listener.ended, id));
        assertTrue(System.currentTimeMillis() - quoted > 1000);
    }
}
