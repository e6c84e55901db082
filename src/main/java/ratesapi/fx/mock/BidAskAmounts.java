/*
 * Immutable pair holding one bid and one ask amount, set once at construction.
 */
package ratesapi.fx.mock;

/**
 * Bid and ask amounts.
 */
class BidAskAmounts{
	private final double bid ;
	private final double ask ;
	
	BidAskAmounts( double bid, double ask ) {
		this.bid = bid ;
		this.ask = ask ;
	}

	public double getBid() {
		return bid;
	}

	public double getAsk() {
		return ask;
	}


}
