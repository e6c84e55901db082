/* Stand-in for the client's holiday repository: holidays per currency read from its configuration element
   (mock mode) and, while started by the server mode's Boot, from the stand-in trading server (its answer
   and each change it publishes arrive as a "holidays" client message); listeners hear of every (re)load. */
package com.db.abfx.cash.client.service.holidays;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.activity.Startable;

import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.comms.DeprecatedMessageSubscriber;
import com.db.tradingplus.comms.MessageReceiver;

import ratesapi.fx.HolidaysChangeListener;
import standin.TradingServer;

/**
 * Configuration: <currency code="EUR"><holiday date="2025-12-25"/>...</currency>, one element per
 * currency, dates in ISO yyyy-MM-dd.
 */
public class HolidayRepositoryImpl implements HolidayRepository, Configurable, Startable, MessageReceiver {

    /** Currency code -> (midnight GMT millis -> FinDate), so each calendar stays sorted. */
    private final Map holidaysByCcy = new HashMap();
    private final List listeners = new ArrayList();
    private Map configured;
    private String clientName;

    public void configure(Configuration configuration) throws ConfigurationException {
        Map loaded = new HashMap();
        Configuration[] currencies = configuration.getChildren("currency");
        for (int i = 0; i < currencies.length; i++) {
            String code = currencies[i].getAttribute("code");
            Configuration[] holidays = currencies[i].getChildren("holiday");
            for (int j = 0; j < holidays.length; j++) {
                String text = holidays[j].getAttribute("date");
                try {
                    add(loaded, code, text);
                } catch (ParseException e) {
                    throw new ConfigurationException("Bad holiday date " + text + " for " + code, e);
                }
            }
        }
        configured = loaded;
        replace(loaded);
    }

    private static void add(Map loaded, String code, String text) throws ParseException {
        TreeMap days = (TreeMap) loaded.get(code);
        if (days == null) {
            days = new TreeMap();
            loaded.put(code, days);
        }
        FinDate date = FinDate.parse(text, "yyyy-MM-dd");
        days.put(new Long(date.getDate().getTime()), date);
    }

    private void replace(Map loaded) {
        synchronized (this) {
            holidaysByCcy.clear();
            holidaysByCcy.putAll(loaded);
        }
        fireHolidaysChanged();
    }

    /** The client whose holidays start asks of the server (null: the session's client). */
    public synchronized void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /** Once logged in: asks the server for the holidays, which answers by client message, as it does each change. */
    public void start() {
        ((DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber")).subscribeForClientMessages(this);
        ((CommandExecutor) Registry.getInstance().lookup("CommandExecutor")).executeOneWay(ProductType.FX, new TradingServer.HolidaysRequest(clientName));
    }

    /** Back to the configured holidays. */
    public void stop() {
        ((DeprecatedMessageSubscriber) Registry.getInstance().lookup("DeprecatedMessageSubscriber")).unsubscribeFromClientMessages(this);
        synchronized (this) {
            clientName = null;
        }
        replace(configured);
    }

    /** A "holidays" message: currency code -> its holidays (ISO dates separated by spaces); replaces every calendar. */
    public void receive(String messageName, Serializable message) {
        if (!messageName.equals("holidays")) {
            return;
        }
        Map loaded = new HashMap();
        for (Iterator it = ((Map) message).entrySet().iterator(); it.hasNext();) {
            Map.Entry calendar = (Map.Entry) it.next();
            String[] dates = ((String) calendar.getValue()).trim().split("\\s+");
            for (int i = 0; i < dates.length; i++) {
                try {
                    add(loaded, (String) calendar.getKey(), dates[i]);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Bad holiday date " + dates[i] + " for " + calendar.getKey());
                }
            }
        }
        replace(loaded);
    }

    public synchronized FinDate[] getHolidays(Ccy ccy) {
        TreeMap days = (TreeMap) holidaysByCcy.get(ccy.getCode());
        if (days == null) {
            return new FinDate[0];
        }
        return (FinDate[]) days.values().toArray(new FinDate[days.size()]);
    }

    public synchronized boolean isHoliday(Ccy ccy, FinDate date) {
        TreeMap days = (TreeMap) holidaysByCcy.get(ccy.getCode());
        return days != null && days.containsKey(new Long(date.getDate().getTime()));
    }

    public FinDate getNzdJpySpot() {
        TenorCalculator calculator = (TenorCalculator) Registry.getInstance().lookup("TenorCalculator");
        return calculator.resolveTenor(CcyPair.createCcyPair("NZDJPY"), "SPOT");
    }

    public synchronized void addHolidaysChangeListener(HolidaysChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeHolidaysChangeListener(HolidaysChangeListener listener) {
        listeners.remove(listener);
    }

    /** Called outside the lock, so a listener may read the repository. */
    private void fireHolidaysChanged() {
        Object[] copy;
        synchronized (this) {
            copy = listeners.toArray();
        }
        for (int i = 0; i < copy.length; i++) {
            ((HolidaysChangeListener) copy[i]).holidaysChanged();
        }
    }
}
