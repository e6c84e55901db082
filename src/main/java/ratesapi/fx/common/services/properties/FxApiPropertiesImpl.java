/*
 * Holds FX API settings in a single Properties object that both configure and setProperties write
 * into, so either source can add or overwrite keys and the later write for a key wins. The boolean
 * getters read their key through Boolean.valueOf and fall back to false when the key is absent.
 */
package ratesapi.fx.common.services.properties;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Provides a way to define properties that are not accessible directly in the System.properties object.
 */
public class FxApiPropertiesImpl implements FxApiProperties, Configurable {

    private Properties properties = new Properties();

    /**
     * Configures the instance with the configuration supplied.
     *
     * @param configuration to configure the instance with.
     * @throws org.apache.avalon.framework.configuration.ConfigurationException
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        // Each child element named property supplies a key attribute and a value attribute;
        // getAttribute throws ConfigurationException when either one is missing.
        Configuration[] configurations = configuration.getChildren("property");

        for (int i = 0; i < configurations.length; ++i) {
            Configuration propertyConfig = configurations[i];
            properties.setProperty(propertyConfig.getAttribute("key"), propertyConfig.getAttribute("value"));
        }
    }

    public void setProperties(Properties props) {
        final Set<Map.Entry<Object, Object>> entries = props.entrySet();
        // Entries are merged into the existing properties rather than replacing them, so keys
        // absent from props keep their current values; a key or value that is not a String fails
        // the cast.
        for (Map.Entry<Object, Object> entry : entries) {
            properties.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
    }

    public boolean isMock() {
        // Boolean.valueOf ignores case, so "true" or "TRUE" gives true, while any other text, such
        // as "yes" or "1", gives false.
        return Boolean.valueOf(properties.getProperty("fxapi.mock", "FALSE"));
    }

    public boolean isMockAlwaysConnect() {
        return Boolean.valueOf(properties.getProperty("fxapi.mock.always.connect", "FALSE"));
    }

    public boolean isAllowPartialQuotes() {
        return Boolean.valueOf(properties.getProperty("fxapi.allow.partial.quotes", "FALSE"));
    }

    public boolean isModifyRhsJpyTrades() {
        return Boolean.valueOf(properties.getProperty("modify_rhs_jpy_trades", "FALSE"));
    }

    public String getValue(String key){
        return properties.getProperty(key);
    }
}
