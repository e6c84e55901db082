package ratesapi.fx.mock.services.baserate;

import ratesapi.fx.mock.domain.BaseRate;

/**
 * Describes the operations for classes interested in receiving
 * base rates.
 */
public interface BaseRatesListener {

  /**
   * Called on the generator's timer thread, and once on registration with the latest rate.
   */
  public void newBaseRate(BaseRate rate);
 
}
