/* Stand-in for the trading platform's rate components: a snapshot, for one pair and the pairs it depends on, of price configs, base spot rates, shades, damped rates, positions and interest configs. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.db.abfx.cash.common.domain.interestapi.CcyPairInterestConfig;
import com.db.reflex.messages.interestapi.InterestCcyLimitsConfig;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;

public class RateComponents implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Interest limits config of one currency under a limits (ladder) name. */
    public static class CcyInterestConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String limitsName;
        private final Ccy ccy;
        private final InterestCcyLimitsConfig ccyLimitsConfig;

        public CcyInterestConfig(String limitsName, Ccy ccy, InterestCcyLimitsConfig ccyLimitsConfig) {
            this.limitsName = limitsName;
            this.ccy = ccy;
            this.ccyLimitsConfig = ccyLimitsConfig;
        }

        public InterestCcyLimitsConfig getCcyLimitsConfig() {
            return ccyLimitsConfig;
        }
    }

    private final CcyPair ccyPair;
    private final CcyPair[] ccyPairs;
    private final Map priceConfigs = new HashMap();
    private final Map baseSpotRates = new HashMap();
    private final Map shades = new HashMap();
    private final Map dampedSpotRates = new HashMap();
    private final Map interestCcyPairConfigs = new HashMap();
    private final Map interestCcyLimitsConfigs = new HashMap();
    private Position baseCcyPosition;
    private Position quotedCcyPosition;

    /**
     * @param ccyPairs every pair the snapshot covers, ccyPair included (a cross lists its legs too)
     */
    public RateComponents(CcyPair ccyPair, CcyPair[] ccyPairs) {
        this.ccyPair = ccyPair;
        this.ccyPairs = ccyPairs;
    }

    public void putPriceConfig(PriceConfig priceConfig) {
        priceConfigs.put(priceConfig.getCcyPair(), priceConfig);
    }

    public void putBaseSpotRate(BaseSpotRate baseSpotRate) {
        baseSpotRates.put(baseSpotRate.getCcyPair(), baseSpotRate);
    }

    public void putShade(Shade shade) {
        shades.put(shade.getCcyPair(), shade);
    }

    public void putDampedSpotRate(DampedSpotRate dampedSpotRate) {
        dampedSpotRates.put(dampedSpotRate.getCcyPair(), dampedSpotRate);
    }

    public void setBaseCcyPosition(Position position) {
        this.baseCcyPosition = position;
    }

    public void setQuotedCcyPosition(Position position) {
        this.quotedCcyPosition = position;
    }

    public void putInterestCcyPairConfig(CcyPair pair, String categoryName, CcyPairInterestConfig config) {
        interestCcyPairConfigs.put(pair.getCode() + "/" + categoryName, config);
    }

    public void putInterestCcyLimitsConfig(CcyInterestConfig config) {
        interestCcyLimitsConfigs.put(config.limitsName + "/" + config.ccy.getCode(), config);
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public CcyPair[] getCcyPairs() {
        return ccyPairs;
    }

    /** Valid when every covered pair has a price config and a valid base spot rate. */
    public boolean isValid() {
        for (int i = 0; i < ccyPairs.length; i++) {
            BaseSpotRate rate = getBaseSpotRate(ccyPairs[i]);
            if (getPriceConfig(ccyPairs[i]) == null || rate == null || !rate.isValid()) return false;
        }
        return true;
    }

    public PriceConfig getPriceConfig() {
        return getPriceConfig(ccyPair);
    }

    public PriceConfig getPriceConfig(CcyPair pair) {
        return (PriceConfig) priceConfigs.get(pair);
    }

    public BaseSpotRate getBaseSpotRate() {
        return getBaseSpotRate(ccyPair);
    }

    public BaseSpotRate getBaseSpotRate(CcyPair pair) {
        return (BaseSpotRate) baseSpotRates.get(pair);
    }

    public Shade getShade() {
        return getShade(ccyPair);
    }

    /** Never null: a pair without a shade gets an invalid one with an empty id. */
    public Shade getShade(CcyPair pair) {
        Shade shade = (Shade) shades.get(pair);
        return shade != null ? shade : new Shade(pair, null, false, "");
    }

    public DampedSpotRate getDampedSpotRate(CcyPair pair) {
        return (DampedSpotRate) dampedSpotRates.get(pair);
    }

    public Position getBaseCcyPosition() {
        return baseCcyPosition;
    }

    public Position getQuotedCcyPosition() {
        return quotedCcyPosition;
    }

    public CcyPairInterestConfig getInterestCcyPairConfig(CcyPair pair, String categoryName) {
        return (CcyPairInterestConfig) interestCcyPairConfigs.get(pair.getCode() + "/" + categoryName);
    }

    public CcyInterestConfig getInterestCcyLimitsConfig(String limitsName, Ccy ccy) {
        return (CcyInterestConfig) interestCcyLimitsConfigs.get(limitsName + "/" + ccy.getCode());
    }
}
