/*
 * Prices a multi-leg SSP request by holding one PriceQuotes per rate subscription, keyed by
 * subscription id. The map holds the net spot subscription plus each forward subscription, with
 * forwards paired to forward prices by array position. The net spot subscription's
 * getSspRateSubscriptions list sets the leg order. Quote methods look each leg up in the map and
 * price spot legs with the net spot subscription's direction, tenor, currency and amount. The
 * ordered methods take non-spot legs from the forward array in sequence, so that array must follow
 * the order of non-spot legs in the list. Precision and tick queries delegate to the net spot
 * entry.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Price;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;

import java.util.HashMap;
import java.util.Map;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.currencydatarepository.CurrencyDataRepository;
import ratesapi.fx.common.services.idgenerator.IdGenerator;

public class SspQuotes implements Quotes {

    /**
     * Source of the leg list, currency pair, client and the parameters used to price every spot
     * leg; its map entry also serves all precision and tick queries.
     */
    private RateSubscription netSpotRateSubscription;

    /**
     * Read by position in the ordered methods: the j-th non-spot leg of the SSP list uses element
     * j, whatever that leg's own id is.
     */
    private RateSubscription[] fwdRateSubscription;

    private final static Log log = LogFactory.getLog(SspQuotes.class);

    private String id;

    /**
     * Maps subscription id to PriceQuotes. A forward subscription that shares an id with the net
     * spot or with another forward replaces the earlier entry, because the puts run in order.
     */
    private Map quotesBySubscriptionId = new HashMap();

    public SspQuotes(RateSubscription netSpotRateSubscription, Price netSpotPrice, RateSubscription[] rateSubscription,
            Price[] fwdPrice) {
        super();

        // Forward subscriptions and prices are paired by index, so unequal lengths are rejected
        // before anything is stored.
        if (rateSubscription.length != fwdPrice.length)
            throw new IllegalArgumentException("Number of Fwd rate subscriptions " + rateSubscription.length + " is not equal to nuber of Fwd prices " + fwdPrice.length);

        this.netSpotRateSubscription = netSpotRateSubscription;
        this.fwdRateSubscription = rateSubscription;

        quotesBySubscriptionId.put(netSpotRateSubscription.getId(), new PriceQuotes(netSpotRateSubscription, netSpotPrice));

        for (int i = 0; i < rateSubscription.length; i++) {
            RateSubscription fwdRateSub = rateSubscription[i];
            quotesBySubscriptionId.put(fwdRateSub.getId(), new PriceQuotes(fwdRateSub, fwdPrice[i]));
        }

        // The id joins the literal prefix, the currency pair object's string form, the client id
        // and a value from the registered IdGenerator. Two instances for the same pair and client
        // therefore differ only by the generated part.
        IdGenerator gen = (IdGenerator) Registry.getInstance().lookup("IdGenerator");
        this.id = "Quotes" + netSpotRateSubscription.getCcyPair() + netSpotRateSubscription.getClientPK().getClientId() + gen.generateId();

    }

    public String getCurrencyPair() {
        return netSpotRateSubscription.getCcyPair().getCode();
    }

    public double getMaxTradable(String buySell, String tenor, String currency) {

        // Only the net spot entry is consulted, whatever tenor is passed; a missing entry yields
        // 0.0 instead of an exception.
        Quotes quotes = (Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId());
        if (quotes == null)
            return 0.0;
        return quotes.getMaxTradable(buySell, tenor, currency);
    }

    public Quote getQuote(String buySell, String tenor, String tradingCurrency, double amount) throws FxApiException {
        throw new UnsupportedOperationException("Not implemented for SSP");
    }

    public Quote getNetSpotQuote() throws FxApiException {

        Quotes quotes = (Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId());
        // Tenor is fixed to the literal SPOT here, while the SSP methods pass the net spot
        // subscription's own tenor mnemonic.
        return quotes.getQuote(netSpotRateSubscription.getBuySell().getName(), "SPOT", netSpotRateSubscription.getTradingCurrency().getCode(), netSpotRateSubscription
                .getAmount());

    }

    public Quote[] getSspQuote() throws FxApiException {

        RateSubscription[] rs = netSpotRateSubscription.getSspRateSubscriptions();
        Quote[] quotes = new Quote[rs.length];

        for (int i = 0; i < rs.length; i++) {
            // Each leg is found by its own subscription id. A leg absent from the map aborts the
            // whole call, so no partly filled array is returned.
            Quotes sQuotes = (Quotes) quotesBySubscriptionId.get(rs[i].getId());

            if (sQuotes == null) {
                // The four values become the message arguments for the fxapi.quoteUnavailable key,
                // in the order direction, trading currency, tenor, amount.
                String[] params = { rs[i].getBuySell().getName(), rs[i].getTradingCurrency().getCode(), rs[i].getTenor().getMnemonic(),
                        String.valueOf(rs[i].getAmount()) };
                String errMsg = "Quote isn't available for " + params[0] + ", tradingCurrency=" + params[1] + ", tenor=" + params[2] + ", amount=" + params[3];
                throw new FxApiException(errMsg, "fxapi.quoteUnavailable", params);
            }
            // Spot legs share the net spot price request: its direction, tenor, currency and
            // amount replace the leg's own. Every spot leg in the list therefore returns a quote
            // for the same parameters.
            if (rs[i].isSpot()) {
                quotes[i] = sQuotes.getQuote(netSpotRateSubscription.getBuySell().getName(), netSpotRateSubscription.getTenor().getMnemonic(),
                        netSpotRateSubscription.getTradingCurrency().getCode(), netSpotRateSubscription.getAmount());
            } else {
                quotes[i] = sQuotes.getQuote(rs[i].getBuySell().getName(), rs[i].getTenor().getMnemonic(), rs[i].getTradingCurrency().getCode(), rs[i].getAmount());
            }
        }
        return quotes;
    }

    public Quote getSspQuoteByIndex(MarketSide side, int iOutIndex) throws FxApiException {

        RateSubscription[] rs = netSpotRateSubscription.getSspRateSubscriptions();
        // The index is not range-checked; a value outside the leg list throws
        // ArrayIndexOutOfBoundsException before the map lookup.
        Quotes quotes = (Quotes) quotesBySubscriptionId.get(rs[iOutIndex].getId());

        if (quotes == null) {
            String[] params = { rs[iOutIndex].getBuySell().getName(), rs[iOutIndex].getTradingCurrency().getCode(), rs[iOutIndex].getTenor().getMnemonic(),
                    String.valueOf(rs[iOutIndex].getAmount()) };
            String errMsg = "Quote isn't available for " + params[0] + ", tradingCurrency=" + params[1] + ", tenor=" + params[2] + ", amount=" + params[3]
                    + ", quote Id = " + rs[iOutIndex].getId();
            throw new FxApiException(errMsg, "fxapi.quoteUnavailable", params);
        }

        if (rs[iOutIndex].isSpot()) {
            // The caller's market side is turned into a buy or sell name relative to the net spot
            // trading currency and pair. Only the side comes from the caller; tenor, currency and
            // amount come from the net spot subscription.
            String direction = BuySell.valueOf(side, netSpotRateSubscription.getTradingCurrency(), netSpotRateSubscription.getCcyPair()).getName();
            return quotes.getQuote(direction, netSpotRateSubscription.getTenor().getMnemonic(),
                    netSpotRateSubscription.getTradingCurrency().getCode(), netSpotRateSubscription.getAmount());
        } else {
            // For a forward leg the conversion uses that leg's own trading currency and pair.
            return quotes.getQuote(BuySell.valueOf(side, rs[iOutIndex].getTradingCurrency(), rs[iOutIndex].getCcyPair()).getName(),
                    rs[iOutIndex].getTenor().getMnemonic(), rs[iOutIndex].getTradingCurrency().getCode(), rs[iOutIndex].getAmount());
        }
    }

    public MarketSide getMarketSideByIndex(int iOutIndex) {

        RateSubscription[] rs = netSpotRateSubscription.getSspRateSubscriptions();
        // This reverses the conversion in getSspQuoteByIndex: the leg's stored direction becomes a
        // market side relative to its own trading currency and pair.
        return rs[iOutIndex].getBuySell().getMarketSide(rs[iOutIndex].getTradingCurrency(), rs[iOutIndex].getCcyPair());
    }

    public Quote[] getOrderedSspQuote() throws FxApiException {

        RateSubscription[] rs = netSpotRateSubscription.getSspRateSubscriptions();
        Quote[] quotes = new Quote[rs.length];
        // forward legs are taken in order from fwdRateSubscription
        int j = 0;
        // Example: a leg list SPOT, FWD, FWD fills quotes[0] from the SSP spot leg's map entry,
        // quotes[1] from fwdRateSubscription[0] and quotes[2] from fwdRateSubscription[1]. More
        // non-spot legs than forward subscriptions throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rs.length; i++) {
            if (rs[i].isSpot()) {
                Quotes sQuotes = (Quotes) quotesBySubscriptionId.get(rs[i].getId());
                if (sQuotes == null) {
                    String[] params = { rs[i].getBuySell().getName(), rs[i].getTradingCurrency().getCode(), rs[i].getTenor().getMnemonic(), String.valueOf(rs[i].getAmount()) };
                    String errMsg = "Quote isn't available for " + params[0] + ", tradingCurrency=" + params[1] + ", tenor=" + params[2] + ", amount=" + params[3];
                    throw new FxApiException(errMsg, "fxapi.quoteUnavailable", params);
                }
                quotes[i] = sQuotes.getQuote(netSpotRateSubscription.getBuySell().getName(), netSpotRateSubscription.getTenor().getMnemonic(),
                        netSpotRateSubscription.getTradingCurrency().getCode(), netSpotRateSubscription.getAmount());
            } else {
                // The non-spot leg's own id is not used here; the lookup, the error text and the
                // pricing parameters all come from the forward subscription at position j.
                Quotes sFwdQuotes = (Quotes) quotesBySubscriptionId.get(fwdRateSubscription[j].getId());
                if (sFwdQuotes == null) {
                    String[] params = { fwdRateSubscription[j].getBuySell().getName(), fwdRateSubscription[j].getTradingCurrency().getCode(),
                            fwdRateSubscription[j].getTenor().getMnemonic(), String.valueOf(fwdRateSubscription[j].getAmount()) };
                    String errMsg = "Quote isn't available for " + params[0] + ", tradingCurrency=" + params[1] + ", tenor=" + params[2] + ", amount=" + params[3];
                    throw new FxApiException(errMsg, "fxapi.quoteUnavailable", params);
                }

                quotes[i] = sFwdQuotes.getQuote(fwdRateSubscription[j].getBuySell().getName(), fwdRateSubscription[j].getTenor().getMnemonic(), fwdRateSubscription[j]
                        .getTradingCurrency().getCode(), fwdRateSubscription[j].getAmount());

                // j advances only on non-spot legs, so spot legs do not consume forward
                // subscriptions.
                j++;
            }
        }

        return quotes;
    }

    public SspLeg[] getOrderedFilledSspLegs() throws FxApiException {

        RateSubscription[] rs = netSpotRateSubscription.getSspRateSubscriptions();
        SspLeg[] legs = new SspLeg[rs.length];
        int j = 0;
        for (int i = 0; i < rs.length; i++) {
            if (rs[i].isSpot()) {
                // The leg description is copied from the SSP spot leg, but its quote below is
                // requested with the net spot parameters, so description and priced parameters
                // need not match.
                legs[i] = new SspLeg(rs[i].getBuySell().getName(), rs[i].getTenor().getMnemonic(), rs[i].getAmount(), rs[i].getTradingCurrency().getCode());
                legs[i].setClientPK(rs[i].getClientPK());

                Quotes sQuotes = (Quotes) quotesBySubscriptionId.get(rs[i].getId());
                if (sQuotes == null) {
                    String[] params = { rs[i].getBuySell().getName(), rs[i].getTradingCurrency().getCode(), rs[i].getTenor().getMnemonic(), String.valueOf(rs[i].getAmount()) };
                    String errMsg = "Quote isn't available for " + params[0] + ", tradingCurrency=" + params[1] + ", tenor=" + params[2] + ", amount=" + params[3];
                    throw new FxApiException(errMsg, "fxapi.quoteUnavailable", params);
                }

                // The cast requires the spot entry to return a PriceQuote; any other Quote type
                // raises ClassCastException.
                PriceQuote quote = (PriceQuote) sQuotes.getQuote(netSpotRateSubscription.getBuySell().getName(), netSpotRateSubscription.getTenor().getMnemonic(),
                        netSpotRateSubscription.getTradingCurrency().getCode(), netSpotRateSubscription.getAmount());
                legs[i].setBreakouts(rs[i].getBreakouts());
                legs[i].setQuote(quote);
            } else {
                // As in getOrderedSspQuote, forward legs take their description, client, breakouts
                // and quote from fwdRateSubscription[j] rather than from the SSP leg at position
                // i.
                legs[i] = new SspLeg(fwdRateSubscription[j].getBuySell().getName(), fwdRateSubscription[j].getTenor().getMnemonic(), fwdRateSubscription[j].getAmount(),
                        fwdRateSubscription[j].getTradingCurrency().getCode());
                legs[i].setClientPK(fwdRateSubscription[j].getClientPK());

                Quotes sSubWrappedQuote = (Quotes) quotesBySubscriptionId.get(fwdRateSubscription[j].getId());
                if (sSubWrappedQuote == null) {
                    String[] params = { fwdRateSubscription[j].getBuySell().getName(), fwdRateSubscription[j].getTradingCurrency().getCode(),
                            fwdRateSubscription[j].getTenor().getMnemonic(), String.valueOf(fwdRateSubscription[j].getAmount()) };
                    String errMsg = "Quote isn't available for " + params[0] + ", tradingCurrency=" + params[1] + ", tenor=" + params[2] + ", amount=" + params[3];
                    throw new FxApiException(errMsg, "fxapi.quoteUnavailable", params);
                }

                legs[i].setBreakouts(fwdRateSubscription[j].getBreakouts());
                legs[i].setQuote(sSubWrappedQuote.getQuote(fwdRateSubscription[j].getBuySell().getName(), fwdRateSubscription[j].getTenor().getMnemonic(),
                        fwdRateSubscription[j].getTradingCurrency().getCode(), fwdRateSubscription[j].getAmount()));
                j++;
            }
        }
        return legs;
    }

    public Quote getClientQuote(String buySell, String tenor, String tradingCurrency, double amount, double rate) throws FxApiException {
        throw new UnsupportedOperationException("Not implemented for SSP");
    }

    public Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String tradingCurrency, double nearAmount, double farAmount) throws FxApiException {
        throw new UnsupportedOperationException("Not implemented for SSP");
    }

    public String getSubscriptionId() {
        return netSpotRateSubscription.getId();
    }

    public String getId() {
        return id;
    }

    private static int currencyDecimals(String ccy) {
        // The repository is looked up in the registry on every call; nothing is cached.
        CurrencyDataRepository cdr = (CurrencyDataRepository) Registry.getInstance().lookup("CurrencyDataRepository");
        return cdr.getCurrencyDecimals(Ccy.createCcy(ccy));
    }

    public int getCurrencyDecimals(String ccy) {
        return SspQuotes.currencyDecimals(ccy);
    }

    public double getNetSpotAmount() {
        return netSpotRateSubscription.getAmount();
    }

    public int getForwardPointsDecimals() {
        // This and the following precision and tick getters read only the net spot entry; forward
        // entries are never consulted.
        return ((Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId())).getForwardPointsDecimals();
    }

    public int getForwardPointsTickSize() {
        return ((Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId())).getForwardPointsTickSize();
    }

    public int getOutrightPriceDecimals() {
        return ((Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId())).getOutrightPriceDecimals();
    }

    public int getSpotPriceDecimals() {
        return ((Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId())).getSpotPriceDecimals();
    }

    public int getSpotTickSize() {
        return ((Quotes) quotesBySubscriptionId.get(netSpotRateSubscription.getId())).getSpotTickSize();
    }

    public double getOutrightPriceRounding() {
        throw new UnsupportedOperationException("Not implemented for SSP");
    }

    public double getSpotPriceRounding() {
        throw new UnsupportedOperationException("Not implemented for SSP");
    }

    public Quote[] getPriceRungs(String buySell, String tenor, String tradingCurrency) throws FxApiException {
        // Unlike the other unsupported operations, this throws the checked FxApiException with the
        // server.priceRungsNotSupported key rather than an unchecked exception.
        throw new FxApiException("The method is not supported for this product type", "server.priceRungsNotSupported", new String[0]);
    }

    public PriceQuotes[] getPriceQuotes() {
        // The result has one element per distinct subscription id, in HashMap iteration order,
        // which does not follow the leg order.
        return (PriceQuotes[]) quotesBySubscriptionId.values().toArray(new PriceQuotes[quotesBySubscriptionId.size()]);
    }

    public String toString() {
        Stringifier stringifier = new Stringifier(this);
        stringifier.add("id", id);
        stringifier.add("subscriptionId", getSubscriptionId());
        stringifier.add("spotPriceDecimals", getSpotPriceDecimals());
        stringifier.add("spotTicksize", getSpotTickSize());
        stringifier.add("fwdPointsDecimals", getForwardPointsDecimals());
        stringifier.add("fwdPointsTickSize", getForwardPointsTickSize());
        stringifier.add("outrightPriceDecimals", getOutrightPriceDecimals());
        return stringifier.toString();
    }

}
