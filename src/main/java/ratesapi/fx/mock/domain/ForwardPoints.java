/*
 * Collects bid and ask forward points per tenor for one currency pair, with fixed tradable and
 * valid flags. Every per-tenor read or write goes through pointsForTenor, which creates a zeroed
 * entry on first use, so the map grows on reads as well as writes and is only touched under the
 * instance lock.
 */
package ratesapi.fx.mock.domain;

import com.db.tradingplus.common.util.Stringifier;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class ForwardPoints {

  private final String currencyPair;

  private static class TenorPoints {

    String tenor;
    double bidPoints;
    double askPoints;

    public String toString() {
      // Four decimals are printed, so tenor "1M" with bid 0.00123 and ask 0.0015 renders as "1M
      // 0.0012/0.0015".
      DecimalFormat format = new DecimalFormat( "0.0000" );
      return new StringBuffer()
      .append(tenor)
      .append(" ")
      .append(format.format(bidPoints))
      .append("/")
      .append(format.format(askPoints))
      .toString();
    }
  }

  private final Map pointsByTenor = new HashMap();

  private final boolean tradable;

  private final boolean valid;

  public ForwardPoints(String currencyPair, boolean tradable, boolean valid) {
    this.currencyPair = currencyPair;
    this.tradable = tradable;
    this.valid = valid;
  }

  public void setAskPoints(String tenor, double askPoints) {
    pointsForTenor(tenor).askPoints = askPoints;
  }

  /**
   * Reading a tenor that was never set returns 0.0 and leaves an empty entry behind, so hasPoints
   * reports true for that tenor afterwards.
   */
  public double getAskPoints(String tenor) {
    return pointsForTenor(tenor).askPoints;
  }

  public void setBidPoints(String tenor, double bidPoints) {
    pointsForTenor(tenor).bidPoints = bidPoints;
  }

  /** Return the bid points for the tenor specified. */
  public double getBidPoints(String tenor) {
    return pointsForTenor(tenor).bidPoints;
  }

  public String getCurrencyPair() {
    return currencyPair;
  }

  public synchronized boolean hasPoints(String tenor) {
    return pointsByTenor.containsKey(tenor);
  }

  /** Return an array of all the tenors for which a rate exists. */
  public synchronized String[] getTenors() {
    // Order follows HashMap iteration, so callers get no tenor ordering.
    return (String[]) pointsByTenor.keySet().toArray(new String[pointsByTenor.size()]);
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
      .add("points", pointsByTenor.values())
      .add("tradable", isTradable())
      .add("valid", isValid())
      .toString();
  }

  private synchronized TenorPoints pointsForTenor(String tenor) {
    TenorPoints tp = (TenorPoints) pointsByTenor.get(tenor);
    if (tp == null) {
      tp = new TenorPoints();
      tp.tenor = tenor;
      pointsByTenor.put(tenor, tp);
    }
    return tp;
  }

}
