/* Stand-in for the trading platform's formatted exception: a checked exception carrying a severity, a message key and message parameters. */
package com.db.fxit.fxplusimpl.exception;

import com.db.fxplus.exception.ExceptionType;

public class FormattedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ExceptionType type;

    private final String key;

    private final String[] parameters;

    public FormattedException(ExceptionType type, String message, String key, String[] parameters) {
        super(message);
        this.type = type;
        this.key = key;
        this.parameters = parameters;
    }

    public FormattedException(ExceptionType type, String message, String key) {
        this(type, message, key, null);
    }

    /** The message key (error code); may be null. */
    public String getKey() {
        return key;
    }

    /** The message parameters; may be null. */
    public String[] getParameters() {
        return parameters;
    }

    public String toString() {
        return getClass().getName() + "[" + type + ", " + key + "]: " + getMessage();
    }
}
