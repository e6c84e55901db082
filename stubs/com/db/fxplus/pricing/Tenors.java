/* Stand-in for the trading platform's tenor lists and tenor arithmetic: calendar approximations of tenor dates. */
package com.db.fxplus.pricing;

import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.services.systemdate.SystemDate;

import java.util.Calendar;
import java.util.TimeZone;

public class Tenors {

    /** Forward tenors an outright RFDS quote may be labelled with. */
    public static final String[] OUTRIGHT_RFDS_TENORS_LIST = {
        "O", "T", "SN", "1W", "2W", "3W",
        "1M", "2M", "3M", "4M", "5M", "6M", "7M", "8M", "9M", "10M", "11M", "12M",
        "15M", "18M", "21M", "24M", "30M", "36M", "48M", "60M", "72M", "84M", "96M", "108M", "120M",
        "5Y", "10Y", "IMM1", "IMM2", "IMM3", "IMM4" };

    /** Tenors that settle less than one month after spot. */
    public static final String[] TENORS_UNDER_ONE_MONTH_LIST = {
        "O", "T", "SPOT", "SN", "1W", "2W", "3W" };

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private Tenors() {
    }

    /**
     * Approximates the value date of a tenor from today's business date, using weekends as the only
     * non-business days (no holiday calendar): O is today, T the next weekday, SPOT two weekdays on
     * (one for USD/CAD), SN the weekday after spot; nW, nM and nY count from spot and roll forward
     * off a weekend; IMMn is the n-th IMM date (third Wednesday of Mar/Jun/Sep/Dec) after spot.
     * Throws IllegalArgumentException for any other mnemonic.
     */
    public static FinDate approximateTenor(CcyPair ccyPair, String mnemonic) {
        Calendar cal = Calendar.getInstance(GMT);
        cal.setTime(SystemDate.getInstance().getBusinessDate().getDate());
        if (mnemonic.equals("O")) {
            return FinDate.forGmtDate(cal.getTime());
        }
        if (mnemonic.equals("T")) {
            addWeekdays(cal, 1);
            return FinDate.forGmtDate(cal.getTime());
        }
        String code = ccyPair.getCode();
        addWeekdays(cal, (code.equals("USDCAD") || code.equals("CADUSD")) ? 1 : 2);
        if (mnemonic.equals("SPOT")) {
            return FinDate.forGmtDate(cal.getTime());
        }
        if (mnemonic.equals("SN")) {
            addWeekdays(cal, 1);
            return FinDate.forGmtDate(cal.getTime());
        }
        if (mnemonic.startsWith("IMM") && mnemonic.length() == 4 && mnemonic.charAt(3) >= '1'
                && mnemonic.charAt(3) <= '4') {
            int n = mnemonic.charAt(3) - '0';
            for (int i = 0; i < n; i++) {
                nextImmDate(cal);
            }
            return FinDate.forGmtDate(cal.getTime());
        }
        int count;
        try {
            count = Integer.parseInt(mnemonic.substring(0, mnemonic.length() - 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Tenor '" + mnemonic + "' cannot be approximated");
        }
        char unit = mnemonic.charAt(mnemonic.length() - 1);
        if (count <= 0 || (unit != 'W' && unit != 'M' && unit != 'Y')) {
            throw new IllegalArgumentException("Tenor '" + mnemonic + "' cannot be approximated");
        }
        if (unit == 'W') {
            cal.add(Calendar.DAY_OF_MONTH, 7 * count);
        } else if (unit == 'M') {
            cal.add(Calendar.MONTH, count);
        } else {
            cal.add(Calendar.YEAR, count);
        }
        while (isWeekend(cal)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return FinDate.forGmtDate(cal.getTime());
    }

    private static boolean isWeekend(Calendar cal) {
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    private static void addWeekdays(Calendar cal, int days) {
        for (int i = 0; i < days; i++) {
            do {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            } while (isWeekend(cal));
        }
    }

    /** Moves cal to the first IMM date strictly after it. */
    private static void nextImmDate(Calendar cal) {
        Calendar candidate = (Calendar) cal.clone();
        while (true) {
            int month = candidate.get(Calendar.MONTH);
            if (month == Calendar.MARCH || month == Calendar.JUNE || month == Calendar.SEPTEMBER
                    || month == Calendar.DECEMBER) {
                Calendar imm = (Calendar) candidate.clone();
                imm.set(Calendar.DAY_OF_MONTH, 1);
                while (imm.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
                    imm.add(Calendar.DAY_OF_MONTH, 1);
                }
                imm.add(Calendar.DAY_OF_MONTH, 14);
                if (imm.after(cal)) {
                    cal.setTime(imm.getTime());
                    return;
                }
            }
            candidate.set(Calendar.DAY_OF_MONTH, 1);
            candidate.add(Calendar.MONTH, 1);
        }
    }
}
