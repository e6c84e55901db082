/*
 * Builds a text id that names the price config, base spot rate and shade unique ids found in a
 * RateComponents, with each section sorted by currency pair code. The class is its own TreeMap
 * comparator, so the output order does not depend on the order in which getCcyPairs returns the
 * pairs. Each entry is written as pair, colon, id, semicolon. Each section header is written even
 * when the section is empty.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.Shade;
import com.db.tradingplus.common.domain.CcyPair;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a reflex id from the supplied rate components.
 */
public class ReflexIdBuilder implements Comparator {
    
    /**
     * Builds the reflexId.
     */
    public String buildId(final RateComponents rateComponents) {
        // All three maps sort by pair code through compare. Two pairs with the same code share one
        // entry, and the later one wins.
        TreeMap baseSpotRateIds = new TreeMap(this);
        TreeMap ccyConfigIds = new TreeMap(this);
        TreeMap armShadeIds = new TreeMap(this);

        // Populate maps.
        final CcyPair[] ccyPairs = rateComponents.getCcyPairs();
        for (int i = 0; i < ccyPairs.length; i++) {
            final CcyPair ccyPair = ccyPairs[i];
            final PriceConfig config = rateComponents.getPriceConfig(ccyPair);
            // Every pair gets a config entry, so this section lists all pairs.
            ccyConfigIds.put(ccyPair, config.getUniqueId());

            final Shade shade = rateComponents.getShade(ccyPair);
            // Pairs with no shade, or with a null or empty shade id, are left out of the shade
            // section rather than written with a blank id.
            if ((shade != null) && (shade.getUniqueId() !=null) && (shade.getUniqueId().length() > 0)) { // Just to be safe.
                armShadeIds.put(ccyPair, shade.getUniqueId());
            }

            // Only major pairs contribute a base spot rate id. For example, pairs A and B, where
            // only A is major and neither has a shade, give
            // "BaseSpotRateIds:A:idA;CcyConfigIds:A:cA;B:cB;ArmShadeIds:".
            if (config.isMajor()) {
                baseSpotRateIds.put(ccyPair, rateComponents.getBaseSpotRate(ccyPair).getUniqueId());
            }
        }

        // Build the reflexId.
        StringBuffer idBuffer = new StringBuffer();
        idBuffer.append("BaseSpotRateIds:");
        for (Iterator iter = baseSpotRateIds.entrySet().iterator(); iter.hasNext();) {
            Map.Entry element = (Map.Entry) iter.next();
            idBuffer.append(element.getKey()).append(':').append(element.getValue()).append(';');
        }
        idBuffer.append("CcyConfigIds:");
        for (Iterator iter = ccyConfigIds.entrySet().iterator(); iter.hasNext();) {
            Map.Entry element = (Map.Entry) iter.next();
            idBuffer.append(element.getKey()).append(':').append(element.getValue()).append(';');
        }
        idBuffer.append("ArmShadeIds:");
        for (Iterator iter = armShadeIds.entrySet().iterator(); iter.hasNext();) {
            Map.Entry element = (Map.Entry) iter.next();
            idBuffer.append(element.getKey()).append(':').append(element.getValue()).append(';');
        }
        return idBuffer.toString();
    }

    public int compare(Object o1, Object o2) {
        // Casts both arguments, so these maps must hold only CcyPair keys, and any other type
        // throws ClassCastException.
        return ((CcyPair)o1).getCode().compareTo(((CcyPair)o2).getCode());
    }
}
