/*
 * Part of the stand-in trading server: the pricing desk. From the pair data of server.properties it
 * answers price components (with the bank's positions in the pair's currencies), price configs,
 * credit checks and the rates of interest trades, and ticks spot rates and forward
 * points. Each tick it publishes to every session the base spot rates of the session's public
 * pairs with its client's price stacks, the forward points of the pairs the session turned on, and
 * a quote set on each of the session's request-for-stream streams.
 */
package standin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import com.db.abfx.cash.client.command.CheckRfsCreditCommand;
import com.db.abfx.cash.client.command.ForwardRFDSCommand;
import com.db.abfx.cash.client.command.GetCurrentPriceComponentsCommand;
import com.db.abfx.cash.client.command.GetPriceConfigsCommand53;
import com.db.abfx.cash.client.domain.BaseSpotRateTO;
import com.db.abfx.cash.client.domain.PositionTO;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.PriceConfigId;
import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultOutrightPR;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSpotPR;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSwapPR;
import com.db.fxit.fxplusimpl.pricing.DefaultMaturityDate;
import com.db.fxit.fxplusimpl.pricing.quote.DefaultQuoteSet;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.coreserver.productrequest.PRLeg;
import com.db.fxplus.pricing.MaturityDate;
import com.db.fxplus.pricing.Tenors;
import com.db.fxplus.pricing.quote.FwdQuote;
import com.db.fxplus.pricing.quote.PointsLeg;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.fxplus.pricing.quote.SpotQuote;
import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;

public class PricingDesk {

    public static final String PUBLIC_CHANNEL = "public";
    public static final String FORWARDS_CHANNEL = "forwards";
    public static final String STACKS_CHANNEL = "pricestacks";
    public static final String RFS_CHANNEL = "rfs";

    /** Message header names: pair code, client id, stream id. */
    public static final String PAIR = "P";
    public static final String CLIENT = "C";
    public static final String STREAM = "S";

    private static final Map desks = new HashMap();

    private final TradingServer server;
    private final Random random = new Random();
    /** Pair code -> Pair, in the data's order. */
    private final Map pairs = new LinkedHashMap();
    /** Session -> Set of the pair codes whose forward points it turned on. */
    private final Map forwardPairs = new HashMap();
    /** Stream id -> Stream. */
    private final Map streams = new LinkedHashMap();
    /** Each tick a mid moves by up to this many pips, and forward points by up to this fraction. */
    private final double movePips;
    private final double moveFraction;
    private long ticks;
    private long streamCount;
    private boolean ticking = true;

    /** One priced pair: its data, its spot mid and the factor its forward points move by. */
    private class Pair {
        final CcyPair ccyPair;
        final String[] config;
        final double pip;
        final double tick;
        final double spread;
        final String[] tenors;
        final double[] points;
        final double[] pointSpreads;
        double mid;
        double pointsFactor = 1;

        Pair(String code) {
            ccyPair = CcyPair.createCcyPair(code);
            config = words(setting(code, "config"));
            pip = Math.pow(10, -Integer.parseInt(config[2]));
            tick = Double.parseDouble(config[3]) / 100;
            spread = Double.parseDouble(setting(code, "spread"));
            mid = Double.parseDouble(setting(code, "mid"));
            String[] entries = words(setting(code, "points"));
            tenors = new String[entries.length];
            points = new double[entries.length];
            pointSpreads = new double[entries.length];
            for (int i = 0; i < entries.length; i++) {
                String[] parts = entries[i].split(":");
                tenors[i] = parts[0];
                points[i] = Double.parseDouble(parts[1]);
                pointSpreads[i] = Double.parseDouble(parts[2]);
            }
        }

        /** The market bid or ask widened by extraPips, rounded away from the mid to the spot tick. */
        double side(boolean ask, double extraPips) {
            BigDecimal rate = BigDecimal.valueOf(mid + (ask ? 1 : -1) * (spread / 2 + extraPips) * pip).setScale(10, RoundingMode.HALF_UP);
            BigDecimal step = BigDecimal.valueOf(tick);
            return rate.divide(step, 0, ask ? RoundingMode.CEILING : RoundingMode.FLOOR).multiply(step).doubleValue();
        }

        /** Mid points and spread (pips) at a date: linear by day between spot (0) and the tenors, flat beyond. */
        double[] pointsAt(FinDate date) {
            double[][] known = new double[tenors.length + 1][];
            known[0] = new double[] {Tenors.approximateTenor(ccyPair, "SPOT").getDate().getTime(), 0, 0};
            for (int i = 0; i < tenors.length; i++) {
                known[i + 1] = new double[] {Tenors.approximateTenor(ccyPair, tenors[i]).getDate().getTime(),
                    points[i] * pointsFactor, pointSpreads[i]};
            }
            Arrays.sort(known, new Comparator() {
                public int compare(Object a, Object b) {
                    return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
                }
            });
            double day = date.getDate().getTime();
            if (day <= known[0][0]) {
                return new double[] {known[0][1], known[0][2]};
            }
            for (int i = 1; i < known.length; i++) {
                if (day <= known[i][0]) {
                    double share = (day - known[i - 1][0]) / (known[i][0] - known[i - 1][0]);
                    return new double[] {known[i - 1][1] + share * (known[i][1] - known[i - 1][1]),
                        known[i - 1][2] + share * (known[i][2] - known[i - 1][2])};
                }
            }
            return new double[] {known[known.length - 1][1], known[known.length - 1][2]};
        }
    }

    /** One request-for-stream stream of a session. */
    private static class Stream {
        final String id;
        final Session session;
        final PR request;
        final Pair pair;

        Stream(String id, Session session, PR request, Pair pair) {
            this.id = id;
            this.session = session;
            this.request = request;
            this.pair = pair;
        }
    }

    private PricingDesk(TradingServer server) {
        this.server = server;
        String[] move = words(server.getSetting("pricing.move"));
        movePips = Double.parseDouble(move[0]);
        moveFraction = Double.parseDouble(move[1]);
        String[] codes = words(server.getSetting("pricing.pairs"));
        for (int i = 0; i < codes.length; i++) {
            pairs.put(codes[i], new Pair(codes[i]));
        }
    }

    /** The pricing desk of the server. */
    public static synchronized PricingDesk of(TradingServer server) {
        return (PricingDesk) desks.get(server);
    }

    /**
     * The market {bid, ask} rate of the pair for the value date (spot plus the forward points
     * there), or null when the pair is not priced. For the trading desk's orders.
     */
    public synchronized double[] getRate(CcyPair ccyPair, FinDate valueDate) {
        Pair pair = (Pair) pairs.get(ccyPair.getCode());
        if (pair == null) {
            return null;
        }
        double[] points = pair.pointsAt(valueDate);
        double fwdPip = getFwdPip(ccyPair);
        return new double[] {pair.side(false, 0) + (points[0] - points[1] / 2) * fwdPip, pair.side(true, 0) + (points[0] + points[1] / 2) * fwdPip};
    }

    /** The value of one forward point of a priced pair: 10^-(its price config's forward tick size). */
    synchronized double getFwdPip(CcyPair ccyPair) {
        return Math.pow(10, -Integer.parseInt(((Pair) pairs.get(ccyPair.getCode())).config[5]));
    }

    static void register(TradingServer server) {
        final PricingDesk desk = new PricingDesk(server);
        synchronized (PricingDesk.class) {
            desks.put(server, desk);
        }
        server.register(GetCurrentPriceComponentsCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) throws ServerCommandException {
                desk.components((GetCurrentPriceComponentsCommand) command);
            }
        });
        server.register(GetPriceConfigsCommand53.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                GetPriceConfigsCommand53 configs = (GetPriceConfigsCommand53) command;
                List result = new ArrayList();
                for (int i = 0; i < configs.getCcyPairsRequested().length; i++) {
                    Pair pair = (Pair) desk.pairs.get(configs.getCcyPairsRequested()[i].getCode());
                    if (pair != null) {
                        result.add(desk.config(pair));
                    }
                }
                configs.setPriceConfigs((PriceConfig[]) result.toArray(new PriceConfig[result.size()]));
            }
        });
        server.register(ForwardRFDSCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) throws ServerCommandException {
                desk.forwards(session, (ForwardRFDSCommand) command);
            }
        });
        server.register(CheckRfsCreditCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) throws ServerCommandException {
                CheckRfsCreditCommand check = (CheckRfsCreditCommand) command;
                String credit = desk.server.getSetting("client." + check.getRequesterClientId() + ".credit");
                check.setCreditCheckPassed(credit != null && desk.notional(check.getPriceRequest()) <= Double.parseDouble(credit));
            }
        });
        new Timer("Stand-in pricing", true).schedule(new TimerTask() {
            public void run() {
                try {
                    desk.tick();
                } catch (RuntimeException e) {
                    java.util.logging.Logger.getLogger(PricingDesk.class.getName()).log(java.util.logging.Level.WARNING, "Tick failed", e);
                }
            }
        }, 0, Long.parseLong(server.getSetting("pricing.tick.millis")));
    }

    // ---- commands ----

    private synchronized void components(GetCurrentPriceComponentsCommand command) throws ServerCommandException {
        Pair pair = pair(command.getCcyPair());
        command.setPriceConfigIdsTO(new GetCurrentPriceComponentsCommand.PriceConfigIdsTO(
                new PriceConfigId[] {new PriceConfigId(pair.ccyPair, Long.parseLong(pair.config[0]))}));
        command.setBaseSpotRateTos(new BaseSpotRateTO[] {rate(pair)});
        if (command.isFetchPosition()) {
            command.setPositionTOs(new PositionTO[] {position(pair.ccyPair.getBaseCcy().getCode()), position(pair.ccyPair.getQuotedCcy().getCode())});
        }
        if (!command.getProduct().equals(Product.SPOT.getName())) {
            command.setFwdQuoteSet(forwardPoints(pair));
        }
    }

    private synchronized void forwards(Session session, ForwardRFDSCommand command) throws ServerCommandException {
        pair(command.getCcyPair().getCode());
        Set codes = (Set) forwardPairs.get(session);
        if (codes == null) {
            codes = new HashSet();
            forwardPairs.put(session, codes);
        }
        if (command.isSubscribe()) {
            codes.add(command.getCcyPair().getCode());
        } else {
            codes.remove(command.getCcyPair().getCode());
        }
    }

    /** The largest amount of the request, in the base currency at the mid. */
    private synchronized double notional(PR request) throws ServerCommandException {
        Pair pair = pair(request.getCcyPair());
        double amount;
        char leftRight;
        if (request instanceof DefaultSpotPR) {
            amount = ((DefaultSpotPR) request).getAmount();
            leftRight = ((DefaultSpotPR) request).getLeftRight();
        } else if (request instanceof DefaultOutrightPR) {
            amount = ((DefaultOutrightPR) request).getFwdPRLeg().getAmount();
            leftRight = ((DefaultOutrightPR) request).getLeftRight();
        } else {
            DefaultSwapPR swap = (DefaultSwapPR) request;
            amount = Math.max(swap.getNearPRLeg().getAmount(), swap.getFarPRLeg().getAmount());
            leftRight = swap.getLeftRight();
        }
        return leftRight == 'L' ? amount : amount / pair.mid;
    }

    /** The bank's position in the currency, from the data (flat when it has none). */
    private PositionTO position(String ccy) {
        ArmPosition position = new ArmPosition();
        position.setCcy(ccy);
        String amount = server.getSetting("position." + ccy);
        position.setAmount(amount == null ? 0 : Double.parseDouble(amount));
        return new PositionTO(position, ccy + ":" + ticks);
    }

    /**
     * The rate the client's current price stack deals the bank side of a trade at (amount in its
     * trade currency): that of the first rung holding its base amount; NaN when none does.
     */
    public synchronized double getStackRate(Trade trade, String clientId) {
        Pair pair = (Pair) pairs.get(trade.getCcyPair().getCode());
        String ladder = server.getSetting("client." + clientId + ".ladder");
        if (pair == null || ladder == null) {
            return Double.NaN;
        }
        PriceStack stack = stack(pair, clientId, ladder);
        boolean ask = trade.getBankNearDealtSide() == MarketSide.ASK;
        double amount = trade.getBankNearDealtAmount();
        double base = trade.getTradeCcy().equals(pair.ccyPair.getBaseCcy()) ? amount : amount / pair.mid;
        double[] amounts = ask ? stack.getAskAmounts() : stack.getBidAmounts();
        for (int i = 0; i < amounts.length; i++) {
            if (base <= amounts[i]) {
                return (ask ? stack.getAskPrices() : stack.getBidPrices())[i];
            }
        }
        return Double.NaN;
    }

    // ---- request-for-stream ----

    /** Opens a stream quoting the request to the session; its quote sets follow on the RFS channel. */
    public synchronized String requestStream(Session session, PR request) {
        Pair pair = (Pair) pairs.get(request.getCcyPair());
        if (pair == null) {
            throw new IllegalArgumentException("Pair not priced: " + request.getCcyPair());
        }
        String id = "RFS-" + (++streamCount);
        streams.put(id, new Stream(id, session, request, pair));
        return id;
    }

    public synchronized void cancelStream(String streamId) {
        streams.remove(streamId);
    }

    /** The ids of the open streams. */
    public synchronized String[] getStreamIds() {
        return (String[]) streams.keySet().toArray(new String[streams.size()]);
    }

    /** Ends every open stream with a terminating quote set that gives the reason. */
    public void terminateStreams(String reason) {
        List sends = new ArrayList();
        synchronized (this) {
            for (Iterator it = streams.values().iterator(); it.hasNext();) {
                Stream stream = (Stream) it.next();
                sends.add(new Object[] {stream.session, RFS_CHANNEL, header(STREAM, stream.id), quote(stream, reason)});
            }
            streams.clear();
        }
        send(sends);
    }

    /** A quote set for the stream's request: the market widened by the RFS spread. */
    private QuoteSet quote(Stream stream, String terminationReason) {
        Pair pair = stream.pair;
        double rfsSpread = Double.parseDouble(server.getSetting("rfs.spread"));
        String routing = server.getSetting("rfs.routing");
        double amount;
        FwdQuote[] fwds = null;
        FwdQuote[] nearFwds = null;
        if (stream.request instanceof DefaultSpotPR) {
            amount = ((DefaultSpotPR) stream.request).getAmount();
        } else if (stream.request instanceof DefaultOutrightPR) {
            amount = ((DefaultOutrightPR) stream.request).getFwdPRLeg().getAmount();
            fwds = new FwdQuote[] {fwdQuote(pair, ((DefaultOutrightPR) stream.request).getFwdPRLeg(), routing)};
        } else {
            DefaultSwapPR swap = (DefaultSwapPR) stream.request;
            amount = swap.getFarPRLeg().getAmount();
            nearFwds = new FwdQuote[] {fwdQuote(pair, swap.getNearPRLeg(), routing)};
            fwds = new FwdQuote[] {fwdQuote(pair, swap.getFarPRLeg(), routing)};
        }
        SpotQuote spot = new SpotQuote(true, true, new SpotQuote.SpotLeg(amount, maturity(Tenors.approximateTenor(pair.ccyPair, "SPOT")),
                pair.side(false, rfsSpread), pair.side(true, rfsSpread), routing));
        return new DefaultQuoteSet("Q-" + stream.id + "-" + ticks, pair.ccyPair.getCode(), stream.id,
                fwds == null ? QuoteSet.QuoteType.SPOT : QuoteSet.QuoteType.FORWARD, true, false, terminationReason != null,
                terminationReason == null ? null : new QuoteSet.CancelReason(terminationReason), System.currentTimeMillis(),
                spot, fwds, nearFwds);
    }

    /** The quote of a request leg, dated as the leg asks (by tenor or by maturity date). */
    private FwdQuote fwdQuote(Pair pair, PRLeg leg, String routing) {
        MaturityDate maturity = leg.getMaturityDate() != null ? leg.getMaturityDate()
                : maturity(Tenors.approximateTenor(pair.ccyPair, leg.getTenorId()));
        double[] at = pair.pointsAt(FinDate.forGmtDate(new Date(maturity.getTime())));
        return pointsQuote(pair, leg.getTenorId(), maturity, at, routing);
    }

    // ---- ticks ----

    public synchronized void setTicking(boolean ticking) {
        this.ticking = ticking;
    }

    /** The codes of the pairs whose forward points the session turned on. */
    public synchronized String[] getForwardPairs(Session session) {
        Set codes = (Set) forwardPairs.get(session);
        return codes == null ? new String[0] : (String[]) codes.toArray(new String[codes.size()]);
    }

    /** Moves every pair and publishes to the sessions; closed sessions are forgotten. */
    void tick() {
        List sends = new ArrayList();
        synchronized (this) {
            if (!ticking) {
                return;
            }
            ticks++;
            for (Iterator it = pairs.values().iterator(); it.hasNext();) {
                Pair pair = (Pair) it.next();
                pair.mid += movePips * pair.pip * (random.nextInt(3) - 1);
                pair.pointsFactor += moveFraction * (random.nextInt(3) - 1);
            }
            Session[] sessions = server.getLoggedInSessions();
            for (int i = 0; i < sessions.length; i++) {
                publishTo(sessions[i], sends);
            }
            forwardPairs.keySet().retainAll(Arrays.asList(sessions));
            for (Iterator it = streams.values().iterator(); it.hasNext();) {
                Stream stream = (Stream) it.next();
                if (!stream.session.open) {
                    it.remove();
                } else {
                    sends.add(new Object[] {stream.session, RFS_CHANNEL, header(STREAM, stream.id), quote(stream, null)});
                }
            }
        }
        send(sends);
    }

    private void publishTo(Session session, List sends) {
        String[] codes = session.getPublicPairs();
        for (int i = 0; i < codes.length; i++) {
            Pair pair = (Pair) pairs.get(codes[i]);
            if (pair == null) {
                continue;
            }
            sends.add(new Object[] {session, PUBLIC_CHANNEL, header(PAIR, codes[i]), rate(pair)});
            String ladder = server.getSetting("client." + session.clientId + ".ladder");
            if (ladder != null) {
                Map headers = header(PAIR, codes[i]);
                headers.put(CLIENT, session.clientId);
                sends.add(new Object[] {session, STACKS_CHANNEL, headers, stack(pair, session.clientId, ladder)});
            }
        }
        String[] forwards = getForwardPairs(session);
        for (int i = 0; i < forwards.length; i++) {
            sends.add(new Object[] {session, FORWARDS_CHANNEL, header(PAIR, forwards[i]), forwardPoints((Pair) pairs.get(forwards[i]))});
        }
    }

    /** Publishes {session, channel, headers, body} entries, outside the desk's lock. */
    private void send(List sends) {
        for (int i = 0; i < sends.size(); i++) {
            Object[] s = (Object[]) sends.get(i);
            server.publish((Session) s[0], (String) s[1], s[3].getClass().getName(), (Map) s[2], (Serializable) s[3]);
        }
    }

    // ---- data ----

    private BaseSpotRateTO rate(Pair pair) {
        ReflexSpotPrice price = new ReflexSpotPrice();
        price.setCcyPair(pair.ccyPair.getCode());
        price.setBid(pair.side(false, 0));
        price.setAsk(pair.side(true, 0));
        price.setTradeable(true);
        price.setSource(server.getRealm());
        return new BaseSpotRateTO(price, true, pair.ccyPair.getCode() + ":" + ticks);
    }

    /** The client's stack: a rung per ladder rung, widened by the rung's half spread and the client's margin. */
    private PriceStack stack(Pair pair, String clientId, String ladder) {
        double margin = Double.parseDouble(server.getSetting("client." + clientId + ".margin"));
        LadderRung[] rungs = ladder(pair, ladder).getActiveSubLadder().getRungs();
        double[] amounts = new double[rungs.length];
        double[] bids = new double[rungs.length];
        double[] asks = new double[rungs.length];
        for (int i = 0; i < rungs.length; i++) {
            amounts[i] = rungs[i].getMaxTradingLimit();
            bids[i] = pair.side(false, rungs[i].getSpread() / 2 + margin);
            asks[i] = pair.side(true, rungs[i].getSpread() / 2 + margin);
        }
        return new PriceStack(pair.ccyPair, pair.ccyPair.getCode() + "-" + clientId + ":" + ticks,
                Tenors.approximateTenor(pair.ccyPair, "SPOT"), Integer.parseInt(pair.config[1]), pair.tick, true,
                amounts, bids, (double[]) amounts.clone(), asks, System.currentTimeMillis());
    }

    /** The pair's forward points for every tenor of its data. */
    private QuoteSet forwardPoints(Pair pair) {
        FwdQuote[] fwds = new FwdQuote[pair.tenors.length];
        for (int i = 0; i < fwds.length; i++) {
            fwds[i] = pointsQuote(pair, pair.tenors[i], maturity(Tenors.approximateTenor(pair.ccyPair, pair.tenors[i])),
                    new double[] {pair.points[i] * pair.pointsFactor, pair.pointSpreads[i]}, null);
        }
        return new DefaultQuoteSet("F-" + pair.ccyPair.getCode() + "-" + ticks, pair.ccyPair.getCode(), null,
                QuoteSet.QuoteType.FORWARD, false, false, false, null, System.currentTimeMillis(), null, fwds, null);
    }

    /** midAndSpread: mid points and bid-ask spread in pips; points round to the pair's forward decimals. */
    private static FwdQuote pointsQuote(Pair pair, String tenorId, MaturityDate maturity, double[] midAndSpread, String routing) {
        int decimals = Integer.parseInt(pair.config[4]);
        double bid = BigDecimal.valueOf(midAndSpread[0] - midAndSpread[1] / 2).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
        double ask = BigDecimal.valueOf(midAndSpread[0] + midAndSpread[1] / 2).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
        return new FwdQuote(new PointsLeg(tenorId, maturity, bid, ask, true, true, bid, ask, true, true, routing));
    }

    private PriceConfig config(Pair pair) {
        String[] c = pair.config;
        String[] names = words(server.getSetting("pair." + pair.ccyPair.getCode() + ".ladders"));
        LadderGroup[] ladders = new LadderGroup[names.length];
        for (int i = 0; i < names.length; i++) {
            ladders[i] = ladder(pair, names[i]);
        }
        return new PriceConfig(pair.ccyPair, c[0], Integer.parseInt(c[1]), Integer.parseInt(c[2]), Double.parseDouble(c[3]),
                Integer.parseInt(c[4]), Integer.parseInt(c[5]), Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                Boolean.valueOf(c[8]).booleanValue(), false, null, new CcyConfig(Integer.parseInt(c[2]), 0, ladders));
    }

    /** A ladder of the pair's data: rungs of limit:spread. */
    private LadderGroup ladder(Pair pair, String name) {
        String[] entries = words(setting(pair.ccyPair.getCode(), "ladder." + name));
        LadderRung[] rungs = new LadderRung[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(":");
            rungs[i] = new LadderRung(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }
        return new LadderGroup(name, new SubLadder(rungs));
    }

    private Pair pair(String code) throws ServerCommandException {
        Pair pair = (Pair) pairs.get(code);
        if (pair == null) {
            throw new ServerCommandException("Pair not priced: " + code);
        }
        return pair;
    }

    private String setting(String code, String name) {
        String value = server.getSetting("pair." + code + "." + name);
        if (value == null) {
            throw new IllegalStateException("No pair." + code + "." + name + " in the server data");
        }
        return value;
    }

    private static MaturityDate maturity(FinDate date) {
        try {
            synchronized (DefaultMaturityDate.DF) {
                return new DefaultMaturityDate(DefaultMaturityDate.DF.format(date.getDate()), DefaultMaturityDate.DF);
            }
        } catch (ParseException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static Map header(String name, String value) {
        Map headers = new HashMap();
        headers.put(name, value);
        return headers;
    }

    private static String[] words(String text) {
        StringTokenizer tokens = new StringTokenizer(text == null ? "" : text);
        String[] words = new String[tokens.countTokens()];
        for (int i = 0; i < words.length; i++) {
            words[i] = tokens.nextToken();
        }
        return words;
    }
}
