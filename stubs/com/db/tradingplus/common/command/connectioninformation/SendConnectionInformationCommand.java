/* Stand-in for the trading platform's server command: one-way report of the client's connection
   details (JVM, OS, versions, realm). Holds the value a (stand-in) server reads. */
package com.db.tradingplus.common.command.connectioninformation;

import com.db.tradingplus.common.domain.ConnectionInformation;
import java.io.Serializable;

public class SendConnectionInformationCommand implements Serializable {
    private ConnectionInformation connectionInformation;

    public ConnectionInformation getConnectionInformation() { return connectionInformation; }
    public void setConnectionInformation(ConnectionInformation connectionInformation) { this.connectionInformation = connectionInformation; }
}
