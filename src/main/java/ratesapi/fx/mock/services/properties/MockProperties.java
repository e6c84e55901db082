/*
 * Exposes mock market settings: the market speed as four flags, a chance that a subscribe fails,
 * and minimum and maximum quote counts for long-lived and short-lived subscriptions.
 */
package ratesapi.fx.mock.services.properties;

import java.util.Properties;

public interface MockProperties {

    public void setProperties(Properties properties);

    public boolean isSuperfastMarket();

    public boolean isFastMarket();

    public boolean isStandardMarket();

    public boolean isSlowMarket();

    public int getSubscribeFailsChancePercent();

    public int getLongLivedSubscribeMinimumQuotes();

    public int getLongLivedSubscribeMaximumQuotes();

    public int getShortLivedSubscribeMinimumQuotes();

    public int getShortLivedSubscribeMaximumQuotes();
}
