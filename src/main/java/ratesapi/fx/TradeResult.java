package ratesapi.fx;

/**
 * The result of a trade: status 1 accepted, 2 rejected, 3 outcome unknown; error details for a
 * rejected trade, the trade's details for an accepted one.
 */
public interface TradeResult {

    String getCurrencyPair();

    boolean isSpot();

    boolean isOutright();

    boolean isSwap();

    int getStatus();

    String getErrorMessage();

    String getErrorCode();

    String[] getErrorParameters();

    String getTradeId();

    String getClientReference();

    String getTradeDateTime();

    String getDealerUserId();

    String getClientName();

    String getClientId();

    String getCounterpartyName();

    String getBuySell();

    double getNearLeftAmount();

    double getNearRightAmount();

    double getNearRate();

    String getNearValueDate();

    double getFarLeftAmount();

    double getFarRightAmount();

    double getFarRate();

    String getFarValueDate();

    double getForwardPoints();

    double getSwapPoints();

    void acknowledge();
}
