/*
 * Stand-in for the platform's tenor calculator: resolves tenor mnemonics (O, T, SPOT, SN, nW, nM,
 * nY, IMM1..IMM4) to value dates from the trade date, the pair's spot lag and the weekends and
 * holidays of the "HolidayRepository" (weekends only when none is registered).
 */
package com.db.abfx.cash.common.service.tenorcalculator;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import com.db.abfx.cash.client.service.holidays.HolidayRepository;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.system.Registry;

/**
 * Configuration: <spotlag days="2"/> sets the default lag; <currencypair name="USDCAD" spotlag="1"/>
 * overrides it per pair. The trade date rolls at 17:00 New York time, and a weekend trade date
 * moves to the Monday.
 */
public class TenorCalculator implements Configurable {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    private static final Ccy USD = Ccy.createCcy("USD");

    private int defaultSpotLag = 2;
    private final Map spotLagByPair = new HashMap();

    public void configure(Configuration configuration) throws ConfigurationException {
        defaultSpotLag = configuration.getChild("spotlag").getAttributeAsInteger("days", 2);
        Configuration[] pairs = configuration.getChildren("currencypair");
        for (int i = 0; i < pairs.length; i++) {
            spotLagByPair.put(pairs[i].getAttribute("name"), new Integer(pairs[i].getAttributeAsInteger("spotlag")));
        }
    }

    public boolean canResolve(CcyPair ccyPair, String mnemonic) {
        return ccyPair != null && mnemonic != null && resolve(ccyPair, mnemonic) != null;
    }

    /** @throws IllegalArgumentException for a mnemonic this calculator does not know */
    public FinDate resolveTenor(CcyPair ccyPair, String mnemonic) {
        Calendar date = resolve(ccyPair, mnemonic);
        if (date == null) {
            throw new IllegalArgumentException("Cannot resolve tenor '" + mnemonic + "' for " + ccyPair);
        }
        return FinDate.forGmtDate(date.getTime());
    }

    private Calendar resolve(CcyPair pair, String mnemonic) {
        Ccy[] both = new Ccy[] {pair.getBaseCcy(), pair.getQuotedCcy()};
        Calendar today = tradeDate();
        if (mnemonic.equals("O")) {
            return roll(today, both, false);
        }
        if (mnemonic.equals("T")) {
            return roll(addDays(roll(today, both, false), 1), both, false);
        }
        Calendar spot = spot(pair, today);
        if (mnemonic.equals("SPOT")) {
            return spot;
        }
        Ccy[] all = withUsd(both);
        if (mnemonic.equals("SN")) {
            return roll(addDays(spot, 1), all, false);
        }
        if (mnemonic.startsWith("IMM")) {
            int n = parseCount(mnemonic.substring(3));
            return n < 1 ? null : roll(immDate(spot, n), all, false);
        }
        int n = parseCount(mnemonic.substring(0, Math.max(0, mnemonic.length() - 1)));
        if (n < 1) {
            return null;
        }
        switch (mnemonic.charAt(mnemonic.length() - 1)) {
            case 'W':
                return roll(addDays(spot, 7 * n), all, false);
            case 'M':
                return addMonths(spot, n, all);
            case 'Y':
                return addMonths(spot, 12 * n, all);
            default:
                return null;
        }
    }

    /** Counts the lag in the pair's non-USD calendars, then rolls to a good day for both and USD. */
    private Calendar spot(CcyPair pair, Calendar today) {
        Integer lag = (Integer) spotLagByPair.get(pair.getCode());
        int days = lag != null ? lag.intValue() : defaultSpotLag;
        Ccy[] counted = withoutUsd(new Ccy[] {pair.getBaseCcy(), pair.getQuotedCcy()});
        Calendar date = today;
        for (int i = 0; i < days; i++) {
            date = roll(addDays(date, 1), counted, false);
        }
        return roll(date, withUsd(new Ccy[] {pair.getBaseCcy(), pair.getQuotedCcy()}), false);
    }

    /**
     * Spot plus months, modified following; a spot on its month's last good day gives the last
     * good day of the target month.
     */
    private Calendar addMonths(Calendar spot, int months, Ccy[] ccys) {
        Calendar target = (Calendar) spot.clone();
        target.add(Calendar.MONTH, months);
        boolean endOfMonth = roll(addDays(spot, 1), ccys, false).get(Calendar.MONTH) != spot.get(Calendar.MONTH);
        if (endOfMonth) {
            target.set(Calendar.DAY_OF_MONTH, target.getActualMaximum(Calendar.DAY_OF_MONTH));
            return roll(target, ccys, true);
        }
        Calendar rolled = roll(target, ccys, false);
        return rolled.get(Calendar.MONTH) == target.get(Calendar.MONTH) ? rolled : roll(target, ccys, true);
    }

    /** The n-th third Wednesday of March, June, September or December on or after the date. */
    private static Calendar immDate(Calendar from, int n) {
        Calendar month = (Calendar) from.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        int found = 0;
        while (true) {
            if (month.get(Calendar.MONTH) % 3 == 2) {
                Calendar imm = (Calendar) month.clone();
                int toWednesday = (Calendar.WEDNESDAY - imm.get(Calendar.DAY_OF_WEEK) + 7) % 7;
                imm.add(Calendar.DAY_OF_MONTH, toWednesday + 14);
                if (!imm.before(from) && ++found == n) {
                    return imm;
                }
            }
            month.add(Calendar.MONTH, 1);
        }
    }

    /** Moves forward (or backward) until the day is a weekday and no holiday for any currency. */
    private Calendar roll(Calendar date, Ccy[] ccys, boolean backward) {
        Calendar day = (Calendar) date.clone();
        HolidayRepository holidays = holidayRepository();
        while (!isGoodDay(day, ccys, holidays)) {
            day.add(Calendar.DAY_OF_MONTH, backward ? -1 : 1);
        }
        return day;
    }

    private static boolean isGoodDay(Calendar day, Ccy[] ccys, HolidayRepository holidays) {
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
            return false;
        }
        if (holidays != null) {
            FinDate date = FinDate.forGmtDate(day.getTime());
            for (int i = 0; i < ccys.length; i++) {
                if (holidays.isHoliday(ccys[i], date)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static HolidayRepository holidayRepository() {
        try {
            return (HolidayRepository) Registry.getInstance().lookup("HolidayRepository");
        } catch (IllegalArgumentException notRegistered) {
            return null;
        }
    }

    /** The New York calendar day of now + 7 hours (17:00 roll), as midnight GMT; Monday for a weekend. */
    private static Calendar tradeDate() {
        Calendar newYork = Calendar.getInstance(NEW_YORK);
        newYork.setTime(new Date(System.currentTimeMillis() + 7L * 3600 * 1000));
        Calendar day = Calendar.getInstance(GMT);
        day.clear();
        day.set(newYork.get(Calendar.YEAR), newYork.get(Calendar.MONTH), newYork.get(Calendar.DAY_OF_MONTH));
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day;
    }

    private static Calendar addDays(Calendar date, int days) {
        Calendar day = (Calendar) date.clone();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private static int parseCount(String digits) {
        if (digits.length() == 0 || digits.length() > 4) {
            return -1;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(digits);
    }

    private static Ccy[] withUsd(Ccy[] ccys) {
        Ccy[] all = withoutUsd(ccys);
        Ccy[] result = new Ccy[all.length + 1];
        System.arraycopy(all, 0, result, 0, all.length);
        result[all.length] = USD;
        return result;
    }

    private static Ccy[] withoutUsd(Ccy[] ccys) {
        int n = 0;
        Ccy[] kept = new Ccy[ccys.length];
        for (int i = 0; i < ccys.length; i++) {
            if (!USD.equals(ccys[i])) {
                kept[n++] = ccys[i];
            }
        }
        Ccy[] result = new Ccy[n];
        System.arraycopy(kept, 0, result, 0, n);
        return result;
    }
}
