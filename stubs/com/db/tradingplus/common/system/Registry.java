/*
 * Stand-in for the trading platform's component registry: reads the project's component
 * configuration file (fxapi.xml on the class path) when first asked for, creates each component
 * on its first lookup (configuring it when it is Configurable) and resolves aliases.
 */
package com.db.tradingplus.common.system;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;

public class Registry {

    private static final String CONFIGURATION_FILE = "fxapi.xml";

    private static Registry instance;

    private final Map configurations = new HashMap();

    private final Map aliases = new HashMap();

    private final Map components = new HashMap();

    public static synchronized Registry getInstance() {
        if (instance == null) {
            instance = new Registry(CONFIGURATION_FILE);
        }
        return instance;
    }

    Registry(String resource) {
        InputStream in = Registry.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Component configuration " + resource + " not found");
        }
        try {
            Configuration root = new DefaultConfigurationBuilder().build(in);
            Configuration[] children = root.getChildren("component");
            for (int i = 0; i < children.length; i++) {
                configurations.put(children[i].getAttribute("name"), children[i]);
            }
            children = root.getChildren("alias");
            for (int i = 0; i < children.length; i++) {
                aliases.put(children[i].getAttribute("name"), children[i].getAttribute("target"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read component configuration " + resource + ": " + e);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    /**
     * Gives the component of that name, following aliases, and creates it on its first lookup.
     */
    public synchronized Object lookup(String name) {
        String target = resolve(name);
        Object component = components.get(target);
        if (component == null) {
            Configuration configuration = (Configuration) configurations.get(target);
            if (configuration == null) {
                throw new IllegalArgumentException("No component named " + name);
            }
            try {
                component = Class.forName(configuration.getAttribute("class")).newInstance();
                if (component instanceof Configurable) {
                    ((Configurable) component).configure(configuration);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create component " + target + ": " + e, e);
            }
            components.put(target, component);
        }
        return component;
    }

    /**
     * Points aliasName at the component targetName from now on.
     */
    public synchronized void alias(String aliasName, String targetName) {
        aliases.put(aliasName, targetName);
    }

    private String resolve(String name) {
        String target = name;
        for (int hops = 0; aliases.containsKey(target); hops++) {
            if (hops > aliases.size()) {
                throw new IllegalStateException("Alias loop at " + name);
            }
            target = (String) aliases.get(target);
        }
        return target;
    }
}
