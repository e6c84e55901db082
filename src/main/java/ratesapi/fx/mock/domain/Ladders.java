/*
 * Bundles a bid ladder and an ask ladder under a client name and currency pair. The ladders are
 * kept as the references passed in, and Ladder is mutable, so rungs added to them later show up
 * through this object.
 */
package ratesapi.fx.mock.domain;

import com.db.tradingplus.common.util.Stringifier;

public class Ladders {

  private final String clientName;

  private final String currencyPair;

  private final Ladder bidLadder;

  private final Ladder askLadder;

  public Ladders(String clientName, String currencyPair, Ladder bidLadder,
    Ladder askLadder) {
    this.clientName = clientName;
    this.currencyPair = currencyPair;
    this.bidLadder = bidLadder;
    this.askLadder = askLadder;
  }

  public String getClientName() {
    return clientName;
  }

  public String getCurrencyPair() {
    return currencyPair;
  }

  public Ladder getBidLadder() {
    return bidLadder;
  }

  public Ladder getAskLadder() {
    return askLadder;
  }

  public String toString() {
    return new Stringifier(this)
      .add("clientName", getClientName())
      .add("currencyPair", getCurrencyPair())
      .add("bidLadder", getBidLadder())
      .add("askLadder", getAskLadder())
      .toString();
  }
}
