package ratesapi.fx.common.services.userauthenticator;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.services.apiconfigurator.ApiConfigurator;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Mock implementation of UserAuthenticator: no login, the user, client and node come from the
 * configuration: its <userId>, <clientId> and <nodeId>, or those of the <user> child whose userId
 * is the connect property user.name. There is no session and no channel.
 */
public class UserAuthenticatorMock implements UserAuthenticator, Configurable, Startable {

    private Configuration configuration;

    private String userId;

    private String clientId;

    private String nodeId;

    public void configure(Configuration configuration) throws ConfigurationException {
        this.configuration = configuration;
        use(configuration);
    }

    /** Takes the user named by user.name, or the configured one. */
    public synchronized void start() throws ConfigurationException {
        String name = ((ApiConfigurator) Registry.getInstance().lookup("commonapi/ApiConfigurator")).getProperty("user.name");
        Configuration[] users = configuration.getChildren("user");
        use(configuration);
        for (int i = 0; i < users.length; i++) {
            if (users[i].getChild("userId").getValue().equals(name)) {
                use(users[i]);
            }
        }
    }

    public void stop() {
    }

    private void use(Configuration user) throws ConfigurationException {
        userId = user.getChild("userId").getValue();
        clientId = user.getChild("clientId").getValue();
        nodeId = user.getChild("nodeId").getValue();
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
