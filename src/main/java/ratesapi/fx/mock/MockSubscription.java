/*
 * Drives a mock price stream. subscribe reads a failure percentage from the registered
 * MockProperties and may throw to simulate unavailable prices; otherwise it starts a spot or
 * outright generator based on the request. A listener reaches the generator only if set before
 * subscribe, and unsubscribe, refresh and terminateStream need subscribe to have created the
 * generator first.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateListener;
import com.db.tradingplus.common.system.Registry;

import java.util.Random;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.Subscription;
import ratesapi.fx.common.SubscriptionRequest;
import ratesapi.fx.mock.services.properties.MockProperties;

/**
 * Subscription implementation that generates mock quotes.
 */
public class MockSubscription extends Subscription {

    /**
     * Seeded with 0, so every new subscription sees the same sequence of simulated failures.
     */
    private Random random = new Random(0);
    private QuotesGenerator generator;
    private double clientRate;
    private boolean isSpotRoll;
    private MockQuotesListener listener;

    public MockSubscription(SubscriptionRequest request) {
        super(request);
    }

    /**
     * Setting any client rate, including zero, marks the subscription as a spot roll; nothing here
     * clears the flag.
     */
    public void setClientRate(double clientRate) {
        this.clientRate = clientRate;
        isSpotRoll = true;
    }
	
	public void setListener(MockQuotesListener listener) {
		this.listener = listener;
	}

    @Override
    public void subscribe() throws FxApiException {
        MockProperties properties = (MockProperties) Registry.getInstance().lookup(
                "fxapi/mock/MockProperties");
		int percentage = properties.getSubscribeFailsChancePercent();
		// nextInt(100) returns 0 to 99. With 20 percent, values 0 to 19 fail, about one subscribe
		// in five; 0 never fails and 100 always fails.
		if (random.nextInt(100) < percentage) {
            throw new FxApiException("The prices are temporary unavailble.",
                    "server.noLivePrices", new String[0]);
        }
        if (getRequest().isSpot()) {
            generator = new SpotQuotesGenerator(this);
        } else
            generator = new OutrightQuotesGenerator(this);
		if (listener != null) {
			generator.setListener(listener);
		}
        generator.start();
    }

    @Override
    public void unsubscribe() {
        generator.unsubscribe();
    }

    /**
     * Publishes the current quotes at once: both generators reprice on any price update.
     */
    public void refresh() {
        ((PriceUpdateListener) generator).priceUpdated(null, null, null);
    }

    public void terminateStream() {
        generator.terminate();
    }

    public double getClientRate() {
        return clientRate;
    }

    public boolean isSpotRoll() {
        return isSpotRoll;
    }

}
