/*
 * Fetches trade history on request through a command executor and pushes live trade updates to
 * registered listeners. start looks up the executor and the message subscriber in the registry and
 * subscribes the inner receiver to client messages. stop unsubscribes that receiver, so start must
 * run before stop, because stop uses the subscriber that start sets. Blotter results and incoming
 * trade-lite messages both pass through the same converter into Trade objects before they reach
 * callers or listeners.
 */
package ratesapi.fx.common.services.tradereceiver;

import com.db.abfx.cash.client.command.GetTradeBlotterCommand;
import com.db.abfx.cash.common.converter.TradeLiteToTradeConverter;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.fxplus.coreserver.trading.TradeSortBy;
import com.db.fxplus.entitylite.TradeLite;
import com.db.fxplus.trading.tradereceiver.RemoteTradeRequester;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.DeprecatedMessageSubscriber;
import com.db.tradingplus.comms.MessageReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.FxApiException;

/**
 * Default implementation of the {@link TradeReceiver}.
 *
 */
public class TradeReceiverImpl implements TradeReceiver, Startable {
    
    private final Log  log = LogFactory.getLog(TradeReceiverImpl.class);
    private RemoteTradeRequester tradeRequester;
    private DeprecatedMessageSubscriber messageSubscriber;
    /**
     * Raw list of TradeReceiverListener, guarded by this object's monitor. The synchronized add
     * and remove methods and the snapshot in receive all hold that monitor.
     */
    private List listeners = new ArrayList();
    /**
     * Created with the instance, so the same receiver object is passed to both subscribe and
     * unsubscribe.
     */
    private MessageReceiver messageReceiver = new MessageReceiverImpl();

    /**
     * Listens to client messages and notifies listeners of every
     * received trade update.
     */
    private class MessageReceiverImpl implements MessageReceiver {
        public void receive(String subject, Serializable message) {
            // Messages on any other subject are ignored. A tradeLite message is taken to carry a
            // TradeLite, and the cast throws a ClassCastException if it does not.
            if (!subject.equals("tradeLite"))
                return;
            TradeLite tradeLite = (TradeLite) message;
            log.debug("Trade update is received: " + tradeLite.toString());
            Trade trade = TradeLiteToTradeConverter.convertTradeLite(tradeLite);
            TradeReceiverListener[] copy = null;
            // Locks on the outer instance, the same monitor that add and remove use. Listeners are
            // then called from the snapshot without the lock held, so a listener may add or remove
            // listeners during onTrade.
            synchronized (TradeReceiverImpl.this) {
                copy = (TradeReceiverListener[]) listeners.toArray(new TradeReceiverListener[0]);
            }
            for (int i =0; i<copy.length; i++) {
                copy[i].onTrade(trade);
            }
        }
    }
    
    public void start() throws Exception {
        CommandExecutor commandExecutor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
        messageSubscriber = (DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber");
        tradeRequester = (RemoteTradeRequester) commandExecutor.lookup("TradeRequester", RemoteTradeRequester.class);
        // Subscribing last means messages are received only once all lookups above have succeeded.
        messageSubscriber.subscribeForClientMessages(messageReceiver);
    }

    public void stop() throws Exception {
        messageSubscriber.unsubscribeFromClientMessages(messageReceiver);
        tradeRequester = null;
        messageSubscriber = null;
    }

    public Trade[] getTrades(String user, String blotterType, TradeFilter filter, TradeSortBy sort)
    throws FxApiException {
        try {
            // Looked up on every call rather than taken from start, so the lookup does not depend
            // on start having run.
            CommandExecutor cmdExec = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
            GetTradeBlotterCommand command = new GetTradeBlotterCommand(user, filter, sort, blotterType);
            // The executed command is cast back to read the trades it carries. result[i] is built
            // from tradeLites[i], so the order the command returns is kept.
            TradeLite[] tradeLites = ((GetTradeBlotterCommand)cmdExec.execute(ProductType.FX, command)).getTrades();
            Trade[] result = new Trade[tradeLites.length];
            for (int i = 0; i < tradeLites.length; i++) {
                result[i] = TradeLiteToTradeConverter.convertTradeLite(tradeLites[i]);
            }
            return result;
        }
        catch (Exception ex) {
            // Any failure, including a conversion error, is wrapped in an FxApiException whose
            // message names the blotter type, filter and sort, with a message key and an empty
            // argument array.
            throw new FxApiException("Unable to retrieve the Trade History [BlotterType:" + blotterType +
                    " TradeFilter:" + filter + " TradeSortBy:" + sort,
                    "tradeBlotter.alert.failTradeHistory", new String [] {}, ex);
        }
    }

    public synchronized void addTradeRecieverListener(TradeReceiverListener tradeReceiverListener) {
        // Duplicates are not checked, so a listener added twice gets two calls per trade, and one
        // remove drops only one of the two entries.
        listeners.add(tradeReceiverListener);
    }

    public synchronized void removeTradeRecieverListener(TradeReceiverListener tradeReceiverListener) {
        listeners.remove(tradeReceiverListener);
    }
}
