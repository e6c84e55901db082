/*
 * Stands in for a trade receiver with no server behind it. Trades handed to notifyTrade are stored
 * and pushed to listeners. getTrades returns every stored trade in arrival order, whatever user,
 * blotter type, filter or sort is passed.
 */
package ratesapi.fx.common.services.tradereceiver;

import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.fxplus.coreserver.trading.TradeSortBy;

import java.util.ArrayList;
import java.util.List;

/**
 * Mock implementation of the {@link TradeReceiver}.
 *
 */
public class TradeReceiverMock implements TradeReceiver {

    private List trades = new ArrayList();
    private List listeners = new ArrayList();

    public Trade[] getTrades(String user, String blotterType, TradeFilter filter, TradeSortBy sort) {
        return (Trade[])trades.toArray(new Trade[trades.size()]);
    }

    public synchronized void addTradeRecieverListener(TradeReceiverListener tradeReceiverListener) {
        listeners.add(tradeReceiverListener);
    }

    public synchronized void removeTradeRecieverListener(TradeReceiverListener tradeReceiverListener) {
        listeners.remove(tradeReceiverListener);
    }

    /** Add a trade into the internal storage and notify the listeners. */
    public void notifyTrade(Trade trade) {
        trades.add(trade);
        TradeReceiverListener[] copy = null;
        synchronized (TradeReceiverMock.this) {
            // The snapshot is taken under the same monitor as add and remove. Listeners are then
            // called without the lock held, so they may change the list during onTrade.
            copy = (TradeReceiverListener[])listeners.toArray(new TradeReceiverListener[0]);
        }
        for (int i = 0; i < copy.length; i++) {
            copy[i].onTrade(trade);
        }
    }
}
