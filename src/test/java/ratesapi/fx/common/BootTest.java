package ratesapi.fx.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.Test;

import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.common.services.ordermanipulator.B2BOrderUtilities;
import ratesapi.fx.common.services.ordermanipulator.DefaultB2BOrder;

/**
 * Boot's aliases and start order, its stop after a start that failed half-way, and a rule that reads
 * an alias before any Boot has set it.
 */
public class BootTest {

    private static DefaultConfiguration child(String element, String name, String target) {
        DefaultConfiguration c = new DefaultConfiguration(element, "test");
        c.setAttribute("name", name);
        if (target != null) {
            c.setAttribute("target", target);
        }
        return c;
    }

    @Test
    public void aliasesResolveThroughChainsToOneInstance() throws Exception {
        Registry registry = Registry.getInstance();
        assertSame(registry.lookup("fxapi/ClientNotifier"), registry.lookup("ClientNotifier"));
        registry.alias("test/Chained", "ClientNotifier");
        assertSame(registry.lookup("fxapi/ClientNotifier"), registry.lookup("test/Chained"));
        try {
            registry.lookup("test/Unknown");
            fail("unknown component found");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void beforeABootNamesTheAuthenticatorNoClientsOrderIsValid() {
        assertFalse(B2BOrderUtilities.isOrderValidForClient("TC1001", "Client One", null, DefaultB2BOrder.OCO, "EURUSD", false));
    }

    @Test
    public void stopAfterFailedStartStopsOnlyWhatStarted() throws Exception {
        DefaultConfiguration config = new DefaultConfiguration("component", "test");
        config.addChild(child("alias", "test/Notifier", "fxapi/ClientNotifier"));
        config.addChild(child("start", "fxapi/ClientNotifier", null));
        // the same notifier again: its second start throws, so Boot stops half-way
        config.addChild(child("start", "test/Notifier", null));
        Boot boot = new Boot();
        boot.configure(config);
        try {
            boot.start();
            fail("second start of one notifier succeeded");
        } catch (IllegalStateException expected) {
        }
        boot.stop();
        // stopped by Boot, so it starts again
        Startable notifier = (Startable) Registry.getInstance().lookup("fxapi/ClientNotifier");
        notifier.start();
        notifier.stop();
        // a second stop has nothing left to stop
        boot.stop();
    }
}
