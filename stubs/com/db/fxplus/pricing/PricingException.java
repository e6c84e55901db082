/* Stand-in for the trading platform's pricing failure: a checked exception with a message. */
package com.db.fxplus.pricing;

public class PricingException extends Exception {

    private static final long serialVersionUID = 1L;

    public PricingException(String message) {
        super(message);
    }
}
