package ratesapi.fx.common.services.tradereceiver;

import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.fxplus.coreserver.trading.TradeSortBy;

import ratesapi.fx.FxApiException;

/**
 * Supplies trade history on request and pushes live trade updates to registered listeners.
 * Implementations choose how listeners are stored and on which thread they are called.
 */
public interface TradeReceiver {
    
    /**
     * Returns trade history
     * @param user user name
     * @param blotterType trade blotter type
     * @param filter trade filter
     * @param sort trade sort object
     * @return an array of trades 
     */
    Trade[] getTrades(String user, String blotterType, TradeFilter filter, TradeSortBy sort) throws FxApiException;

    /**
     * Adds new listener to the trade receiver
     * @param listener listener to add
     */
    void addTradeRecieverListener(TradeReceiverListener listener);

    /**
     * Removes the listener from the trade receiver
     * @param listener listener to remove
     */
    void removeTradeRecieverListener(TradeReceiverListener listener);
}
