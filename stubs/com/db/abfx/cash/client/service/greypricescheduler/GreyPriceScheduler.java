/*
 * Stand-in for the client's grey (stale) price scheduler: each reschedule restarts the pair's
 * timer; when no new rate comes within the configured <greyMillis>, the pair's base spot rate is
 * replaced by an invalid copy and the pair's listeners re-price, so its quotes go grey.
 */
package com.db.abfx.cash.client.service.greypricescheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.common.domain.BaseSpotRate;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.system.Registry;

public class GreyPriceScheduler implements Configurable {

    private long greyMillis;

    private Timer timer;

    private final Map taskByPair = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        greyMillis = configuration.getChild("greyMillis").getValueAsLong();
    }

    public synchronized void reschedule(final CcyPair ccyPair) {
        TimerTask task = (TimerTask) taskByPair.remove(ccyPair);
        if (task != null) {
            task.cancel();
        }
        if (timer == null) {
            timer = new Timer("Grey prices", true);
        }
        task = new TimerTask() {
            public void run() {
                RateComponentsRepository repository = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
                BaseSpotRate current = repository.getCurrentRateComponents(ccyPair).getBaseSpotRate();
                if (current == null || !current.isValid()) {
                    return;
                }
                BaseSpotRate grey = new BaseSpotRate();
                grey.setReflexSpotPrice(current.getReflexSpotPrice());
                grey.setUniqueId(current.getUniqueId());
                repository.putBaseSpotRate(grey);
                ((PriceUpdateDistributor) Registry.getInstance().lookup("PriceUpdateDistributor")).spotRateUpdated(ccyPair);
            }
        };
        taskByPair.put(ccyPair, task);
        timer.schedule(task, greyMillis);
    }
}
