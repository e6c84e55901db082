/* Stand-in for the messaging client's session: the session a reconnect event is about. The project
   only receives it as a parameter, so it carries nothing yet. */
package com.zalvavio.nirvana.client;

public class nSession {
}
