/*
 * Prices an amount against a stack of rungs, each with a size and a pip offset. Rungs are filled
 * in the order they were added, and the result is the size-weighted average offset.
 */
package ratesapi.fx.mock.domain;

import com.db.tradingplus.common.util.Stringifier;

public class Ladder {

  private static class Rung {

    final double amount;

    final double pipOffset;

    Rung(double amount, double pipOffset) {
      this.amount = amount;
      this.pipOffset = pipOffset;
    }

  }

  private Rung[] rungs = new Rung[0];

  private double total;

  public Ladder() {
  }

  /**
   * Example: rungs (1,000,000 at 2 pips) then (4,000,000 at 5 pips) with amount 3,000,000 give
   * 2,000,000 + 10,000,000 = 12,000,000, and dividing by 3,000,000 gives 4 pips. Zero returns
   * early to avoid dividing by zero, and amounts above the rung total throw.
   */
  public double getPipOffset(double amount) {
    if (amount == 0) {
      return 0;
    }

    if (!canCalculateFor(amount)) {
      throw new IllegalArgumentException("Invalid amount: " + amount);
    }

    double totalSkew = 0;

    double remainingAmount = amount;
    for (int i = 0; remainingAmount > 0 && i < rungs.length; i++) {
      double orderSize = Math.min(rungs[i].amount, remainingAmount);
      totalSkew += orderSize * rungs[i].pipOffset;
      remainingAmount -= orderSize;
    }

    return totalSkew / amount;

  }

  public void addRung(double amount, double pipOffset) {

    // The array is grown by one slot and copied. total must stay the sum of all rung amounts,
    // because canCalculateFor compares against it.
    Rung[] replacement = new Rung[rungs.length + 1];
    System.arraycopy(rungs, 0, replacement, 0, rungs.length);
    replacement[replacement.length - 1] = new Rung(amount, pipOffset);
    rungs = replacement;

    total += amount;

  }

  public boolean canCalculateFor(double amount) {
    return amount <= total;
  }

  public String toString() {
    Stringifier stringifier = new Stringifier(this);
    for (int rung = 0; rung < rungs.length; rung++) {
      stringifier.add("amount", rungs[rung].amount);
      stringifier.add("pipOffset", rungs[rung].pipOffset);
    }
    return stringifier.toString();
  }

  public double[] getRungsAmouns() {
    double[] r = new double[rungs.length];
    for (int c = 0; c < rungs.length; c++) {
      r[c] = rungs[c].amount;
    }
    return r;
  }

}
