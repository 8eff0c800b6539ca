/*
 * Robolectric tests for two logins that happen without the caregiver typing credentials. The first
 * test marks the last session as ended without a logout, opens the login screen, and counts
 * SERVER_AUTO_LOGIN local broadcasts to see when the server's AutoLogin push reaches the app.
 * While the RECONNECT extra is true the push starts nothing; once it is false, the same command
 * opens the main screen in the named unit. The second test logs in normally, then hands the main
 * screen a notification tap for another unit's patient and follows the activities it starts: main
 * screen, then login screen, then main screen.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.navigation.NotificationIntentExtra;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/**
 * Logins without typing: pushed by the server (AutoLogin, held back while a reconnect runs) and
 * into another unit from a notification for a patient there.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginVariantsTest {

    /**
     * JUnit 4 creates a new test instance for each test method, so every test gets its own AppHost
     * and server.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs after failing tests too, so a server never outlives its test.
     */
    @After
    public void stopServer() {
        host.stopServer();
    }

    /**
     * Sessions that are connected but not logged in are not counted.
     */
    private long loggedInSessions() {
        return host.server.getSessions().stream().filter(s -> s.isLoggedIn()).count();
    }

    @Test
    public void autoLoginFromTheServerLogsInButNotWhileAReconnectRuns() throws Exception {
        // the last session ended without a logout (e.g. the connection was lost)
        PreferencesParser.putLoginConnectionState(PreferenceManager.getDefaultSharedPreferences(host.app), true);
        Store store = host.startServer().getStore();
        LoginActivity login = host.openLogin();
        // The receiver's onReceive and the waitFor lambda both need a mutable holder they can
        // capture, because Java lambdas only capture effectively final locals.
        AtomicInteger pushed = new AtomicInteger();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushed.incrementAndGet();
            }
        };
        // The receiver is registered before any command is given, so the first push cannot arrive
        // unseen.
        broadcasts.registerReceiver(counter, new IntentFilter("com.philips.guardian.action.SERVER_AUTO_LOGIN"));

        // while a reconnect runs, the pushed login is not started
        broadcasts.sendBroadcast(new Intent("com.philips.guardian.action.RECONNECT")
                .putExtra("com.philips.guardian.extra.RECONNECT", true));
        host.type("autologin ahart icu");
        // This only proves the broadcast arrived. The sleep and idle that follow give any activity
        // start caused by it time to happen, so the null check shows that nothing was started, not
        // merely that nothing was started yet.
        AppHost.waitFor("the first AutoLogin", () -> pushed.get() == 1);
        Thread.sleep(500);
        AppHost.idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
        // No logged-in session on the server: the login was not sent there either.
        assertEquals(0, loggedInSessions());

        // The reconnect flag is cleared, and the same command is pushed a second time.
        broadcasts.sendBroadcast(new Intent("com.philips.guardian.action.RECONNECT")
                .putExtra("com.philips.guardian.extra.RECONNECT", false));
        host.type("autologin ahart icu");
        // peekNextStartedActivity leaves the intent queued, so the next assertion can read it
        // again.
        AppHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(NavigationDrawerActivity.class.getName(),
                shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
        // The client's unit id must match the store's "icu" unit that the command named.
        assertEquals(store.units.get("icu").id, host.service.get().getCaregiver().getUnit().getId());
        assertEquals("ahart", host.server.getSessions().get(0).getCaregiver().username);
        // LocalBroadcastManager.getInstance returns one instance for the whole app, so the counter
        // is removed from it here.
        broadcasts.unregisterReceiver(counter);
    }

    @Test
    public void notificationForAPatientOfAnotherUnitLogsInThere() throws Exception {
        Store store = host.startServer().getStore();
        NavigationDrawerActivity main = host.logIn("ahart", "Harbor#1");
        SessionManager session = host.service.get();
        Store.Unit icu = store.units.get("icu");
        // This precondition makes the icu notification belong to a different unit than the one
        // ahart is logged in to.
        assertNotEquals(icu.id, session.getCaregiver().getUnit().getId());
        Store.Patient patient = store.patientsOf(icu).get(0);

        // the tap on an alarm notification, as MessageHandler builds its intent
        Intent tap = new Intent(host.app, NavigationDrawerActivity.class)
                .setAction("com.philips.guardian.action.NOTIFICATION.INTENT_ACTION")
                .putExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION",
                        new NotificationIntentExtra("n-1", patient.id, icu.id, session.getServer().getId()));
        // The tap arrives as a new intent on the running main screen. It logs the caregiver out at
        // once and starts the login screen with the OTHER_UNIT action.
        host.newIntent(main, tap);
        assertNull(session.getCaregiver());
        assertEquals("com.philips.guardian.action.NOTIFICATION_OTHER_UNIT.INTENT_ACTION",
                shadowOf(main).peekNextStartedActivity().getAction());
        LoginActivity login = host.follow(main);

        AppHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).peekNextStartedActivity();
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        // the main screen opens the notified patient once the unit's patients are loaded
        assertEquals("com.philips.guardian.action.NOTIFICATION_LOGIN_NEW_UNIT.INTENT_ACTION", next.getAction());
        assertEquals(patient.id, ((NotificationIntentExtra) next.getSerializableExtra(
                "com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION")).getPatientId());
        assertEquals(icu.id, session.getCaregiver().getUnit().getId());
        // Both the client and the server's session now point at icu.
        assertEquals(icu, host.server.getSessions().get(0).getUnit());
    }
}
