package ratesapi.fx.common.services.price;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

/**
 * A subscription is identified by pair and client together, so one client can hold several pairs.
 */
public interface SpotPriceSubscriber {

    /**
     * Add a new subscriber for this currency pair and client
     */
    public void subscribe(CcyPair ccyPair, ClientPK clientPk);

    /**
     * Unsubscribe a subscriber for this currency pair and client for which there must previously have been a subscription.
     */
    public void unsubscribe(CcyPair ccyPair, ClientPK clientPk);

}
