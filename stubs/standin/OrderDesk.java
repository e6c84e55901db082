/* Part of the stand-in trading server: the order desk. It keeps a plain book of back-to-back orders
   in an in-memory database table, one row per leg with its order's fields (the columns that the
   order leg filter and sort stand-ins name in their SQL clauses), answers the order commands from
   it and sends each changed order to the acting client and the order's client: an "orderLite"
   client message for a single-order command, one "MultipleOrderLiteUpdate" for a multiple one.
   Legs are numbered from 1; a leg and its order are new (0), modified (1), cancelled (2) or
   executed (3). The range query returns the rows rowFrom (0 first) to rowTo (exclusive). An order
   keeps every field of its details: the expiry and blackout times (yyyy-MM-dd'T'HH:mm[:ss] in the
   zone of their city: an order location's, else the city read as a zone id) as GMT times, their
   city as the time zone, and "GTC" as the expiry time zone of a good-till-cancelled order, which
   has no expiry time. */
package standin;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import com.db.abfx.cash.client.command.order.AcceptMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.AcceptOrderCommand;
import com.db.abfx.cash.client.command.order.CancelMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.CancelOrderCommand;
import com.db.abfx.cash.client.command.order.EnterMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.EnterOrderCommand;
import com.db.abfx.cash.client.command.order.ExecuteOrderCommand;
import com.db.abfx.cash.client.command.order.GetClientsAllowToTradeProductCommand;
import com.db.abfx.cash.client.command.order.GetOrderLocationsCommand;
import com.db.abfx.cash.client.command.order.GetRangeOfOrdersCommand;
import com.db.abfx.cash.client.command.order.ModifyOrderCommand;
import com.db.abfx.cash.client.command.order.ReplaceOrderCommand;
import com.db.abfx.cash.client.command.order.RequestMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.RequestOrderCommand;
import com.db.abfx.cash.client.command.order.RouteOrderCommand;
import com.db.abfx.cash.client.command.order.ToggleMultipleOrdersCommand;
import com.db.abfx.cash.client.command.order.ToggleOrderCommand;
import com.db.abfx.cash.common.domain.order.OrderLocation;
import com.db.fxit.fxplusimpl.orders.lite.DefaultOrderLegLite;
import com.db.fxit.fxplusimpl.orders.lite.DefaultOrderLite;
import com.db.fxplus.orders.OrderDetails;
import com.db.fxplus.orders.OrderEntryStatus;
import com.db.fxplus.orders.OrderLegDetails;
import com.db.fxplus.orders.OrderOperationStatus;
import com.db.fxplus.orders.lite.MultipleOrderLiteUpdate;
import com.db.fxplus.orders.lite.OrderLegLite;
import com.db.fxplus.orders.lite.OrderLite;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.localisation.ResourceData;

public class OrderDesk implements TradingServer.Handler {

    private static final int TOGGLE = 0;
    private static final int CANCEL = 1;
    private static final int REQUEST = 2;
    private static final int EXECUTE = 3;
    private static final int ROUTE = 4;
    private static final int MODIFY = 5;
    private static final int ACCEPT = 6;

    /** Order type names by order type code. */
    private static final String[] TYPES = {"CALL", "STOPLS", "TAKEPR", "IFDSMP", "DLOOP", "OCO", "IFDOCO", "ORO", "IFDORO", "LOOP"};

    private static final String COLUMNS = "order_id, leg_num, client_id, client_type, originator_id, last_user_id, contact_name, "
            + "contact_phone, contact_alt_phone, contact_user_id, order_type, order_type_string, match_type, order_status, "
            + "status_location, entry_time, time_stamp, ccy_pair, amount, original_amount, amount_side, buy_sell, leg_type, "
            + "target_rate, leg_status, accepted_by, assigned_by, client_name, memo, on_behalf_of_client_id, bo_timezone, "
            + "bo_start_time, bo_end_time, expiration_timezone, expiration_time";

    private static final String LIVE_LEGS = " WHERE order_id = ? AND leg_status IN (0, 1)";

    private final TradingServer server;

    private final Connection db;

    private long lastOrderId;

    private OrderDesk(TradingServer server) throws SQLException {
        this.server = server;
        db = DriverManager.getConnection("jdbc:h2:mem:");
        update("CREATE TABLE order_legs (order_id VARCHAR, leg_num INT, client_id VARCHAR, client_type VARCHAR, "
                + "originator_id VARCHAR, last_user_id VARCHAR, contact_name VARCHAR, contact_phone VARCHAR, "
                + "contact_alt_phone VARCHAR, contact_user_id VARCHAR, order_type INT, order_type_string VARCHAR, "
                + "match_type INT, order_status INT, status_location VARCHAR, entry_time TIMESTAMP, time_stamp TIMESTAMP, "
                + "ccy_pair VARCHAR, amount DOUBLE, original_amount DOUBLE, amount_side VARCHAR, buy_sell VARCHAR, "
                + "leg_type VARCHAR, target_rate DOUBLE, leg_status INT, display_status VARCHAR DEFAULT 'PENDING', "
                + "active BOOLEAN DEFAULT TRUE, dealt_rate DOUBLE DEFAULT 0, accepted_by VARCHAR, assigned_by VARCHAR, "
                + "executed_by VARCHAR, watched_by VARCHAR, client_name VARCHAR, memo VARCHAR, on_behalf_of_client_id VARCHAR, "
                + "bo_timezone VARCHAR, bo_start_time TIMESTAMP, bo_end_time TIMESTAMP, expiration_timezone VARCHAR, "
                + "expiration_time TIMESTAMP, PRIMARY KEY (order_id, leg_num))", new Object[0]);
    }

    static void register(TradingServer server) {
        OrderDesk desk;
        try {
            desk = new OrderDesk(server);
        } catch (SQLException e) {
            throw new IllegalStateException("No order book: " + e);
        }
        Class[] commands = {GetRangeOfOrdersCommand.class, ToggleOrderCommand.class, ToggleMultipleOrdersCommand.class,
            CancelOrderCommand.class, CancelMultipleOrdersCommand.class, EnterOrderCommand.class, EnterMultipleOrdersCommand.class,
            RequestOrderCommand.class, RequestMultipleOrdersCommand.class, ExecuteOrderCommand.class, RouteOrderCommand.class,
            GetClientsAllowToTradeProductCommand.class, ModifyOrderCommand.class, ReplaceOrderCommand.class,
            GetOrderLocationsCommand.class, AcceptOrderCommand.class, AcceptMultipleOrdersCommand.class};
        for (int i = 0; i < commands.length; i++) {
            server.register(commands[i], desk);
        }
    }

    public synchronized void handle(Session session, Serializable command) throws ServerCommandException {
        try {
            answer(session, command);
        } catch (SQLException e) {
            throw new ServerCommandException("Order book: " + e.getMessage());
        }
    }

    private void answer(Session session, Serializable command) throws SQLException {
        if (command instanceof ToggleOrderCommand) {
            ToggleOrderCommand c = (ToggleOrderCommand) command;
            c.setStatus(one(session, TOGGLE, c.getOrderId(), 0, null));
        } else if (command instanceof ToggleMultipleOrdersCommand) {
            ToggleMultipleOrdersCommand c = (ToggleMultipleOrdersCommand) command;
            c.setStatuses(many(session, TOGGLE, c.getOrderIds(), new int[c.getOrderIds().length]));
        } else if (command instanceof CancelOrderCommand) {
            CancelOrderCommand c = (CancelOrderCommand) command;
            c.setStatus(one(session, CANCEL, c.getOrderId(), c.getLegNum(), null));
        } else if (command instanceof CancelMultipleOrdersCommand) {
            CancelMultipleOrdersCommand c = (CancelMultipleOrdersCommand) command;
            c.setStatuses(many(session, CANCEL, c.getOrderIds(), c.getLegNums()));
        } else if (command instanceof RequestOrderCommand) {
            RequestOrderCommand c = (RequestOrderCommand) command;
            c.setStatus(one(session, REQUEST, c.getOrderId(), 0, null));
        } else if (command instanceof RequestMultipleOrdersCommand) {
            RequestMultipleOrdersCommand c = (RequestMultipleOrdersCommand) command;
            c.setStatuses(many(session, REQUEST, c.getOrderIds(), new int[c.getOrderIds().length]));
        } else if (command instanceof ExecuteOrderCommand) {
            ExecuteOrderCommand c = (ExecuteOrderCommand) command;
            c.setStatus(one(session, EXECUTE, c.getOrderId(), c.getLegNum(), new Object[] {c.getCcyPair(),
                new Character(c.getLeftRight()), new Double(c.getDealtRate()), new Double(c.getDealtAmount())}));
        } else if (command instanceof RouteOrderCommand) {
            RouteOrderCommand c = (RouteOrderCommand) command;
            c.setStatus(one(session, ROUTE, c.getOrderId(), 0, new Object[] {new Integer(c.getMatchType())}));
        } else if (command instanceof ModifyOrderCommand) {
            ModifyOrderCommand c = (ModifyOrderCommand) command;
            c.setStatus(one(session, MODIFY, c.getOrderId(), 0, null));
        } else if (command instanceof AcceptOrderCommand) {
            AcceptOrderCommand c = (AcceptOrderCommand) command;
            c.setStatus(one(session, ACCEPT, c.getOrderId(), 0, null));
        } else if (command instanceof AcceptMultipleOrdersCommand) {
            AcceptMultipleOrdersCommand c = (AcceptMultipleOrdersCommand) command;
            c.setStatuses(many(session, ACCEPT, c.getOrderIds(), new int[c.getOrderIds().length]));
        } else if (command instanceof EnterOrderCommand) {
            EnterOrderCommand c = (EnterOrderCommand) command;
            ResourceData refusal = refusal(c.getOrderDetails());
            if (refusal != null) {
                c.setOrderEntryStatus(new OrderEntryStatus(false, refusal));
            } else {
                OrderLite order = enter(session, c.getOrderDetails());
                push(session, Arrays.asList(new Object[] {order}), false);
                c.setOrderEntryStatus(new OrderEntryStatus(true, new ResourceData("order.entered", new Object[] {order.getOrderId()}, null)));
            }
        } else if (command instanceof EnterMultipleOrdersCommand) {
            enterAll(session, (EnterMultipleOrdersCommand) command);
        } else if (command instanceof ReplaceOrderCommand) {
            ReplaceOrderCommand c = (ReplaceOrderCommand) command;
            c.setStatus(replace(session, c.getOrderId(), c.getOrderDetails()));
        } else if (command instanceof GetRangeOfOrdersCommand) {
            range((GetRangeOfOrdersCommand) command);
        } else if (command instanceof GetClientsAllowToTradeProductCommand) {
            GetClientsAllowToTradeProductCommand c = (GetClientsAllowToTradeProductCommand) command;
            c.setClientIds(allowed(c.getCcyPair()));
        } else {
            ((GetOrderLocationsCommand) command).setLocations(locations());
        }
    }

    /** The order locations of the data ("order.locations": city:zone ...). */
    private OrderLocation[] locations() {
        String[] entries = server.getSetting("order.locations").split(" ");
        OrderLocation[] locations = new OrderLocation[entries.length];
        for (int i = 0; i < entries.length; i++) {
            int colon = entries[i].indexOf(':');
            locations[i] = new OrderLocation(entries[i].substring(0, colon), TimeZone.getTimeZone(entries[i].substring(colon + 1)));
        }
        return locations;
    }

    // ---- entry ----

    /** The clients that may place orders in the pair (data "order.clients.PAIR"). */
    private String[] allowed(String pair) {
        String clients = server.getSetting("order.clients." + pair);
        return clients == null ? new String[0] : clients.split(" ");
    }

    /** Why the details cannot be booked: incomplete, an unknown client, or a pair the client may not trade; null if they can. */
    private ResourceData refusal(OrderDetails details) {
        String problem = details.validate();
        if (problem != null) {
            return new ResourceData("order.invalid", new Object[] {problem}, null);
        }
        String[] times = {details.getExpirationTime(), details.getExpirationCity(), details.getBoStartTime(), details.getBoCity(),
            details.getBoEndTime(), details.getBoCity()};
        for (int i = 0; i < times.length; i += 2) {
            if (times[i] != null && times[i].length() > 0 && time(times[i], times[i + 1]) == null) {
                return new ResourceData("order.invalid", new Object[] {"Invalid time: " + times[i]}, null);
            }
        }
        if (server.getSetting("client." + details.getClientId() + ".type") == null) {
            return new ResourceData("order.unknownClient", new Object[] {details.getClientId()}, null);
        }
        OrderLegDetails[] legs = details.getOrderLegDetails();
        for (int i = 0; i < legs.length; i++) {
            if (!Arrays.asList(allowed(legs[i].getCcyPair())).contains(details.getClientId())) {
                return new ResourceData("order.clientNotAllowed", new Object[] {details.getClientId(), legs[i].getCcyPair()}, null);
            }
        }
        return null;
    }

    private void insert(Session session, String orderId, OrderDetails details, Date entryTime, int status) throws SQLException {
        OrderLegDetails[] legs = details.getOrderLegDetails();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (int i = 0; i < legs.length; i++) {
            update("INSERT INTO order_legs (" + COLUMNS + ") VALUES (?" + repeat(", ?", COLUMNS.split(",").length - 1) + ")", new Object[] {
                orderId, new Integer(i + 1), details.getClientId(), server.getSetting("client." + details.getClientId() + ".type"),
                details.getOriginatorId(), session.userId, details.getContactName(), details.getContactPhone(),
                details.getContactAltPhone(), details.getContactUserId(), new Integer(details.getOrderType()),
                TYPES[details.getOrderType()], new Integer(details.getMatchType()), new Integer(status), session.nodeId,
                new Timestamp(entryTime.getTime()), now, legs[i].getCcyPair(), new Double(legs[i].getAmount()),
                new Double(legs[i].getAmount()), String.valueOf(legs[i].getAmountSide()), String.valueOf(legs[i].getBuySell()),
                String.valueOf(legs[i].getLegType()), new Double(legs[i].getTargetRate()), new Integer(status), details.getAcceptedBy(),
                details.getAssignedToDealer(), details.getClientName(), details.getMemo(), details.getOnBehalfOfClientId(),
                details.getBoCity(), time(details.getBoStartTime(), details.getBoCity()), time(details.getBoEndTime(), details.getBoCity()),
                details.isExpirationGTC() ? "GTC" : details.getExpirationCity(),
                details.isExpirationGTC() ? null : time(details.getExpirationTime(), details.getExpirationCity())});
        }
    }

    /** The time in the city's zone, or null when there is none or it is not an order time. */
    private Timestamp time(String text, String city) {
        TimeZone zone = TimeZone.getTimeZone(city == null ? "GMT" : city);
        OrderLocation[] locations = locations();
        for (int i = 0; i < locations.length; i++) {
            zone = locations[i].getLocation().equals(city) ? locations[i].getTimezone() : zone;
        }
        SimpleDateFormat format = new SimpleDateFormat(text != null && text.length() > 16 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm");
        format.setLenient(false);
        format.setTimeZone(zone);
        ParsePosition position = new ParsePosition(0);
        Date time = text == null ? null : format.parse(text, position);
        return time == null || position.getIndex() < text.length() ? null : new Timestamp(time.getTime());
    }

    private static String repeat(String text, int times) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < times; i++) {
            result.append(text);
        }
        return result.toString();
    }

    /** Books the checked details as a new order. */
    private OrderLite enter(Session session, OrderDetails details) throws SQLException {
        String orderId = session.nodeId + "-" + (++lastOrderId);
        insert(session, orderId, details, new Date(), 0);
        return load(orderId);
    }

    /** Books every order, or none when one cannot be (the first such, numbered from 1, and why). */
    private void enterAll(Session session, EnterMultipleOrdersCommand command) throws SQLException {
        OrderDetails[] details = command.getOrderDetails();
        for (int i = 0; i < details.length; i++) {
            ResourceData refusal = refusal(details[i]);
            if (refusal != null) {
                command.setInvalidOrder(i + 1);
                command.setException(new ServerCommandException(refusal.getKey() + " " + Arrays.asList(refusal.getData())));
                return;
            }
        }
        String[] ids = new String[details.length];
        List orders = new ArrayList();
        for (int i = 0; i < details.length; i++) {
            orders.add(enter(session, details[i]));
            ids[i] = ((OrderLite) orders.get(i)).getOrderId();
        }
        command.setOrderIds(ids);
        push(session, orders, true);
    }

    /** Replaces the legs of a live order by those of the details, as modified legs waiting for acceptance. */
    private OrderEntryStatus replace(Session session, String orderId, OrderDetails details) throws SQLException {
        OrderLite order = load(orderId);
        ResourceData refusal = order == null ? new ResourceData("order.unknown", new Object[] {orderId}, null)
                : status(order) > 1 ? new ResourceData("order.notLive", new Object[] {orderId}, null) : refusal(details);
        if (refusal != null) {
            return new OrderEntryStatus(false, refusal);
        }
        update("DELETE FROM order_legs WHERE order_id = ?", new Object[] {orderId});
        insert(session, orderId, details, order.getEntryTime(), 1);
        push(session, Arrays.asList(new Object[] {load(orderId)}), false);
        return new OrderEntryStatus(true, new ResourceData("order.replaced", new Object[] {orderId}, null));
    }

    // ---- operations on orders ----

    private OrderOperationStatus one(Session session, int op, String orderId, int legNum, Object[] args) throws SQLException {
        OrderOperationStatus status = operate(session, op, orderId, legNum, args);
        if (status.isValid()) {
            push(session, Arrays.asList(new Object[] {status.getOrder()}), false);
        }
        return status;
    }

    private OrderOperationStatus[] many(Session session, int op, String[] orderIds, int[] legNums) throws SQLException {
        OrderOperationStatus[] statuses = new OrderOperationStatus[orderIds.length];
        List changed = new ArrayList();
        for (int i = 0; i < orderIds.length; i++) {
            statuses[i] = operate(session, op, orderIds[i], legNums[i], null);
            if (statuses[i].isValid()) {
                changed.add(statuses[i].getOrder());
            }
        }
        if (!changed.isEmpty()) {
            push(session, changed, true);
        }
        return statuses;
    }

    /**
     * Applies the operation to the order, or to its leg for cancel and execute: toggle switches
     * its live legs on or off, cancel a live leg, request changes nothing (the order is sent
     * again), execute fills a live, active leg of an accepted order in full (cancelling the other
     * legs of an OCO order), route sets a match
     * type (1 auto, 2 manual, 3 self), modify marks its live legs modified and accept records the
     * user as accepting it. The status carries the order as it now stands, or why not.
     */
    private OrderOperationStatus operate(Session session, int op, String orderId, int legNum, Object[] args) throws SQLException {
        OrderLite order = load(orderId);
        if (order == null) {
            return refused("order.unknown", orderId, legNum);
        }
        OrderLegLite leg = legNum >= 1 && legNum <= order.getNumLegs() ? order.getLeg(legNum - 1) : null;
        boolean live = status(order) <= 1;
        if (op == TOGGLE && live) {
            update("UPDATE order_legs SET active = NOT active" + LIVE_LEGS, new Object[] {orderId});
        } else if (op == CANCEL && leg != null && leg.isModifiable()) {
            update("UPDATE order_legs SET leg_status = 2, display_status = 'CANCELLED', active = FALSE WHERE order_id = ? AND leg_num = ?",
                    new Object[] {orderId, new Integer(legNum)});
        } else if (op == EXECUTE && leg != null && leg.isExecutable()) {
            if (order.getAcceptedBy() == null) {
                return refused("order.notAccepted", orderId, legNum);
            }
            double rate = ((Double) args[2]).doubleValue();
            if (!leg.getCcyPair().equals(args[0]) || leg.getAmountSide() != ((Character) args[1]).charValue() || !(rate > 0)
                    || Math.abs(((Double) args[3]).doubleValue() - leg.getAmount()) > 1e-6) {
                return refused("order.invalidExecution", orderId, legNum);
            }
            update("UPDATE order_legs SET leg_status = 3, display_status = 'EXECUTED', active = FALSE, dealt_rate = ?, executed_by = ? "
                    + "WHERE order_id = ? AND leg_num = ?", new Object[] {args[2], session.userId, orderId, new Integer(legNum)});
            if (order.getOrderType() == 5) {
                update("UPDATE order_legs SET leg_status = 2, display_status = 'CANCELLED', active = FALSE" + LIVE_LEGS, new Object[] {orderId});
            }
        } else if (op == ROUTE && live) {
            int matchType = ((Integer) args[0]).intValue();
            if (matchType < 1 || matchType > 3) {
                return refused("order.invalidMatchType", orderId, matchType);
            }
            update("UPDATE order_legs SET match_type = ? WHERE order_id = ?", new Object[] {args[0], orderId});
        } else if (op == MODIFY && live) {
            update("UPDATE order_legs SET leg_status = 1" + LIVE_LEGS, new Object[] {orderId});
        } else if (op == ACCEPT && live) {
            update("UPDATE order_legs SET accepted_by = ?, display_status = 'ACCEPTED'" + LIVE_LEGS, new Object[] {session.userId, orderId});
        } else if (op != REQUEST) {
            return refused(op == EXECUTE ? "order.notExecutable" : "order.notLive", orderId, legNum);
        }
        if (op != REQUEST) {
            update("UPDATE order_legs SET order_status = ?, last_user_id = ?, time_stamp = ? WHERE order_id = ?", new Object[] {
                new Integer(status(load(orderId))), session.userId, new Timestamp(System.currentTimeMillis()), orderId});
            order = load(orderId);
        }
        return new OrderOperationStatus(true, null, order);
    }

    private static OrderOperationStatus refused(String key, String orderId, int number) {
        return new OrderOperationStatus(false, new ResourceData(key, new Object[] {orderId, new Integer(number)}, null), null);
    }

    /** The highest status of the live legs; when none is live, executed if a leg was, else cancelled. */
    private static int status(OrderLite order) {
        int status = -1;
        boolean executed = false;
        for (int i = 0; i < order.getNumLegs(); i++) {
            OrderLegLite leg = order.getLeg(i);
            status = leg.isModifiable() ? Math.max(status, leg.getLegStatus()) : status;
            executed |= leg.getLegStatus() == 3;
        }
        return status >= 0 ? status : executed ? 3 : 2;
    }

    /** Sends the orders to the acting client and to each order's client, only their own to the latter. */
    private void push(Session session, List orders, boolean multiple) {
        Map byClient = new LinkedHashMap();
        for (int i = 0; i < orders.size(); i++) {
            OrderLite order = (OrderLite) orders.get(i);
            String[] clients = {session.clientId, order.getClientId()};
            for (int j = 0; j < (clients[0].equals(clients[1]) ? 1 : 2); j++) {
                if (!byClient.containsKey(clients[j])) {
                    byClient.put(clients[j], new Vector());
                }
                ((Vector) byClient.get(clients[j])).add(order);
            }
        }
        for (Iterator it = byClient.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Vector sent = (Vector) entry.getValue();
            for (int i = 0; i < (multiple ? 1 : sent.size()); i++) {
                server.sendClientMessage((String) entry.getKey(), multiple ? "MultipleOrderLiteUpdate" : "orderLite",
                        multiple ? (Serializable) new MultipleOrderLiteUpdate(sent) : (Serializable) sent.get(i));
            }
        }
    }

    // ---- the table ----

    /** The legs the where clause (its values as parameters) selects, in the order asked, then by order id and leg. */
    private void range(GetRangeOfOrdersCommand command) throws SQLException {
        String where = command.getWhereClauses() == null ? "" : command.getWhereClauses().trim();
        String orderBy = command.getOrderBys() == null ? "" : command.getOrderBys().trim();
        String[] values = command.getFilterValues() == null ? new String[0] : command.getFilterValues().getTokens();
        List params = new ArrayList(Arrays.asList(values));
        params.add(new Integer(Math.max(0, command.getRowTo() - command.getRowFrom())));
        params.add(new Integer(command.getRowFrom()));
        ResultSet rows = statement("SELECT order_id, leg_num FROM order_legs" + (where.length() > 0 ? " WHERE " + where : "")
                + " ORDER BY " + (orderBy.length() > 0 ? orderBy + ", " : "") + "order_id, leg_num LIMIT ? OFFSET ?", params.toArray())
                .executeQuery();
        List keys = new ArrayList();
        try {
            while (rows.next()) {
                keys.add(new Object[] {rows.getString(1), new Integer(rows.getInt(2))});
            }
        } finally {
            rows.getStatement().close();
        }
        OrderLegLite[] legs = new OrderLegLite[keys.size()];
        for (int i = 0; i < legs.length; i++) {
            Object[] key = (Object[]) keys.get(i);
            legs[i] = load((String) key[0]).getLeg(((Integer) key[1]).intValue() - 1);
        }
        command.setOrderLegs(legs);
    }

    /** The order as it stands, its legs linked to it; null when there is no such order. */
    private OrderLite load(String orderId) throws SQLException {
        ResultSet rows = statement("SELECT * FROM order_legs WHERE order_id = ? ORDER BY leg_num", new Object[] {orderId}).executeQuery();
        try {
            Vector legs = new Vector();
            while (rows.next()) {
                // rate decimals, tick size (pip exponent) and the amount decimals from the pair's price config
                String[] config = server.getSetting("pair." + rows.getString("ccy_pair") + ".config").split(" ");
                legs.add(new DefaultOrderLegLite(orderId + "/" + rows.getInt("leg_num"), orderId, rows.getTimestamp("time_stamp"),
                        rows.getString("ccy_pair"), rows.getDouble("amount"), rows.getString("amount_side").charAt(0),
                        rows.getDouble("original_amount"), rows.getString("buy_sell").charAt(0), null, rows.getDouble("target_rate"),
                        rows.getDouble("dealt_rate"), rows.getBoolean("active"), rows.getInt("leg_num"), rows.getInt("leg_num"),
                        rows.getString("leg_type").charAt(0), rows.getInt("leg_status"), rows.getString("display_status"), null,
                        Integer.parseInt(config[6]), Integer.parseInt(config[7]), Integer.parseInt(config[1]),
                        Integer.parseInt(config[2]), false, null, rows.getString("executed_by"), rows.getString("watched_by")));
                if (rows.isLast()) {
                    DefaultOrderLite order = new DefaultOrderLite(rows.getString("accepted_by"), rows.getString("assigned_by"),
                            rows.getString("bo_timezone"), rows.getTimestamp("bo_end_time"), rows.getTimestamp("bo_end_time"),
                            rows.getTimestamp("bo_start_time"), rows.getTimestamp("bo_start_time"), null, rows.getTimestamp("entry_time"),
                            rows.getTimestamp("entry_time"), rows.getString("client_id"), rows.getTimestamp("expiration_time"),
                            rows.getTimestamp("expiration_time"), rows.getString("expiration_timezone"), rows.getString("last_user_id"),
                            rows.getString("memo"), rows.getString("on_behalf_of_client_id"), null, orderId,
                            rows.getString("originator_id"), null, rows.getTimestamp("time_stamp"), rows.getString("status_location"),
                            false, false, rows.getInt("match_type"), rows.getInt("order_status"), rows.getInt("order_type"),
                            rows.getString("contact_name"), rows.getString("contact_phone"), rows.getString("contact_alt_phone"),
                            false, rows.getString("order_type_string"), rows.getString("contact_user_id"), legs);
                    order.setClientName(rows.getString("client_name"));
                    for (int i = 0; i < legs.size(); i++) {
                        ((DefaultOrderLegLite) legs.get(i)).setParentOrder(order);
                    }
                    return order;
                }
            }
            return null;
        } finally {
            rows.getStatement().close();
        }
    }

    private PreparedStatement statement(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private void update(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = statement(sql, params);
        try {
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
}
