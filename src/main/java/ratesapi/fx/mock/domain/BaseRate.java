/*
 * An immutable snapshot of one currency pair's mid rate, its tradable and valid flags, and the
 * spot rounding in effect. BaseRateGeneratorImpl builds one per published tick and hands the same
 * instance to every listener, which works because no field can change after construction.
 */
package ratesapi.fx.mock.domain;

import com.db.tradingplus.common.util.Stringifier;

public class BaseRate {

  private final double midRate;
  private final String currencyPair;
  private final boolean tradable;
  private final boolean valid;      
  private final double spotRounding;  

  public BaseRate(String currencyPair, double midRate,
                     boolean tradable, boolean valid, double spotRounding) {
    this.currencyPair = currencyPair;
    this.midRate = midRate;
    this.tradable = tradable;
    this.valid = valid;
    this.spotRounding = spotRounding;
  }

  public double getMidRate() {
    return midRate;
  }
  
  public double getSpotRounding() {
    return spotRounding;
  }
  

  public String getCurrencyPair() {
    return currencyPair;
  }
  
  public boolean isTradable() {
    return tradable;
  }

  public boolean isValid() {
    return valid;
  }
  
  public String toString() {
    return new Stringifier(this)
      .add("pairName", getCurrencyPair())
      .add("midRate", midRate)
      .add("tradable", isTradable())
      .add("valid", isValid())
      .toString();
  }
}
