package ratesapi.fx;

/**
 * A failed API call: a message, a message key and the key's parameters.
 */
public class FxApiException extends Exception {

    private String key;

    private String[] parameters;

    public FxApiException(String message, String key, String[] parameters) {
        super(message);
        this.key = key;
        this.parameters = parameters;
    }

    public FxApiException(String message, String key, String[] parameters, Throwable cause) {
        super(message, cause);
        this.key = key;
        this.parameters = parameters;
    }

    public String getKey() {
        return key;
    }

    public String[] getParameters() {
        return parameters;
    }
}
