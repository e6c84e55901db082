/* Stand-in for the trading platform's default trade request: what TradeRequestFactory builds for a spot, outright or swap trade (an SSP request holds one per leg). Values nobody reads back are kept by name for the log. */
package com.db.fxit.fxplusimpl.coreserver.trading;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.RateType;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;

public class DefaultRequest implements TradeRequest {

    private static final long serialVersionUID = 1L;

    private final ProductTraded tradedProduct;
    private final Product product;
    private final CcyPair ccyPair;
    private final MarketSide marketSide;
    private String requestRef;
    private boolean ssp;
    private TradeRequest[] sspLegs;
    private String clientQuoteId;
    private String onBehalfOf;
    private RateType rateType;
    private boolean interestPricing;
    private Price price;
    private final PriceTO priceTO = new PriceTO() {
        private static final long serialVersionUID = 1L;
        public void setPublishedByClientTimestamp(long timestamp) {
            details.put("publishedByClientTimestamp", new Long(timestamp));
        }
    };
    private final Map details = new LinkedHashMap();

    /** marketSide is the bank's side the client deals on; null for a two-way request. */
    public DefaultRequest(ProductTraded tradedProduct, Product product, CcyPair ccyPair, MarketSide marketSide,
            String requestRef) {
        this.tradedProduct = tradedProduct;
        this.product = product;
        this.ccyPair = ccyPair;
        this.marketSide = marketSide;
        this.requestRef = requestRef;
    }

    public boolean isSsp() { return ssp; }
    public void setSsp(boolean ssp) { this.ssp = ssp; }
    public TradeRequest[] getSspLegs() { return sspLegs; }
    public void setSspLegs(TradeRequest[] sspLegs) { this.sspLegs = sspLegs; }
    public ProductTraded getTradedProduct() { return tradedProduct; }
    public Product getProduct() { return product; }
    public CcyPair getCcyPair() { return ccyPair; }
    public MarketSide getMarketSide() { return marketSide; }
    public String getRequestRef() { return requestRef; }
    public void setRequestRef(String requestRef) { this.requestRef = requestRef; }
    public String getClientQuoteId() { return clientQuoteId; }
    public void setClientQuoteId(String clientQuoteId) { this.clientQuoteId = clientQuoteId; }
    public RateType getRateType() { return rateType; }
    public void setRateType(RateType rateType) { this.rateType = rateType; }
    public boolean isInterestPricing() { return interestPricing; }
    public void setInterestPricing(boolean interestPricing) { this.interestPricing = interestPricing; }
    public Price getPrice() { return price; }
    public void setPrice(Price price) { this.price = price; }
    public PriceTO getPriceTO() { return priceTO; }

    /** The client the user books for; null when the user books for its own client. */
    public String getOnBehalfOf() { return onBehalfOf; }
    public void setOnBehalfOf(String clientId) { this.onBehalfOf = clientId; }

    /** A request for the user's own client, not mediated for another. */
    public boolean isProprietary() { return onBehalfOf == null; }

    public void notifyUserMediating(boolean mediating) { details.put("mediating", Boolean.valueOf(mediating)); }
    public void setClientRef(String clientRef) { details.put("clientRef", clientRef); }
    public void isPartialsPermitted(boolean permitted) { details.put("partialsPermitted", Boolean.valueOf(permitted)); }
    public void setTimestamp(long timestamp) { details.put("timestamp", new Long(timestamp)); }
    public void setComments(String comments) { details.put("comments", comments); }
    public void setRungNumber(int rungNumber) { details.put("rungNumber", new Integer(rungNumber)); }
    public void setNumberOfInterpolatedRungs(int n) { details.put("interpolatedRungs", new Integer(n)); }
    public void setBasePositionId(String id) { details.put("basePositionId", id); }
    public void setQuotedPositionId(String id) { details.put("quotedPositionId", id); }
    public void setOrderLegId(String id) { details.put("orderLegId", id); }
    public void setOrderAmount(double amount) { details.put("orderAmount", new Double(amount)); }
    public void setOrderRemainingAmount(double amount) { details.put("orderRemainingAmount", new Double(amount)); }
    public void setLegalEntity(String legalEntity) { details.put("legalEntity", legalEntity); }

    public void setFboInstructions(FboInstruction[] fboInstructions) {
        details.put("fboInstructions", fboInstructions == null ? null : Arrays.asList(fboInstructions));
    }

    public String toString() {
        return "TradeRequest[" + requestRef + " " + product + " " + ccyPair + " " + marketSide + " " + tradedProduct
                + (ssp ? " ssp legs=" + Arrays.asList(sspLegs) : "") + " quote=" + clientQuoteId + " onBehalfOf="
                + onBehalfOf + " " + rateType + (interestPricing ? " interest " : " ") + details + "]";
    }
}
