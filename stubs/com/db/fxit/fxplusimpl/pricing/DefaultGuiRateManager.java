/* Stand-in for the trading platform's GUI rate manager: keeps its set-up; RFS requests and cancels need the server. */
package com.db.fxit.fxplusimpl.pricing;

import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxit.fxplusimpl.gui.fxplusapplet.cache.UpdateReceiver;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.entity.GuiUser;
import com.db.fxplus.gui.fxplusapplet.guiserverclient.RespondToSubmitRFS;
import com.db.fxplus.pricing.PricingException;
import com.db.fxplus.pricing.ratereceiver.RateRequestResult;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;

public class DefaultGuiRateManager extends BaseRateManager implements GuiRateManager {

    private final int quoteUpdateThreads;

    private ChannelFactory channelFactory;

    private GuiUser guiUser;

    private Object manager;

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

    public RateRequestResult requestRFSQuote(PR pr, Object options, UpdateReceiver updateReceiver,
            RespondToSubmitRFS responder, String clientId, boolean firstTape) throws FormattedException {
        throw new UnsupportedOperationException("DefaultGuiRateManager.requestRFSQuote");
    }

    public void cancelRFSQuote(String streamId) throws PricingException {
        throw new UnsupportedOperationException("DefaultGuiRateManager.cancelRFSQuote");
    }

    /** Drops the references taken at initialise. */
    public synchronized void shutdown() {
        channelFactory = null;
        guiUser = null;
        manager = null;
    }

    public synchronized String toString() {
        return "DefaultGuiRateManager[quoteUpdateThreads=" + quoteUpdateThreads + ", user=" + guiUser
                + ", initialised=" + (channelFactory != null && manager != null) + "]";
    }
}
