/* Stand-in for the Reflex interest pair config: booking portfolio, ladder used and position skew (pips) of a pair in a category. */
package com.db.reflex.messages.interestapi;

public class InterestCcyPairConfig {

    private final String bookName;
    private final String ladderName;
    private final double skewPips;

    /**
     * @param ladderName name of the CcyConfig ladder the interest rungs are priced on
     * @param skewPips   pips both rates move when the ARM positions reach their limits
     */
    public InterestCcyPairConfig(String bookName, String ladderName, double skewPips) {
        this.bookName = bookName;
        this.ladderName = ladderName;
        this.skewPips = skewPips;
    }

    public String getBookName() {
        return bookName;
    }

    public String getLadderName() {
        return ladderName;
    }

    public double getSkewPips() {
        return skewPips;
    }
}
