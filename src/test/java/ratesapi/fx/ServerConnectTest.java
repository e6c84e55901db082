/*
 * Runs FxApi in server mode against the TradingServer found for the realm URL, checking login,
 * connection status changes, forced logout, refused logins, certificate login, and the cleanup
 * done by disconnect. Settings go through RecordingListener.connect as a temporary properties
 * file, the server side is inspected through its logged-in sessions, and the @After method
 * disconnects the shared FxApi instance.
 */
package ratesapi.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.After;
import org.junit.Test;

import com.db.tradingplus.common.services.systemdate.SystemDate;

import ratesapi.fx.common.FxApiUtilities;
import standin.Session;
import standin.TradingServer;

/**
 * Server mode against the stand-in trading server: login, connection status, forced logout,
 * disconnect, business date, holidays and log callbacks.
 */
public class ServerConnectTest {

    static final String REALM = "standin://localhost/fx";

    /**
     * The extra pairs follow the base ones; RecordingListener.connect sets pairs in order, so an
     * extra pair with a base key overrides it.
     */
    static String[] as(String user, String[] more) {
        String[] base = {"realm.url", REALM, "server.id", "ldn", "keystore.alias", "test", "user.name", user};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /**
     * Fails the test unless exactly one session is logged in, then returns that session.
     */
    static Session session() {
        Session[] sessions = TradingServer.forRealm(REALM).getLoggedInSessions();
        assertEquals(1, sessions.length);
        return sessions[0];
    }

    @After
    public void disconnect() {
        FxApi.getInstance().disconnect();
    }

    @Test
    public void logsInAndReportsHeartbeatGapsAndLogouts() throws Exception {
        RecordingListener listener = new RecordingListener();
        assertEquals(0, RecordingListener.connect(listener, as("alice", new String[0])));
        TradingServer server = TradingServer.forRealm(REALM);
        assertEquals("TC1001", session().getClientId());
        // The last entry of the server's connection information must name the realm connected to.
        assertEquals(REALM, server.getConnectionInformation()[server.getConnectionInformation().length - 1].getNirvanaExternalInterface());
        assertTrue(listener.messages.toString().indexOf("Restoring liquidity usages from the server") >= 0);

        // Stopping heartbeats must be reported as status 2 and resuming them as status 0, each
        // within the 10 s of awaitStatus.
        server.setHeartbeating(false);
        assertTrue("no status 2 without heartbeats", listener.awaitStatus(2));
        server.setHeartbeating(true);
        assertTrue("no status 0 when heartbeats resume", listener.awaitStatus(0));

        // A logout aimed at a session id 1000 above ours must be ignored, with no status 1 half a
        // second later; an id of 0 then logs out every session and yields status 1, after which
        // subscribing fails.
        server.pushLogout(session(), session().getSessionId() + 1000, "another session");
        Thread.sleep(500);
        assertFalse(listener.statuses.contains(new Integer(1)));
        server.pushLogout(session(), 0, "every session");
        assertTrue(listener.awaitStatus(1));
        try {
            FxApi.getInstance().subscribeSpot("EURUSD", "");
            fail("still connected after a forced logout");
        } catch (FxApiException expected) {
        }
        // The same listener can connect again after the forced logout.
        assertEquals(0, RecordingListener.connect(listener, as("alice", new String[0])));
    }

    @Test
    public void refusesUnknownUsersRealmsAndSessionSettings() throws Exception {
        // Connect returns 1 for an unknown user, a different realm URL and a replace.session value
        // other than true; true is accepted.
        assertEquals(1, RecordingListener.connect(new RecordingListener(), as("mallory", new String[0])));
        assertEquals(1, RecordingListener.connect(new RecordingListener(),
                new String[] {"realm.url", "standin://elsewhere/fx", "server.id", "ldn", "keystore.alias", "test", "user.name", "alice"}));
        assertEquals(1, RecordingListener.connect(new RecordingListener(), as("alice", new String[] {"fxapi.replace.session", "maybe"})));
        assertEquals(0, RecordingListener.connect(new RecordingListener(), as("alice", new String[] {"fxapi.replace.session", "true"})));
    }

    @Test
    public void logsInAsTheKeystoreCertificatesCommonName() throws Exception {
        File keystore = File.createTempFile("client", ".p12");
        // createTempFile leaves an empty file behind, so it is removed and keytool creates the
        // PKCS12 store at that path.
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "fxclient", "-keyalg", "RSA", "-dname", "CN=bob", "-storetype", "PKCS12",
            "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1"}).start();
        assertEquals(0, keytool.waitFor());
        // No user.name is given, so the login user comes from the certificate: its common name, in
        // upper case.
        assertEquals(0, RecordingListener.connect(new RecordingListener(), new String[] {"realm.url", REALM, "server.id", "ldn",
            "keystore.alias", "fxclient", "keystore.url", keystore.getPath(), "keystore.password", "secret1"}));
        assertEquals("BOB", session().getUserId());
        assertEquals("TC1002", session().getClientId());
    }

    @Test
    public void disconnectStopsEveryThreadAndDateAndHolidaysAnswer() throws Exception {
        assertEquals(0, RecordingListener.connect(new RecordingListener(), as("alice", new String[0])));
        FxApi api = FxApi.getInstance();
        assertEquals(FxApiUtilities.finDateToIso8601(SystemDate.getInstance().getBusinessDate()), api.getToday());
        String[] usd = api.getHolidays("USD");
        String[] sorted = (String[]) usd.clone();
        Arrays.sort(sorted);
        assertTrue(usd.length > 0);
        assertEquals(Arrays.asList(sorted), Arrays.asList(usd));

        api.disconnect();
        // After disconnect and a 500 ms pause, every live thread must be a daemon, main, without a
        // group or in the system group, and the server must have no logged-in session left.
        Thread.sleep(500);
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            Thread thread = (Thread) it.next();
            assertTrue(thread.getName(), thread.isDaemon() || thread.getName().equals("main") || !thread.isAlive()
                    || thread.getThreadGroup() == null || thread.getThreadGroup().getName().equals("system"));
        }
        assertEquals(0, TradingServer.forRealm(REALM).getLoggedInSessions().length);
    }
}
