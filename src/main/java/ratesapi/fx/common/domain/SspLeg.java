/*
 * Holds one leg of a request (buy/sell, tenor, amount and trading currency) plus a quote and
 * client key attached later, and an optional array of breakout legs of the same type. Breakouts
 * form a tree. setQuote pushes a quote down to every breakout and to their own breakouts in turn,
 * and toString prints them as breakout0, breakout1 and so on. createTradeRequestParameter turns
 * the leg's quote into a trade request, so the quote and client key must be set first.
 */
package ratesapi.fx.common.domain;

import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.util.Stringifier;

import ratesapi.fx.Quote;
import ratesapi.fx.common.PriceQuote;

public class SspLeg {

    private double amount;
    private String tenor;
    private String buySell;
    private String tradingCurrency;

    private Quote quote;
    private ClientPK clientPK;
    /**
     * Null means no breakouts; hasBreakouts checks only for null, so an empty array still counts
     * as having breakouts.
     */
    private SspLeg[] breakouts;

    private SspLeg() {}

    public SspLeg(String buySell, String tenor, double amount, String tradingCurrency) {
        this.tenor = tenor;
        this.amount = amount;
        this.buySell = buySell;
        this.tradingCurrency = tradingCurrency;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getTenor() {
        return tenor;
    }

    public void setTenor(String tenor) {
        this.tenor = tenor;
    }

    public String getBuySell() {
        return buySell;
    }

    public void setBuySell(String buySell) {
        this.buySell = buySell;
    }

    public String getTradingCurrency() {
        return tradingCurrency;
    }

    public void setTradingCurrency(String tradingCurrency) {
        this.tradingCurrency = tradingCurrency;
    }

    public String toString() {
        Stringifier stringifier = new Stringifier(this);
        stringifier.add("buySell", getBuySell());
        stringifier.add("tenor", getTenor());
        stringifier.add("amount", getAmount());
        stringifier.add("tradingCurrency", getTradingCurrency());
        stringifier.add("clientPk", getClientPK());
        stringifier.add("quote", getQuote());
        if (breakouts != null) {
            for (int i = 0; i < breakouts.length; i++) {
                stringifier.add("breakout" + i, breakouts[i]);
            }
        }
        return stringifier.toString();
    }

    public ClientPK getClientPK() {
        return clientPK;
    }

    public void setClientPK(ClientPK clientPK) {
        this.clientPK = clientPK;
    }

    public Quote getQuote() {
        return quote;
    }

    /**
     * Recurses through setQuote on each breakout so the whole subtree shares one quote. A breakout
     * array set after this call does not receive it.
     */
    public void setQuote(Quote quote) {
        this.quote = quote;
        if (breakouts != null)
            for (int i = 0; i < breakouts.length; i++) {
                breakouts[i].setQuote(quote);
            }
    }

    public TradeRequestParameter createTradeRequestParameter(String clientTradeReference) {
        // Needs a PriceQuote as the quote and a non-null client key; the request type is always
        // the fixed CLIENT_TRADE_REQUEST_TYPE string.
        return ((PriceQuote)quote).createTradeRequestParameter(clientTradeReference, "CLIENT_TRADE_REQUEST_TYPE", clientPK.getClientId());
    }

    public boolean hasBreakouts() {
        return breakouts != null;
    }

    public SspLeg[] getBreakouts() {
        return breakouts;
    }

    public void setBreakouts(SspLeg[] breakouts) {
        this.breakouts = breakouts;
    }
}
