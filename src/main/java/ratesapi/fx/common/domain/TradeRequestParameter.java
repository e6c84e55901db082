/*
 * Carries everything needed to book one client trade: the quoted product, currency pair, side,
 * near and far tenors, rates and amounts, the bank price behind the quote, position and order
 * details, and the TradeGuard that rechecks it. Most reference fields are guarded: their getters
 * throw a RuntimeException while unset and their setters refuse null, so callers must fill them
 * before reading. format and toString read the fields directly and so work on a partly filled
 * object. format gives a compact form with rounded rates and a rounded bid/ask bank price.
 * toString prints raw values and adds interest and order fields only when they apply.
 */
package ratesapi.fx.common.domain;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;

import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.TradeGuard;

public class TradeRequestParameter {
	/**
	 * Registry name under which format looks up the PriceRounder for the bank price.
	 */
	private static String ROUNDER_SERVICE_NAME = "PriceRounder";
	/**
	 * Rounding argument, 1e-10, passed to the rounder in format.
	 */
	private static final double ROUNDER = Math.pow(10, -10);

	private String clientQuoteId;
	private long timestamp;

	private Product product;

	private CcyPair currencyPair;
	private Ccy currency;
	private BuySell buySell;

	private double spotRate;
	private Tenor tenor;
	private double rate;
	private double amount;

	private Tenor farTenor;
	private double farRate;
	private double farAmount;

	private String onBehalfOf;
	/**
	 * TradeGuard reads this through the throwing getter when it logs a refused interest trade, so
	 * it must be set before that check runs.
	 */
	private String clientTradeReference;
	private String tradeType;

	/**
	 * Required by TradeGuard's price-quote check, which reads it through the throwing getter;
	 * format and toString accept null.
	 */
	private Price bankPrice;
	private boolean intervention;

	/**
	 * The TradeGuard associated with this request; this class only stores it.
	 */
	private TradeGuard guard;

	private String spotPIStreamId;
	private String fwdPIStreamId;
	private boolean spotFromPI;
	private boolean fwdFromPI;

	private FboInstruction[] fboInstructions;

	private String comments;

	/**
	 * When true, TradeGuard rechecks the request against interest rungs instead of the bank price,
	 * and toString also prints the rung and position ids.
	 */
	private boolean interestPricing;
	/**
	 * Read by TradeGuard: a negative value means an unladdered quote, and zero or more selects
	 * that ladder rung. The default is 0, so a request never given a rung number is treated as
	 * rung 0.
	 */
	private int rungNumber;
	private int numberOfInterpolatedRungs;
	private String basePositionId;
	private String quotedPositionId;
	private TradeSource tradeSource;
	private String orderLegId;
	private double orderAmount;
	private double orderRemainingAmount;

	private String legalEntity;

	public String getComments() {
		return this.comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * This guard, repeated in the other checked getters, makes a missing mandatory value fail at
	 * first read with a message naming the field.
	 */
	public String getClientQuoteId() {
		if (clientQuoteId == null)
			throw new RuntimeException("clientQuoteId == null");
		return clientQuoteId;
	}

	public void setClientQuoteId(String clientQuoteId) {
		if (clientQuoteId == null)
			throw new RuntimeException("clientQuoteId == null");
		this.clientQuoteId = clientQuoteId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Product getProduct() {
		if (product == null)
			throw new RuntimeException("product == null");
		return product;
	}

	public void setProduct(Product product) {
		if (product == null)
			throw new RuntimeException("product == null");
		this.product = product;
	}

	public CcyPair getCurrencyPair() {
		if (currencyPair == null)
			throw new RuntimeException("currencyPair == null");
		return currencyPair;
	}

	public void setCurrencyPair(CcyPair currencyPair) {
		if (currencyPair == null)
			throw new RuntimeException("currencyPair == null");
		this.currencyPair = currencyPair;
	}

	public Ccy getCurrency() {
		if (currency == null)
			throw new RuntimeException("currency == null");
		return currency;
	}

	public void setCurrency(Ccy currency) {
		if (currency == null)
			throw new RuntimeException("currency == null");
		this.currency = currency;
	}

	public BuySell getBuySell() {
		if (buySell == null)
			throw new RuntimeException("buySell == null");
		return buySell;
	}

	public void setBuySell(BuySell buySell) {
		if (buySell == null)
			throw new RuntimeException("buySell == null");
		this.buySell = buySell;
	}

	public double getSpotRate() {
		return spotRate;
	}

	public void setSpotRate(double spotRate) {
		this.spotRate = spotRate;
	}

	public Tenor getTenor() {
		if (tenor == null)
			throw new RuntimeException("tenor == null");
		return tenor;
	}

	public void setTenor(Tenor tenor) {
		if (tenor == null)
			throw new RuntimeException("tenor == null");
		this.tenor = tenor;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getFarRate() {
		return farRate;
	}

	public void setFarRate(double farRate) {
		this.farRate = farRate;
	}

	public Tenor getFarTenor() {
		if (farTenor == null)
			throw new RuntimeException("farTenor == null");
		return farTenor;
	}

	public void setFarTenor(Tenor farTenor) {
		if (farTenor == null)
			throw new RuntimeException("farTenor == null");
		this.farTenor = farTenor;
	}

	public double getFarAmount() {
		return farAmount;
	}

	public void setFarAmount(double farAmount) {
		this.farAmount = farAmount;
	}

	public String getOnBehalfOf() {
		if (onBehalfOf == null)
			throw new RuntimeException("onBehalfOf == null");
		return onBehalfOf;
	}

	public void setOnBehalfOf(String onBehalfOf) {
		if (onBehalfOf == null)
			throw new RuntimeException("onBehalfOf == null");
		this.onBehalfOf = onBehalfOf;
	}

	public String getClientTradeReference() {
		if (clientTradeReference == null)
			throw new RuntimeException("clientTradeReference == null");
		return clientTradeReference;
	}

	public void setClientTradeReference(String clientTradeReference) {
		if (clientTradeReference == null)
			throw new RuntimeException("clientTradeReference == null");
		this.clientTradeReference = clientTradeReference;
	}

	public Price getBankPrice() {
		if (bankPrice == null)
			throw new RuntimeException("bankPrice == null");
		return bankPrice;
	}

	public void setBankPrice(Price bankPrice) {
		if (bankPrice == null)
			throw new RuntimeException("bankPrice == null");
		this.bankPrice = bankPrice;
	}

	public boolean isIntervention() {
		return intervention;
	}

	public void setIntervention(boolean intervention) {
		this.intervention = intervention;
	}

	/**
	 * Unlike the other guarded fields, the getter returns null while unset even though the setter
	 * rejects null.
	 */
	public String getTradeType() {
		return tradeType;
	}

	public void setTradeType(String tradeType) {
		if (tradeType == null)
			throw new RuntimeException("tradeType == null");
		this.tradeType = tradeType;
	}

	public String getSpotPIStreamId() {
		return spotPIStreamId;
	}

	public void setSpotPIStreamId(String spotPIStreamId) {
		this.spotPIStreamId = spotPIStreamId;
	}

	public String getFwdPIStreamId() {
		return fwdPIStreamId;
	}

	public void setFwdPIStreamId(String fwdPIStreamId) {
		this.fwdPIStreamId = fwdPIStreamId;
	}

	public boolean isSpotFromPI() {
		return spotFromPI;
	}

	public void setSpotFromPI(boolean spotFromPI) {
		this.spotFromPI = spotFromPI;
	}

	public boolean isFwdFromPI() {
		return fwdFromPI;
	}

	public void setFwdFromPI(boolean fwdFromPI) {
		this.fwdFromPI = fwdFromPI;
	}

	public FboInstruction[] getFboInstructions() {
		return fboInstructions;
	}

	public void setFboInstructions(FboInstruction[] fboInstructions) {
		this.fboInstructions = fboInstructions;
	}

	public void setRungNumber(int rungNumber) {
		this.rungNumber = rungNumber;
	}

	public int getRungNumber() {
		return this.rungNumber;
	}

	public void setNumberOfInterpolatedRungs(int numberOfInterpolatedRungs) {
		this.numberOfInterpolatedRungs = numberOfInterpolatedRungs;
	}

	public int getNumberOfInterpolatedRungs() {
		return numberOfInterpolatedRungs;
	}

	/**
	 * The setter accepts null, so call isLegalEntitySpecified before this getter to avoid its
	 * exception.
	 */
	public String getLegalEntity() {
		if (legalEntity == null)
			throw new RuntimeException("legalEntity == null");
		return legalEntity;
	}

	public void setLegalEntity(String legalEntity) {
		this.legalEntity = legalEntity;
	}

	public boolean isLegalEntitySpecified() {
		return legalEntity != null;
	}

	/**
	 * Reads the fields directly, so unset values print as null rather than throwing.
	 */
	public String format() {
		Stringifier p = new Stringifier(this);
		p.add("clientQuoteId", clientQuoteId);
		p.add("product", product);
		p.add("currencyPair", currencyPair);
		p.add("currency", currency);
		p.add("buySell", buySell);
		// Rounds to 12 decimal places: 1.23456789012345 times 1e12 rounds to 1234567890123, which
		// prints as 1.234567890123.
		p.add("spotRate", Math.round(spotRate * 1e12)/1e12);
		p.add("tenor", tenor);
		p.add("rate", Math.round(rate * 1e12)/1e12);
		p.add("amount", amount);
		p.add("farTenor", farTenor);
		p.add("farRate", Math.round(farRate * 1e12)/1e12);
		p.add("farAmount", farAmount);
		p.add("onBehalfOf", onBehalfOf);
		p.add("clientTradeReference", clientTradeReference);
		p.add("interestPricing", interestPricing);
		p.add("rungNumber", rungNumber);
		p.add("tradeType", tradeType);
		// A null bank price prints as the text null. Otherwise only its spot leg's BID and ASK
		// sales spots are shown as bid/ask, each rounded by the registry's rounder.
		if (bankPrice == null) {
			p.add("bankPrice", "null");
		} else {
			PriceRounder rounder = (PriceRounder)Registry.getInstance().lookup(ROUNDER_SERVICE_NAME);
			PriceLeg spotLeg = bankPrice.getSpotLeg();
			p.add("bankPrice", rounder.round(spotLeg.getSalesSpot(MarketSide.BID), ROUNDER) + "/" +
				rounder.round(spotLeg.getSalesSpot(MarketSide.ASK), ROUNDER));
		}
		p.add("intervention", intervention);
		p.add("spotPI", spotFromPI);
		// Stream ids appear only when the matching from-PI flag is set.
		if (isSpotFromPI())
			p.add("spotPIStreamId", spotPIStreamId);
		p.add("fwdPI", fwdFromPI);
		if (isFwdFromPI())
			p.add("fwdPIStreamId", fwdPIStreamId);
		p.add("legalEntity", legalEntity);
		return p.toString();
	}

	public TradeGuard getGuard() {
		return guard;
	}

	public void setGuard(TradeGuard guard) {
		this.guard = guard;
	}

	public void setInterestPricing(boolean interestPricing) {
		this.interestPricing =  interestPricing;
	}

	public boolean isInterestPricing() {
		return interestPricing;
	}

	public String getBasePositionId() {
		return basePositionId;
	}

	public void setBasePositionId(String basePositionId) {
		this.basePositionId = basePositionId;
	}

	public String getQuotedPositionId() {
		return quotedPositionId;
	}

	public void setQuotedPositionId(String quotedPositionId) {
		this.quotedPositionId = quotedPositionId;
	}

	public TradeSource getTradeSource() {
		return tradeSource;
	}

	public void setTradeSource(TradeSource tradeSource) {
		this.tradeSource = tradeSource;
	}

	public String getOrderLegId() {
		return orderLegId;
	}

	public void setOrderLegId(String orderLegId) {
		this.orderLegId = orderLegId;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public double getOrderRemainingAmount() {
		return orderRemainingAmount;
	}

	public void setOrderRemainingAmount(double orderRemainingAmount) {
		this.orderRemainingAmount = orderRemainingAmount;
	}

	/**
	 * Longer form than format: it prints raw rates and the whole bank price. Rung and position ids
	 * are added only for interest pricing, and order amounts only when an order leg id is set.
	 */
	public String toString() {
		Stringifier p = new Stringifier(this);
		p.add("clientQuoteId", clientQuoteId);
		p.add("product", product);
		p.add("currencyPair", currencyPair);
		p.add("currency", currency);
		p.add("buySell", buySell);
		p.add("spotRate", spotRate);
		p.add("tenor", tenor);
		p.add("rate", rate);
		p.add("amount", amount);
		p.add("farTenor", farTenor);
		p.add("farRate", farRate);
		p.add("farAmount", farAmount);
		p.add("onBehalfOf", onBehalfOf);
		p.add("clientTradeReference", clientTradeReference);
		p.add("tradeType", tradeType);
		p.add("bankPrice", bankPrice);
		p.add("intervention", intervention);
		p.add("spotPI", spotFromPI);
		if (isSpotFromPI())
			p.add("spotPIStreamId", spotPIStreamId);
		p.add("fwdPI", fwdFromPI);
		if (isFwdFromPI())
			p.add("fwdPIStreamId", fwdPIStreamId);
		p.add("interestPricing", interestPricing);
		if (interestPricing) {
			p.add("rungNumber", rungNumber);
			p.add("basePositionId", basePositionId);
			p.add("quotedPositionId", quotedPositionId);
		}
		if (tradeSource != null)
			p.add("tradeSource", tradeSource);
		if (orderLegId != null) {
			p.add("orderLegId", orderLegId);
			p.add("orderAmount", orderAmount);
			p.add("orderRemainingAmount", orderRemainingAmount);
		}
		p.add("legalEntity", legalEntity);
		return p.toString();
	}
}
