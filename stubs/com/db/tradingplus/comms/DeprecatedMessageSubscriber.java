/* Stand-in for the trading platform's older message subscriber (Registry
   "DeprecatedMessageSubscriber"): the client messages of the logged-in session of the stand-in
   trading server go to the MessageReceivers, and the public market data is selected by base pair:
   the server publishes the base spot rates of the selected pairs, each of which is stored in the
   "RateComponentsRepository" when newer than the one held, restarts the pair's grey price timer,
   has the "InterestStackRepository" recalculate the pair's interest stacks and makes the pair's
   listeners re-price through the "PriceUpdateDistributor". */
package com.db.tradingplus.comms;

import java.util.Map;

import com.db.abfx.cash.client.domain.BaseSpotRateConverter;
import com.db.abfx.cash.client.domain.BaseSpotRateTO;
import com.db.abfx.cash.client.service.greypricescheduler.GreyPriceScheduler;
import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.applet.comms.nirvana.ParallelMultiRealmNirvanaChannelFactory;
import com.db.tradingplus.common.services.commandexecutor.MessagePacker;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.interestapi.services.intereststack.InterestStackRepository;
import standin.PricingDesk;
import standin.Session;

public class DeprecatedMessageSubscriber implements MessageConsumer {

    /** The session whose public channel this subscriber takes. */
    private Session publicSession;

    private static Session session() {
        UserAuthenticator user = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        return ((ParallelMultiRealmNirvanaChannelFactory) user.getChannelFactory()).getSession();
    }

    public void subscribeForClientMessages(MessageReceiver receiver) {
        session().addReceiver(receiver);
    }

    public void unsubscribeFromClientMessages(MessageReceiver receiver) {
        session().removeReceiver(receiver);
    }

    public synchronized void changeSelectorForPublicMessages(String[] baseCcyPairCodes) {
        Session session = session();
        session.setPublicPairs(baseCcyPairCodes);
        if (publicSession != session) {
            session.subscribe(this, PricingDesk.PUBLIC_CHANNEL, null, this);
            publicSession = session;
        }
    }

    public void onMessage(String subject, Map headers, byte[] body) {
        BaseSpotRate rate;
        try {
            rate = BaseSpotRateConverter.convertBaseSpotRateTO((BaseSpotRateTO) MessagePacker.unpackMessage(body));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a base spot rate: " + e);
        }
        Registry registry = Registry.getInstance();
        RateComponentsRepository repository = (RateComponentsRepository) registry.lookup("RateComponentsRepository");
        BaseSpotRate current = repository.getCurrentRateComponents(rate.getCcyPair()).getBaseSpotRate();
        if (current != null && current.compareUID(rate) >= 0) {
            return;
        }
        rate.setReceivedByClientTimestamp(System.currentTimeMillis());
        repository.putBaseSpotRate(rate);
        ((GreyPriceScheduler) registry.lookup("GreyPriceScheduler")).reschedule(rate.getCcyPair());
        ((InterestStackRepository) registry.lookup("InterestStackRepository")).spotRateUpdated(rate.getCcyPair());
        ((PriceUpdateDistributor) registry.lookup("PriceUpdateDistributor")).spotRateUpdated(rate.getCcyPair());
    }
}
