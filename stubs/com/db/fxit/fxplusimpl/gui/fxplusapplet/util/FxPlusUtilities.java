/* Stand-in for the trading platform's GUI utilities: builds unique order request references. */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FxPlusUtilities {

    private static int sequence;

    private FxPlusUtilities() {
    }

    /**
     * clientId, the time as yyyyMMddHHmmssSSS (GMT) and a sequence number unique within this JVM,
     * joined by '-', e.g. "CLIENT1-20240315103000123-7".
     */
    public static String createRequestRef(String clientId, Date time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        int n;
        synchronized (FxPlusUtilities.class) {
            n = ++sequence;
        }
        return clientId + "-" + format.format(time) + "-" + n;
    }
}
