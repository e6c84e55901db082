/*
 * Stand-in for the platform's rate components repository: price configs per pair come from its
 * configuration element and from putPriceConfig; rates, shades, damped rates and positions are
 * kept as they are put (a currency without a position is flat). A cross (no USD) depends on the
 * configured USD pairs of its currencies. A snapshot carries the pair's interest configs of every
 * category from the "InterestConfigRepository".
 */
package com.db.abfx.cash.common.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.domain.DampedSpotRate;
import com.db.abfx.cash.common.domain.Position;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.Shade;
import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.system.Registry;

/**
 * Configuration, one element per pair:
 * <currencypair name="EURUSD" spotDecimals="5" spotTicksize="4" spotRounding="0.001" fwdDecimals="4"
 * fwdTicksize="1" baseAmountDecimals="2" quotedAmountDecimals="2" major="true" ndf="false"
 * efpUnderlying="" uniqueId="0"><ladder name="STANDARD" rungs="1000000:0.2 5000000:0.6"/></currencypair>.
 * spotRounding is the spot tick in hundredths; a ladder's rungs are base amount limit:bid-ask
 * spread in pips, on pips of 10^-spotTicksize.
 */
public class RateComponentsRepositoryImpl implements RateComponentsRepository, Configurable {

    private static final Ccy USD = Ccy.createCcy("USD");

    /** Pair code -> PriceConfig, sorted by code. */
    private final Map priceConfigs = new TreeMap();
    private final Map baseSpotRates = new HashMap();
    private final Map dampedSpotRates = new HashMap();
    private final Map shades = new HashMap();
    /** Currency code -> Position. */
    private final Map positions = new HashMap();
    private boolean pricingSuspended;
    private String clientName;
    private InterestConfigRepository interestConfigs;

    public void configure(Configuration configuration) throws ConfigurationException {
        interestConfigs = (InterestConfigRepository) Registry.getInstance().lookup("InterestConfigRepository");
        Configuration[] pairs = configuration.getChildren("currencypair");
        for (int i = 0; i < pairs.length; i++) {
            Configuration c = pairs[i];
            String efp = c.getAttribute("efpUnderlying", "");
            Configuration[] ladderConfigs = c.getChildren("ladder");
            LadderGroup[] ladders = new LadderGroup[ladderConfigs.length];
            for (int j = 0; j < ladders.length; j++) {
                String[] entries = ladderConfigs[j].getAttribute("rungs").trim().split("\\s+");
                LadderRung[] rungs = new LadderRung[entries.length];
                for (int k = 0; k < rungs.length; k++) {
                    String[] parts = entries[k].split(":");
                    rungs[k] = new LadderRung(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                }
                ladders[j] = new LadderGroup(ladderConfigs[j].getAttribute("name"), new SubLadder(rungs));
            }
            putPriceConfig(new PriceConfig(CcyPair.createCcyPair(c.getAttribute("name")), c.getAttribute("uniqueId", "0"),
                    c.getAttributeAsInteger("spotDecimals"), c.getAttributeAsInteger("spotTicksize"),
                    c.getAttributeAsDouble("spotRounding"), c.getAttributeAsInteger("fwdDecimals"),
                    c.getAttributeAsInteger("fwdTicksize"), c.getAttributeAsInteger("baseAmountDecimals"),
                    c.getAttributeAsInteger("quotedAmountDecimals"), c.getAttributeAsBoolean("major", false),
                    c.getAttributeAsBoolean("ndf", false), efp.length() == 0 ? null : CcyPair.createCcyPair(efp),
                    new CcyConfig(c.getAttributeAsInteger("spotTicksize"), 0, ladders)));
        }
    }

    /** The client the session logged in as. The configs do not depend on it here. */
    public synchronized void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public synchronized RateComponents getCurrentRateComponents(CcyPair ccyPair) {
        List covered = new ArrayList();
        covered.add(ccyPair);
        if (!ccyPair.containsCcy(USD)) {
            addUsdLegs(ccyPair.getBaseCcy(), covered);
            addUsdLegs(ccyPair.getQuotedCcy(), covered);
        }
        RateComponents components = new RateComponents(ccyPair, (CcyPair[]) covered.toArray(new CcyPair[covered.size()]));
        for (int i = 0; i < covered.size(); i++) {
            String code = ((CcyPair) covered.get(i)).getCode();
            if (priceConfigs.containsKey(code)) {
                components.putPriceConfig((PriceConfig) priceConfigs.get(code));
            }
            if (baseSpotRates.containsKey(code)) {
                components.putBaseSpotRate((BaseSpotRate) baseSpotRates.get(code));
            }
            if (shades.containsKey(code)) {
                components.putShade((Shade) shades.get(code));
            }
            if (dampedSpotRates.containsKey(code)) {
                components.putDampedSpotRate((DampedSpotRate) dampedSpotRates.get(code));
            }
        }
        components.setBaseCcyPosition(position(ccyPair.getBaseCcy()));
        components.setQuotedCcyPosition(position(ccyPair.getQuotedCcy()));
        interestConfigs.addConfigs(components);
        return components;
    }

    /** The currency's position; flat, with an empty id, when none was put. */
    private Position position(Ccy ccy) {
        Position position = (Position) positions.get(ccy.getCode());
        if (position == null) {
            ArmPosition flat = new ArmPosition();
            flat.setCcy(ccy.getCode());
            position = new Position();
            position.setPosition(flat);
            position.setUniqueId("");
        }
        return position;
    }

    /** Adds each configured pair of the currency against USD. */
    private void addUsdLegs(Ccy ccy, List covered) {
        for (Iterator it = priceConfigs.values().iterator(); it.hasNext();) {
            CcyPair pair = ((PriceConfig) it.next()).getCcyPair();
            if (pair.containsCcy(USD) && pair.containsCcy(ccy) && !covered.contains(pair)) {
                covered.add(pair);
            }
        }
    }

    public synchronized CcyPair[] getDependentCcyPairs(CcyPair ccyPair) {
        List dependents = new ArrayList();
        if (ccyPair.containsCcy(USD)) {
            Ccy other = USD.equals(ccyPair.getBaseCcy()) ? ccyPair.getQuotedCcy() : ccyPair.getBaseCcy();
            for (Iterator it = priceConfigs.values().iterator(); it.hasNext();) {
                CcyPair pair = ((PriceConfig) it.next()).getCcyPair();
                if (!pair.containsCcy(USD) && pair.containsCcy(other)) {
                    dependents.add(pair);
                }
            }
        }
        return (CcyPair[]) dependents.toArray(new CcyPair[dependents.size()]);
    }

    public synchronized CcyPair[] getCcyPairs() {
        CcyPair[] pairs = new CcyPair[priceConfigs.size()];
        int i = 0;
        for (Iterator it = priceConfigs.values().iterator(); it.hasNext();) {
            pairs[i++] = ((PriceConfig) it.next()).getCcyPair();
        }
        return pairs;
    }

    public synchronized boolean hasPriceConfig(CcyPair ccyPair) {
        return priceConfigs.containsKey(ccyPair.getCode());
    }

    public synchronized PriceConfig getPriceConfig(CcyPair ccyPair) {
        PriceConfig config = (PriceConfig) priceConfigs.get(ccyPair.getCode());
        if (config == null) {
            throw new IllegalArgumentException("No price config for " + ccyPair);
        }
        return config;
    }

    public synchronized void putPriceConfig(PriceConfig priceConfig) {
        priceConfigs.put(priceConfig.getCcyPair().getCode(), priceConfig);
    }

    public synchronized void putBaseSpotRate(BaseSpotRate baseSpotRate) {
        baseSpotRates.put(baseSpotRate.getCcyPair().getCode(), baseSpotRate);
    }

    public synchronized void putDampedSpotRate(DampedSpotRate dampedSpotRate) {
        dampedSpotRates.put(dampedSpotRate.getCcyPair().getCode(), dampedSpotRate);
    }

    public synchronized void putShade(Shade shade) {
        shades.put(shade.getCcyPair().getCode(), shade);
    }

    public synchronized void putPosition(Position position) {
        positions.put(position.getPosition().getCcy(), position);
    }

    public synchronized void clearVolatileRateComponets() {
        baseSpotRates.clear();
        dampedSpotRates.clear();
        shades.clear();
        positions.clear();
    }

    public synchronized boolean isPricingSuspended() {
        return pricingSuspended;
    }

    public synchronized void suspendPricing() {
        pricingSuspended = true;
    }

    public synchronized void resumePricing() {
        pricingSuspended = false;
    }
}
