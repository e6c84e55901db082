/*
 * Gathers details of the running client (JVM vendor and runtime version, OS name, configured
 * client version and the authenticator's active realm details) into a connection record and sends
 * it as a one-way command each time the service starts. configure must run before start, or the
 * jar version is sent as null. The authenticator and command executor are looked up in the
 * registry on every send, so both must already be registered when start is called.
 */
package ratesapi.fx.common.services.connectioninformation;

import com.db.tradingplus.client.services.connectioninformation.ConnectionInformationUpdater;
import com.db.tradingplus.common.command.connectioninformation.SendConnectionInformationCommand;
import com.db.tradingplus.common.domain.ConnectionInformation;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class ConnectionInformationUpdaterImpl implements ConnectionInformationUpdater, Configurable, Startable {

	private static final Log log = LogFactory.getLog(ConnectionInformationUpdaterImpl.class);
	/**
	 * Set only by configure from the clientVersion child and sent as the jar version.
	 */
	private String clientVersion;
	
	/**
	 * populate connection information businessobject and send one-way.
	 */
	private void sendConnectionInformation() {

	    UserAuthenticator authenticator = (UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator");
		
		ConnectionInformation connectionInformation = new ConnectionInformation();
		connectionInformation.setJvmVersion(System.getProperty("java.vm.vendor")+" "+System.getProperty("java.runtime.version"));
		connectionInformation.setInstallerVersion("Inapplicable");
		connectionInformation.setJarVersion(clientVersion);		
		connectionInformation.setWebUrl("Inapplicable");
		// Read from the authenticator at send time, so it reflects whichever realm is active when
		// start runs.
		connectionInformation.setNirvanaExternalInterface(authenticator.getChannelFactory().getActiveRealmDetails());
		connectionInformation.setOs(System.getProperty("os.name"));

		SendConnectionInformationCommand command = new SendConnectionInformationCommand();
		command.setConnectionInformation(connectionInformation);

		CommandExecutor executor = (CommandExecutor) Registry.getInstance().lookup("CommandExecutor");
		executor.executeOneWay(ProductType.TPLUS, command);
	
	}
	
	/**
	 * Sends on every call; stop does nothing, so a later start sends the record again.
	 */
	public synchronized void start() throws Exception {
		sendConnectionInformation();
	}

	public synchronized void stop() throws Exception {
		
	}

	public void configure(Configuration config) throws ConfigurationException {
		// Avalon's getValue without a default throws ConfigurationException when the clientVersion
		// element has no value.
		clientVersion = config.getChild("clientVersion").getValue();
	}
}
