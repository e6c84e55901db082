/*
 * Keeps mock settings in a Properties object and works out each value on every call, falling back
 * to built-in defaults for absent keys. setProperties merges new entries and checks the min/max
 * pairs. The getters parse the current text each time, so a later merge takes effect at once.
 */
package ratesapi.fx.mock.services.properties;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MockPropertiesImpl implements MockProperties {

    private static final String DEFAULT_MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT = "5";
    private static final String DEFAULT_MOCK_LONG_LIVED_SUBSCRIBE_MINIMUM_QUOTES = "3000";
    private static final String DEFAULT_MOCK_LONG_LIVED_SUBSCRIBE_MAXIMUM_QUOTES = "20000";
    private static final String DEFAULT_MOCK_SHORT_LIVED_SUBSCRIBE_MINIMUM_QUOTES = "10";
    private static final String DEFAULT_MOCK_SHORT_LIVED_SUBSCRIBE_MAXIMUM_QUOTES = "100";

    private Properties properties = new Properties();

    /**
     * Entries are copied over the existing ones rather than replacing the whole set, so keys that
     * are not passed keep their earlier values. Keys or values that are not Strings throw
     * ClassCastException. The checks run after the merge, so values that fail them are still
     * stored. Example: a long-lived maximum of 50 with no minimum set is compared with the default
     * 3000 and throws.
     */
    public void setProperties(Properties properties) {
        for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            this.properties.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
        if (getLongLivedSubscribeMaximumQuotes() < getLongLivedSubscribeMinimumQuotes()) {
            throw new IllegalStateException("longLivedSubscribeMaximumQuotes < longLivedSubscribeMinimumQuotes");
        }
        if (getShortLivedSubscribeMaximumQuotes() < getShortLivedSubscribeMinimumQuotes()) {
            throw new IllegalStateException("shortLivedSubscribeMaximumQuotes < shortLivedSubscribeMinimumQuotes");
        }        
    }

    /**
     * Speed comparisons are exact and case-sensitive. An absent key reads as STANDARD, and an
     * unrecognised value makes all four flags false.
     */
    public boolean isSuperfastMarket() {
        return properties.getProperty("fxapi.mock.market.speed", "STANDARD").equals("SUPERFAST");
    }

    public boolean isFastMarket() {
        return properties.getProperty("fxapi.mock.market.speed", "STANDARD").equals("FAST");
    }

    public boolean isStandardMarket() {
        return properties.getProperty("fxapi.mock.market.speed", "STANDARD").equals("STANDARD");
    }

    public boolean isSlowMarket() {
        return properties.getProperty("fxapi.mock.market.speed", "STANDARD").equals("SLOW");
    }

    /**
     * Each getter throws NumberFormatException when its stored value is not an integer.
     */
    public int getSubscribeFailsChancePercent() {
        return Integer.parseInt(
            properties.getProperty(
                "fxapi.mock.subscribe.fails.chance.percent",
                DEFAULT_MOCK_SUBSCRIBE_FAILS_CHANCE_PERCENT));
    }

    /**
     * Long-lived limits use the standard keys, and short-lived limits use the custom keys.
     */
    public int getLongLivedSubscribeMinimumQuotes() {
        return Integer.parseInt(
                properties.getProperty(
                        "fxapi.mock.standard.subscribe.minimum.quotes",
                        DEFAULT_MOCK_LONG_LIVED_SUBSCRIBE_MINIMUM_QUOTES));
    }

    public int getLongLivedSubscribeMaximumQuotes() {
        return Integer.parseInt(
                properties.getProperty(
                        "fxapi.mock.standard.subscribe.maximum.quotes",
                        DEFAULT_MOCK_LONG_LIVED_SUBSCRIBE_MAXIMUM_QUOTES));
    }

    public int getShortLivedSubscribeMinimumQuotes() {
        return Integer.parseInt(
                properties.getProperty(
                        "fxapi.mock.custom.subscribe.minimum.quotes",
                        DEFAULT_MOCK_SHORT_LIVED_SUBSCRIBE_MINIMUM_QUOTES));
    }

    public int getShortLivedSubscribeMaximumQuotes() {
        return Integer.parseInt(
                properties.getProperty(
                        "fxapi.mock.custom.subscribe.maximum.quotes",
                        DEFAULT_MOCK_SHORT_LIVED_SUBSCRIBE_MAXIMUM_QUOTES));
    }
}
