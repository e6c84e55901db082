package ratesapi.fx.common;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Starts one mode of the API. Configured with <alias name=".." target=".."/> children, which
 * point the short component names at this mode's components, and <start name=".."/> children,
 * the components started in that order. Stops the started ones in reverse order.
 */
public class Boot implements Configurable, Startable {

    private static final Log log = LogFactory.getLog(Boot.class);

    private String[][] aliases;

    private String[] names;

    private List started = new ArrayList();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] children = configuration.getChildren("alias");
        aliases = new String[children.length][];
        for (int i = 0; i < children.length; i++) {
            aliases[i] = new String[] {children[i].getAttribute("name"), children[i].getAttribute("target")};
        }
        children = configuration.getChildren("start");
        names = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            names[i] = children[i].getAttribute("name");
        }
    }

    public synchronized void start() throws Exception {
        Registry registry = Registry.getInstance();
        for (int i = 0; i < aliases.length; i++) {
            registry.alias(aliases[i][0], aliases[i][1]);
        }
        for (int i = 0; i < names.length; i++) {
            Object component = registry.lookup(names[i]);
            if (component instanceof Startable) {
                log.info("Starting " + names[i]);
                ((Startable) component).start();
                started.add(component);
            }
        }
    }

    /**
     * Stops what start started, last first; a component that fails to stop does not keep the
     * others running.
     */
    public synchronized void stop() throws Exception {
        Exception failure = null;
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                ((Startable) started.get(i)).stop();
            } catch (Exception e) {
                log.error("Stop failed", e);
                failure = e;
            }
        }
        started.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
