/* Stand-in for the trading platform's price config of a pair: precision, rounding, amount decimals, major/NDF/EFP flags and the Reflex ladder config. */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.system.Registry;

public class PriceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** EFP settings: the pair whose currencies decide holidays and settlement. */
    public static class EfpConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        private final CcyPair underlyingCcyPair;

        EfpConfig(CcyPair underlyingCcyPair) {
            this.underlyingCcyPair = underlyingCcyPair;
        }

        public CcyPair getUnderlyingCcyPair() {
            return underlyingCcyPair;
        }
    }

    private final CcyPair ccyPair;
    private String uniqueId;
    private final int spotDecimals;
    private final int spotTicksize;
    private final double spotRounding;
    private final int fwdDecimals;
    private final int fwdTicksize;
    private final int baseAmountDecimals;
    private final int quotedAmountDecimals;
    private final boolean major;
    private final boolean ndf;
    private final EfpConfig efpConfig;
    private final CcyConfig ccyConfig;

    /**
     * @param uniqueId numeric text: the Reflex config change id
     * @param spotDecimals decimals of a spot price, e.g. 5 for EURUSD
     * @param spotTicksize pip exponent: a pip is 10^-spotTicksize, e.g. 4 for EURUSD
     * @param spotRounding spot rate tick in hundredths: the tick is spotRounding / 100
     * @param fwdDecimals and fwdTicksize: outright rates have fwdDecimals + fwdTicksize decimals
     *            and forward points are rounded to 10^-fwdDecimals
     * @param efpUnderlyingCcyPair null unless the pair is an EFP
     */
    public PriceConfig(CcyPair ccyPair, String uniqueId, int spotDecimals, int spotTicksize, double spotRounding,
            int fwdDecimals, int fwdTicksize, int baseAmountDecimals, int quotedAmountDecimals, boolean major,
            boolean ndf, CcyPair efpUnderlyingCcyPair, CcyConfig ccyConfig) {
        this.ccyPair = ccyPair;
        this.uniqueId = uniqueId;
        this.spotDecimals = spotDecimals;
        this.spotTicksize = spotTicksize;
        this.spotRounding = spotRounding;
        this.fwdDecimals = fwdDecimals;
        this.fwdTicksize = fwdTicksize;
        this.baseAmountDecimals = baseAmountDecimals;
        this.quotedAmountDecimals = quotedAmountDecimals;
        this.major = major;
        this.ndf = ndf;
        this.efpConfig = efpUnderlyingCcyPair == null ? null : new EfpConfig(efpUnderlyingCcyPair);
        this.ccyConfig = ccyConfig;
    }

    public CcyPair getCcyPair() {
        return ccyPair;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getSpotDecimals() {
        return spotDecimals;
    }

    public int getSpotTicksize() {
        return spotTicksize;
    }

    public double getSpotRounding() {
        return spotRounding;
    }

    public int getFwdDecimals() {
        return fwdDecimals;
    }

    public int getFwdTicksize() {
        return fwdTicksize;
    }

    public boolean isMajor() {
        return major;
    }

    public boolean isNdf() {
        return ndf;
    }

    public boolean isEfp() {
        return efpConfig != null;
    }

    /** Null unless the pair is an EFP. */
    public EfpConfig getEfpConfig() {
        return efpConfig;
    }

    public CcyConfig getCcyConfig() {
        return ccyConfig;
    }

    /** Amount decimals of the pair's base or quoted currency. */
    public int getAmountDecimals(Ccy ccy) {
        if (ccy.equals(ccyPair.getBaseCcy())) return baseAmountDecimals;
        if (ccy.equals(ccyPair.getQuotedCcy())) return quotedAmountDecimals;
        throw new IllegalArgumentException(ccy + " is not a currency of " + ccyPair);
    }

    /** The pair's current spot value date, resolved by the TenorCalculator. */
    public FinDate getSpotDate() {
        TenorCalculator tenorCalculator = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
        return tenorCalculator.resolveTenor(ccyPair, "SPOT");
    }

    public String format() {
        return "PriceConfig[" + ccyPair + " id=" + uniqueId + " spotDecimals=" + spotDecimals + " spotTicksize="
                + spotTicksize + " spotRounding=" + spotRounding + " fwdDecimals=" + fwdDecimals + " fwdTicksize="
                + fwdTicksize + " amountDecimals=" + baseAmountDecimals + "/" + quotedAmountDecimals + " major=" + major
                + " ndf=" + ndf + (efpConfig != null ? " efp=" + efpConfig.getUnderlyingCcyPair() : "") + "]";
    }

    public String formatRung(LadderGroup ladderGroup, SubLadder subLadder, LadderRung rung) {
        return ccyPair + " ladder=" + ladderGroup.getName() + " subLadder=" + subLadder + " rung=" + rung;
    }

    public String toString() {
        return format();
    }
}
