/*
 * Runs a small console client of the FX API. It connects with the properties file given as the
 * first argument, or with example/mock.properties if there is none. It then subscribes to EURUSD
 * spot and prints each update through the listener methods for eight seconds, then unsubscribes
 * and disconnects. Each update's 1,000,000 EUR bid and ask are printed from onQuotes.
 */
package ratesapi.fx.example;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

/**
 * Connects with a properties file, streams EURUSD spot quotes for a few seconds, then
 * unsubscribes and disconnects.
 */
public class SpotQuotesExample implements FxApiListener {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "example/mock.properties";
        FxApi api = FxApi.getInstance();
        int status = api.connect(new SpotQuotesExample(), file);
        System.out.println("connect returned " + status);
        // Any status other than 0 (1 failed, 2 unavailable) still calls disconnect before main
        // returns.
        if (status != 0) {
            api.disconnect();
            return;
        }
        String id = api.subscribeSpot("EURUSD", "");
        System.out.println("subscribed " + id);
        // Quotes are printed only during this fixed 8000 ms wait, and unsubscribe runs before
        // disconnect.
        Thread.sleep(8000);
        api.unsubscribe(id);
        api.disconnect();
        System.out.println("disconnected");
    }

    public void onQuotes(Quotes quotes) {
        try {
            // The bid is read from the "S" side and the ask from the "B" side, both for 1,000,000
            // EUR at SPOT.
            Quote bid = quotes.getQuote("S", "SPOT", "EUR", 1000000);
            Quote ask = quotes.getQuote("B", "SPOT", "EUR", 1000000);
            // If either side is invalid, only "no valid price" is printed, and only the ask's
            // tradable flag is shown.
            if (!bid.isValid() || !ask.isValid()) {
                System.out.println(quotes.getCurrencyPair() + " no valid price");
            } else {
                System.out.println(quotes.getCurrencyPair() + " " + bid.getNearDate() + " bid " + bid.getSpotRate()
                        + " ask " + ask.getSpotRate() + (ask.isTradable() ? "" : " (not tradable)"));
            }
        } catch (FxApiException e) {
            // A failed getQuote is printed with the pair and goes no further than this method.
            System.out.println(quotes.getCurrencyPair() + ": " + e.getMessage());
        }
    }

    public void onConnectionChanged(int status) {
        System.out.println("connection status " + status);
    }

    public void onSubscriptionEnded(String subscriptionId) {
        System.out.println("subscription ended " + subscriptionId);
    }

    /**
     * Debug and info messages are dropped, while warnings and errors are printed.
     */
    public void onDebug(String message) {
    }

    public void onInfo(String message) {
    }

    public void onWarning(String message) {
        System.out.println("warning: " + message);
    }

    public void onError(String message) {
        System.out.println("error: " + message);
    }
}
