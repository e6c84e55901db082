/*
 * Collects a subscription request, an id and seven integer precision settings for a
 * QuotesCommonDetails, tracking each integer with a flag because 0 is a legal value. getDetails
 * throws IllegalStateException unless the id, the request and all seven integers are set. It then
 * hands out the object and resets, so the builder can be reused. The pair, the subscription id and
 * the isRfds answer are read live from the request, not stored.
 */
package ratesapi.fx.common;

public class QuotesCommonDetailsBuilder {

    /**
     * Replaced by reset, so later setter calls never touch an instance that was already returned.
     */
    private QuotesCommonDetailsImpl details;
    private boolean spotPriceDecimalsSet;
    private boolean spotTickSizeSet;
    private boolean forwardPointsDecimalsSet;
    private boolean forwardPointsTickSizeSet;
    private boolean outrightPriceDecimalsSet;
    private boolean leftCurrencyDecimalsSet;
    private boolean rightCurrencyDecimalsSet;

    public QuotesCommonDetailsBuilder() {
        reset();
    }

    public QuotesCommonDetailsBuilder setRequest(SubscriptionRequest request) {
        details.request = request;
        return this;
    }

    public QuotesCommonDetailsBuilder setId(String id) {
        details.id = id;
        return this;
    }

    public QuotesCommonDetailsBuilder setSpotPriceDecimals(int spotPriceDecimals) {
        details.spotPriceDecimals = spotPriceDecimals;
        spotPriceDecimalsSet = true;
        return this;
    }

    public QuotesCommonDetailsBuilder setSpotTickSize(int spotTickSize) {
        details.spotTickSize = spotTickSize;
        spotTickSizeSet = true;
        return this;
    }

    public QuotesCommonDetailsBuilder setForwardPointsDecimals(int forwardPointsDecimals) {
        details.forwardPointsDecimals = forwardPointsDecimals;
        forwardPointsDecimalsSet = true;
        return this;
    }

    public QuotesCommonDetailsBuilder setForwardPointsTickSize(int forwardPointsTickSize) {
        details.forwardPointsTickSize = forwardPointsTickSize;
        forwardPointsTickSizeSet = true;
        return this;
    }

    public QuotesCommonDetailsBuilder setOutrightPriceDecimals(int outrightPriceDecimals) {
        details.outrightPriceDecimals = outrightPriceDecimals;
        outrightPriceDecimalsSet = true;
        return this;
    }

    public QuotesCommonDetailsBuilder setLeftCurrencyDecimals(int leftCurrencyDecimals) {
        details.leftCurrencyDecimals = leftCurrencyDecimals;
        leftCurrencyDecimalsSet = true;
        return this;
    }

    public QuotesCommonDetailsBuilder setRightCurrencyDecimals(int rightCurrencyDecimals) {
        details.rightCurrencyDecimals = rightCurrencyDecimals;
        rightCurrencyDecimalsSet = true;
        return this;
    }

    /**
     * On failure nothing is reset, so the caller can supply the missing values and call again; the
     * exception carries no message naming them.
     */
    public QuotesCommonDetails getDetails() {
        if (details.id == null
                || details.request == null
                || !spotPriceDecimalsSet
                || !spotTickSizeSet
                || !forwardPointsDecimalsSet
                || !forwardPointsTickSizeSet
                || !outrightPriceDecimalsSet
                || !leftCurrencyDecimalsSet
                || !rightCurrencyDecimalsSet) {
            throw new IllegalStateException();
        }

        QuotesCommonDetailsImpl details = this.details;
        reset();
        return details;
    }

    private void reset() {
        details = new QuotesCommonDetailsImpl();
        spotPriceDecimalsSet = false;
        spotTickSizeSet = false;
        forwardPointsDecimalsSet = false;
        forwardPointsTickSizeSet = false;
        outrightPriceDecimalsSet = false;
        leftCurrencyDecimalsSet = false;
        rightCurrencyDecimalsSet = false;
    }

    private static class QuotesCommonDetailsImpl implements QuotesCommonDetails {

        private SubscriptionRequest request;
        private String id;
        private int spotPriceDecimals;
        private int spotTickSize;
        private int forwardPointsDecimals;
        private int forwardPointsTickSize;
        private int outrightPriceDecimals;
        private int leftCurrencyDecimals;
        private int rightCurrencyDecimals;

        public SubscriptionRequest getRequest() {
            return request;
        }

        public String getId() {
            return id;
        }

        /**
         * Delegates to the request, which getDetails has already required to be non-null.
         */
        public String getSubscriptionId() {
            return getRequest().getId();
        }

        public String getCurrencyPair() {
            return getRequest().getCurrencyPair();
        }

        public int getSpotPriceDecimals() {
            return spotPriceDecimals;
        }

        public int getSpotTickSize() {
            return spotTickSize;
        }

        public int getForwardPointsDecimals() {
            return forwardPointsDecimals;
        }

        public int getForwardPointsTickSize() {
            return forwardPointsTickSize;
        }

        public int getOutrightPriceDecimals() {
            return outrightPriceDecimals;
        }

        public int getLeftCurrencyDecimals() {
            return leftCurrencyDecimals;
        }

        public int getRightCurrencyDecimals() {
            return rightCurrencyDecimals;
        }

        /**
         * Picks amount decimals for the request's currency: left decimals if the pair starts with
         * that currency, otherwise right. For a pair "EURUSD", a request currency "USD" gives the
         * right decimals, while an empty currency becomes "EUR" and gives the left. In the empty
         * case a pair shorter than three characters makes substring throw.
         */
        public int getLimitCurrencyDecimals() {
            String requestCurrency = getRequest().getCurrency();
            String pair = getCurrencyPair();
            if (requestCurrency.length() == 0) {
                /*
                 * The request does not specify a limit currency, assume
                 * the left currency.
                 */
                requestCurrency = pair.substring(0, 3);
            }
            return pair.startsWith(requestCurrency) ? getLeftCurrencyDecimals() : getRightCurrencyDecimals();
        }

        public boolean isRfds() {
            return request.isRfds();
        }
        
    }
}
