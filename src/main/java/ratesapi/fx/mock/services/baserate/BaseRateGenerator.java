package ratesapi.fx.mock.services.baserate;

/**
 * This interface defines the behavior of the class in charge of
 * generating base rates.
 */
public interface BaseRateGenerator {

  /**
   * Registers a listener for base rates of a single currency pair.
   */
  public void addBaseRatesListener(String pairName, BaseRatesListener listener);
  public void removeBaseRatesListener(String pairName, BaseRatesListener listener);

}
