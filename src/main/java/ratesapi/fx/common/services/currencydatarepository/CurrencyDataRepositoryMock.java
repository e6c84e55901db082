/*
 * Stub that reports two decimal places for every currency and does nothing on start or stop.
 */
package ratesapi.fx.common.services.currencydatarepository;

import com.db.tradingplus.common.domain.Ccy;

import org.apache.avalon.framework.activity.Startable;

public class CurrencyDataRepositoryMock implements CurrencyDataRepository, Startable {
	public void start() throws Exception {
	}
	
	public void stop() throws Exception {
	}
	
	public int getCurrencyDecimals(Ccy ccy){
		return 2;
	}

}
