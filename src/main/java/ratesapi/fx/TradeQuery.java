package ratesapi.fx;

/**
 * Trade history query: trade dates from and to (ISO yyyy-MM-dd), and a client id ("" for the
 * logged-in client).
 */
public class TradeQuery {

    private String fromTradeDate;

    private String toTradeDate;

    private String clientId;

    public TradeQuery(String fromTradeDate, String toTradeDate, String clientId) {
        this.fromTradeDate = fromTradeDate;
        this.toTradeDate = toTradeDate;
        this.clientId = clientId;
    }

    public String getFromTradeDate() {
        return fromTradeDate;
    }

    public String getToTradeDate() {
        return toTradeDate;
    }

    public String getClientId() {
        return clientId;
    }
}
