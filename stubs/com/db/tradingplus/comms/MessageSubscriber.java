/* Stand-in for the trading platform's message subscriber (Registry "CommonMessageSubscriber" and the
   heartbeat subscriber): one consumer subscribed to the channel named in its configuration
   (<channel>), on a session of the stand-in trading server, optionally narrowed by a selector over
   header attributes. */
package com.db.tradingplus.comms;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.comms.nirvana.ChannelFactory;

import standin.Session;

public class MessageSubscriber implements Configurable {

    private String channel;

    private Session session;

    public void configure(Configuration configuration) throws ConfigurationException {
        channel = configuration.getChild("channel").getValue();
    }

    public void subscribe(ChannelFactory channelFactory, MessageConsumer consumer) {
        subscribe(channelFactory, consumer, null);
    }

    public synchronized void subscribe(ChannelFactory channelFactory, MessageConsumer consumer, String selector) {
        unsubscribe();
        session = ((ParallelMultiRealmNirvanaChannelFactory) channelFactory).getSession();
        session.subscribe(this, channel, selector, consumer);
    }

    public synchronized void unsubscribe() {
        if (session != null) {
            session.unsubscribe(this);
            session = null;
        }
    }
}
