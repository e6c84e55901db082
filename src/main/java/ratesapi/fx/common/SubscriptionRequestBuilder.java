package ratesapi.fx.common;

import com.db.tradingplus.common.domain.BuySell;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * This builder knows how to construct instances of SubscriptionRequest.  However, it does not safe guard
 * you in any meaningful way, e.g. by having explicit states.
 */
public class SubscriptionRequestBuilder {
	/**
	 * Amounts are written into ids with no decimals, so 1250000.4 becomes "1250000" and reading
	 * the id back yields 1250000.0.
	 */
	private final DecimalFormat LIMIT_FORMAT = new DecimalFormat("0");		
	
    /**
     * A request with an empty currency counts as RFDS. Amounts are then neither checked nor
     * written into the id.
     */
    private static class SubscriptionRequestImpl implements SubscriptionRequest {
		private boolean swap;
		private String currencyPair;
		private BuySell buySell = BuySell.BUY_AND_SELL;
		private Tenor nearTenor = Tenor.UNSPECIFIED;
		private Tenor farTenor = Tenor.UNSPECIFIED;
		private String currency = "";
		private double nearAmount = Double.NaN;
		private double farAmount = Double.NaN;
		private String clientId = null;	
		private String id = null;	
		private boolean supportingRfs = false;
		
    	public String getId() {
    		return id;
    	}
    	
		public String getCurrencyPair() {
			return currencyPair;
		}

		public BuySell getBuySell() {
			return buySell;
		}

		public Tenor getNearTenor() {
			return nearTenor;
		}

		public Tenor getFarTenor() {
			return farTenor;
		}

		public String getCurrency() {
			return currency;
		}

		public double getNearAmount() {
			return nearAmount;
		}

		public double getFarAmount() {
			return farAmount;
		}

		public boolean isSpot() {
			return !isSwap() && nearTenor.isSpot();
		}

		public boolean isOutright() {
			return !isSpot() && !isSwap();
		}

		public boolean isSwap() {
			return swap;
		}

		public boolean isRfds() {
			return currency.length()==0;
		}
		
		public boolean isSupportingRfs() {
			return supportingRfs;
		}
				
		public String getClientId() {
			return clientId;
		}
		
		/**
		 * This method checks some of the invariants mentioned in the specification of
		 * SubscriptionRequest.<br>
		 * An <code>IllegalStateException</code> is thrown, if any invariant is violated.
		 * If this method returns normally, we can be sure, that the subscription request
		 * is sound.
		 */
    	private void validate() {
    		// Client id must be specified
    		if(clientId==null) throw new IllegalStateException();
    		
    		// If far tenor is specified, then near tenor must be specified
    		if(nearTenor==Tenor.UNSPECIFIED && farTenor!=Tenor.UNSPECIFIED) throw new IllegalStateException();
    		
    		// Currency pair must have 6 letters
    		if(currencyPair==null || currencyPair.length()!=6) throw new IllegalStateException();
    		
    		// Currency must be empty or have 3 letters
    		if(!(currency.length()==0 || currency.length()==3)) throw new IllegalStateException();
    		
    		// Amount rules apply only when a currency is given. RFDS requests may leave both
    		// amounts as NaN.
    		if(currency.length()==3) {
    			// Currency must be part of currency pair
        		if(!currencyPair.startsWith(currency) && !currencyPair.endsWith(currency)) throw new IllegalStateException();
        		
        		// If we have RFS, then near amount must be specified
        		if(Double.isNaN(nearAmount)) throw new IllegalStateException();
        		
        		// If we have a far tenor, then far amount must be specified
        		if(farTenor!=Tenor.UNSPECIFIED && Double.isNaN(farAmount)) throw new IllegalStateException();
    		}
    	}
	}
	
	private static final String SEPARATOR = ":";
    /**
     * The builder fills one mutable request at a time. getRequest hands it out and replaces it.
     */
    private SubscriptionRequestImpl request = new SubscriptionRequestImpl();   
	
	public SubscriptionRequestBuilder setSwap() {
		request.swap = true;
		return this;
	}
    
	public SubscriptionRequestBuilder setCurrencyPair(String currencyPair) {
		request.currencyPair = currencyPair;
		return this;
	}
	
	public SubscriptionRequestBuilder setBuySell(String buySell) {
		request.buySell = BuySell.valueOf(buySell);
		return this;
	}
	
	public SubscriptionRequestBuilder setNearTenor(String nearTenor) {
		if(nearTenor==null) throw new NullPointerException();
		// An empty string leaves the tenor as it was, by default UNSPECIFIED. An unknown non-date
		// mnemonic throws IllegalArgumentException.
		if(nearTenor.length()>0) request.nearTenor = Tenor.valueOf(nearTenor);
		return this;
	}
	
	public SubscriptionRequestBuilder setFarTenor(String farTenor) {
		if(farTenor == null) throw new NullPointerException();
		if(farTenor.length()>0) request.farTenor = Tenor.valueOf(farTenor);
		return this;
	}
	
	public SubscriptionRequestBuilder setCurrency(String currency) {
		if(currency == null) throw new NullPointerException();
		request.currency = currency;
		return this;
	}
	
	public SubscriptionRequestBuilder setClientId(String clientId) {
		if(clientId == null) throw new NullPointerException();
		request.clientId = clientId;
		return this;
	}
	
	public SubscriptionRequestBuilder setNearAmount(double nearAmount) {
		request.nearAmount = nearAmount;
		return this;
	}
	
	public SubscriptionRequestBuilder setFarAmount(double farAmount) {
		request.farAmount = farAmount;
		return this;
	}
	
	public SubscriptionRequestBuilder setSupportingRfs(boolean supportingRfs) {
		request.supportingRfs = supportingRfs;
		return this;
	}
	
	/**
	 * Fills the request from an id of the form built by {@link #getRequest()}.
	 */
	public SubscriptionRequestBuilder setId(String id) {
		// Tokens are read in the order getRequest writes them. Only a leading "D" marks RFDS. The
		// trailing timestamp is never parsed, and too few tokens throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(id,SEPARATOR);
		boolean rfds = st.nextToken().equals("D");
		setCurrencyPair(st.nextToken());
		setBuySell(st.nextToken());
		setNearTenor(st.nextToken());
		// The "NONE" written for an unspecified tenor maps back to Tenor.UNSPECIFIED.
		setFarTenor(st.nextToken());
		if(!rfds) {
			setCurrency(st.nextToken());
			try {
				setNearAmount(LIMIT_FORMAT.parse(st.nextToken()).doubleValue());
				// A far amount is present only when a far tenor was written, as in getRequest.
				if(request.farTenor!=Tenor.UNSPECIFIED) setFarAmount(LIMIT_FORMAT.parse(st.nextToken()).doubleValue());
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		
		// The id is kept verbatim, so getRequest does not build a new one.
		request.id = id;
		return this;
	}
	
	/**
	 * Call this method to get the request under construction. 
	 * The request is validated.
	 */
	public SubscriptionRequest getRequest() {    
		// On failure the exception leaves the builder holding the same request, so the caller can
		// fix it and retry.
		request.validate();
    	
		if(request.id == null) {
			StringBuffer id = new StringBuffer();
			// Non-RFDS layout, e.g. "S:EURUSD:<buySell>:SPOT:NONE:EUR:1000000:<millis>". RFDS
			// stops after the far tenor.
			if(request.isRfds()) id.append("D").append(SEPARATOR); else id.append("S").append(SEPARATOR);
			id.append(request.currencyPair).append(SEPARATOR);
			id.append(request.buySell).append(SEPARATOR);
			id.append(request.nearTenor).append(SEPARATOR);
			id.append(request.farTenor).append(SEPARATOR);
			if(!request.isRfds()) {
				id.append(request.currency).append(SEPARATOR);
				id.append(LIMIT_FORMAT.format(request.nearAmount)).append(SEPARATOR);
				if(request.farTenor!=Tenor.UNSPECIFIED) id.append(LIMIT_FORMAT.format(request.farAmount)).append(SEPARATOR);
			}
			// The time suffix separates identical requests only when they are built in different
			// milliseconds.
			id.append(System.currentTimeMillis());
			
			request.id = id.toString();
		}
		
		// Replacing the request means later setter calls cannot change the one returned, and the
		// next build starts from defaults.
		SubscriptionRequestImpl tmp = request;
		request = new SubscriptionRequestImpl();
		
		return tmp;
	}
	
}
