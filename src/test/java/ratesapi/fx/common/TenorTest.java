/*
 * Checks that Tenor.valueOf accepts tenor names and dates but rejects 1Y, and that each named
 * tenor resolves for EURUSD to a value date later than the one listed before it.
 */
package ratesapi.fx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Tenor names and dates, and the value dates they resolve to for a pair.
 */
public class TenorTest {

    /**
     * Formats the resolved date as yyyy-MM-dd text, which sorts in the same order as the dates.
     */
    private static String date(String tenor) {
        return FxApiUtilities.finDateToIso8601(FxApiUtilities.getTenorDate("EURUSD", Tenor.valueOf(tenor)));
    }

    @Test
    public void namesAndDatesParseAndUnknownNamesAreRejected() {
        assertSame(Tenor.SPOT, Tenor.valueOf("SPOT"));
        assertTrue(Tenor.valueOf("2027-01-15").isDate());
        try {
            Tenor.valueOf("1Y");
            fail("1Y is not a tenor here");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void valueDatesFollowTenorOrderAndADateStaysItself() {
        String[] tenors = {"O", "T", "SPOT", "SN", "1W", "2W", "1M", "2M", "3M", "6M", "12M"};
        for (int i = 1; i < tenors.length; i++) {
            // Checking only neighbouring pairs is enough, because if each pair is strictly
            // increasing, so is the whole list.
            assertTrue(tenors[i - 1] + " before " + tenors[i], date(tenors[i - 1]).compareTo(date(tenors[i])) < 0);
        }
        assertEquals("2027-02-03", date("2027-02-03"));
    }
}
