/* Stand-in for the trading platform's command envelope: a command plus the product it is routed to
   and the sender's identity, as sent to the remote command receiver (plain data holder). */
package com.db.tradingplus.common.command;

import com.db.tradingplus.common.enum_.ProductType;
import java.io.Serializable;

public class CommandWrapper implements Serializable {
    private Serializable command;
    private ProductType productType;
    private byte[] sessionKey;
    private String userId;
    private String nodeId;
    private boolean replyExpected;

    // The meaning of the last argument is inferred: login passes true and reads the reply.
    public CommandWrapper(Serializable command, ProductType productType, byte[] sessionKey,
            String userId, String nodeId, boolean replyExpected) {
        this.command = command;
        this.productType = productType;
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.nodeId = nodeId;
        this.replyExpected = replyExpected;
    }

    public Serializable getCommand() { return command; }
    public ProductType getProductType() { return productType; }
    public byte[] getSessionKey() { return sessionKey; }
    public String getUserId() { return userId; }
    public String getNodeId() { return nodeId; }
    public boolean isReplyExpected() { return replyExpected; }
}
