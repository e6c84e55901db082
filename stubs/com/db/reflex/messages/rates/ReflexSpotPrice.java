/* Stand-in for the Reflex spot price message: pair code, bid/ask, header, ladder prices, tradeability and source. */
package com.db.reflex.messages.rates;

import java.io.Serializable;

import com.db.reflex.messages.Header;

public class ReflexSpotPrice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ccyPair;
    private double bid;
    private double ask;
    private Header header;
    private LadderPrice[] ladders = new LadderPrice[0];
    private boolean tradeable;
    private String source;

    public ReflexSpotPrice() {
    }

    public String getCcyPair() {
        return ccyPair;
    }

    public void setCcyPair(String ccyPair) {
        this.ccyPair = ccyPair;
    }

    public double getBid() {
        return bid;
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public double getAsk() {
        return ask;
    }

    public void setAsk(double ask) {
        this.ask = ask;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public LadderPrice[] getLadders() {
        return ladders;
    }

    public void setLadders(LadderPrice[] ladders) {
        this.ladders = ladders;
    }

    public boolean isTradeable() {
        return tradeable;
    }

    public void setTradeable(boolean tradeable) {
        this.tradeable = tradeable;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String toString() {
        return "ReflexSpotPrice[" + ccyPair + " " + bid + "/" + ask + ", " + header + ", tradeable=" + tradeable
                + ", source=" + source + "]";
    }
}
