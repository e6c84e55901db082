package ratesapi.fx.common.services.tradereceiver;

import com.db.abfx.cash.common.domain.trade.Trade;

/**
 * Notifies of the Trades.
 *
 */
public interface TradeReceiverListener {

    /** Call-back invoked in the case of the live trade update. */
    void onTrade(Trade trade);
}
