/*
 * Finds a currency's amount decimals by scanning the configured currency pairs for one that holds
 * the currency as base or quoted side, then asking that pair's price configuration.
 */
package ratesapi.fx.common.services.currencydatarepository;

import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.system.Registry;

import java.util.Arrays;
import java.util.TreeSet;

public class CurrencyDataRepositoryImpl implements CurrencyDataRepository {
	
	public int getCurrencyDecimals(Ccy ccy)  {
		// The rate components repository is looked up in the registry on each call rather than
		// held in a field.
		RateComponentsRepository rateComponentsRepository = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
		// Attempt to look for an appropriate price configuration based on the supplied ccy object.
		CcyPair ccyPairs[] = rateComponentsRepository.getCcyPairs();
		// Pairs are scanned in array order and the first match wins, so if two pairs report
		// different decimals for one currency, the array order decides which is returned.
		for (int i = 0; i < ccyPairs.length; i++) {
			CcyPair ccyPair = ccyPairs[i];
			if (ccy.equals(ccyPair.getBaseCcy()) || ccy.equals(ccyPair.getQuotedCcy())) {
				return rateComponentsRepository.getPriceConfig(ccyPair).getAmountDecimals(ccy);
			}
		}
		// Reached only when no pair contains the currency; the message lists the available pairs
		// in sorted order.
		throw new RuntimeException(ccy + " is not a part of any available ccy pairs " + new TreeSet(Arrays.asList(ccyPairs)));
	}	
}
