/* Stand-in for the trading platform's spot quote: the spot leg of a quote set and its tradable sides. */
package com.db.fxplus.pricing.quote;

import com.db.fxplus.pricing.MaturityDate;

import java.io.Serializable;

public class SpotQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean bidSideTradable;

    private final boolean askSideTradable;

    private final SpotLeg spotLeg;

    public SpotQuote(boolean bidSideTradable, boolean askSideTradable, SpotLeg spotLeg) {
        this.bidSideTradable = bidSideTradable;
        this.askSideTradable = askSideTradable;
        this.spotLeg = spotLeg;
    }

    public boolean isBidSideTradable() {
        return bidSideTradable;
    }

    public boolean isAskSideTradable() {
        return askSideTradable;
    }

    public SpotLeg getSpotLeg() {
        return spotLeg;
    }

    public String toString() {
        return "SpotQuote[bidTradable=" + bidSideTradable + ", askTradable=" + askSideTradable + ", " + spotLeg + "]";
    }

    /** Amount, value date, bid/ask rates and dot-separated routing info of a spot quote. */
    public static class SpotLeg implements Serializable {

        private static final long serialVersionUID = 1L;

        private final double amount;
        private final MaturityDate maturityDate;
        private final double bidPrice;
        private final double askPrice;
        private final String routingInfo;

        public SpotLeg(double amount, MaturityDate maturityDate, double bidPrice, double askPrice, String routingInfo) {
            this.amount = amount;
            this.maturityDate = maturityDate;
            this.bidPrice = bidPrice;
            this.askPrice = askPrice;
            this.routingInfo = routingInfo;
        }

        public double getAmount() {
            return amount;
        }

        public MaturityDate getMaturityDate() {
            return maturityDate;
        }

        public double getBidPrice() {
            return bidPrice;
        }

        public double getAskPrice() {
            return askPrice;
        }

        public String getRoutingInfo() {
            return routingInfo;
        }

        public String toString() {
            return "SpotLeg[amount=" + amount + ", maturity=" + maturityDate + ", bid=" + bidPrice
                    + ", ask=" + askPrice + ", routing=" + routingInfo + "]";
        }
    }
}
