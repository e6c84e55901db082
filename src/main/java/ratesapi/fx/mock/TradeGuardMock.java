/*
 * Guards mock quote sets by forwarding current-quote requests to the guarded AbstractQuotes, and
 * grants trade permission to every subscription.
 */
package ratesapi.fx.mock;

import com.db.tradingplus.common.domain.MarketSide;

import ratesapi.fx.Quote;
import ratesapi.fx.common.AbstractQuotes;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.TradeGuard;

/**
 * TradeGuard for the mock; grants trade permission to every subscription.
 *
 */
public class TradeGuardMock extends TradeGuard {

    /**
     * Creates a TradeGuardMock.
     *
     * @param quotes the quotes to guard
     */
    public TradeGuardMock(AbstractQuotes quotes) {
        super(quotes);
    }

    @Override
    protected Quote createCurrentQuote(String tenor, String currency, double amount, MarketSide side) {
        // Delegates to the guarded quotes. For SpotQuotes, this prices against freshly fetched
        // liquidity.
        return ((AbstractQuotes) quotes).createCurrentQuote(tenor, currency, amount, side);
    }

    @Override
    protected Quote createCurrentQuote(String buySell, String nearTenor, String farTenor, double nearAmount,
            double farAmount, MarketSide marketSide) {
        return ((AbstractQuotes) quotes).createCurrentQuote(buySell, nearTenor, farTenor, nearAmount, farAmount, marketSide);
    }

    /**
     * Returns true for any subscription, so no trade is refused on permission.
     */
    public boolean hasTradePermission(RateSubscription rateSub) {
        return true;
    }
}
