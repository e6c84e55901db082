/* Stand-in for the trading platform's trade blotter filter: the criteria a trade history query is restricted by (null = any). */
package com.db.fxplus.coreserver.trading;

import java.io.Serializable;
import java.util.Date;

public class TradeFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tradeId;
    private final String clientId;
    private final Date fromTradeDate;
    private final Date toTradeDate;
    private final Date fromValueDate;
    private final Date toValueDate;
    private final String ccyPair;
    private final String buySell;
    private final String product;
    private final String tradeState;
    private final String dealerUserId;
    private final String counterparty;
    private final String tradeSource;
    private final String clientReference;
    private final String legalEntity;

    public TradeFilter(String tradeId, String clientId, Date fromTradeDate, Date toTradeDate,
            Date fromValueDate, Date toValueDate, String ccyPair, String buySell, String product,
            String tradeState, String dealerUserId, String counterparty, String tradeSource,
            String clientReference, String legalEntity) {
        this.tradeId = tradeId;
        this.clientId = clientId;
        this.fromTradeDate = fromTradeDate;
        this.toTradeDate = toTradeDate;
        this.fromValueDate = fromValueDate;
        this.toValueDate = toValueDate;
        this.ccyPair = ccyPair;
        this.buySell = buySell;
        this.product = product;
        this.tradeState = tradeState;
        this.dealerUserId = dealerUserId;
        this.counterparty = counterparty;
        this.tradeSource = tradeSource;
        this.clientReference = clientReference;
        this.legalEntity = legalEntity;
    }

    public String getTradeId() {
        return tradeId;
    }

    public String getClientId() {
        return clientId;
    }

    public Date getFromTradeDate() {
        return fromTradeDate;
    }

    public Date getToTradeDate() {
        return toTradeDate;
    }

    public Date getFromValueDate() {
        return fromValueDate;
    }

    public Date getToValueDate() {
        return toValueDate;
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public String getBuySell() {
        return buySell;
    }

    public String getProduct() {
        return product;
    }

    public String getTradeState() {
        return tradeState;
    }

    public String getDealerUserId() {
        return dealerUserId;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public String getTradeSource() {
        return tradeSource;
    }

    public String getClientReference() {
        return clientReference;
    }

    public String getLegalEntity() {
        return legalEntity;
    }

    /** Lists the criteria that are set. */
    public String toString() {
        StringBuffer sb = new StringBuffer("TradeFilter[");
        String[] names = { "tradeId", "clientId", "fromTradeDate", "toTradeDate", "fromValueDate",
            "toValueDate", "ccyPair", "buySell", "product", "tradeState", "dealerUserId", "counterparty",
            "tradeSource", "clientReference", "legalEntity" };
        Object[] values = { tradeId, clientId, fromTradeDate, toTradeDate, fromValueDate, toValueDate,
            ccyPair, buySell, product, tradeState, dealerUserId, counterparty, tradeSource,
            clientReference, legalEntity };
        boolean first = true;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                sb.append(first ? "" : ", ").append(names[i]).append('=').append(values[i]);
                first = false;
            }
        }
        return sb.append(']').toString();
    }
}
