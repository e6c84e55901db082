/* Stand-in for the trading platform's client key: a value type of client id and node id. */
package com.db.tradingplus.common.domain.pk;

import java.io.Serializable;

public final class ClientPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String clientId;
    private final String nodeId;

    private ClientPK(String clientId, String nodeId) {
        this.clientId = clientId;
        this.nodeId = nodeId;
    }

    public static ClientPK valueOf(String clientId, String nodeId) {
        return new ClientPK(clientId, nodeId);
    }

    public String getClientId() {
        return clientId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ClientPK)) return false;
        ClientPK other = (ClientPK) o;
        return same(clientId, other.clientId) && same(nodeId, other.nodeId);
    }

    public int hashCode() {
        return 31 * (clientId == null ? 0 : clientId.hashCode()) + (nodeId == null ? 0 : nodeId.hashCode());
    }

    public String toString() {
        return clientId + "@" + nodeId;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
