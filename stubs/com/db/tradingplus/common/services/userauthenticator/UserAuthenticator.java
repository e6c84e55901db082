/* Stand-in for the trading platform's logged-in session: the members the project calls through this interface. */
package com.db.tradingplus.common.services.userauthenticator;

import com.db.tradingplus.common.comms.nirvana.ChannelFactory;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.domain.pk.UserPK;

public interface UserAuthenticator {

    String getUserId();

    String getClientId();

    String getNodeId();

    long getSessionId();

    UserPK getUserPK();

    ClientPK getClientPK();

    ChannelFactory getChannelFactory();
}
