/* Stand-in for the trading platform's client message callback: message name and message object. */
package com.db.tradingplus.comms;

import java.io.Serializable;

public interface MessageReceiver {
    void receive(String messageName, Serializable message);
}
