/*
 * Checks app startup under Robolectric. The launcher intent opens the navigation drawer screen,
 * which starts the session service and hands over to the login screen. A device whose build tags
 * mark it as rooted gets a refusal dialog instead, and no service is started. Each test gets its
 * own AppHost, and endSession stops that host's server after every test.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets a fresh host with
     * its own application and server.
     */
    private final AppHost host = new AppHost();

    @After
    public void endSession() {
        host.stopServer();
    }

    @Test
    public void launcherStartsSessionAndShowsLogin() throws Exception {
        // The session is obtained before the launch, and its shadow later holds the foreground
        // notification that the service posted.
        SessionManager session = host.createSession();
        Intent launcher = host.launcherIntent();
        assertEquals(NavigationDrawerActivity.class.getName(), launcher.getComponent().getClassName());

        NavigationDrawerActivity main = host.launch(NavigationDrawerActivity.class, launcher);
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(SessionManager.class.getName(), started.getComponent().getClassName());

        // The logged-out text in the foreground notification shows that the service came up with
        // no user signed in.
        Notification foreground = shadowOf(session).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.logged_out),
                foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // follow takes the activity that main asked to start, which here is the login screen; main
        // finishing shows that it hands off rather than staying under the login screen.
        LoginActivity login = host.follow(main);
        assertTrue(main.isFinishing());
        assertNotNull(login.findViewById(R.id.login_server_selection));
    }

    @Test
    public void rootedDeviceIsRefused() {
        // The build tags are overwritten through reflection; test-keys marks a test-signed build,
        // which is what the root check here reacts to.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        // a service that was never started can't be bound
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, SessionManager.class));
        NavigationDrawerActivity main = host.launch(NavigationDrawerActivity.class, host.launcherIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.root_detected), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // No started service shows that the refusal comes before the session service would be
        // started.
        assertNull(shadowOf(main).getNextStartedService());
    }
}
