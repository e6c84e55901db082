/* Stand-in for the messaging client's session event callback: disconnect, reconnect, and whether
   to keep retrying. */
package com.zalvavio.nirvana.client;

public interface nReconnectHandler {
    void disconnected(nSession session);

    void reconnected(nSession session);

    boolean tryAgain(nSession session);
}
