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
     * @param cpClientPk           client to do deal for.
     * @param cpClientReference    client reference to book trade with.
     * @param spPriceQuote         long-leg priceQuote of client trade.
     * @param sspOffsettingDeals   array of offsetting deals for the stp trade.
     * @return TradeResult with resultMessage.
     */
    public TradeResult bookSspTrade(String cpClientPk, String cpClientReference, PriceQuote spPriceQuote, SspLeg[] sspOffsettingDeals);


    /**
     * Submits a Market Order.
     * <p>
     * Used to submit a class-W (SpotTom) Market order, which is not immediately
     * executable but placed in the order list to be traded once the spot date is reached.
     *
     * @param priceCode   client price code
     * @param ccyPair     currency pair
     * @param tradeDir    trade direction
     * @param areaCode    area code
     * @param deliveryDay delivery day
     * @param notional    notional
     * @param notionalCcy notional ccy
     */
    public void submitMarketOrder(String priceCode, String ccyPair, String tradeDir, String areaCode, String deliveryDay, double notional, String notionalCcy);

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
     * @param priceCode   client price code
     * @param ccyPair     currency pair
     * @param tradeDir    trade direction
     * @param areaCode    area code
     * @param deliveryDay delivery day
     * @param notional    notional
     * @param limitRate   stop rate of the limit order
     * @param notionalCcy notional ccy
     */
    public void submitLimitOrder(String priceCode, String ccyPair, String tradeDir, String areaCode, String deliveryDay, double notional, double limitRate, String notionalCcy);

    /**
     * Submits the given quote as a trade.
     *
     * @param priceCode   client price code
     * @param quote     quote to convert and submit
     * @param tradeDir    trade direction
     */
    public void submitTrade(String priceCode, Quote quote, String tradeDir);

    /**
     * Submits the given quote as a trade with the given amount and rate.
     *
     * @param priceCode   client price code
     * @param quote       quote to convert and submit
     * @param amount      amount
     * @param tradeRate   trade rate
     * @param notionalCcy notional ccy
     */
    public void submitTrade(String priceCode, Quote quote, double amount, double tradeRate, String notionalCcy);
}
