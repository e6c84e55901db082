/* Stand-in for the platform's interest config repository: per category, the pair configs and currency limit configs from its configuration element. */
package com.db.abfx.cash.common.service.quote;

import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.interestapi.CcyPairInterestConfig;
import com.db.reflex.messages.interestapi.InterestCcyLimitsConfig;
import com.db.reflex.messages.interestapi.InterestCcyPairConfig;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;

/**
 * Configuration: <category name="STANDARD"><currencypair name="EURUSD" reflexDealer="D1" book="B1"
 * ladder="STANDARD" skewPips="0.5"/><currency code="EUR" long="50000000" short="50000000"/></category>.
 * A currency's limits carry the category as their limits name.
 */
public class InterestConfigRepository implements Configurable {

    /** Elements: Object[] {category, CcyPair, CcyPairInterestConfig}. */
    private final List pairConfigs = new ArrayList();
    /** Elements: Object[] {category, Ccy, RateComponents.CcyInterestConfig}. */
    private final List limitConfigs = new ArrayList();

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration[] categories = configuration.getChildren("category");
        for (int i = 0; i < categories.length; i++) {
            String category = categories[i].getAttribute("name");
            Configuration[] pairs = categories[i].getChildren("currencypair");
            for (int j = 0; j < pairs.length; j++) {
                Configuration p = pairs[j];
                pairConfigs.add(new Object[] {category, CcyPair.createCcyPair(p.getAttribute("name")),
                        new CcyPairInterestConfig(p.getAttribute("reflexDealer"), new InterestCcyPairConfig(p.getAttribute("book"),
                                p.getAttribute("ladder"), p.getAttributeAsDouble("skewPips", 0.0)))});
            }
            Configuration[] ccys = categories[i].getChildren("currency");
            for (int j = 0; j < ccys.length; j++) {
                Ccy ccy = Ccy.createCcy(ccys[j].getAttribute("code"));
                limitConfigs.add(new Object[] {category, ccy, new RateComponents.CcyInterestConfig(category, ccy,
                        new InterestCcyLimitsConfig(ccys[j].getAttributeAsDouble("long"), ccys[j].getAttributeAsDouble("short")))});
            }
        }
    }

    /** The pair's configs in the category; empty when there are none. */
    public synchronized CcyPairInterestConfig[] getCcyPairConfigsForCategory(CcyPair ccyPair, String category) {
        List found = select(pairConfigs, ccyPair, category);
        return (CcyPairInterestConfig[]) found.toArray(new CcyPairInterestConfig[found.size()]);
    }

    /** The currency's limit configs in the category; empty when there are none. */
    public synchronized RateComponents.CcyInterestConfig[] getCcyLimitConfigsForCategory(Ccy ccy, String category) {
        List found = select(limitConfigs, ccy, category);
        return (RateComponents.CcyInterestConfig[]) found.toArray(new RateComponents.CcyInterestConfig[found.size()]);
    }

    /** Adds to the snapshot the pair's configs and its currencies' limit configs of every category. */
    public synchronized void addConfigs(RateComponents components) {
        CcyPair pair = components.getCcyPair();
        for (int i = 0; i < pairConfigs.size(); i++) {
            Object[] e = (Object[]) pairConfigs.get(i);
            if (e[1].equals(pair)) {
                components.putInterestCcyPairConfig(pair, (String) e[0], (CcyPairInterestConfig) e[2]);
            }
        }
        for (int i = 0; i < limitConfigs.size(); i++) {
            Object[] e = (Object[]) limitConfigs.get(i);
            if (pair.containsCcy((Ccy) e[1])) {
                components.putInterestCcyLimitsConfig((RateComponents.CcyInterestConfig) e[2]);
            }
        }
    }

    private static List select(List entries, Object key, String category) {
        List found = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            Object[] e = (Object[]) entries.get(i);
            if (e[0].equals(category) && e[1].equals(key)) {
                found.add(e[2]);
            }
        }
        return found;
    }
}
