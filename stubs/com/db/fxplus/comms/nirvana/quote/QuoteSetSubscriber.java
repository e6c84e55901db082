/*
 * Stand-in for the trading platform's quote set subscriber: keeps the quote listeners and, for the
 * pairs added, takes the forward quote sets the stand-in trading server publishes on its forwards
 * channel to the logged-in session, handing each to every listener.
 */
package com.db.fxplus.comms.nirvana.quote;

import com.db.fxplus.coreserver.QuoteListener;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.services.commandexecutor.MessagePacker;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.MessageConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.PricingDesk;
import standin.Session;

public class QuoteSetSubscriber implements MessageConsumer {

    private final List listeners = new ArrayList();

    private final List pairCodes = new ArrayList();

    private Session session;

    public synchronized void addQuoteListener(QuoteListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeQuoteListener(QuoteListener listener) {
        listeners.remove(listener);
    }

    public synchronized void addCcy(String ccyPairCode) {
        pairCodes.add(ccyPairCode);
        select();
    }

    public synchronized void removeCcy(String ccyPairCode) {
        pairCodes.remove(ccyPairCode);
        select();
    }

    /** Subscribes the session's forwards channel for the pairs added, or for none. */
    private void select() {
        if (session != null) {
            session.unsubscribe(this);
            session = null;
        }
        if (pairCodes.isEmpty()) {
            return;
        }
        StringBuffer selector = new StringBuffer();
        for (int i = 0; i < pairCodes.size(); i++) {
            selector.append(i == 0 ? "" : " OR ").append(PricingDesk.PAIR).append("='").append(pairCodes.get(i)).append("'");
        }
        UserAuthenticator user = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        session = ((ParallelMultiRealmNirvanaChannelFactory) user.getChannelFactory()).getSession();
        session.subscribe(this, PricingDesk.FORWARDS_CHANNEL, selector.toString(), this);
    }

    public void onMessage(String subject, Map headers, byte[] body) {
        QuoteSet quoteSet;
        try {
            quoteSet = (QuoteSet) MessagePacker.unpackMessage(body);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a quote set: " + e);
        }
        QuoteListener[] copy;
        synchronized (this) {
            copy = (QuoteListener[]) listeners.toArray(new QuoteListener[listeners.size()]);
        }
        for (int i = 0; i < copy.length; i++) {
            copy[i].processQuote(PricingDesk.FORWARDS_CHANNEL, quoteSet);
        }
    }
}
