/*
 * Stand-in for the Reflex interest pricer: prices the rungs of a pair's ladder from the spot price (or its
 * damped rate), the ARM shade, the ARM positions and the interest pair and ccy limit configs.
 */
package com.db.reflex.interestapi.pricing;

import java.util.Map;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotRateCache;
import com.db.reflex.damping.DampedSpotRateCache;
import com.db.reflex.damping.DampedSpotRateCalculator;
import com.db.reflex.damping.LadderedDampedSpotRate;
import com.db.reflex.interestapi.InterestConfigCache;
import com.db.reflex.interestapi.InterestRung;
import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.interestapi.InterestCcyLimitsConfig;
import com.db.reflex.messages.interestapi.InterestCcyPairConfig;
import com.db.reflex.messages.rates.LadderPrice;
import com.db.reflex.messages.rates.ReflexSpotPrice;

public class InterestPricer {

    private final SpotRateCache spotRateCache;
    private final SpotAdminConfigCache spotAdminConfigCache;
    private final ArmCache armCache;
    private final InterestConfigCache interestConfigCache;
    private final DampedSpotRateCache dampedSpotRateCache;
    private final DampedSpotRateCalculator dampedSpotRateCalculator;
    /** Pair code -> LadderedDampedSpotRate last computed by this pricer. */
    private final Map dampedRates;

    public InterestPricer(SpotRateCache spotRateCache, SpotAdminConfigCache spotAdminConfigCache, ArmCache armCache,
            InterestConfigCache interestConfigCache, DampedSpotRateCache dampedSpotRateCache,
            DampedSpotRateCalculator dampedSpotRateCalculator, Map dampedRates) {
        this.spotRateCache = spotRateCache;
        this.spotAdminConfigCache = spotAdminConfigCache;
        this.armCache = armCache;
        this.interestConfigCache = interestConfigCache;
        this.dampedSpotRateCache = dampedSpotRateCache;
        this.dampedSpotRateCalculator = dampedSpotRateCalculator;
        this.dampedRates = dampedRates;
    }

    /**
     * One rung per rung of the active sub-ladder of the ladder the pair config names (none if the price,
     * config or ladder is missing). With pip = 10^-pipDecimals, for each rung:
     * bid = spotBid + shift - spread/2 pips, ask = spotAsk + shift + spread/2 pips, where
     * shift = oddPip pips - skewPips * (baseUsage - quotedUsage) / 2 pips and a ccy's usage is its ARM
     * position over its long (or short) limit, in [-1, 1]. The bid limit (bank buys base) is the rung's
     * max trading limit capped by the base long headroom and the quoted short headroom (in base at the
     * bid); the ask limit likewise with base short / quoted long headroom. A side is tradable when the
     * price is tradeable, bid/ask are sane and its limit is positive. Spot bid/ask are the damped rate
     * when the price marks the ladder as damped.
     */
    public InterestRung[] priceInterestRungs(String ccyPairCode, String ccyPairCategoryName,
            String baseCcyLimitsName, String quotedCcyLimitsName) {
        final ReflexSpotPrice price = spotRateCache.getPrice(ccyPairCode);
        final CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPairCode);
        final InterestCcyPairConfig pairConfig = interestConfigCache.getCcyPairConfig(ccyPairCategoryName, ccyPairCode);
        final LadderGroup ladder = (ccyConfig == null || pairConfig == null) ? null : ccyConfig.getLadder(pairConfig.getLadderName());
        if (price == null || ladder == null || ladder.getActiveSubLadder() == null) {
            return new InterestRung[0];
        }
        final String baseCcy = ccyPairCode.substring(0, 3);
        final String quotedCcy = ccyPairCode.substring(ccyPairCode.length() - 3);
        final double pip = Math.pow(10.0, -ccyConfig.getPipDecimals());

        double bid = price.getBid();
        double ask = price.getAsk();
        if (isDamped(price, ladder.getName())) {
            LadderedDampedSpotRate damped = (LadderedDampedSpotRate) dampedRates.get(ccyPairCode);
            if (damped == null) {
                damped = dampedSpotRateCache.getDampedSpotRateAtLastUpdate(ccyPairCode);
            }
            if (damped != null) {
                damped = dampedSpotRateCalculator.calculateDampedSpotRate(damped, bid, ask,
                        ccyConfig.getDampingPeriod(), System.currentTimeMillis());
                dampedRates.put(ccyPairCode, damped);
                bid = damped.getBid();
                ask = damped.getAsk();
            }
        }

        final double basePosition = position(baseCcy);
        final double quotedPosition = position(quotedCcy);
        final InterestCcyLimitsConfig baseLimits = interestConfigCache.getCcyLimitsConfig(baseCcyLimitsName, baseCcy);
        final InterestCcyLimitsConfig quotedLimits = interestConfigCache.getCcyLimitsConfig(quotedCcyLimitsName, quotedCcy);

        final double shift = armCache.getOddPip(ccyPairCode) * pip
                - pairConfig.getSkewPips() * pip * (usage(basePosition, baseLimits) - usage(quotedPosition, quotedLimits)) / 2.0;
        final boolean tradeable = price.isTradeable() && bid > 0.0 && ask >= bid;
        final boolean limited = baseLimits != null && quotedLimits != null;

        final LadderRung[] ladderRungs = ladder.getActiveSubLadder().getRungs();
        final InterestRung[] rungs = new InterestRung[ladderRungs.length];
        for (int i = 0; i < ladderRungs.length; i++) {
            final double halfSpread = ladderRungs[i].getSpread() * pip / 2.0;
            final InterestRung rung = new InterestRung();
            rung.setBidRate(bid + shift - halfSpread);
            rung.setAskRate(ask + shift + halfSpread);

            double bidRoom = 0.0;
            double askRoom = 0.0;
            if (limited && rung.getBidRate() > 0.0) {
                bidRoom = Math.min(baseLimits.getLongLimit() - basePosition,
                        (quotedLimits.getShortLimit() + quotedPosition) / rung.getBidRate());
            }
            if (limited && rung.getAskRate() > 0.0) {
                askRoom = Math.min(baseLimits.getShortLimit() + basePosition,
                        (quotedLimits.getLongLimit() - quotedPosition) / rung.getAskRate());
            }
            rung.setBidLimit(Math.max(0.0, Math.min(ladderRungs[i].getMaxTradingLimit(), bidRoom)));
            rung.setAskLimit(Math.max(0.0, Math.min(ladderRungs[i].getMaxTradingLimit(), askRoom)));
            rung.setBidTradable(tradeable && rung.getBidLimit() > 0.0);
            rung.setAskTradable(tradeable && rung.getAskLimit() > 0.0);
            rungs[i] = rung;
        }
        return rungs;
    }

    private static boolean isDamped(ReflexSpotPrice price, String ladderName) {
        final LadderPrice[] ladderPrices = price.getLadders();
        for (int i = 0; ladderPrices != null && i < ladderPrices.length; i++) {
            if (ladderPrices[i].getName().equals(ladderName)) {
                return ladderPrices[i].isDamped();
            }
        }
        return false;
    }

    private double position(String ccyCode) {
        final ArmPosition position = armCache.getArmPosition(ccyCode);
        return position == null ? 0.0 : position.getAmount();
    }

    /** Position over the limit on its side, kept within [-1, 1]; 0 without limits. */
    private static double usage(double position, InterestCcyLimitsConfig limits) {
        if (limits == null || position == 0.0) {
            return 0.0;
        }
        final double limit = position > 0.0 ? limits.getLongLimit() : limits.getShortLimit();
        if (limit <= 0.0) {
            return position > 0.0 ? 1.0 : -1.0;
        }
        return Math.max(-1.0, Math.min(1.0, position / limit));
    }
}
