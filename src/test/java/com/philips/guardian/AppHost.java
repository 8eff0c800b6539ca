package com.philips.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the tests: creates the session service that the launcher starts, hands
 * its binder to every bindService, starts the launcher activity from the manifest and follows the
 * activities that the app starts.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<SessionManager> service;

    /** Android creates the service when the launcher starts it; Robolectric needs it up front. */
    public SessionManager createSession() {
        service = Robolectric.buildService(SessionManager.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionManager.class), service.get().onBind(null));
        return service.get();
    }

    /** The MAIN/LAUNCHER intent as the package manager resolves it from the manifest. */
    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started by " + from);
        }
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return launch(type, next);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
