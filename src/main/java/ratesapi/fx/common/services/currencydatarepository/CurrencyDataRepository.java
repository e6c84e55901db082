/*
 * Declares the lookup of how many decimal places a currency's amounts use.
 */
package ratesapi.fx.common.services.currencydatarepository;

import com.db.tradingplus.common.domain.Ccy;

public interface CurrencyDataRepository {
	int getCurrencyDecimals(Ccy ccy);
}
