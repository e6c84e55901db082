/* Stand-in for the trading platform's booking rejection: the formatted exception a refused trade comes back with. */
package com.db.fxplus.coreserver.trading;

import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.exception.ExceptionType;

public class BookingException extends FormattedException {

    private static final long serialVersionUID = 1L;

    public BookingException(ExceptionType type, String message, String key, String[] parameters) {
        super(type, message, key, parameters);
    }
}
