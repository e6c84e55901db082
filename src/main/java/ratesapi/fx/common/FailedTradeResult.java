/*
 * Holds a rejected trade as an immutable TradeResult built from a FormattedException. It keeps the
 * status, pair, product and client reference, and narrows the exception key to a fixed set of
 * error codes while keeping the raw key separately. Getters for details that only a successful
 * trade has return empty strings or zero. acknowledge throws.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Product;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.tradingplus.common.util.Stringifier;

import java.util.ArrayList;
import java.util.List;

import ratesapi.fx.TradeResult;

public class FailedTradeResult implements TradeResult {
	private final int status;
	private final String currencyPair;
	private final String errorMessage;
	private final String errorCode;
	private final String[] errorParameters;
	private final String clientReference;
	private final String errorKey;
	private final Product product;

	/**
	 * A key is used as the error code only if it is one of these eight strings; the static block
	 * fills the list once, when the class loads.
	 */
	private final static List possibleErrorCodes = new ArrayList();
	static {
		possibleErrorCodes.add("TRADING DISABLED");
		possibleErrorCodes.add("INSUFFICIENT LIQUIDITY");
		possibleErrorCodes.add("STALE QUOTE");
		possibleErrorCodes.add("INVALID AMOUNT");
		possibleErrorCodes.add("INVALID RATE");
		possibleErrorCodes.add("INVALID PRODUCT");
		possibleErrorCodes.add("AGGREGATION AFTER CUTOFF");
		possibleErrorCodes.add("SYSTEM ERROR");
	}

    public FailedTradeResult(int status, String currencyPair, Product product, FormattedException exception, String clientReference){
    	this.status          = status;
    	this.currencyPair    = currencyPair;
    	this.product         = product;
    	this.clientReference = clientReference;
    	this.errorMessage    = exception.getMessage();

    	// Use the exception key as error code
    	this.errorCode = validateErrorCode(exception.getKey());

    	// A null parameter array becomes an empty array, and null entries become the text "null".
    	this.errorParameters = FxApiUtilities.objectsToStrings(exception.getParameters());
    	// The raw key is kept even when errorCode fell back to SYSTEM ERROR, so the original cause
    	// remains visible.
    	this.errorKey = exception.getKey();
    }

    /**
     * Validates the raw error code returned and defaults to SYSTEM ERROR if it is not in the valid set.
     */
    private String validateErrorCode(String errorCode) {
    	return
    		possibleErrorCodes.contains(errorCode) ? errorCode : "SYSTEM ERROR";

    }

    public String getCurrencyPair(){
    	return currencyPair;
    }

    public boolean isSpot() {
    	// product must not be null: these three checks call equals on it.
    	return product.equals(Product.SPOT);
    }

    public boolean isOutright() {
    	return product.equals(Product.OUTRIGHT);
    }

    public boolean isSwap() {
    	return product.equals(Product.SWAP);
    }

    public int getStatus(){
    	return status;
    }

    public String getErrorMessage(){
    	return errorMessage;
    }

    public String getErrorCode(){
    	return errorCode;
    }

    public String[] getErrorParameters(){
    	return errorParameters;
    }

    // Methods below should only be used for successful responses
    public String getTradeId(){
    	return "";
    }

    public String getClientReference(){
    	return clientReference;
    }

    public String getTradeDateTime(){
    	return "";
    }

    public String getDealerUserId(){
    	return "";
    }

    public String getClientName(){
    	return "";
    }

    public String getClientId(){
    	return "";
    }

    public String getCounterpartyName(){
    	return "";
    }

    public String getBuySell(){
    	return "";
    }

    public double getNearLeftAmount(){
    	return 0;
    }

    public double getNearRightAmount(){
    	return 0;
    }

    public double getNearRate(){
    	return 0;
    }

    public String getNearValueDate(){
    	return "";
    }

    public double getFarLeftAmount(){
    	return 0;
    }

    public double getFarRightAmount(){
    	return 0;
    }

    public double getFarRate(){
    	return 0;
    }

    public String getFarValueDate(){
    	return "";
    }

    public double getForwardPoints(){
    	return 0;
    }

    public double getSwapPoints(){
    	return 0;
    }

    public void acknowledge()
    {
        // A failed trade has nothing to acknowledge, so every call throws.
        throw new IllegalStateException("Cannot acknowledge a failed trade");
    }

    public String getErrorKey(){
    	return errorKey;
    }

	/**
	 * Use Stringifier to get some detailed logging
	 */
	public String toString() {
	     // Product and errorKey are left out here. format below includes the product name but not
	     // the parameters.
	     return new Stringifier(this).
	     	add("status",           getStatus()).
	     	add("currencyPair",     getCurrencyPair()).
	     	add("clientReference",  getClientReference()).
	     	add("errorMessage",     getErrorMessage()).
	     	add("errorCode",        getErrorCode()).
	     	add("errorParameters",  getErrorParameters()).
	     	toString();
	}

	public String format(){
		StringBuffer buffer = new StringBuffer();
	    // Gives one line such as "Ccy pair: EURUSD;Product: ...;Client ref: ...;Error message:
	    // ...;Error code: STALE QUOTE". product must not be null.
	    buffer.append("Ccy pair: "      ).append(getCurrencyPair()).
	     	append(";Product: "         ).append(product.getName()).
	     	append(";Client ref: "      ).append(getClientReference()).
	     	append(";Error message: "   ).append(getErrorMessage()).
	     	append(";Error code: "      ).append(getErrorCode());
	   	return buffer.toString();
	}
}
