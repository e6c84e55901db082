/* Stand-in for the trading platform's trade: a booked or requested FX trade (product, pair, parties, dates, rates, bank amounts), with client amounts derived from the bank's. */
package com.db.abfx.cash.common.domain.trade;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

/**
 * Amounts are signed from the bank's view: left (base) and right (quoted) per leg; the bank buying
 * the base has a positive left amount. The client amounts are their negation. A leg given only
 * as a dealt amount and side gets its left/right amounts from that and the leg's client rate.
 */
public class Trade implements Serializable {

    private static final long serialVersionUID = 1L;

    private TradeRequestType tradeRequestType;
    private TradeSource source;
    private TradeAction tradeAction;
    private TradeState state;
    private Product product;
    private ProductionCredit productionCredit;
    private Long tradeId;
    private String requestRef;
    private String clientReference;
    private String dealerUserId;
    private String clientName;
    private String counterpartyName;
    private boolean tradeWithParent;
    private boolean manualInput;
    private boolean rfs;
    private boolean orderGenerated;
    private boolean interestPricing;
    private boolean efp;
    private boolean spotPI;
    private String spotPIStreamId;
    private boolean fwdPI;
    private String fwdPIStreamId;
    private CcyPair ccyPair;
    private Ccy tradeCcy;
    private ClientPK clientPk;
    private ClientPK pricingClientPk;
    private ClientPK liquidityUsageClientPk;
    private String nearTenor;
    private FinDate spotValueDate;
    private FinDate nearValueDate;
    private FinDate farValueDate;
    private Date tradeInputTime;
    private double spotTraderRate;
    private double spotClientRate;
    private double nearTraderRate;
    private double nearClientRate;
    private double farTraderRate;
    private double farClientRate;
    private double forwardPoints;
    private double swapPoints;
    /** Index 0 near, 1 far; NaN means not set. */
    private double[] bankLeft = { Double.NaN, Double.NaN };
    private double[] bankRight = { Double.NaN, Double.NaN };
    private double[] bankDealt = { Double.NaN, Double.NaN };
    private MarketSide[] bankDealtSide = new MarketSide[2];

    public Trade() {
    }

    /** A copy of every field of the other trade; the copy's amounts are its own. */
    public Trade(Trade other) {
        Field[] fields = Trade.class.getDeclaredFields();
        try {
            for (int i = 0; i < fields.length; i++) {
                if (!Modifier.isStatic(fields[i].getModifiers())) fields[i].set(this, fields[i].get(other));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.toString());
        }
        bankLeft = (double[]) other.bankLeft.clone();
        bankRight = (double[]) other.bankRight.clone();
        bankDealt = (double[]) other.bankDealt.clone();
        bankDealtSide = (MarketSide[]) other.bankDealtSide.clone();
    }

    public TradeRequestType getTradeRequestType() { return tradeRequestType; }
    public void setTradeRequestType(TradeRequestType type) { this.tradeRequestType = type; }
    public TradeSource getSource() { return source; }
    public void setSource(TradeSource source) { this.source = source; }
    public TradeAction getTradeAction() { return tradeAction; }
    public void setTradeAction(TradeAction action) { this.tradeAction = action; }
    public TradeState getState() { return state; }
    public void setState(TradeState state) { this.state = state; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public void setProductionCredit(ProductionCredit credit) { this.productionCredit = credit; }
    public Long getTradeId() { return tradeId; }
    public void setTradeId(Long tradeId) { this.tradeId = tradeId; }
    public void setRequestRef(String requestRef) { this.requestRef = requestRef; }
    public String getClientReference() { return clientReference; }
    public void setClientReference(String ref) { this.clientReference = ref; }
    public String getDealerUserId() { return dealerUserId; }
    public void setDealerUserId(String userId) { this.dealerUserId = userId; }
    public String getClientName() { return clientName; }
    public void setClientName(String name) { this.clientName = name; }
    public String getCounterpartyName() { return counterpartyName; }
    public void setCounterpartyName(String name) { this.counterpartyName = name; }
    public boolean isTradeWithParent() { return tradeWithParent; }
    public void setTradeWithParent(boolean flag) { this.tradeWithParent = flag; }
    public void setManualInput(boolean flag) { this.manualInput = flag; }
    public boolean isRfs() { return rfs; }
    public void setRfs(boolean rfs) { this.rfs = rfs; }
    public boolean isOrderGenerated() { return orderGenerated; }
    public void setOrderGenerated(boolean flag) { this.orderGenerated = flag; }
    public boolean isInterestPricing() { return interestPricing; }
    public void setInterestPricing(boolean flag) { this.interestPricing = flag; }
    public void setEfp(boolean efp) { this.efp = efp; }
    public void setSpotPI(boolean flag) { this.spotPI = flag; }
    public void setSpotPIStreamId(String id) { this.spotPIStreamId = id; }
    public void setFwdPI(boolean flag) { this.fwdPI = flag; }
    public void setFwdPIStreamId(String id) { this.fwdPIStreamId = id; }
    public CcyPair getCcyPair() { return ccyPair; }
    public void setCcyPair(CcyPair ccyPair) { this.ccyPair = ccyPair; }
    public Ccy getTradeCcy() { return tradeCcy; }
    public void setTradeCcy(Ccy ccy) { this.tradeCcy = ccy; }
    public ClientPK getClientPk() { return clientPk; }
    public void setClientPk(ClientPK pk) { this.clientPk = pk; }
    public void setPricingClientPk(ClientPK pk) { this.pricingClientPk = pk; }
    public ClientPK getLiquidityUsageClientPk() { return liquidityUsageClientPk; }
    public void setLiquidityUsageClientPk(ClientPK pk) { this.liquidityUsageClientPk = pk; }
    public String getNearTenor() { return nearTenor; }
    public void setNearTenor(String tenor) { this.nearTenor = tenor; }
    public void setSpotValueDate(FinDate date) { this.spotValueDate = date; }
    public FinDate getNearValueDate() { return nearValueDate; }
    public void setNearValueDate(FinDate date) { this.nearValueDate = date; }
    public FinDate getFarValueDate() { return farValueDate; }
    public void setFarValueDate(FinDate date) { this.farValueDate = date; }
    public Date getTradeInputTime() { return tradeInputTime; }
    public void setTradeInputTime(Date time) { this.tradeInputTime = time; }
    public void setSpotTraderRate(double rate) { this.spotTraderRate = rate; }
    public void setSpotClientRate(double rate) { this.spotClientRate = rate; }
    public double getSpotClientRate() { return spotClientRate; }
    public double getNearTraderRate() { return nearTraderRate; }
    public void setNearTraderRate(double rate) { this.nearTraderRate = rate; }
    public double getNearClientRate() { return nearClientRate; }
    public void setNearClientRate(double rate) { this.nearClientRate = rate; }
    public void setFarTraderRate(double rate) { this.farTraderRate = rate; }
    public double getFarClientRate() { return farClientRate; }
    public void setFarClientRate(double rate) { this.farClientRate = rate; }
    public double getForwardPoints() { return forwardPoints; }
    public void setForwardPoints(double points) { this.forwardPoints = points; }
    public double getSwapPoints() { return swapPoints; }
    public void setSwapPoints(double points) { this.swapPoints = points; }

    public void setBankNearLeftAmount(double amount) { bankLeft[0] = amount; }
    public void setBankNearRightAmount(double amount) { bankRight[0] = amount; }
    public void setBankFarLeftAmount(double amount) { bankLeft[1] = amount; }
    public void setBankFarRightAmount(double amount) { bankRight[1] = amount; }

    /** The amount dealt in the trade currency, on the side the bank quoted (BID: bank buys base). */
    public void setBankNearDealtAmount(double amount, MarketSide side) {
        bankDealt[0] = amount;
        bankDealtSide[0] = side;
    }

    public void setBankFarDealtAmount(double amount, MarketSide side) {
        bankDealt[1] = amount;
        bankDealtSide[1] = side;
    }

    public double getBankNearDealtAmount() { return bankDealt[0]; }
    public MarketSide getBankNearDealtSide() { return bankDealtSide[0]; }

    public double getBankNearLeftAmount() { return bankAmount(0, true); }
    public double getBankNearRightAmount() { return bankAmount(0, false); }
    public double getBankFarLeftAmount() { return bankAmount(1, true); }
    public double getBankFarRightAmount() { return bankAmount(1, false); }

    public double getClientNearLeftAmount() { return -getBankNearLeftAmount(); }
    public double getClientNearRightAmount() { return -getBankNearRightAmount(); }
    public double getClientFarLeftAmount() { return -getBankFarLeftAmount(); }
    public double getClientFarRightAmount() { return -getBankFarRightAmount(); }

    /**
     * A set amount as is; otherwise derived from the dealt amount, its side and the leg's client
     * rate (0 when the leg has neither).
     */
    private double bankAmount(int leg, boolean left) {
        double set = left ? bankLeft[leg] : bankRight[leg];
        if (!Double.isNaN(set)) return set;
        if (Double.isNaN(bankDealt[leg]) || bankDealtSide[leg] == null) return 0.0;
        double sign = bankDealtSide[leg] == MarketSide.BID ? 1.0 : -1.0;
        double rate = leg == 0 ? nearClientRate : farClientRate;
        boolean dealtInBase = tradeCcy == null || tradeCcy.equals(ccyPair.getBaseCcy());
        double base = dealtInBase ? bankDealt[leg] : (rate != 0 ? bankDealt[leg] / rate : 0.0);
        double quoted = dealtInBase ? bankDealt[leg] * rate : bankDealt[leg];
        return left ? sign * base : -sign * quoted;
    }

    /** One line describing the request, for logs. */
    public String formatRequestDetails() {
        return "Trade[type=" + tradeRequestType + " source=" + source + " action=" + tradeAction + " state=" + state
                + " id=" + tradeId + " requestRef=" + requestRef + " clientRef=" + clientReference + " " + product + " "
                + ccyPair + " tradeCcy=" + tradeCcy + " client=" + clientPk + " pricingClient=" + pricingClientPk
                + " liquidityClient=" + liquidityUsageClientPk + " dealer=" + dealerUserId + " near=" + nearTenor + "/"
                + nearValueDate + " " + getBankNearLeftAmount() + "/" + getBankNearRightAmount() + " @" + nearClientRate
                + " (trader " + nearTraderRate + ", spot " + spotClientRate + "/" + spotTraderRate + " " + spotValueDate
                + ") far=" + farValueDate + " " + getBankFarLeftAmount() + "/" + getBankFarRightAmount() + " @"
                + farClientRate + " (trader " + farTraderRate + ") points=" + forwardPoints + " swapPoints=" + swapPoints
                + " credit=" + productionCredit + (interestPricing ? " interest" : "") + (efp ? " efp" : "")
                + (rfs ? " rfs" : "") + (manualInput ? " manual" : "") + (spotPI ? " spotPI=" + spotPIStreamId : "")
                + (fwdPI ? " fwdPI=" + fwdPIStreamId : "") + "]";
    }

    public String toString() {
        return formatRequestDetails();
    }
}
