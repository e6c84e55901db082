/*
 * Read-only view of one FX quote: direction, tradability and validity, trading currency, spot rate
 * and date, near and far legs with tenor, date, rate, amount and forward points, and swap points.
 */
package ratesapi.fx.common;

import com.db.tradingplus.common.domain.BuySell;

public interface QuoteCommonDetails {

    String getCurrencyPair();

    BuySell getBuySell();

    boolean isTradable();

    boolean isValid();

    String getTradingCurrency();

    double getSpotRate();

    String getSpotDate();

    Tenor getNearTenor();

    String getNearDate();

    double getNearRate();

    double getNearForwardPoints();

    double getNearAmount();
    
    Tenor getFarTenor();

    String getFarDate();

    double getFarRate();

    double getFarAmount();

    double getFarForwardPoints();

    double getSwapPoints();

}
