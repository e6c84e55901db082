/* Stand-in for the trading platform's user key: a value type of user id and node id. */
package com.db.tradingplus.common.domain.pk;

import java.io.Serializable;

public final class UserPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String nodeId;

    private UserPK(String userId, String nodeId) {
        this.userId = userId;
        this.nodeId = nodeId;
    }

    public static UserPK valueOf(String userId, String nodeId) {
        return new UserPK(userId, nodeId);
    }

    public boolean equals(Object o) {
        if (!(o instanceof UserPK)) return false;
        UserPK other = (UserPK) o;
        return same(userId, other.userId) && same(nodeId, other.nodeId);
    }

    public int hashCode() {
        return 31 * (userId == null ? 0 : userId.hashCode()) + (nodeId == null ? 0 : nodeId.hashCode());
    }

    public String toString() {
        return userId + "@" + nodeId;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
