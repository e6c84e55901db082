package ratesapi.fx.common.services.price;

import com.db.abfx.cash.common.domain.PriceStack;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.MessagePacker;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.MessageConsumer;
import com.db.tradingplus.comms.MessageSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Takes the price stacks of the subscribed pairs and clients from the message subscriber named by
 * <priceStackSubscriberName>, selected by the client and pair attributes of the messages. Each
 * stack is added to the PriceRepository under its client, and the distributor is told the pair's
 * spot price changed, so the pair's subscriptions re-price from it. Subscriptions are counted, so
 * the selector keeps a pair and client until its last unsubscribe.
 */
public class SpotPriceSubscriberImpl implements SpotPriceSubscriber, Configurable, Startable, MessageConsumer {

    private static final Log log = LogFactory.getLog(SpotPriceSubscriberImpl.class);

    private static final String CLIENT_ATTRIBUTE = "C";

    private static final String PAIR_ATTRIBUTE = "P";

    private MessageSubscriber priceStackSubscriber;

    /** One selector term per subscribe; an unsubscribe removes one. */
    private final List selections = new ArrayList();

    public void configure(Configuration configuration) throws ConfigurationException {
        priceStackSubscriber = (MessageSubscriber) Registry.getInstance().lookup(
                configuration.getChild("priceStackSubscriberName").getValue());
    }

    public synchronized void start() {
        selections.clear();
    }

    public synchronized void stop() {
        selections.clear();
        priceStackSubscriber.unsubscribe();
    }

    public synchronized void subscribe(CcyPair ccyPair, ClientPK clientPk) {
        selections.add(selection(ccyPair, clientPk));
        select();
    }

    public synchronized void unsubscribe(CcyPair ccyPair, ClientPK clientPk) {
        selections.remove(selection(ccyPair, clientPk));
        select();
    }

    private static String selection(CcyPair ccyPair, ClientPK clientPk) {
        return "(" + CLIENT_ATTRIBUTE + "='" + clientPk.getClientId() + "' AND " + PAIR_ATTRIBUTE + "='" + ccyPair.getCode() + "')";
    }

    // An empty selector would take every stack, so with no subscription nothing is subscribed.
    private void select() {
        if (selections.isEmpty()) {
            priceStackSubscriber.unsubscribe();
            return;
        }
        StringBuffer selector = new StringBuffer();
        for (int i = 0; i < selections.size(); i++) {
            selector.append(i == 0 ? "" : " OR ").append(selections.get(i));
        }
        UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
        priceStackSubscriber.subscribe(userAuthenticator.getChannelFactory(), this, selector.toString());
    }

    public void onMessage(String subject, Map headerProperties, byte[] message) {
        try {
            PriceStack priceStack = (PriceStack) MessagePacker.unpackMessage(message);
            PriceRepository priceRepository = (PriceRepository) Registry.getInstance().lookup("PriceRepository");
            priceRepository.addPriceStack(priceStack, (String) headerProperties.get(CLIENT_ATTRIBUTE));
            PriceUpdateDistributor priceUpdateDistributor =
                    (PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor");
            priceUpdateDistributor.spotRateUpdated(priceStack.getCcyPair());
        } catch (Exception e) {
            log.error("Failed to take price stack message " + subject, e);
        }
    }
}
