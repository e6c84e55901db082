/*
 * Exposes FX API settings as named boolean switches and raw key lookups, loadable in bulk.
 */
package ratesapi.fx.common.services.properties;

import java.util.Properties;

public interface FxApiProperties {

    void setProperties(Properties properties);

    boolean isMock();

    boolean isMockAlwaysConnect();

    boolean isAllowPartialQuotes();

    boolean isModifyRhsJpyTrades();

    String getValue(String key);
}
