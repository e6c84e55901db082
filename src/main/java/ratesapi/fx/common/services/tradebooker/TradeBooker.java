package ratesapi.fx.common.services.tradebooker;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.domain.TradeRequestParameter;

/**
 * Allows to book quotes as trades.
 *
 */
public interface TradeBooker {

    /**
     * Books given trade.
     *
     * @param tradeRequestParameter to execute.
     * @return TradeResult
     */
    public TradeResult bookTrade(TradeRequestParameter tradeRequestParameter);

    /**
     * Books SSP trade.
     *
     * @param cpClientReference    client reference to book trade with.
     * @param cpClientPk           client to do deal for.
     * @param spPriceQuote         long-leg priceQuote of client trade.
     * @param sspOffsettingDeals   array of offsetting deals for the stp trade.
     * @return TradeResult with resultMessage.
     */
    public TradeResult bookSspTrade(String cpClientReference, String cpClientPk, PriceQuote spPriceQuote, SspLeg[] sspOffsettingDeals);


    /**
     * Submits a Market Order.
     * <p>
     * Used to submit a class-W (SpotTom) Market order, which is not immediately
     * executable but placed in the order list to be traded once the spot date is reached.
     *
     * @param clientReference client reference
     * @param ccyPair     currency pair
     * @param tradeDir    trade direction
     * @param tradingCcy  trading currency
     * @param deliveryDay delivery day
     * @param notional    notional
     * @param clientName  client name
     */
    public void submitMarketOrder(String clientReference, String ccyPair, String tradeDir, String tradingCcy, String deliveryDay, double notional, String clientName);

    /**
     * Indicates that a Stop Limit Order placed using TradeBooker.submitLimitOrder
     * has been acted upon by the client and this service should remove it from
     * the Order List.
     *
     * @param tradeId unique identification of this trade. Set to quote's id.
     */
    public void acknowledgeTrade(String tradeId);

    /**
     * Submits a Limit Order.
     * <p>
     * Used to submit a class-W (SpotTom) Limit order, which is not immediately
     * executable but placed in the order list to be traded once the limit rate has been hit
     * and the Client has pressed "Trade" to acknowledge the order.
     * Only used for Stop Limit Orders.
     *
     * @param clientReference client reference
     * @param ccyPair     currency pair
     * @param tradeDir    trade direction
     * @param tradingCcy  trading currency
     * @param deliveryDay delivery day
     * @param notional    notional
     * @param limitRate   stop rate of the limit order
     * @param clientName  client name
     */
    public void submitLimitOrder(String clientReference, String ccyPair, String tradeDir, String tradingCcy, String deliveryDay, double notional, double limitRate, String clientName);

    /**
     * Submits the given quote as a trade.
     *
     * @param clientReference client reference
     * @param quote     quote to convert and submit
     * @param clientName  client name
     */
    public void submitTrade(String clientReference, Quote quote, String clientName);

    /**
     * Submits the given quote as a trade with the given amount and rate.
     *
     * @param clientReference client reference
     * @param quote       quote to convert and submit
     * @param amount      amount
     * @param tradeRate   trade rate
     * @param clientName  client name
     */
    public void submitTrade(String clientReference, Quote quote, double amount, double tradeRate, String clientName);
}
