/*
 * Wraps PriceQuotes so that each of its five overridden protected steps first appends its own name
 * to a list and then delegates unchanged to the superclass. A caller drives the quotes as usual,
 * reads getInvocations to see which steps ran and in what order, and calls clearInvocations to
 * start a fresh record.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Price;
import com.db.tradingplus.common.domain.MarketSide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstrumentedPriceQuotes extends PriceQuotes {

    /**
     * Names in call order with duplicates kept, so a step that runs twice appears twice.
     */
    private List invocations = new ArrayList();

    private void registerMethodInvocation(String methodName) {
        invocations.add(methodName);
    }

    public void clearInvocations() {
        invocations.clear();
    }

    /**
     * Each name is followed by a semicolon, so checkHolidays then applySnapshot gives
     * "checkHolidays;applySnapshot;", and an empty record gives an empty string.
     */
    public String getInvocations() {
        StringBuffer buffer = new StringBuffer();
        for (Iterator i = invocations.iterator(); i.hasNext(); ) {
            String methodName = (String)i.next();
            buffer.append(methodName).append(';');
        }
        return buffer.toString();
    }

    public InstrumentedPriceQuotes(RateSubscription subscription, Price price) {
        super(subscription, price);
    }

    protected void checkHolidays(Price price) {
        registerMethodInvocation("checkHolidays");
        super.checkHolidays(price);
    }

    protected void applySnapshot(Price price, boolean orderedPrice) {
        registerMethodInvocation("applySnapshot");
        super.applySnapshot(price, orderedPrice);
    }

    protected PriceQuote createLadderedQuote(Price price, MarketSide side) {
        registerMethodInvocation("createLadderedQuote(,)");
        return super.createLadderedQuote(price, side);
    }

    protected void adjustAmountsForLiquidityBreach(Price price, MarketSide side) {
        registerMethodInvocation("adjustAmountsForLiquidityBreach");
        super.adjustAmountsForLiquidityBreach(price, side);
    }

    protected void ensureZeroAmountIsUntradable(Price price, MarketSide side) {
        registerMethodInvocation("ensureZeroAmountIsUntradable");
        super.ensureZeroAmountIsUntradable(price, side);
    }

}
