/*
 * Loads discount factors per currency by running a command through the command executor, and keeps
 * the results in a TimedHashMap built from the configured cacheTimeoutInMillis value. configure
 * must run before getDiscountFactors, because the cache map is created there.
 */
package ratesapi.fx.common.services.discountfactorrepository;

import com.db.abfx.cash.client.command.GetDiscountFactorsCommand;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.TimedHashMap;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DiscountFactorRepositoryImpl implements DiscountFactorRepository,
		Configurable {
    private final Log log = LogFactory.getLog(DiscountFactorRepositoryImpl.class);
	private Map discountFactorsByCcy;
	
	public void configure(Configuration configuration)
			throws ConfigurationException {
		
        // The timeout is read from the cacheTimeoutInMillis child as a long; a missing or
        // non-numeric value raises a ConfigurationException.
        discountFactorsByCcy = new TimedHashMap(configuration.getChild("cacheTimeoutInMillis").getValueAsLong());

	}

	/**
	 * Synchronized so that callers racing on an uncached currency trigger one command; the later
	 * caller finds the entry the first one stored.
	 */
	public synchronized  DiscountFactors getDiscountFactors(String ccy) throws Exception {
		DiscountFactors discountFactors = (DiscountFactors) discountFactorsByCcy.get(ccy);
		if (discountFactors == null) {
			
			CommandExecutor cmdExecutor =(CommandExecutor)Registry.getInstance().lookup("CommandExecutor");
			GetDiscountFactorsCommand getDiscountFactorsCommand = new GetDiscountFactorsCommand(ccy);
			
	    	// The executor hands the command back, and that returned instance carries the quote
	    	// set and amount decimals read below.
	    	getDiscountFactorsCommand = (GetDiscountFactorsCommand)cmdExecutor.execute(ProductType.FX, getDiscountFactorsCommand);
	    	
	    	// If the command returned no quote set, this constructor throws and nothing is cached
	    	// for the currency.
	    	discountFactors = new DiscountFactors(getDiscountFactorsCommand.getQuoteSet(),getDiscountFactorsCommand.getAmountDecimals());
			
			discountFactorsByCcy.put(ccy, discountFactors);
		}
		
		return discountFactors;
	}

}
