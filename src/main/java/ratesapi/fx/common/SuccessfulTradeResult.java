/*
 * Wraps a booked trade, or a set of SSP legs, as a successful TradeResult and reports its fields
 * in client terms. The constructor chosen sets the mode: with SSP legs, most getters return an
 * empty string or 0, and the product tests all return false. Amounts are flipped by sign so that
 * the left amount reads as the dealt side. Rates and points are rounded by the registry's
 * PriceRounder, using tick sizes from a price config that is fetched once per instance.
 * acknowledge() sends every trade id to the registry's TradeBooker.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.rounder.PriceRounder;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;

import ratesapi.fx.TradeResult;
import ratesapi.fx.common.services.tradebooker.TradeBooker;

/**
 * A successful trade result
 */
public class SuccessfulTradeResult implements TradeResult {

    private final Trade trade;
    /**
     * Set only by the array constructor; otherwise null, and then the single trade is used.
     */
    private Trade[] sspLegs;
    private boolean ssp;
    private PriceRounder priceRounder;
    private PriceConfig priceConfig;
    
    public SuccessfulTradeResult(Trade trade) {
        // The registry must already hold a PriceRounder when this object is built, because every
        // rate getter relies on it.
        priceRounder = (PriceRounder) Registry.getInstance().lookup("PriceRounder");
        this.trade = trade;
    }
    
    public SuccessfulTradeResult(Trade[] sspLegs) {
        priceRounder = (PriceRounder) Registry.getInstance().lookup("PriceRounder");
        trade = null;
        this.sspLegs = sspLegs;
        ssp = true;
    }
    
    public String getCurrencyPair() {
        // In SSP mode the pair comes from the first leg, so an empty array fails here.
        return (ssp? sspLegs[0].getCcyPair().getCode() : trade.getCcyPair().getCode());
    }
    
    public boolean isSpot() {
        return !ssp && trade.getProduct().equals(Product.SPOT);
    }
    
    public boolean isOutright() {
        return !ssp && trade.getProduct().equals(Product.OUTRIGHT);
    }
    
    public boolean isSwap() {
        return !ssp && trade.getProduct().equals(Product.SWAP);
    }
    
    public int getStatus() {
        return 1;
    }
    
    public String getErrorMessage() {
        return "";
    }
    
    public String getErrorCode() {
        return "";
    }
    
    public String[] getErrorParameters() {
        return new String[0];
    }

    public String getTradeId() {
        // Prefers the single trade, then the first SSP leg, and throws if neither exists;
        // toString() calls this, so it can throw too.
        if(trade != null)
            return trade.getTradeId().toString();
        else if(sspLegs != null && sspLegs.length > 0)
            return sspLegs[0].getTradeId().toString();
        else
            throw new RuntimeException("Trade result has no trade nor ssp legs");
    }
    
    public String getClientReference() {
        return ssp? "" : trade.getClientReference();
    }
    
    public String getTradeDateTime() {
        return ssp? "" : FxApiUtilities.dateTimeToIso8601(trade.getTradeInputTime());
    }
    
    public String getDealerUserId() {
        return ssp? "" : trade.getDealerUserId();
    }
    
    public String getClientName() {
        return ssp? "" : trade.getClientName();
    }
    
    public String getClientId() {
        return ssp? "" : trade.getClientPk().getClientId();
    }
    
    public String getCounterpartyName() {
        return ssp? "" : trade.getCounterpartyName();
    }
    
    public String getBuySell() {
        if(ssp)
            return "";
        else if(isSwap())
            return (trade.getClientFarLeftAmount() < 0? "S" : "B");
        else
            return (trade.getClientNearLeftAmount() < 0? "S" : "B");
    }
    
    public double getNearLeftAmount() {
        if(ssp)
            return 0;
        else
            return isNearSell()? -trade.getClientNearLeftAmount() : trade.getClientNearLeftAmount();
    }
    
    public double getNearRightAmount() {
        if(ssp)
            return 0;
        else
            return isNearSell()? trade.getClientNearRightAmount() : -trade.getClientNearRightAmount();
    }
    
    private boolean isNearSell() {
        if(ssp)
            return false;
        else
            return (isSwap()? getBuySell().equals("B") : getBuySell().equals("S"));
    }
    
    public double getNearRate() {
        if(ssp)
            return 0;
        else {
            // Spot uses spotRounding/100, so spotRounding 5 gives 0.05. Other products use
            // 10^-(fwdDecimals+fwdTicksize), so 4 and 1 give 0.00001.
            double tickSize = trade.getProduct() == Product.SPOT ? getPriceConfig().getSpotRounding() / 100.0d
                    : Math.pow(10, -(getPriceConfig().getFwdDecimals() + getPriceConfig().getFwdTicksize()));

            return priceRounder.round(trade.getNearClientRate(), tickSize);
        }
    }
    
    public String getNearValueDate() {
        return ssp? "" : FxApiUtilities.finDateToIso8601(trade.getNearValueDate());
    }
    
    public double getFarLeftAmount() {
        if(ssp)
            return 0;
        else
            return isFarSell()? -trade.getClientFarLeftAmount() : trade.getClientFarLeftAmount();
    }
    
    public double getFarRightAmount() {
        if(ssp)
            return 0;
        else
            return isFarSell()? trade.getClientFarRightAmount() : -trade.getClientFarRightAmount();
    }
    
    private boolean isFarSell() {
        if(ssp)
            return false;
        else
            return isSwap() && getBuySell().equals("S");
    }
    
    public double getFarRate() {
        if(ssp)
            return 0;
        else
	        return priceRounder.round(trade.getFarClientRate(), Math.pow(10, -(getPriceConfig().getFwdDecimals() + getPriceConfig().getFwdTicksize())));
    }
    
    public String getFarValueDate() {
        return (ssp? "" : (isSwap()? FxApiUtilities.finDateToIso8601(trade.getFarValueDate()) : ""));
    }
    
    public double getForwardPoints() {
        if(ssp)
            return 0;
        else
	        return priceRounder.round(trade.getForwardPoints(), Math.pow(10, -getPriceConfig().getFwdDecimals()));
    }
    
    public double getSwapPoints() {
        if(ssp)
            return 0;
        else
	        return priceRounder.round(trade.getSwapPoints(), Math.pow(10, -getPriceConfig().getFwdDecimals()));
    }
    
    /**
     * @return Returns the trade.
     */
    public Trade getTrade() {
        return trade;
    }
    
    public String toString() {
        Stringifier s = new Stringifier(this);
        s.add("status", getStatus());
        s.add("currencyPair", getCurrencyPair());
        s.add("tradeId", getTradeId());
        s.add("clientReference", getClientReference());
        s.add("tradeDateTime", getTradeDateTime());
        s.add("dealerUserId", getDealerUserId());
        s.add("clientName", getClientName());
        s.add("clientId", getClientId());
        s.add("counterpartyName", getCounterpartyName());
        s.add("buySell", getBuySell());
        s.add("nearLeftAmount", getNearLeftAmount());
        s.add("nearRightAmount", getNearRightAmount());
        s.add("nearRate", getNearRate());
        s.add("nearValueDate", getNearValueDate());
        // Forward points are shown only for outrights, and the far-leg fields only for swaps; in
        // SSP mode both are left out.
        if(isOutright())
            s.add("forwardPoints", getForwardPoints());
        if(isSwap()) {
            s.add("farLeftAmount", getFarLeftAmount());
            s.add("farRightAmount", getFarRightAmount());
            s.add("farRate", getFarRate());
            s.add("farValueDate", getFarValueDate());
            s.add("swapPoints", getSwapPoints());
        }
        return s.toString();
    }
    
    public void acknowledge() {
        TradeBooker booker = (TradeBooker) Registry.getInstance().lookup("TradeBooker");
        
        if(ssp) {
            // Each SSP leg is acknowledged by its own id, in array order.
            for(int i = 0; i < sspLegs.length; i++)
                booker.acknowledgeTrade(sspLegs[i].getTradeId().toString());
        } else
            booker.acknowledgeTrade(getTradeId());
    }

    /**
     * Synchronized so that concurrent callers share one lookup. The config is keyed by this
     * result's currency pair, and it is fetched again on each call while the repository returns
     * null.
     */
    private synchronized PriceConfig getPriceConfig() {
        if(priceConfig == null) {
            RateComponentsRepository rateComponentRepository = (RateComponentsRepository) Registry
                    .getInstance().lookup("RateComponentsRepository");
            priceConfig = rateComponentRepository
                    .getPriceConfig(CcyPair.createCcyPair(getCurrencyPair()));            
        }
        return priceConfig;
    }
}
