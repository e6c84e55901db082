/* Stand-in for the trading platform's message subscriber (Registry "CommonMessageSubscriber" and the
   heartbeat subscriber): one subscription of one consumer on a channel factory, optionally narrowed
   by a selector over header attributes. The subscription itself is not written yet. */
package com.db.tradingplus.comms;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;

public class MessageSubscriber {

    public void subscribe(ChannelFactory channelFactory, MessageConsumer consumer) {
        throw new UnsupportedOperationException("MessageSubscriber.subscribe");
    }

    public void subscribe(ChannelFactory channelFactory, MessageConsumer consumer, String selector) {
        throw new UnsupportedOperationException("MessageSubscriber.subscribe");
    }

    /** Ends the subscription; nothing to end while subscribe is not written. */
    public void unsubscribe() {
    }
}
