/* Stand-in for the trading platform's tokenized string: string tokens in order (here the values of
   an order leg filter's SQL placeholders, sent to the server with the clause). */
package com.db.tradingplus.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TokenizedString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List tokens = new ArrayList();

    public void addToken(String token) {
        tokens.add(token);
    }

    public String[] getTokens() {
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }
}
