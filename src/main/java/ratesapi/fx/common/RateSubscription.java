package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Stringifier;

import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.idgenerator.IdGenerator;

/**
 * Holds one rate subscription: its identity (pair, client, product), optional custom near and far
 * leg terms, and flags that other code sets as the subscription moves on. Getters for the object
 * fields pair, client, product, buySell, tenors, trading currency and part ids throw
 * RuntimeException while the field is unset. Their setters reject null, so once set such a field
 * cannot be cleared back to null.
 */
public class RateSubscription {

    //----- subscribe attribute -----

    private String id;
    private CcyPair ccyPair;
    private ClientPK clientPK;
    private Product product;
    private boolean custom;


    //----- custom parts -----

    private boolean spotAutopriced;
    private String spotPartSubscriptionId;
    private boolean fwdAutopriced;
    private String fwdPartSubscriptionId;
  
    //----- outright attributes -----

    private BuySell buySell;
    private Ccy tradingCurrency;
    private double amount;
    private Tenor tenor;

    private double farAmount;
    private Tenor farTenor;

    /**
     * Printed by toString only for SWAP products.
     */
    private double spotAmountForSwap;

    private long interventionTtl;
    private boolean subscribeCompleted;
    private boolean unsubscribed;
    private String waitForFirstRateSubscriptionId;

    // Convenient place to stash a per-request reference string.
    private String clientRef;

    // Convenient place to flag that this subscription has been traded.
    private boolean traded;

    private boolean ndf;
    
    /**
     * Explicit default false: a subscription counts as SSP only after setSsp(true).
     */
    private boolean ssp = false;
    private double netSpotAmountForSsp;
    private RateSubscription[] sspRateSubscriptions;
    
    private SspLeg[] breakouts;
    

    //----- Client price optional attributes -----

    private boolean clientQuote = false;
    private double clientRate;
    
    //----- interest pricing attributes ------
    private boolean interestPricing;

    //----- value dates -----
    
    private FinDate[] valueDates;
    
    //----- reintermediation -----
    private boolean forcePriceIntervention = false;
    
    
    /**
     * Returns the sspRateSubscriptions.
     * @return RateSubscription[]
     */
    public RateSubscription[] getSspRateSubscriptions() {
        return sspRateSubscriptions;
    }

    /**
     * Sets the sspRateSubscriptions.
     * @param sspRateSubscriptions The sspRateSubscriptions to set
     */
    public void setSspRateSubscriptions(RateSubscription[] sspRateSubscriptions) {
        // Stores the caller's array reference, so later changes to that array show through this
        // subscription.
        this.sspRateSubscriptions = sspRateSubscriptions;
    }

    /**
     * Gets the amount.
     * @return double
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Sets the amount.
     * @param amount The amount to set
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Gets the ccyPair.
     * @return CcyPair
     */
    public CcyPair getCcyPair() {
        if (ccyPair == null) throw new RuntimeException("ccyPair == null");
        return ccyPair;
    }

    /**
     * Sets the ccyPair.
     * @param ccyPair The ccyPair to set
     */
    public void setCcyPair(CcyPair ccyPair) {
        if (ccyPair == null) throw new RuntimeException("ccyPair == null");
        this.ccyPair = ccyPair;
    }

    /**
     * Gets the clientPK.
     * @return ClientPK
     */
    public ClientPK getClientPK() {
        if (clientPK == null) throw new RuntimeException("clientPK == null");
        return clientPK;
    }

    /**
     * Sets the clientPK.
     * @param clientPK The clientPK to set
     */
    public void setClientPK(ClientPK clientPK) {
        if (clientPK == null) throw new RuntimeException("clientPK == null");
        this.clientPK = clientPK;
    }

    /**
     * Gets the custom flag.
     * @return boolean
     */
    public boolean isCustom() {
        return custom;
    }

    /**
     * Sets the custom flag.
     * @param custom The custom flag to set
     */
    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /**
     * Gets the product.
     * @return Product
     */
    public Product getProduct() {
        if (product == null) throw new RuntimeException("product == null");
        return product;
    }

    /**
     * Sets the product.
     * @param product The product to set
     */
    public void setProduct(Product product) {
        if (product == null) throw new RuntimeException("product == null");
        this.product = product;
    }

    /**
     * Gets the buySell.
     * @return BuySell
     */
    public BuySell getBuySell() {
        if (buySell == null) throw new RuntimeException("buySell == null");
        return buySell;
    }

    /**
     * Sets the buySell.
     * @param buySell The buySell to set
     */
    public void setBuySell(BuySell buySell) {
        if (buySell == null) throw new RuntimeException("buySell == null");
        this.buySell = buySell;
    }

    /**
     * Gets the tenor.
     * @return Tenor
     */
    public Tenor getTenor() {
        if (tenor == null) throw new RuntimeException("tenor == null");
        return tenor;
    }

    /**
     * Sets the tenor.
     * @param tenor The tenor to set
     */
    public void setTenor(Tenor tenor) {
        if (tenor == null) throw new RuntimeException("tenor == null");
        this.tenor = tenor;
    }

    /**
     * Gets the farAmount.
     * @return double
     */
    public double getFarAmount() {
        return farAmount;
    }

    /**
     * Sets the farAmount.
     * @param farAmount The farAmount to set
     */
    public void setFarAmount(double farAmount) {
        this.farAmount = farAmount;
    }

    /**
     * Gets the farTenor.
     * @return Tenor
     */
    public Tenor getFarTenor() {
        if (farTenor == null) throw new RuntimeException("farTenor == null");
        return farTenor;
    }

    /**
     * Sets the farTenor.
     * @param farTenor The farTenor to set
     */
    public void setFarTenor(Tenor farTenor) {
        if (farTenor == null) throw new RuntimeException("farTenor == null");
        this.farTenor = farTenor;
    }

    /**
     * Gets the tradingCurrency.
     * @return Ccy
     */
    public Ccy getTradingCurrency() {
        if (tradingCurrency == null) throw new RuntimeException("tradingCurrency == null");
        return tradingCurrency;
    }

    /**
     * Sets the tradingCurrency.
     * @param tradingCurrency The tradingCurrency to set
     */
    public void setTradingCurrency(Ccy tradingCurrency) {
        if (tradingCurrency == null) throw new RuntimeException("tradingCurrency == null");
        this.tradingCurrency = tradingCurrency;
    }

    /**
     * Gets the id.
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id.
     * @param id The id to set
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Returns true if the fwdPrice should be autopriced.
     * @return boolean
     */
    public boolean isFwdAutopriced() {
        return fwdAutopriced;
    }

    /**
     * Sets the fwdPrice autopricing flag.
     * @param autoPriced The autopriced flag to set
     */
    public void setFwdAutopriced(boolean autoPriced) {
        this.fwdAutopriced = autoPriced;
    }

    /**
     * Returns the fwdPartSubscriptionId.
     * @return String
     */
    public String getFwdPartSubscriptionId() {
        // Throws until a forward part id is set; check isFwdPartSubscribed first.
        if (fwdPartSubscriptionId == null) throw new RuntimeException("fwdPartSubscriptionId == null");
        return fwdPartSubscriptionId;
    }

    /**
     * Sets the fwdPartSubscriptionId.
     * @param fwdPartSubscriptionId The fwdPartSubscriptionId to set
     */
    public void setFwdPartSubscriptionId(String fwdPartSubscriptionId) {
        if (fwdPartSubscriptionId == null) throw new RuntimeException("fwdPartSubscriptionId == null");
        this.fwdPartSubscriptionId = fwdPartSubscriptionId;
    }

    /**
     * Returns true if the spotPrice should be autopriced.
     * @return boolean
     */
    public boolean isSpotAutopriced() {
        return spotAutopriced;
    }

    /**
     * Sets the spotPrice autopricing flag.
     * @param autoPriced The autopriced flag to set
     */
    public void setSpotAutopriced(boolean autoPriced) {
        this.spotAutopriced = autoPriced;
    }

    /**
     * Returns the spotPartSubscriptionId.
     * @return String
     */
    public String getSpotPartSubscriptionId() {
        // Throws until a spot part id is set; check isSpotPartSubscribed first.
        if (spotPartSubscriptionId == null) throw new RuntimeException("spotPartSubscriptionId == null");
        return spotPartSubscriptionId;
    }

    /**
     * Sets the spotPartSubscriptionId.
     * @param spotPartSubscriptionId The spotPartSubscriptionId to set
     */
    public void setSpotPartSubscriptionId(String spotPartSubscriptionId) {
        if (spotPartSubscriptionId == null) throw new RuntimeException("spotPartSubscriptionId == null");
        this.spotPartSubscriptionId = spotPartSubscriptionId;
    }

    /**
     * Returns true if the product is spot.
     * @return boolean
     */
    public boolean isSpot() {
        // Reads the field directly, so with no product set this returns false instead of throwing
        // as getProduct would.
        return product == Product.SPOT;
    }

    /**
     * Returns the interventionTtl.
     * @return long
     */
    public long getInterventionTtl() {
        return interventionTtl;
    }

    /**
     * Sets the interventionTtl.
     * @param interventionTtl The interventionTtl to set
     */
    public void setInterventionTtl(long interventionTtl) {
        this.interventionTtl = interventionTtl;
    }

    /**
     * Returns true if a spot part subscription has been set up.
     * @return boolean
     */
    public boolean isSpotPartSubscribed() {
        // Use this to test for a spot part, since getSpotPartSubscriptionId throws while the id is
        // unset.
        return spotPartSubscriptionId != null;
    }
    
    /**
     * Returns true if a fwd part subscription has been set up.
     * @return boolean
     */
    public boolean isFwdPartSubscribed() {
        // Use this to test for a forward part, since getFwdPartSubscriptionId throws while the id
        // is unset.
        return fwdPartSubscriptionId != null;
    }
    

    /**
     * Gets the unsubscribed state of this rate.
     */
    public boolean isUnsubscribed() {
        return unsubscribed;
    }
    

    /**
     * Set the unsubscribed state of this rate.
     */
    public void setUnsubscribed(boolean u) {
        this.unsubscribed = u;
    }

    public double getSpotAmountForSwap() {
        return spotAmountForSwap;
    }

    public boolean isSubscribeCompleted() {
        return subscribeCompleted;
    }

    public void setSubscribeCompleted(boolean subscribeCompleted) {
        this.subscribeCompleted = subscribeCompleted;
    }    
    
    public void setSpotAmountForSwap(double spotAmountForSwap) {
        this.spotAmountForSwap = spotAmountForSwap;
    }

    public String getWaitForFirstRateSubscriptionId() {
        return waitForFirstRateSubscriptionId;
    }

    public void setWaitForFirstRateSubscriptionId(final String id) {
        this.waitForFirstRateSubscriptionId = id;
    }

    public String getClientRef() {
        return clientRef;
    }
    
    public void setClientRef(String s) {
        clientRef = s;
    }

    /**
     * Returns whether this rate is traded.
     */
    public boolean isTraded() {
        return traded;
    }
    
    /**
     * Sets whether this rate is traded.
     */
    public void setTraded(final boolean traded) {
        this.traded = traded;
    }

    public boolean isNdf() {
        return ndf;
    }

    public void setNdf(boolean ndf) {
        this.ndf = ndf;
    }

    /**
     * Sets the forcePriceIntervention flag.
     */
    public void setForcePriceIntervention(boolean b) {
        forcePriceIntervention = b;
    }

    /**
     * Returns true if the forcePriceIntervention flag is set.
     * @see setForcePriceIntervention
     */
    public boolean isForcePriceIntervention() {
        return forcePriceIntervention;
    }

    public static RateSubscription createRateSubscription(String ccyPairCode, String clientId, Product product) {
        // The string overload builds the ClientPK from the given client id and the node id of the
        // registered UserAuthenticator.
        final UserAuthenticator uath = (UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator");
        return createRateSubscription(CcyPair.createCcyPair(ccyPairCode), ClientPK.valueOf(clientId, uath.getNodeId()), product);
    }
    
    /**
     * Like the three-argument factory but also stores valueDates. Null leaves value dates unset,
     * and toString then omits them.
     */
    public static RateSubscription createRateSubscription(CcyPair ccyPair, ClientPK clientPK, Product product, FinDate[] valueDates) {
        IdGenerator idGenerator = (IdGenerator)Registry.getInstance().lookup("IdGenerator");
        RateSubscription rs = new RateSubscription();
        rs.setCcyPair(ccyPair);
        rs.setClientPK(clientPK);
        rs.setProduct(product);
        rs.setCustom(false);
        // The setters above must run first, because the id is built through the getters, which
        // throw on any unset field. The id reads as pair, "-", client id, "-", product, "-", then
        // a value from the registered IdGenerator.
        rs.setId(new StringBuffer().append(rs.getCcyPair()).append("-").append(rs.getClientPK().getClientId()).append("-").append(rs.getProduct()).append("-").append(idGenerator.generateId()).toString());
        rs.setValueDates(valueDates);
        return rs;
    }

    public static RateSubscription createRateSubscription(CcyPair ccyPair, ClientPK clientPK, Product product) {
        IdGenerator idGenerator = (IdGenerator)Registry.getInstance().lookup("IdGenerator");
        RateSubscription rs = new RateSubscription();
        rs.setCcyPair(ccyPair);
        rs.setClientPK(clientPK);
        rs.setProduct(product);
        rs.setCustom(false);
        // Same ordering rule as the four-argument factory: set pair, client and product before
        // building the id from them.
        rs.setId(new StringBuffer().append(rs.getCcyPair()).append("-").append(rs.getClientPK().getClientId()).append("-").append(rs.getProduct()).append("-").append(idGenerator.generateId()).toString());
        return rs;
    }
    
    public static RateSubscription createCustomSpotRateSubscription( final String ccy, 
                                                                     final String buySell, 
                                                                     final String tradingCcy, 
                                                                     final String tenor, 
                                                                     final double amount, 
                                                                     final String clientId ) {
        // Starts from a non-custom subscription; custom is switched on only after the leg terms
        // are set.
        final RateSubscription rs = createRateSubscription(ccy, clientId, Product.SPOT );
        rs.setBuySell(BuySell.valueOf(buySell));
        rs.setTradingCurrency(Ccy.createCcy(tradingCcy));
        rs.setTenor(Tenor.valueOf(tenor));
        rs.setAmount(amount);
        rs.setCustom(true);
        return rs;        
    }

    public static RateSubscription createCustomOutrightRateSubscription( final String ccy, 
                                                                         final String buySell, 
                                                                         final String tradingCcy, 
                                                                         final String tenorStg, 
                                                                         final double amount, 
                                                                         final String clientId ) {
        final RateSubscription rs = createRateSubscription(ccy, clientId, Product.OUTRIGHT );
        rs.setBuySell(BuySell.valueOf(buySell));
        rs.setTradingCurrency(Ccy.createCcy(tradingCcy));
        rs.setAmount(amount);
        rs.setTenor(Tenor.valueOf(tenorStg));
        rs.setCustom(true);
        return rs;        
    }

    public static RateSubscription createCustomSwapRateSubscription( final String ccy, 
			    		                                             final String buySell, 
			    		                                             final String tradingCcy, 
			    		                                             final String nearTenor, 
			    		                                             final double nearAmount, 
			    		                                             final String farTenor, 
			    		                                             final double farAmount, 
						                                             final String clientId ) {
        // For a swap the near leg lives in amount and tenor, and the far leg in farAmount and
        // farTenor.
        final RateSubscription rs = createRateSubscription(ccy, clientId, Product.SWAP );
        rs.setBuySell(BuySell.valueOf(buySell));
        rs.setTradingCurrency(Ccy.createCcy(tradingCcy));
        rs.setAmount(nearAmount);
        rs.setTenor(Tenor.valueOf(nearTenor));
        rs.setFarAmount(farAmount);
        rs.setFarTenor(Tenor.valueOf(farTenor));
        rs.setCustom(true);
       return rs;
    }

    /**
     * Builds a swap from spot to the given tenor at a client-supplied rate. The near tenor is
     * always SPOT and the far amount always equals the near amount. clientQuote is set, so
     * toString prints the rate.
     */
    public static RateSubscription createCustomSpotRollSubscription( final String ccy, 
                                                                     final String buySell,
                                                                     final String tradingCcy,
                                                                     final double rate,
                                                                     final String tenor, 
                                                                     final double amount,
                                                                     final String clientId ) {
        final RateSubscription rs = createRateSubscription(ccy, clientId, Product.SWAP );
        rs.setBuySell(BuySell.valueOf(buySell));
        rs.setTradingCurrency(Ccy.createCcy(tradingCcy));
        rs.setAmount(amount);
        rs.setTenor(Tenor.SPOT);
        rs.setFarAmount(amount);
        rs.setFarTenor(Tenor.valueOf(tenor));
        rs.setClientRate(rate);
        rs.setClientQuote(true);
        rs.setCustom(true);
        return rs;
    }
        
    /**
     * Returns the netSpotAmountForSsp
     * @return double
     */
    public double getNetSpotAmountForSsp() {
        return netSpotAmountForSsp;
    }

    /**
     * Sets the netSpotAmountForSsp.
     * @param netSpotAmountForSsp The netSpotAmountForSsp to set
     */
    public void setNetSpotAmountForSsp(double netSpotAmountForSsp) {
        this.netSpotAmountForSsp = netSpotAmountForSsp;
    }

    /**
     * Returns true if this subscription is for a SSP.
     * @return boolean
     */
    public boolean isSsp() {
        return ssp;
    }

    /**
     * Sets the ssp flag.
     * @param ssp flag
     */
    public void setSsp(boolean ssp) {
        this.ssp = ssp;
    }

	/**
     * Returns the breakouts.
     * @return SspLeg[]
     */
    public SspLeg[] getBreakouts() {
        return breakouts;
    }

    /**
     * Sets the breakouts.
     * @param breakouts The breakouts to set
     */
    public void setBreakouts(SspLeg[] breakouts) {
        // Stores the caller's array reference, so later changes to that array show through this
        // subscription.
        this.breakouts = breakouts;
    }
    
    /**
     * Returns true if this rate subscription is for a client rate.
     * @return boolean
     */
    public boolean isClientQuote() {
        return clientQuote;
    }

    /**
     * Sets the clientQuote flag.
     * @param clientQuote The clientQuote to set
     */
    public void setClientQuote(boolean clientQuote) {
        this.clientQuote = clientQuote;
    }

    /**
     * Gets the clientRate.
     * @return double
     */
    public double getClientRate() {
        return clientRate;
    }

    /**
     * Sets the clientRate.
     * @param clientRate The clientRate to set
     */
    public void setClientRate(double clientRate) {
        this.clientRate = clientRate;
    }

    /** {@inheritDoc}*/
    public String toString() {
        // Reads fields directly rather than through the throwing getters, so unset fields print as
        // they are. clientPK is the exception and must be set.
        final Stringifier s = new Stringifier(this);
        s.add("id", id);
        s.add("ccyPair", ccyPair);
        s.add("clientId", clientPK.getClientId());
        s.add("product", product);
        s.add("isCustom", custom);
        s.add("buySell", buySell);
        s.add("tradingCurrency", tradingCurrency);
        s.add("amount", amount);
        s.add("tenor", tenor);
        s.add("farAmount", farAmount);
        s.add("farTenor", farTenor);
        // spotAmountForSwap is printed only for SWAP products.
        if ( product == Product.SWAP ) {
            s.add("spotAmountForSwap", spotAmountForSwap);
        }
        // Part subscription state and lifecycle flags are printed only for custom subscriptions.
        if ( isCustom() ) {
            s.add("spotAutopriced", spotAutopriced);
            s.add("spotPartSubscriptionId", spotPartSubscriptionId);
            s.add("fwdAutopriced", fwdAutopriced);
            s.add("fwdPartSubscriptionId", fwdPartSubscriptionId);
            s.add("interventionTtl", interventionTtl);
            s.add("unsubscribed", unsubscribed);
            s.add("waitForFirstRateSubscriptionId", waitForFirstRateSubscriptionId);
        }
        // clientRate is printed only when clientQuote is set, as in the spot roll factory.
        if ( isClientQuote() ) {
            s.add("clientRate", clientRate);
        }
        // valueDates is printed only when it was set.
        if ( valueDates != null ) {
            s.add("valueDates", valueDates);
        }
        return s.toString();
    }

    public boolean isInterestPricing() {
        return interestPricing;
    }

    public void setInterestPricing(boolean interestPricing) {
        this.interestPricing = interestPricing;
    }
    
    public FinDate[] getValueDates() {
        return valueDates;
    }

    public void setValueDates(FinDate[] valueDates) {
        // Stores the caller's array reference; null means no value dates.
        this.valueDates = valueDates;
    }    
}
