/* Stand-in for the trading platform's older message subscriber (Registry
   "DeprecatedMessageSubscriber"): the client messages of the logged-in session of the stand-in
   trading server go to the MessageReceivers, and the public market data is selected by base pair. */
package com.db.tradingplus.comms;

import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import standin.Session;

public class DeprecatedMessageSubscriber {

    private static Session session() {
        UserAuthenticator user = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        return ((ParallelMultiRealmNirvanaChannelFactory) user.getChannelFactory()).getSession();
    }

    public void subscribeForClientMessages(MessageReceiver receiver) {
        session().addReceiver(receiver);
    }

    public void unsubscribeFromClientMessages(MessageReceiver receiver) {
        session().removeReceiver(receiver);
    }

    public void changeSelectorForPublicMessages(String[] baseCcyPairCodes) {
        session().setPublicPairs(baseCcyPairCodes);
    }
}
