/* Part of the stand-in trading server: the trading desk. It answers the user profile, books trades
   (one-way BookTradeCommand answered with TRADE_RESULT and tradeLite client messages, an interest
   trade dealt at the client's price stack; synchronous SubmitTradeRequestCommand), holds market and limit orders until they fill, keeps the booked
   trades for the blotter and the liquidity usages, and records affirmations and client reject
   reports. */
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.db.abfx.cash.client.command.BookTradeCommand;
import com.db.abfx.cash.client.command.GetLiquidityUsagesCommand;
import com.db.abfx.cash.client.command.GetTradeBlotterCommand;
import com.db.abfx.cash.client.command.GetUserProfileCommand;
import com.db.abfx.cash.client.command.SendClientTradeRejectsCommand;
import com.db.abfx.cash.client.command.SubmitTradeRequestCommand;
import com.db.abfx.cash.client.command.TradeAffirmationCommand;
import com.db.abfx.cash.common.converter.TradeRequestConverter;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.LiquidityUsageTO;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeRequestType;
import com.db.abfx.cash.common.domain.trade.TradeResult;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultRequest;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultTradeSortBy;
import com.db.fxplus.coreserver.trading.BookingException;
import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.fxplus.entity.GuiUser;
import com.db.fxplus.entitylite.TradeLite;
import com.db.fxplus.exception.ExceptionType;
import com.db.fxplus.pricing.Tenors;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class TradingDesk {

    private static final Map desks = new HashMap();

    private final TradingServer server;

    /** Booked trades, oldest first. */
    final List trades = new ArrayList();

    /** Orders waiting to fill, each {Session, Trade, Long requested timestamp}. */
    private final List orders = new ArrayList();

    private final List affirmations = new ArrayList();

    private final List rejectReports = new ArrayList();

    private long lastTradeId;

    private TradingDesk(TradingServer server) {
        this.server = server;
    }

    /** The desk of the server, for a test to read. */
    public static TradingDesk of(TradingServer server) {
        synchronized (desks) {
            return (TradingDesk) desks.get(server);
        }
    }

    static void register(TradingServer server) {
        final TradingDesk desk = new TradingDesk(server);
        synchronized (desks) {
            desks.put(server, desk);
        }
        server.register(GetUserProfileCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                GetUserProfileCommand profile = (GetUserProfileCommand) command;
                profile.setClientType(desk.server.getSetting("client." + session.clientId + ".type"));
                if (!profile.isClientTypeOnly()) {
                    profile.setGuiUser(new GuiUser());
                }
            }
        });
        server.register(GetLiquidityUsagesCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                GetLiquidityUsagesCommand usages = (GetLiquidityUsagesCommand) command;
                usages.setSpotLiquidityUsages(desk.usages(session.clientId, 0));
                usages.setFwdLiquidityUsages(desk.usages(session.clientId, 1));
            }
        });
        server.register(BookTradeCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                BookTradeCommand book = (BookTradeCommand) command;
                Trade trade = new Trade(book.getTrade());
                // booked for the client at the dealer's node, as the synchronous bookings are
                trade.setClientPk(ClientPK.valueOf(trade.getClientPk().getClientId(), session.nodeId));
                if (trade.isInterestPricing()) {
                    // sent with the ids of the client's stack, and a client rate only for a partial trade
                    double rate = PricingDesk.of(desk.server).getStackRate(trade, session.clientId);
                    trade.setNearTraderRate(rate);
                    trade.setNearClientRate(trade.getNearClientRate() == 0 ? rate : trade.getNearClientRate());
                    trade.setNearValueDate(Tenors.approximateTenor(trade.getCcyPair(), trade.getNearTenor()));
                }
                Object[] order = {session, trade, new Long(book.getClientTradeRequestedTimestamp())};
                if (trade.getTradeRequestType() == TradeRequestType.CLIENT_TRADE_REQUEST_TYPE) {
                    desk.points(trade);
                    desk.answer(order, desk.book(new Trade[] {trade}));
                } else {
                    synchronized (desk) {
                        desk.orders.add(order);
                    }
                    desk.checkOrders();
                }
            }
        });
        server.register(SubmitTradeRequestCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                SubmitTradeRequestCommand submit = (SubmitTradeRequestCommand) command;
                submit.setTradeResult(desk.book(session, submit.getTradeRequest()));
            }
        });
        server.register(TradeAffirmationCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                synchronized (desk) {
                    desk.affirmations.add(command);
                }
            }
        });
        server.register(SendClientTradeRejectsCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                String[] details = ((SendClientTradeRejectsCommand) command).getRejectDetails();
                synchronized (desk) {
                    desk.rejectReports.addAll(Arrays.asList(details == null ? new String[0] : details));
                }
            }
        });
        server.register(GetTradeBlotterCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                GetTradeBlotterCommand blotter = (GetTradeBlotterCommand) command;
                blotter.setTrades(desk.blotter(session.clientId, blotter.getUser(), blotter.getFilter(), (DefaultTradeSortBy) blotter.getSortBy()));
            }
        });
        long period = Long.parseLong(server.getSetting("orders.check.millis"));
        new Timer("Stand-in orders", true).schedule(new TimerTask() {
            public void run() {
                try {
                    desk.checkOrders();
                } catch (RuntimeException e) {
                    java.util.logging.Logger.getLogger(TradingDesk.class.getName()).log(java.util.logging.Level.WARNING, "Order check failed", e);
                }
            }
        }, period, period);
    }

    // ---- booking ----

    /** Books a synchronous request (every SSP leg or none), dealt by the session's user. */
    private com.db.fxplus.coreserver.trading.TradeResult book(Session session, TradeRequest request) {
        TradeRequest[] legs = request.isSsp() ? request.getSspLegs() : new TradeRequest[] {request};
        Trade[] booked = new Trade[legs.length];
        for (int i = 0; i < legs.length; i++) {
            booked[i] = TradeRequestConverter.toTrade(legs[i], session.nodeId);
            booked[i].setDealerUserId(session.userId);
            booked[i].setClientReference(legs[i].getRequestRef());
            String onBehalfOf = ((DefaultRequest) legs[i]).getOnBehalfOf();
            if (onBehalfOf != null) {
                booked[i].setClientPk(ClientPK.valueOf(onBehalfOf, session.nodeId));
            }
        }
        BookingException refusal = book(booked);
        if (refusal != null) {
            return new com.db.fxplus.coreserver.trading.TradeResult(refusal);
        }
        com.db.fxplus.coreserver.trading.TradeResult[] results = new com.db.fxplus.coreserver.trading.TradeResult[booked.length];
        for (int i = 0; i < booked.length; i++) {
            publish(session, booked[i]);
            results[i] = new com.db.fxplus.coreserver.trading.TradeResult(new TradeLite(booked[i]));
        }
        return request.isSsp() ? new com.db.fxplus.coreserver.trading.TradeResult(results) : results[0];
    }

    /** Fills a quoted trade's points in the pair's forward pips: an outright's from spot, a swap's from near to far. */
    private void points(Trade trade) {
        if (trade.getProduct() == Product.OUTRIGHT) {
            trade.setForwardPoints((trade.getNearClientRate() - trade.getSpotClientRate()) / PricingDesk.of(server).getFwdPip(trade.getCcyPair()));
        } else if (trade.getProduct() == Product.SWAP) {
            trade.setSwapPoints((trade.getFarClientRate() - trade.getNearClientRate()) / PricingDesk.of(server).getFwdPip(trade.getCcyPair()));
        }
    }

    /** Books all the trades, or none and tells why. */
    private synchronized BookingException book(Trade[] batch) {
        int before = trades.size();
        for (int i = 0; i < batch.length; i++) {
            BookingException refusal = refusal(batch[i]);
            if (refusal != null) {
                trades.subList(before, trades.size()).clear();
                return refusal;
            }
            batch[i].setTradeId(new Long(++lastTradeId));
            batch[i].setTradeInputTime(new Date());
            trades.add(batch[i]);
        }
        return null;
    }

    /**
     * Why the trade cannot be booked now: trading disabled, no positive amount, no rate (an
     * interest trade larger than the client's price stack), a client rate
     * better for the client than the trader rate, or more liquidity than the client has left.
     */
    private BookingException refusal(Trade trade) {
        if (!server.isPricingEnabled()) {
            return refusal("TRADING DISABLED", "Trading is disabled");
        }
        if (!(trade.getBankNearDealtAmount() > 0)) {
            return refusal("INVALID AMOUNT", "Amount " + trade.getBankNearDealtAmount() + " is not positive");
        }
        if (Double.isNaN(trade.getNearTraderRate())) {
            return refusal("INSUFFICIENT LIQUIDITY", "No rung of the price stack holds " + trade.getBankNearDealtAmount());
        }
        double better = trade.getNearClientRate() - trade.getNearTraderRate();
        if ((trade.getBankNearDealtSide() == MarketSide.ASK ? -better : better) > 1e-9) {
            return refusal("INVALID RATE", "Client rate " + trade.getNearClientRate() + " is better than " + trade.getNearTraderRate());
        }
        double[] left = clientLeft(trade);
        for (int kind = 0; kind < 2; kind++) {
            String limit = server.getSetting("liquidity." + (kind == 0 ? "spot." : "fwd.") + trade.getCcyPair().getCode());
            MarketSide side = left[kind] > 0 ? MarketSide.ASK : MarketSide.BID;
            if (left[kind] != 0 && used(kind, owner(trade), trade.getCcyPair(), side) + Math.abs(left[kind])
                    > (limit == null ? 0 : Double.parseDouble(limit))) {
                return refusal("INSUFFICIENT LIQUIDITY", "Not enough " + (kind == 0 ? "spot" : "forward") + " liquidity for "
                        + Math.abs(left[kind]) + " " + trade.getCcyPair() + " " + side);
            }
        }
        return null;
    }

    private static BookingException refusal(String key, String message) {
        return new BookingException(ExceptionType.BUSINESS_NORMAL, message, key, new String[0]);
    }

    /** Sends the result of a one-way booking or an order to the session, and the trade when booked. */
    private void answer(Object[] order, BookingException refusal) {
        Session session = (Session) order[0];
        Trade trade = (Trade) order[1];
        server.sendClientMessage(session.clientId, "TRADE_RESULT", new TradeResult(trade, ((Long) order[2]).longValue(), refusal));
        if (refusal == null) {
            publish(session, trade);
        }
    }

    /** Sends a booked trade to the sessions of the dealing client and of the client booked for. */
    private void publish(Session session, Trade trade) {
        server.sendClientMessage(session.clientId, "tradeLite", new TradeLite(trade));
        if (!trade.getClientPk().getClientId().equals(session.clientId)) {
            server.sendClientMessage(trade.getClientPk().getClientId(), "tradeLite", new TradeLite(trade));
        }
    }

    // ---- orders ----

    /**
     * Fills each market order at the desk's current rate and each limit order whose limit the
     * rate has reached (a buy at or below the ask, a sell at or above the bid) at its limit.
     * Orders of closed sessions are dropped.
     */
    void checkOrders() {
        Object[] pending;
        synchronized (this) {
            pending = orders.toArray();
        }
        for (int i = 0; i < pending.length; i++) {
            Object[] order = (Object[]) pending[i];
            Trade trade = (Trade) order[1];
            MarketSide side = trade.getBankNearDealtSide();
            FinDate valueDate = trade.getNearValueDate() != null ? trade.getNearValueDate()
                    : Tenors.approximateTenor(trade.getCcyPair(), trade.getNearTenor());
            double[] market = PricingDesk.of(server).getRate(trade.getCcyPair(), valueDate);
            boolean limit = trade.getTradeRequestType() == TradeRequestType.LIMIT_ORDER;
            double rate = market == null ? Double.NaN : market[side == MarketSide.BID ? 0 : 1];
            if (((Session) order[0]).open && limit && market != null
                    && (side == MarketSide.BID ? rate < trade.getNearClientRate() : rate > trade.getNearClientRate())) {
                continue;
            }
            synchronized (this) {
                if (!orders.remove(order) || !((Session) order[0]).open) {
                    continue;
                }
            }
            if (market == null) {
                answer(order, refusal("INVALID PRODUCT", "No rate for " + trade.getCcyPair() + " " + trade.getNearTenor()));
                continue;
            }
            trade.setSource(TradeSource.ORDER);
            trade.setOrderGenerated(true);
            trade.setNearTraderRate(limit ? trade.getNearClientRate() : rate);
            trade.setNearClientRate(limit ? trade.getNearClientRate() : rate);
            trade.setNearValueDate(valueDate);
            answer(order, book(new Trade[] {trade}));
        }
    }

    // ---- blotter and liquidity ----

    /** The client whose liquidity the trade uses and in whose blotter it shows. */
    private static ClientPK owner(Trade trade) {
        return trade.getLiquidityUsageClientPk() != null ? trade.getLiquidityUsageClientPk() : trade.getClientPk();
    }

    /**
     * The client's base amounts: {spot risk (near leg, swaps net of both), forward risk (outright
     * leg, swap far leg)}; positive when the client buys the base.
     */
    private static double[] clientLeft(Trade trade) {
        Product product = trade.getProduct();
        double near = trade.getClientNearLeftAmount();
        double far = product == Product.SWAP ? trade.getClientFarLeftAmount() : 0;
        return new double[] {near + far, product == Product.OUTRIGHT ? near : far};
    }

    private synchronized double used(int kind, ClientPK client, CcyPair pair, MarketSide side) {
        double used = 0;
        for (int i = 0; i < trades.size(); i++) {
            Trade trade = (Trade) trades.get(i);
            double left = clientLeft(trade)[kind];
            if (owner(trade).equals(client) && trade.getCcyPair().equals(pair) && (left > 0 ? MarketSide.ASK : MarketSide.BID) == side) {
                used += Math.abs(left);
            }
        }
        return used;
    }

    /** The base amount the client's trades use per pair and side (kind 0 spot, 1 forward). */
    synchronized LiquidityUsageTO[] usages(String clientId, int kind) {
        Map found = new HashMap();
        for (int i = 0; i < trades.size(); i++) {
            Trade trade = (Trade) trades.get(i);
            double left = clientLeft(trade)[kind];
            if (owner(trade).getClientId().equals(clientId) && left != 0) {
                MarketSide side = left > 0 ? MarketSide.ASK : MarketSide.BID;
                found.put(Arrays.asList(new Object[] {owner(trade), trade.getCcyPair(), side}), null);
            }
        }
        List result = new ArrayList();
        for (Iterator it = found.keySet().iterator(); it.hasNext();) {
            List key = (List) it.next();
            ClientPK client = (ClientPK) key.get(0);
            CcyPair pair = (CcyPair) key.get(1);
            MarketSide side = (MarketSide) key.get(2);
            result.add(new LiquidityUsageTO(client, pair, side, used(kind, client, pair, side)));
        }
        return (LiquidityUsageTO[]) result.toArray(new LiquidityUsageTO[result.size()]);
    }

    /**
     * The trades the client dealt, booked for the given client when one is named, on trade days
     * (GMT) within the filter's dates, in the order of the sort's columns (the desk knows column
     * 0, the trade id, which follows the booking order).
     */
    private synchronized TradeLite[] blotter(String clientId, String bookedFor, TradeFilter filter, final DefaultTradeSortBy sortBy) {
        List found = new ArrayList(trades);
        Collections.sort(found, new Comparator() {
            public int compare(Object a, Object b) {
                for (int i = 0; i < sortBy.getFieldCount(); i++) {
                    int order = sortBy.getField(i) == 0 ? ((Trade) a).getTradeId().compareTo(((Trade) b).getTradeId()) : 0;
                    if (order != 0) {
                        return sortBy.isAscending(i) ? order : -order;
                    }
                }
                return 0;
            }
        });
        List result = new ArrayList();
        for (int i = 0; i < found.size(); i++) {
            Trade trade = (Trade) found.get(i);
            FinDate day = FinDate.forGmtDate(trade.getTradeInputTime());
            if (owner(trade).getClientId().equals(clientId)
                    && (bookedFor.equals("") || trade.getClientPk().getClientId().equals(bookedFor))
                    && (filter.getFromTradeDate() == null || !day.before(FinDate.forGmtDate(filter.getFromTradeDate())))
                    && (filter.getToTradeDate() == null || !day.after(FinDate.forGmtDate(filter.getToTradeDate())))) {
                result.add(new TradeLite(trade));
            }
        }
        return (TradeLite[]) result.toArray(new TradeLite[result.size()]);
    }

    // ---- what a test may read ----

    /** The affirmations received, oldest first. */
    public synchronized TradeAffirmationCommand[] getAffirmations() {
        return (TradeAffirmationCommand[]) affirmations.toArray(new TradeAffirmationCommand[affirmations.size()]);
    }

    /** The reject details the clients reported, oldest first. */
    public synchronized String[] getRejectReports() {
        return (String[]) rejectReports.toArray(new String[rejectReports.size()]);
    }
}
