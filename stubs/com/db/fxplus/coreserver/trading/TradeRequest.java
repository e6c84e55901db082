/* Stand-in for the trading platform's trade request: what is sent to book a spot, outright, swap or SSP trade. */
package com.db.fxplus.coreserver.trading;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.RateType;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;

import java.io.Serializable;

public interface TradeRequest extends Serializable {

    boolean isSsp();

    void setSsp(boolean ssp);

    TradeRequest[] getSspLegs();

    void setSspLegs(TradeRequest[] sspLegs);

    ProductTraded getTradedProduct();

    Product getProduct();

    CcyPair getCcyPair();

    MarketSide getMarketSide();

    String getRequestRef();

    void setRequestRef(String requestRef);

    void setClientRef(String clientRef);

    String getClientQuoteId();

    void setClientQuoteId(String clientQuoteId);

    void notifyUserMediating(boolean mediating);

    void setOnBehalfOf(String clientId);

    /** Sets whether partial fills are permitted. */
    void isPartialsPermitted(boolean permitted);

    RateType getRateType();

    void setRateType(RateType rateType);

    boolean isInterestPricing();

    void setInterestPricing(boolean interestPricing);

    boolean isProprietary();

    void setTimestamp(long timestamp);

    Price getPrice();

    void setPrice(Price price);

    PriceTO getPriceTO();

    void setFboInstructions(FboInstruction[] fboInstructions);

    void setComments(String comments);

    void setRungNumber(int rungNumber);

    void setNumberOfInterpolatedRungs(int numberOfInterpolatedRungs);

    void setBasePositionId(String basePositionId);

    void setQuotedPositionId(String quotedPositionId);

    void setOrderLegId(String orderLegId);

    void setOrderAmount(double orderAmount);

    void setOrderRemainingAmount(double orderRemainingAmount);

    /** Null when no legal entity was specified. */
    void setLegalEntity(String legalEntity);

    /** The product a request trades, with the product request it was quoted for. */
    interface ProductTraded extends Serializable {

        PR getPR();
    }

    /** The price as transferred to the server. */
    interface PriceTO extends Serializable {

        void setPublishedByClientTimestamp(long timestamp);
    }
}
