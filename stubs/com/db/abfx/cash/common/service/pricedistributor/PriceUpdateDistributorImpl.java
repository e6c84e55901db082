/*
 * Stand-in for the platform's price update distributor: keeps listeners per client, pair and
 * product, and calls them on the caller's thread when a spot rate, forward points or a trade
 * touches their pair. A cross (no USD) depends on the USD pairs of its two currencies. While
 * pricing is suspended, updates are held back; suspending and resuming tell every listener.
 */
package com.db.abfx.cash.common.service.pricedistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class PriceUpdateDistributorImpl implements PriceUpdateDistributor {

    /** Currencies quoted against USD as XXXUSD; all others are quoted as USDXXX. */
    private static final String QUOTED_OVER_USD = " EUR GBP AUD NZD XAU XAG XPT XPD ";
    private static final Ccy USD = Ccy.createCcy("USD");

    /** Elements: Object[] {ClientPK, CcyPair, Product, PriceUpdateListener}. */
    private final List registrations = new ArrayList();
    private boolean suspended;

    public synchronized void addPriceUpdateListener(ClientPK clientPK, CcyPair ccyPair, Product product,
            PriceUpdateListener listener) {
        registrations.add(new Object[] {clientPK, ccyPair, product, listener});
    }

    public synchronized void removePriceUpdateListener(ClientPK clientPK, CcyPair ccyPair, Product product,
            PriceUpdateListener listener) {
        for (int i = 0; i < registrations.size(); i++) {
            Object[] r = (Object[]) registrations.get(i);
            if (r[3] == listener && r[2] == product && r[1].equals(ccyPair) && r[0].equals(clientPK)) {
                registrations.remove(i);
                return;
            }
        }
    }

    public synchronized void removeAllListeners() {
        registrations.clear();
    }

    public synchronized String[] getBaseCcyPairCodes() {
        TreeSet codes = new TreeSet();
        for (int i = 0; i < registrations.size(); i++) {
            CcyPair pair = (CcyPair) ((Object[]) registrations.get(i))[1];
            if (pair.containsCcy(USD)) {
                codes.add(pair.getCode());
            } else {
                codes.add(usdPairCode(pair.getBaseCcy()));
                codes.add(usdPairCode(pair.getQuotedCcy()));
            }
        }
        return (String[]) codes.toArray(new String[codes.size()]);
    }

    public void spotRateUpdated(CcyPair ccyPair) {
        notifyListeners(ccyPair, true, true);
    }

    public void swapPointsUpdated(CcyPair ccyPair) {
        notifyListeners(ccyPair, false, true);
    }

    public void pairTraded(CcyPair ccyPair) {
        notifyListeners(ccyPair, true, false);
    }

    /** Holds back updates until resumePricing; the listeners re-price now to show the suspension. */
    public void suspendPricing() {
        synchronized (this) {
            suspended = true;
        }
        notifyListeners(null, true, true);
    }

    public void resumePricing() {
        synchronized (this) {
            suspended = false;
        }
        notifyListeners(null, true, true);
    }

    /**
     * Calls, outside the lock, each listener of the pair (every listener when pair is null) and,
     * with crosses, of each cross whose USD leg the pair is.
     */
    private void notifyListeners(CcyPair pair, boolean spotToo, boolean crosses) {
        List targets = new ArrayList();
        synchronized (this) {
            if (suspended && pair != null) {
                return;
            }
            for (int i = 0; i < registrations.size(); i++) {
                Object[] r = (Object[]) registrations.get(i);
                CcyPair listened = (CcyPair) r[1];
                boolean affected = pair == null || listened.equals(pair) || crosses && isUsdLegOf(pair, listened);
                if (affected && (spotToo || r[2] != Product.SPOT)) {
                    targets.add(r);
                }
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            Object[] r = (Object[]) targets.get(i);
            ((PriceUpdateListener) r[3]).priceUpdated((ClientPK) r[0], (CcyPair) r[1], (Product) r[2]);
        }
    }

    private static boolean isUsdLegOf(CcyPair usdPair, CcyPair cross) {
        if (cross.containsCcy(USD) || !usdPair.containsCcy(USD)) {
            return false;
        }
        Ccy other = USD.equals(usdPair.getBaseCcy()) ? usdPair.getQuotedCcy() : usdPair.getBaseCcy();
        return cross.containsCcy(other);
    }

    private static String usdPairCode(Ccy ccy) {
        return QUOTED_OVER_USD.indexOf(" " + ccy.getCode() + " ") >= 0 ? ccy.getCode() + "USD" : "USD" + ccy.getCode();
    }
}
