/*
 * Adapts one RateComponents snapshot to the cache interfaces that InterestPricer takes, so every
 * spot price, config, shade, position, interest config and damped rate the pricer asks for comes
 * from that snapshot. Lookups turn string codes into CcyPair or Ccy objects and delegate to the
 * snapshot. Listener registration does nothing, and the update callbacks and
 * addFutureSourceCacheListener throw UnsupportedOperationException.
 */
package ratesapi.fx.interestapi.services.intereststack;

import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.Shade;
import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.damping.DampedSpotRateCache;
import com.db.reflex.damping.DampedSpotRateChangeListener;
import com.db.reflex.damping.LadderedDampedSpotRate;
import com.db.reflex.interestapi.InterestConfigCache;
import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.interestapi.InterestCcyLimitsConfig;
import com.db.reflex.messages.interestapi.InterestCcyPairConfig;
import com.db.reflex.messages.interestapi.InterestConfigCarrierListener;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;

import java.util.HashSet;
import java.util.Set;

public class RateComponentsWrapper implements SpotRateCache, SpotAdminConfigCache, ArmCache,
        InterestConfigCache, DampedSpotRateCache {

    /**
     * Set once in the constructor and never reassigned, so a wrapper always answers from the same
     * snapshot.
     */
    private RateComponents rateComponents;

    public RateComponentsWrapper(RateComponents rateComponents) {
        this.rateComponents = rateComponents;
    }

    public ReflexSpotPrice getPrice(String ccyPairCode) {
        return rateComponents.getBaseSpotRate(CcyPair.createCcyPair(ccyPairCode)).getReflexSpotPrice();
    }

    public CcyConfig getCcyConfig(String ccyPairCode) {
        return rateComponents.getPriceConfig(CcyPair.createCcyPair(ccyPairCode)).getCcyConfig();
    }

    public ArmShade getArmShade(String ccyPairCode) {
        Shade shade = rateComponents.getShade(CcyPair.createCcyPair(ccyPairCode));
        // Returns null rather than an invalid shade, leaving the caller to handle a missing shade.
        return shade.isValid() ? shade.getArmShade() : null;
    }

    public ArmPosition getArmPosition(String ccyCode) {
        ArmPosition position;
        // Only two answers are possible: the base position when the code matches the snapshot
        // pair's base currency, otherwise the quoted position. Example: for a EURUSD snapshot, EUR
        // gives the base position, and USD or any other code gives the quoted one.
        if (Ccy.createCcy(ccyCode).equals(rateComponents.getCcyPair().getBaseCcy())) {
            position = rateComponents.getBaseCcyPosition().getPosition();
        } else {
            position = rateComponents.getQuotedCcyPosition().getPosition();
        }
        return position;
    }

    public int getOddPip(String ccyPairCode) {
        final Shade shade = rateComponents.getShade(CcyPair.createCcyPair(ccyPairCode));
        final int oddPip = shade.isValid() ? shade.getArmShade().getOddPip() : 0;

        // A valid shade with odd pip zero also falls back to the negated market move. Example: an
        // invalid shade with market move 3 returns -3, and a valid shade with odd pip 2 returns 2.
        if (oddPip == 0) {
            return -shade.getMarketMove();
        }

        return oddPip;
    }


    /**
     * Holds the code of each pair in the snapshot's pair list, not single currency codes.
     * Duplicates collapse in the HashSet.
     */
    public Set getCurrencies() {
        final CcyPair[] ccyPairArr = rateComponents.getCcyPairs();
        final Set currencies = new HashSet();
        for (int i = 0; i < ccyPairArr.length; ++i) {
            currencies.add(ccyPairArr[i].getCode());
        }

        return currencies;
    }

    /**
     * Registration is ignored, and no other method here calls any listener.
     */
    public void addSpotAdminConfigCacheListener(CacheListener listener) {
    }

    public void addCacheListener(CacheListener listener) {
    }

    public void addFutureSourceCacheListener(CacheListener listener) {
        throw new UnsupportedOperationException("addFutureSourceCacheListener is not implemented");
    }

    /**
     * isMonitor has no effect, and the result is the same as getCcyConfig.
     */
    public CcyConfig getConfig(String ccyPairStr, boolean isMonitor) {
        return getCcyConfig(ccyPairStr);
    }

    /**
     * Always reports zero entries, whatever the snapshot holds.
     */
    public int size() {
        return 0;
    }

    public void removeCacheListener(CacheListener listener) {
    }

    public InterestCcyPairConfig getCcyPairConfig(String ccyPairCatNameStr, String ccyPairCodeStr) {
        // The interface supplies the category name first, and the snapshot lookup takes the pair
        // first, so the arguments are swapped here.
        return rateComponents.getInterestCcyPairConfig(CcyPair.createCcyPair(ccyPairCodeStr), ccyPairCatNameStr).getCcyPairConfig();
    }

    public InterestCcyLimitsConfig getCcyLimitsConfig(String ladderLimitsNameStr, String ccyCodeStr) {
        return rateComponents.getInterestCcyLimitsConfig(ladderLimitsNameStr, Ccy.createCcy(ccyCodeStr)).getCcyLimitsConfig();
    }

    public void setInterestAPIMessageListener(InterestConfigCarrierListener listener) {
    }

    public void addCacheListener(DampedSpotRateChangeListener listener) {
    }

    public LadderedDampedSpotRate getDampedSpotRateAtLastUpdate(String ccyPairCode) {
        return rateComponents.getDampedSpotRate(CcyPair.createCcyPair(ccyPairCode)).getLadderedDampedSpotRate();
    }

    public void removeCacheListener(DampedSpotRateChangeListener dampedSpotRateChangeListener) {
    }

    public void armShadeUpdated(ReflexSpotPrice reflexSpotPrice,
                                CcyConfig ccyConfig,
                                int i) {
        // These update callbacks, like addFutureSourceCacheListener, throw on any call.
        throw new UnsupportedOperationException("Unsupported method RateComponentsWrapper.armShadeUpdated()");
    }

    public void ccyConfigUpdated(ReflexSpotPrice reflexSpotPrice,
                                 CcyConfig ccyConfig,
                                 int i) {
        throw new UnsupportedOperationException("Unsupported method RateComponentsWrapper.ccyConfigUpdated()");
    }

    public void priceUpdated(ReflexSpotPrice reflexSpotPrice,
                             CcyConfig ccyConfig,
                             int i) {
        throw new UnsupportedOperationException("Unsupported method RateComponentsWrapper.priceUpdated()");
    }

}
