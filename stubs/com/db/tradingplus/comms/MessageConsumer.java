/* Stand-in for the trading platform's raw message callback: subject, header properties and body. */
package com.db.tradingplus.comms;

import java.util.Map;

public interface MessageConsumer {
    void onMessage(String subject, Map headerProperties, byte[] body);
}
