/* Stand-in for the trading platform's GUI rate manager: requests and cancels RFS quote streams. */
package com.db.fxit.fxplusimpl.pricing;

import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxit.fxplusimpl.gui.fxplusapplet.cache.UpdateReceiver;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.entity.GuiUser;
import com.db.fxplus.gui.fxplusapplet.guiserverclient.RespondToSubmitRFS;
import com.db.fxplus.pricing.PricingException;
import com.db.fxplus.pricing.ratereceiver.RateRequestResult;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;

public interface GuiRateManager {

    void initialise(ChannelFactory channelFactory, GuiUser guiUser, Object manager, Object options,
            boolean subscribeForwards) throws Exception;

    /** Requests an RFS stream for the product request; quote sets go to updateReceiver. */
    RateRequestResult requestRFSQuote(PR pr, Object options, UpdateReceiver updateReceiver,
            RespondToSubmitRFS responder, String clientId, boolean firstTape) throws FormattedException;

    void cancelRFSQuote(String streamId) throws PricingException;

    void shutdown();
}
