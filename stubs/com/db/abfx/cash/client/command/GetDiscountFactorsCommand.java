/* Stand-in for the trading platform's server command:
   request for the discount factors of one currency.
   Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.fxplus.pricing.quote.QuoteSet;
import java.io.Serializable;

public class GetDiscountFactorsCommand implements Serializable {
    private String ccy;
    private QuoteSet quoteSet;
    private int amountDecimals;

    public GetDiscountFactorsCommand(String ccy) {
        this.ccy = ccy;
    }

    public String getCcy() { return ccy; }

    // reply, filled in by the server
    public QuoteSet getQuoteSet() { return quoteSet; }
    public void setQuoteSet(QuoteSet quoteSet) { this.quoteSet = quoteSet; }
    public int getAmountDecimals() { return amountDecimals; }
    public void setAmountDecimals(int amountDecimals) { this.amountDecimals = amountDecimals; }
}
