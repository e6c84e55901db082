package ratesapi.fx.common.services.userauthenticator;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Mock implementation of UserAuthenticator: no login, the user, client and node come from the
 * configuration. There is no session and no channel.
 */
public class UserAuthenticatorMock implements UserAuthenticator, Configurable {

    private String userId;

    private String clientId;

    private String nodeId;

    public void configure(Configuration configuration) throws ConfigurationException {
        userId = configuration.getChild("userId").getValue();
        clientId = configuration.getChild("clientId").getValue();
        nodeId = configuration.getChild("nodeId").getValue();
    }

    public String getUserId() {
        return userId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public long getSessionId() {
        return 0;
    }

    public UserPK getUserPK() {
        return UserPK.valueOf(userId, nodeId);
    }

    public ClientPK getClientPK() {
        return ClientPK.valueOf(clientId, nodeId);
    }

    public ChannelFactory getChannelFactory() {
        return null;
    }
}
