/* Stand-in for the trading platform's channel naming rules: builds channel names from the node id
   (and spread group). */
package com.db.tradingplus.common.comms.realm;

public class ChannelNameFactory {
    private ChannelNameFactory() {
    }

    public static String createWebSynchChannel(String nodeId) {
        return "/" + nodeId + "/websynch";
    }

    public static String createSGFwdChannel(String nodeId, String fwdSpreadGroupId) {
        return "/" + nodeId + "/fwd/" + fwdSpreadGroupId;
    }
}
