/*
 * Exercises back-to-back order management through the OrderManipulator component, which is looked
 * up from the Registry after each login. The test class is itself the order listener: server
 * callbacks append updates to a shared list under this object's monitor. next removes an order's
 * oldest queued update, or fails after 10 s. Tests therefore read one update per operation, in the
 * order the operations were made. The later tests cover refusals with their reason keys, chained
 * batch failures, the text helpers in B2BOrderUtilities, and an order whose every field is read
 * back.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.services.ordermanipulator.B2BOrderListener;
import ratesapi.fx.common.services.ordermanipulator.B2BOrderUtilities;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BCandidateQueue;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrder;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrderDetails;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrderException;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrderLeg;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrderLegDetails;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrderLegFilter;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrdersSortBy;
import ratesapi.fx.common.services.ordermanipulator.OrderManipulator;

/**
 * Back-to-back order management in server mode: the OrderManipulator component, looked up after
 * connecting, against the stand-in server's order desk, each change reaching the order listener;
 * then the rules the operations rest on.
 */
public class ServerOrdersTest implements B2BOrderListener {

    /**
     * Raw list of DefaultB2BOrder updates, written by the listener callbacks and drained by next,
     * always under this object's monitor.
     */
    private final List updates = new ArrayList();
    /**
     * Counts calls to multipleOrdersUpdated, one per batch whatever its size.
     */
    private int batches;
    private OrderManipulator orders;

    @Before
    public void connect() throws Exception {
        // Logs in with a login code of 0, then looks up OrderManipulator; the lookup comes after
        // connecting.
        assertEquals(0, RecordingListener.connect(new RecordingListener(), ServerConnectTest.as("alice", new String[0])));
        orders = (OrderManipulator) Registry.getInstance().lookup("OrderManipulator");
        orders.addOrderListener(this);
    }

    @After
    public void disconnect() {
        // The listener is removed before disconnecting, so it is not still registered when the
        // next test adds it again.
        orders.removeOrderListener(this);
        FxApi.getInstance().disconnect();
    }

    public synchronized void orderUpdated(DefaultB2BOrder order) {
        // notifyAll wakes a next call that is waiting for this order.
        updates.add(order);
        notifyAll();
    }

    public synchronized void multipleOrdersUpdated(DefaultB2BOrder[] orders) {
        updates.addAll(Arrays.asList(orders));
        batches++;
        notifyAll();
    }

    /** Takes the next update of the order, waiting up to 10 s. */
    private synchronized DefaultB2BOrder next(String orderId) throws InterruptedException {
        // Each pass scans from the oldest update and removes only the first match, so updates for
        // other orders stay queued for their own next calls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < updates.size(); i++) {
                if (((DefaultB2BOrder) updates.get(i)).getOrderId().equals(orderId)) {
                    return (DefaultB2BOrder) updates.remove(i);
                }
            }
            // Waiting releases the monitor, so callbacks can add updates between scans.
            wait(50);
        }
        throw new AssertionError("no update of " + orderId);
    }

    private static DefaultB2BOrderDetails details(String client, String originator, int type, DefaultB2BOrderLegDetails[] legs) {
        // Sets only the order type, manual matching, originator, client, contact name and phone,
        // one boolean flag and the legs; every other field is null.
        return new DefaultB2BOrderDetails(null, type, DefaultB2BOrder.MATCH_MANUAL, originator, null, null, null, null, client, null,
                null, "Ann", "555 0100", null, null, true, null, legs);
    }

    private static DefaultB2BOrderLegDetails[] leg(String pair, char buySell, char type, double rate) {
        // A single leg of 1,000,000 with amount side 'L' in the given pair, direction, leg type
        // and target rate.
        return new DefaultB2BOrderLegDetails[] {new DefaultB2BOrderLegDetails(pair, 1000000, 'L', buySell, type, rate)};
    }

    private String enter(String originator, DefaultB2BOrderLegDetails[] legs) throws Exception {
        // More than one leg makes an OCO order and a single leg a CALL. The new id is the first
        // parameter of the result, and the NEW update is consumed so later next calls see only
        // what follows.
        String id = (String) orders.enterOrder(details("TC1001", originator, legs.length > 1 ? DefaultB2BOrder.OCO : DefaultB2BOrder.CALL, legs))
                .getParameters()[0];
        assertEquals(DefaultB2BOrderLeg.STATUS_NEW, next(id).getOrderStatus());
        return id;
    }

    private static DefaultB2BOrderLegFilter originator(String originator) {
        // Matches legs of client TC1001 placed by the given originator.
        return new DefaultB2BOrderLegFilter(null, null, null, null, null, "TC1001", null, null, null, null, null, null, originator, null);
    }

    private static String key(DefaultB2BOrderException e) {
        // The resource key names the server's reason for a refusal, such as order.unknown.
        return e.getResourceData().getKey();
    }

    @Test
    public void entersListsModifiesCancelsAcceptsAndExecutes() throws Exception {
        String oco = enter("ann", new DefaultB2BOrderLegDetails[] {leg("EURUSD", 'S', 'S', 1.15)[0], leg("EURUSD", 'S', 'T', 1.18)[0]});
        String call = enter("ann", leg("USDJPY", 'B', 'C', 150));
        DefaultB2BOrdersSortBy sort = new DefaultB2BOrdersSortBy();
        sort.addSortCriteria(false, DefaultB2BOrdersSortBy.CCY_PAIR);
        sort.addSortCriteria(true, DefaultB2BOrdersSortBy.TARGET_RATE);
        // The pair sort has ascending false and comes first, so USDJPY's leg comes before
        // EURUSD's. The EURUSD legs then rise by target rate: 1.15, then 1.18.
        DefaultB2BOrderLeg[] legs = orders.getRangeOfOrdersWithFilterAndSort(originator("ann"), sort, 0, 10);
        assertEquals(3, legs.length);
        assertEquals(call, legs[0].getParentOrderId());
        assertEquals(1.15, legs[1].getTargetRate(), 0);
        assertEquals(1.18, legs[2].getTargetRate(), 0);
        assertEquals("OCO", legs[2].getParentOrder().getOrderTypeString());
        // The candidate queue is built from a fetched leg and a mid rate; only its self-equality
        // and repeatable getAbove are checked.
        DefaultB2BCandidateQueue queue = new DefaultB2BCandidateQueue("EURUSD", DefaultB2BOrder.MATCH_MANUAL, 0, "ALICE");
        queue.addOrderLeg(legs[1]);
        queue.setMidRate(1.1);
        assertEquals(queue, queue);
        assertEquals(queue.getAbove(0), queue.getAbove(0));

        // The result returned by modifyOrder and the update the listener gets both show the
        // modified status.
        assertEquals(DefaultB2BOrderLeg.STATUS_MODIFIED, orders.modifyOrder(oco).getLeg(1).getLegStatus());
        assertEquals(DefaultB2BOrderLeg.STATUS_MODIFIED, next(oco).getOrderStatus());
        orders.replaceOrder(oco, details("TC1001", "ann", DefaultB2BOrder.OCO,
                new DefaultB2BOrderLegDetails[] {leg("EURUSD", 'S', 'S', 1.14)[0], leg("EURUSD", 'S', 'T', 1.19)[0]}));
        assertEquals(1.14, next(oco).getLeg(0).getTargetRate(), 0);
        // Leg numbers are 1-based: cancelling leg 1 changes getLeg(0), and executing leg 2 below
        // fills getLeg(1).
        orders.cancelOrder(call, 1);
        assertEquals(DefaultB2BOrderLeg.STATUS_DISPLAY_CANCELLED, next(call).getLeg(0).getDisplayStatus());
        orders.acceptOrder(oco);
        assertEquals("ALICE", next(oco).getAcceptedBy());
        // Only accepted orders execute, so the acceptOrder call just above is needed first.
        orders.executeOrder(oco, 2, "EURUSD", 'L', 1.19, 1000000);
        DefaultB2BOrder executed = next(oco);
        assertEquals(DefaultB2BOrderLeg.STATUS_EXECUTED, executed.getOrderStatus());
        assertEquals(1.19, executed.getLeg(1).getDealtRate(), 0);
        // 1,000,000 × 1.19 = 1,190,000 in the second currency.
        assertEquals(1190000, executed.getLeg(1).getCcy2Amount(), 0);
        // Executing one leg of the OCO cancels the other.
        assertEquals(DefaultB2BOrderLeg.STATUS_CANCELLED, executed.getLeg(0).getLegStatus());
        try {
            orders.cancelOrder("LDN-999", 1);
            fail("cancelled an unknown order");
        } catch (DefaultB2BOrderException e) {
            assertEquals("order.unknown", key(e));
        }
    }

    @Test
    public void rangeQueryFiltersSortsAndPages() throws Exception {
        String eur = enter("pat", leg("EURUSD", 'B', 'C', 1.2));
        String jpy = enter("pat", leg("USDJPY", 'S', 'C', 160));
        DefaultB2BOrderLegFilter filter = originator("pat");
        DefaultB2BOrdersSortBy sort = new DefaultB2BOrdersSortBy();
        // Both legs are 1,000,000, so the descending rate sort decides the order: 160, then 1.2.
        // Starting at 1 with up to 5 rows therefore returns only the EURUSD leg.
        sort.addSortCriteria(true, DefaultB2BOrdersSortBy.AMOUNT);
        sort.addSortCriteria(false, DefaultB2BOrdersSortBy.TARGET_RATE);
        DefaultB2BOrderLeg[] page = orders.getRangeOfOrdersWithFilterAndSort(filter, sort, 1, 5);
        assertEquals(1, page.length);
        assertEquals(eur, page[0].getParentOrderId());
        // The pair filter takes a list. GBPUSD matches nothing, so only the USDJPY order is found;
        // a null sort is accepted.
        filter.setCcyPair(new String[] {"USDJPY", "GBPUSD"});
        DefaultB2BOrderLeg[] found = orders.getRangeOfOrdersWithFilterAndSort(filter, null, 0, 5);
        assertEquals(1, found.length);
        assertEquals(jpy, found[0].getParentOrderId());
        filter.setCcyPair(null);
        filter.setDisplayStatus(DefaultB2BOrderLeg.STATUS_DISPLAY_ACCEPTED);
        assertEquals(0, orders.getRangeOfOrdersWithFilterAndSort(filter, null, 0, 5).length);
        // A null filter may also return orders left by earlier tests, hence at least 2.
        assertTrue(orders.getRangeOfOrdersWithFilterAndSort(null, null, 0, 100).length >= 2);
    }

    @Test
    public void multipleOrdersAreEnteredToggledRequestedAcceptedAndCancelledInBatches() throws Exception {
        // One call enters both orders and returns their ids in the order given.
        String[] ids = orders.enterMultipleOrders(new DefaultB2BOrderDetails[] {
            details("TC1001", "kim", DefaultB2BOrder.CALL, leg("EURUSD", 'B', 'C', 1.1)),
            details("TC1001", "kim", DefaultB2BOrder.STOPLS, leg("USDJPY", 'S', 'S', 140))});
        orders.toggleMultipleOrders(ids);
        orders.requestMultipleOrders(ids);
        orders.acceptMultipleOrders(ids);
        orders.cancelMultipleOrders(ids, new int[] {1, 1});
        // Each of the five batch calls gives one update per order, read in call order: entered
        // NEW, toggled inactive, still inactive after the request, accepted, then cancelled.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(DefaultB2BOrderLeg.STATUS_NEW, next(ids[i]).getOrderStatus());
            assertFalse(next(ids[i]).getLeg(0).isActive());
            assertFalse(next(ids[i]).getLeg(0).isActive());
            assertEquals("ALICE", next(ids[i]).getAcceptedBy());
            assertEquals(DefaultB2BOrderLeg.STATUS_CANCELLED, next(ids[i]).getOrderStatus());
        }
        synchronized (this) {
            // Five batches: enter, toggle, request, accept and cancel, each reported through
            // multipleOrdersUpdated once.
            assertEquals(5, batches);
        }
    }

    @Test
    public void routesTogglesAndAnswersLocationsAndClients() throws Exception {
        String id = enter("lee", leg("EURUSD", 'B', 'T', 1.1));
        orders.routeOrder(id, DefaultB2BOrder.MATCH_AUTO);
        assertEquals(DefaultB2BOrder.MATCH_AUTO, next(id).getMatchType());
        orders.toggleOrder(id);
        // The first toggle makes the leg not executable. The second toggle and the request each
        // produce an update read below, and both show it executable again.
        assertFalse(next(id).getLeg(0).isExecutable());
        orders.toggleOrder(id);
        orders.requestOrder(id);
        assertTrue(next(id).getLeg(0).isExecutable());
        assertTrue(next(id).getLeg(0).isExecutable());
        assertEquals(Arrays.asList(new String[] {"LDN", "Europe/London"}), Arrays.asList(orders.getOrderLocations()[0]));
        // Only TC1001 and TC1003 may trade USDJPY, and no client may trade GBPUSD.
        assertEquals(Arrays.asList(new String[] {"TC1001", "TC1003"}), orders.getClientsIdsAllowToTradeProduct("USDJPY"));
        assertTrue(orders.getClientsIdsAllowToTradeProduct("GBPUSD").isEmpty());
        orders.removeOrderListener(this);
        // The request is made while the listener is removed. After re-adding it, the next update
        // read for the order must show the acceptance.
        orders.requestOrder(id);
        orders.addOrderListener(this);
        orders.acceptOrder(id);
        assertEquals("the request made while removed reached the listener", "ALICE", next(id).getAcceptedBy());
    }

    @Test
    public void legsChangeOnlyWhileLiveAndExecuteOnlyWhenAcceptedActiveAndWhole() throws Exception {
        String id = enter("max", leg("EURUSD", 'S', 'S', 1.1));
        String[] refusals = new String[5];
        // The steps share one order, so each one's effects, such as the acceptance in step 1,
        // carry into the next. Each step must end in a refusal whose key is recorded.
        for (int i = 0; i < refusals.length; i++) {
            try {
                if (i == 0) {
                    orders.executeOrder(id, 1, "EURUSD", 'L', 1.1, 1000000);
                } else if (i == 1) {
                    orders.acceptOrder(id);
                    // Half the leg's 1,000,000 is refused as an invalid execution once the order
                    // is accepted.
                    orders.executeOrder(id, 1, "EURUSD", 'L', 1.1, 500000);
                } else if (i == 2) {
                    orders.toggleOrder(id);
                    orders.executeOrder(id, 1, "EURUSD", 'L', 1.1, 1000000);
                } else if (i == 3) {
                    // Match type 7 is not one of the known match types.
                    orders.routeOrder(id, 7);
                } else {
                    // After cancelling, modifying the order is refused because it is no longer
                    // live.
                    orders.cancelOrder(id, 1);
                    orders.modifyOrder(id);
                }
                fail("step " + i + " was not refused");
            } catch (DefaultB2BOrderException e) {
                refusals[i] = key(e);
            }
        }
        assertEquals(Arrays.asList(new String[] {"order.notAccepted", "order.invalidExecution", "order.notExecutable",
            "order.invalidMatchType", "order.notLive"}), Arrays.asList(refusals));
        String accepted = enter("max", leg("EURUSD", 'S', 'S', 1.1));
        orders.acceptOrder(accepted);
        orders.replaceOrder(accepted, details("TC1001", "max", DefaultB2BOrder.CALL, leg("EURUSD", 'S', 'S', 1.09)));
        // The first next takes the acceptance update. The second is the replacement's update,
        // whose acceptedBy is null.
        next(accepted);
        assertNull("a replaced order keeps its acceptance", next(accepted).getAcceptedBy());
    }

    @Test
    public void refusalsBecomeOrderExceptionsWithTheServersReasons() throws Exception {
        String[] keys = new String[3];
        // The three orders are refused in turn: an empty client id is invalid, TC1002 may not
        // trade USDJPY, and replacing an unknown id fails.
        DefaultB2BOrderDetails[] refused = {details("", "ned", DefaultB2BOrder.CALL, leg("EURUSD", 'B', 'C', 1.1)),
            details("TC1002", "ned", DefaultB2BOrder.CALL, leg("USDJPY", 'B', 'C', 150)),
            details("TC1001", "ned", DefaultB2BOrder.CALL, leg("EURUSD", 'B', 'C', 1.1))};
        for (int i = 0; i < keys.length; i++) {
            try {
                if (i < 2) {
                    orders.enterOrder(refused[i]);
                } else {
                    orders.replaceOrder("LDN-999", refused[i]);
                }
            } catch (DefaultB2BOrderException e) {
                keys[i] = key(e);
            }
        }
        assertEquals(Arrays.asList(new String[] {"order.invalid", "order.clientNotAllowed", "order.unknown"}), Arrays.asList(keys));
        try {
            // The failed order number is 1-based, so 2 points at the second order. The query below
            // finds no orders from that originator afterwards.
            orders.enterMultipleOrders(new DefaultB2BOrderDetails[] {refused[2], refused[1]});
            fail("entered an order the client may not place");
        } catch (DefaultB2BOrderException e) {
            assertEquals(2, e.getFailedOrderNumber());
            assertTrue(e.getCause().getMessage().indexOf("order.clientNotAllowed") >= 0);
        }
        assertEquals(0, orders.getRangeOfOrdersWithFilterAndSort(originator("ned"), null, 0, 5).length);
        try {
            // Failures are chained in id order: the first unknown id is on the outer exception and
            // the second on its chained one.
            orders.acceptMultipleOrders(new String[] {"LDN-998", "LDN-999"});
            fail("accepted unknown orders");
        } catch (DefaultB2BOrderException e) {
            assertEquals("LDN-998", e.getResourceData().getParameters()[0]);
            assertEquals("LDN-999", e.getChainedException().getResourceData().getParameters()[0]);
        }
        // Once disconnected, entering an order throws as well; the @After method then disconnects
        // a second time.
        FxApi.getInstance().disconnect();
        try {
            orders.enterOrder(refused[2]);
            fail("entered an order while disconnected");
        } catch (DefaultB2BOrderException expected) {
        }
    }

    @Test
    public void orderUtilitiesGiveEachCodesTextAndEachRulesAnswer() {
        String texts = "";
        // Codes just past the known range give an "Unknown ...:" text with the code, as the
        // expected string below shows.
        for (int i = 0; i <= 10; i++) {
            texts += B2BOrderUtilities.getOrderTypeString(i) + ",";
        }
        for (int i = 0; i <= 6; i++) {
            texts += B2BOrderUtilities.getLegStatusString(i) + ",";
        }
        for (int i = 0; i <= 4; i++) {
            texts += B2BOrderUtilities.getMatchTypeString(i) + ",";
        }
        for (int i = 0; i < 5; i++) {
            // Leg types are single chars; 'X' gives the unknown text.
            texts += B2BOrderUtilities.getLegTypeString("STCOX".charAt(i)) + ",";
        }
        for (int i = 0; i < 3; i++) {
            texts += B2BOrderUtilities.getEntryBuySellString("BSX".charAt(i)) + "/" + B2BOrderUtilities.getBuySellString("BSX".charAt(i))
                    + "/" + B2BOrderUtilities.getShortBuySellString("BSX".charAt(i)) + ",";
        }
        assertEquals("CALL,STOPLS,TAKEPR,IFDSMP,DLOOP,OCO,IFDOCO,ORO,IFDORO,LOOP,Unknown order type: 10,"
                + "NEW,MODIFIED,CANCELLED,EXECUTED,AUTOCANCELLED,AUTOEXPIRED,Unknown leg status: 6,"
                + "UNDEFINED,AUTO,MANUAL,SELF,Unknown match type: 4,STOPLS,TAKEPR,CALL,STOPLS_OT,Unknown leg type: X,"
                + "Buy/BUY/B,Sell/SELL/S,Unknown buy/sell: X/Unknown buy/sell: X/Unknown buy/sell: X,", texts);
        assertTrue(B2BOrderUtilities.isOrderValidForClient("TC1001", "Client One", "TC1003", DefaultB2BOrder.OCO, "EURUSD", true));
        assertFalse(B2BOrderUtilities.isOrderValidForClient("TC1002", "Client Two", null, DefaultB2BOrder.OCO, "EURUSD", false));
        assertFalse(B2BOrderUtilities.isOrderValidForClient("TC1001", "Client One", null, DefaultB2BOrder.OCO, "EURUSD", true));
        assertTrue(B2BOrderUtilities.isSalesOrder(false, DefaultB2BOrderLeg.STATUS_DISPLAY_PENDING, "LDN"));
        assertFalse(B2BOrderUtilities.isSalesOrder(false, DefaultB2BOrderLeg.STATUS_DISPLAY_ACCEPTED, "LDN"));
        assertTrue(B2BOrderUtilities.isValidOrderEntryTime("2030-01-15T17:00"));
        // Hour 25 is rejected as an entry time.
        assertFalse(B2BOrderUtilities.isValidOrderEntryTime("2030-01-15T25:00"));
        assertEquals("2030-01-15T17:00", B2BOrderUtilities.removeSeconds("2030-01-15T17:00:30"));
        // Text without seconds comes back unchanged.
        assertEquals("5pm", B2BOrderUtilities.removeSeconds("5pm"));
        DefaultB2BOrderLegFilter filter = new DefaultB2BOrderLegFilter();
        filter.setWatchedBy("ALICE");
        // The value set through setWatchedBy is read back through getWatchMode.
        assertEquals("ALICE", filter.getWatchMode());
    }

    @Test
    public void anOrderEnteredWithAllItsFieldsComesBackWithThem() throws Exception {
        String id = (String) orders.enterOrder(new DefaultB2BOrderDetails("BOB", DefaultB2BOrder.IFDSMP, DefaultB2BOrder.MATCH_AUTO, "sam",
                "DAN", "NYC", "2030-01-15T18:00", "2030-01-15T16:30:00", "TC1001", "Client One", "555 0101", "Ann", "555 0100", "ann1",
                "TKY", false, "2030-01-16T09:15", leg("EURUSD", 'B', 'C', 1.2))).getParameters()[0];
        // Times come back in GMT. In NYC, 16:30 and 18:00 become 21:30Z and 23:00Z, the blackout
        // start and end; the expiration of 09:15 in TKY becomes 00:15Z. Seconds are added where
        // the input had none.
        List sent = Arrays.asList(new Object[] {"BOB", "DAN", "NYC", "2030-01-15T21:30:00Z", "2030-01-15T23:00:00Z", "TC1001",
            "Client One", "555 0101", "Ann", "555 0100", "ann1", "TKY", "2030-01-16T00:15:00Z", "sam", "IFDSMP", "AUTO",
            "EURUSD 1000000.0 L B C 1.2"});
        // The listener update and the range query's parent order must both carry every field sent.
        DefaultB2BOrder[] got = {next(id), orders.getRangeOfOrdersWithFilterAndSort(originator("sam"), null, 0, 5)[0].getParentOrder()};
        for (int i = 0; i < got.length; i++) {
            DefaultB2BOrder o = got[i];
            DefaultB2BOrderLeg l = o.getLeg(0);
            assertEquals(sent, Arrays.asList(new Object[] {o.getAcceptedBy(), o.getAssignedBy(), o.getBlackoutTimezone(),
                o.getBlackoutStartTimeAsGMT().toInstant().toString(), o.getBlackoutEndTimeAsGMT().toInstant().toString(), o.getClientId(),
                o.getClientName(), o.getContactAltPhone(), o.getContactName(), o.getContactPhone(), o.getContactUserId(),
                o.getExpirationTimezone(), o.getExpirationTimeAsGMT().toInstant().toString(), o.getOriginatorId(), o.getOrderTypeString(),
                B2BOrderUtilities.getMatchTypeString(o.getMatchType()), l.getCcyPair() + " " + l.getAmount() + " " + l.getAmountSide() + " "
                + l.getBuySell() + " " + l.getLegType() + " " + l.getTargetRate()}));
        }
    }
}
