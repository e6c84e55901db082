/* Stand-in for the trading platform's command executor (Registry "CommandExecutor"): sends commands
   for a product to the stand-in trading server (standin.TradingServer) over the logged-in session
   and returns them with the reply filled in. */
package com.db.tradingplus.common.services.commandexecutor;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.comms.callwrapper.DefaultManager;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import standin.Session;

public class CommandExecutor {

    private Session session() {
        UserAuthenticator user = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        ParallelMultiRealmNirvanaChannelFactory channels = (ParallelMultiRealmNirvanaChannelFactory) user.getChannelFactory();
        if (channels == null) {
            throw new IllegalStateException("Not logged in");
        }
        return channels.getSession();
    }

    public Object execute(ProductType productType, Serializable command) throws ServerCommandException {
        Session session = session();
        session.getServer().execute(session, productType, command);
        return command;
    }

    public void executeOneWay(ProductType productType, Serializable command) {
        Session session = session();
        session.getServer().executeLater(session, productType, command);
    }

    /** A remote object of the server; its methods are not called by the client. */
    public Object lookup(final String name, Class remoteInterface) {
        return Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class[] {remoteInterface},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("toString")) {
                            return "remote " + name;
                        }
                        throw new UnsupportedOperationException(name + "." + method.getName());
                    }
                });
    }

    public DefaultManager getManager() {
        UserAuthenticator user = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        return new DefaultManager(null, null, user.getChannelFactory(), null, 0);
    }
}
