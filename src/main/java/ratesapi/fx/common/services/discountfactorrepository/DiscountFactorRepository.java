/*
 * Declares lookup of discount factors for a currency code, which may fail with any exception.
 */
package ratesapi.fx.common.services.discountfactorrepository;

public interface DiscountFactorRepository {
	DiscountFactors getDiscountFactors(String ccy) throws Exception;
	
}
