/* Stand-in for the trading platform's older message subscriber (Registry
   "DeprecatedMessageSubscriber"): client messages to MessageReceivers, and the selection of public
   market data by base pair. The subscriptions themselves are not written yet. */
package com.db.tradingplus.comms;

public class DeprecatedMessageSubscriber {

    public void subscribeForClientMessages(MessageReceiver receiver) {
        throw new UnsupportedOperationException("DeprecatedMessageSubscriber.subscribeForClientMessages");
    }

    /** Nothing to remove while subscribeForClientMessages is not written. */
    public void unsubscribeFromClientMessages(MessageReceiver receiver) {
    }

    public void changeSelectorForPublicMessages(String[] baseCcyPairCodes) {
        throw new UnsupportedOperationException("DeprecatedMessageSubscriber.changeSelectorForPublicMessages");
    }
}
