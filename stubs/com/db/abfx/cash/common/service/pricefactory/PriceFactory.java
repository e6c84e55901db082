/*
 * Stand-in for the platform's price factory: builds unpriced laddered prices (legs with amounts,
 * the pair's precision from its price config, the client's liquidity, the current rate components
 * and, for forwards, the pair's forward quote set) and marks a price invalid when it cannot be
 * priced.
 */
package com.db.abfx.cash.common.service.pricefactory;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.FwdComponentsRepository;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityCalculator;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.system.Registry;

public class PriceFactory {

    public Price createLadderedSpotPrice(CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double amount) {
        return create(Product.SPOT, ccyPair, clientPK, amountCcy, amount, null, null);
    }

    public Price createLadderedOutrightPrice(CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double amount) {
        return create(Product.OUTRIGHT, ccyPair, clientPK, amountCcy, amount, leg(amount), null);
    }

    /** The spot leg carries the spot risk of the swap: the difference of the leg amounts. */
    public Price createLadderedSwapPrice(CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double nearAmount, double farAmount) {
        return create(Product.SWAP, ccyPair, clientPK, amountCcy, Math.abs(farAmount - nearAmount), leg(nearAmount), leg(farAmount));
    }

    /**
     * Invalidates (never revalidates) a price without valid rate components, while pricing is
     * suspended, without live forward points for a forward product, or with a negative amount.
     */
    public void validatePrice(Price price) {
        if (!price.isValid()) {
            return;
        }
        RateComponentsRepository repository = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
        PriceLeg[] legs = {price.getSpotLeg(), price.getOutrightLeg(), price.getNearSwapLeg(), price.getFarSwapLeg()};
        if (price.getRateComponents() == null || !price.getRateComponents().isValid()) {
            price.setInvalid("No valid spot rate for " + price.getCcyPair());
        } else if (repository.isPricingSuspended()) {
            price.setInvalid("Pricing suspended");
        } else if (price.getProduct() != Product.SPOT && (price.getQuoteSet() == null || price.getQuoteSet().isCancellation())) {
            price.setInvalid("No forward points for " + price.getCcyPair());
        }
        for (int i = 0; i < legs.length; i++) {
            if (legs[i] != null && !(legs[i].getAmount() >= 0)) {
                price.setInvalid("Invalid amount " + legs[i].getAmount());
            }
        }
    }

    private static PriceLeg leg(double amount) {
        PriceLeg leg = new PriceLeg();
        leg.setAmount(amount);
        return leg;
    }

    /** near is the outright leg, or the near swap leg when far is given. */
    private Price create(Product product, CcyPair ccyPair, ClientPK clientPK, Ccy amountCcy, double spotAmount,
            PriceLeg near, PriceLeg far) {
        Registry registry = Registry.getInstance();
        Price price = new Price();
        price.setProduct(product);
        price.setCcyPair(ccyPair);
        price.setClientPK(clientPK);
        price.setAmountCcy(amountCcy);
        price.setSpotLeg(leg(spotAmount));
        if (far == null) {
            price.setOutrightLeg(near);
        } else {
            price.setNearSwapLeg(near);
            price.setFarSwapLeg(far);
        }
        price.setRateComponents(((RateComponentsRepository) registry.lookup("RateComponentsRepository")).getCurrentRateComponents(ccyPair));
        PriceConfig config = price.getRateComponents().getPriceConfig();
        if (config != null) {
            price.setTraderSpotDecimals(config.getSpotDecimals());
            price.setSpotTicksize(config.getSpotTicksize());
            price.setReflexSpotRounding(config.getSpotRounding() / 100);
            price.setFwdTickSize(config.getFwdTicksize());
            price.setFwdPointsDecimals(config.getFwdDecimals());
        }
        price.setSpotLiquidity(((SpotLiquidityCalculator) registry.lookup("SpotLiquidityCalculator")).getLiquidity(clientPK, ccyPair));
        if (product != Product.SPOT) {
            price.setFwdLiquidity(((FwdLiquidityCalculator) registry.lookup("FwdLiquidityCalculator")).getLiquidity(clientPK, ccyPair));
            price.setQuoteSet(((FwdComponentsRepository) registry.lookup("FwdComponentsRepository")).getQuoteSet(ccyPair));
        }
        return price;
    }
}
