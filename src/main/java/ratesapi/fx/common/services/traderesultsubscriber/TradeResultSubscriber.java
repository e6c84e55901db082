package ratesapi.fx.common.services.traderesultsubscriber;

import ratesapi.fx.TradeResultListener;

/**
 * Subscribes the application to the trade result messages.
 */
public interface TradeResultSubscriber {
    /** Adds a listener to trade result messages. */
    public void addTradeResultListener(TradeResultListener listener);

    /** Removes a listener from trade result messages. */
    public void removeTradeResultListener(TradeResultListener listener);
}
