/* Stand-in for the platform's decimal pricing switch: answers from the <decimalPricing> setting of its configuration element (false when absent). */
package com.db.abfx.cash.common.service.spotpricer;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DecimalPricingSwitcher implements Configurable {

    private volatile boolean decimalPricingEnabled;

    public void configure(Configuration configuration) throws ConfigurationException {
        decimalPricingEnabled = configuration.getChild("decimalPricing").getValueAsBoolean(false);
    }

    public boolean isDecimalPricingEnabled() {
        return decimalPricingEnabled;
    }
}
