/* Part of the stand-in trading server: the commands of the pricing desk. */
package standin;

class PricingDesk {

    static void register(TradingServer server) {
    }
}
