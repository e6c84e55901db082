/* Stand-in for the trading platform's GUI rate manager: keeps its set-up, and requests RFS streams
   from the pricing desk of the stand-in trading server of its channel factory's session; the quote
   sets the server publishes for a stream go to the request's update receiver until it is cancelled. */
package com.db.fxit.fxplusimpl.pricing;

import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxit.fxplusimpl.gui.fxplusapplet.cache.UpdateReceiver;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.entity.GuiUser;
import com.db.fxplus.gui.fxplusapplet.guiserverclient.RespondToSubmitRFS;
import com.db.fxplus.pricing.PricingException;
import com.db.fxplus.pricing.ratereceiver.RateRequestResult;
import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.services.commandexecutor.MessagePacker;
import com.db.tradingplus.comms.MessageConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import standin.PricingDesk;
import standin.Session;

public class DefaultGuiRateManager extends BaseRateManager implements GuiRateManager {

    private final int quoteUpdateThreads;

    private ChannelFactory channelFactory;

    private GuiUser guiUser;

    private Object manager;

    /** Stream id -> the owner of its subscription on the session. */
    private final Map streams = new HashMap();

    public DefaultGuiRateManager(int quoteUpdateThreads) {
        if (quoteUpdateThreads < 0) {
            throw new IllegalArgumentException("quoteUpdateThreads must not be negative: " + quoteUpdateThreads);
        }
        this.quoteUpdateThreads = quoteUpdateThreads;
    }

    public synchronized void initialise(ChannelFactory channelFactory, GuiUser guiUser, Object manager,
            Object options, boolean subscribeForwards) {
        this.channelFactory = channelFactory;
        this.guiUser = guiUser;
        this.manager = manager;
    }

    public synchronized RateRequestResult requestRFSQuote(PR pr, Object options, final UpdateReceiver updateReceiver,
            RespondToSubmitRFS responder, String clientId, boolean firstTape) throws FormattedException {
        Session session = ((ParallelMultiRealmNirvanaChannelFactory) channelFactory).getSession();
        String streamId = PricingDesk.of(session.getServer()).requestStream(session, pr);
        Object owner = new Object();
        streams.put(streamId, owner);
        session.subscribe(owner, PricingDesk.RFS_CHANNEL, PricingDesk.STREAM + "='" + streamId + "'", new MessageConsumer() {
            public void onMessage(String subject, Map headers, byte[] body) {
                Object quoteSet;
                try {
                    quoteSet = MessagePacker.unpackMessage(body);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Not a quote set: " + e);
                }
                updateReceiver.receiveUpdate(quoteSet);
            }
        });
        return new RateRequestResult(streamId);
    }

    public synchronized void cancelRFSQuote(String streamId) throws PricingException {
        if (!streams.containsKey(streamId)) {
            throw new PricingException("No RFS stream " + streamId);
        }
        end(streamId);
    }

    private void end(String streamId) {
        Session session = ((ParallelMultiRealmNirvanaChannelFactory) channelFactory).getSession();
        session.unsubscribe(streams.remove(streamId));
        PricingDesk.of(session.getServer()).cancelStream(streamId);
    }

    /** Cancels the open streams and drops the references taken at initialise. */
    public synchronized void shutdown() {
        for (Iterator it = new HashMap(streams).keySet().iterator(); it.hasNext();) {
            end((String) it.next());
        }
        channelFactory = null;
        guiUser = null;
        manager = null;
    }

    public synchronized String toString() {
        return "DefaultGuiRateManager[quoteUpdateThreads=" + quoteUpdateThreads + ", user=" + guiUser
                + ", initialised=" + (channelFactory != null && manager != null) + "]";
    }
}
