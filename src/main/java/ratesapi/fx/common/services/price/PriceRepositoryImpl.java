/*
 * Keeps the latest price stack for each client and currency pair in a two-level concurrent map:
 * the outer map is keyed by client id and the inner map by currency pair. A later add for the same
 * client and pair replaces the earlier stack. configure must run before any lookup or add, because
 * it creates the outer map.
 */
package ratesapi.fx.common.services.price;

import com.db.abfx.cash.common.domain.PriceStack;
import com.db.tradingplus.common.domain.CcyPair;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class PriceRepositoryImpl implements PriceRepository, Configurable {
    private Map priceStacksByClientIdByCcyPairs;

    public void configure(Configuration configuration) throws ConfigurationException {
        this.priceStacksByClientIdByCcyPairs = new ConcurrentHashMap();
    }

    public PriceStack findLatestPriceStack(CcyPair ccyPair, String cpClientPk) {
        Map priceStacksByCcyPairs = (Map) priceStacksByClientIdByCcyPairs.get(cpClientPk);

        if (null == priceStacksByCcyPairs) {
            return  null;
        } else {
            return (PriceStack) priceStacksByCcyPairs.get(ccyPair);
        }
    }

    public void addPriceStack(PriceStack priceStack, String cpClientPk) {

        Map priceStacksByCcyPairs = (Map) priceStacksByClientIdByCcyPairs.get(cpClientPk);

        if (null == priceStacksByCcyPairs) {
           ((ConcurrentHashMap) priceStacksByClientIdByCcyPairs).putIfAbsent(cpClientPk, new ConcurrentHashMap());
           priceStacksByCcyPairs = (Map) priceStacksByClientIdByCcyPairs.get(cpClientPk);
        }
        priceStacksByCcyPairs.put(priceStack.getCcyPair(), priceStack);
    }
}
