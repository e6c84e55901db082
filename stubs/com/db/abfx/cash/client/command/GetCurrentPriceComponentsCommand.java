/* Stand-in for the trading platform's server command: request for the current price components
   (config change ids, base spot rates, damped rates, shades, positions, forward quote set) of a
   pair. Holds the request values, and the reply values that a (stand-in) server fills in. */
package com.db.abfx.cash.client.command;

import com.db.abfx.cash.client.domain.BaseSpotRateTO;
import com.db.abfx.cash.client.domain.DampedSpotRateTO;
import com.db.abfx.cash.client.domain.PositionTO;
import com.db.abfx.cash.client.domain.ShadeTO;
import com.db.abfx.cash.common.domain.PriceConfigId;
import com.db.fxplus.pricing.quote.QuoteSet;
import java.io.Serializable;

public class GetCurrentPriceComponentsCommand implements Serializable {

    /** The price config change ids of the reply. */
    public static class PriceConfigIdsTO implements Serializable {
        private PriceConfigId[] priceConfigIds;

        public PriceConfigIdsTO(PriceConfigId[] priceConfigIds) {
            this.priceConfigIds = priceConfigIds;
        }

        public PriceConfigId[] getPriceConfigIds() { return priceConfigIds; }
    }

    private String product;
    private String ccyPair;
    private boolean fetchPosition;
    private PriceConfigIdsTO priceConfigIdsTO = new PriceConfigIdsTO(new PriceConfigId[0]);
    private BaseSpotRateTO[] baseSpotRateTos = new BaseSpotRateTO[0];
    private DampedSpotRateTO[] dampedSpotRateTOs = new DampedSpotRateTO[0];
    private ShadeTO[] shadeTos = new ShadeTO[0];
    private PositionTO[] positionTOs = new PositionTO[0];
    private QuoteSet fwdQuoteSet;

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public String getCcyPair() { return ccyPair; }
    public void setCcyPair(String ccyPair) { this.ccyPair = ccyPair; }
    public boolean isFetchPosition() { return fetchPosition; }
    public void setFetchPosition(boolean fetchPosition) { this.fetchPosition = fetchPosition; }

    // reply, filled in by the server
    public PriceConfigIdsTO getPriceConfigIdsTO() { return priceConfigIdsTO; }
    public void setPriceConfigIdsTO(PriceConfigIdsTO priceConfigIdsTO) { this.priceConfigIdsTO = priceConfigIdsTO; }
    public BaseSpotRateTO[] getBaseSpotRateTos() { return baseSpotRateTos; }
    public void setBaseSpotRateTos(BaseSpotRateTO[] baseSpotRateTos) { this.baseSpotRateTos = baseSpotRateTos; }
    public DampedSpotRateTO[] getDampedSpotRateTOs() { return dampedSpotRateTOs; }
    public void setDampedSpotRateTOs(DampedSpotRateTO[] dampedSpotRateTOs) { this.dampedSpotRateTOs = dampedSpotRateTOs; }
    public ShadeTO[] getShadeTos() { return shadeTos; }
    public void setShadeTos(ShadeTO[] shadeTos) { this.shadeTos = shadeTos; }
    public PositionTO[] getPositionTOs() { return positionTOs; }
    public void setPositionTOs(PositionTO[] positionTOs) { this.positionTOs = positionTOs; }
    public boolean hasFwdQuoteSet() { return fwdQuoteSet != null; }
    public QuoteSet getFwdQuoteSet() { return fwdQuoteSet; }
    public void setFwdQuoteSet(QuoteSet fwdQuoteSet) { this.fwdQuoteSet = fwdQuoteSet; }

    public String toString() {
        return "GetCurrentPriceComponentsCommand[product=" + product + ", ccyPair=" + ccyPair
                + ", fetchPosition=" + fetchPosition + "]";
    }
}
