/* Stand-in for the trading platform's connection information service: a marker type for the
   component that reports the client's connection details to the server at start. */
package com.db.tradingplus.client.services.connectioninformation;

public interface ConnectionInformationUpdater {
}
