/* Stand-in for the trading platform's validation failure: a checked exception with a message. */
package com.db.fxplus.util;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
