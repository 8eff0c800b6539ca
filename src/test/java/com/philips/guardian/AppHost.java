package com.philips.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import android.preference.PreferenceManager;

import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import standin.Store;

/**
 * Plays Android's part for the tests: creates the session service that the launcher starts, hands
 * its binder to every bindService, starts the launcher activity from the manifest and follows the
 * activities that the app starts.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<SessionManager> service;
    public StandInServer server;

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
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    private final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    /** Hands an intent to a running singleTop activity (onNewIntent), e.g. a notification tap. */
    public void newIntent(Activity activity, Intent intent) {
        controllers.get(activity).newIntent(intent);
        idle();
    }

    /** Starts the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started by " + from);
        }
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        T started = launch(type, next);
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((next.getFlags() & clearTask) == clearTask) {
            // the task's other activities end with it
            for (Activity other : new java.util.ArrayList<>(controllers.keySet())) {
                if (other != started) {
                    destroy(other);
                }
            }
        } else if (from.isFinishing()) {
            destroy(from);
        }
        return started;
    }

    /** Android destroys a finished activity, which unregisters its receivers. */
    private void destroy(Activity activity) {
        ActivityController<?> controller = controllers.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    /** Android destroys an activity that finished, e.g. after Back. */
    public void close(Activity activity) {
        destroy(activity);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * A finger at the view's centre once it has slid into the window (tabs scroll in), dispatched
     * to the window as Android does: the touch reaches whatever is drawn on top there.
     */
    public static void touch(View view, int... actions) {
        int[] at = new int[2];
        View root = view.getRootView();
        waitFor("the view in the window", () -> {
            view.getLocationInWindow(at);
            return at[0] >= 0 && at[0] + view.getWidth() <= root.getWidth();
        });
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : actions) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle();
    }

    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** Runs the main looper until the condition holds; the app's network threads run meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause();
        }
    }

    /** The looper's clock moves on, and the app's threads get the processor meanwhile. */
    private static void pause() {
        SystemClock.sleep(20);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the stand-in server and points the app's server list at it, as server settings do. */
    public StandInServer startServer() throws Exception {
        server = new StandInServer(Store.load());
        useServer("localhost:" + server.start(0));
        return server;
    }

    /** Puts the server into the app's server list, as server settings do. */
    public void useServer(String hostAndPort) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet(PreferencesParser.KEY_SERVER_LIST, Collections.singleton(hostAndPort)).commit();
    }

    public void stopServer() {
        // The app's serial tasks (logins, awaited requests) outlive the test: let them have their
        // answers while the server still runs, or they would hold the next test's login.
        drainSerialTasks();
        // LocalBroadcastManager outlives the test, so activities left running would still receive
        // the next tests' broadcasts; they go before the logout, which they would see half done.
        for (Activity activity : new java.util.ArrayList<>(controllers.keySet())) {
            destroy(activity);
        }
        // A session left logged in would start a reconnect on AsyncTask's serial executor once the
        // server is gone, holding it for minutes and so stalling the next tests' server lists.
        if (service != null && service.get().getCaregiver() != null) {
            service.get().logout();
        }
        drainSerialTasks();
        if (service != null) {
            endProcess();
        }
        if (server != null) {
            server.stop();
        }
        // Each test plays a new process, whose singletons start empty. A receiver left in
        // LocalBroadcastManager would get the next tests' broadcasts with a session logged out; a
        // snackbar left in Material's SnackbarManager would queue every later test's snackbars.
        clearSingleton("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance");
        clearSingleton("com.google.android.material.snackbar.SnackbarManager", "snackbarManager");
    }

    /** The threads that ran before the test; the app's own threads are the others. */
    private final java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();

    /**
     * The process ends with the test: the service is destroyed, the app's own threads end (their
     * waits are cut short while the server still answers), then its servers' connections close with
     * their I/O threads, so none of them sends a broadcast into the next test.
     */
    private void endProcess() {
        java.util.List<IServer> servers = service.get().getAllAvailableServers();
        service.destroy();
        endThreads("(conChk-.*|UnitResolver|Thread-\\d+|VideoThread)");
        for (IServer each : servers) {
            each.disconnect();
        }
        endThreads("(receiver|sender)-.*");
        drainSerialTasks();
    }

    private void endThreads(String names) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().matches(names)) {
                thread.interrupt();
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static void clearSingleton(String type, String field) {
        try {
            java.lang.reflect.Field instance = Class.forName(type).getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void drainSerialTasks() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        long end = System.currentTimeMillis() + 60000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            idle();
            pause();
        }
    }

    private java.io.PrintStream console;

    /**
     * Types a command into the stand-in's console, as a person does in a standalone run. It runs on
     * the console's own thread (started on first use, ended by stopServer); wait for its effect.
     */
    public void type(String command) throws java.io.IOException {
        if (console == null) {
            java.io.PipedInputStream typed = new java.io.PipedInputStream();
            console = new java.io.PrintStream(new java.io.PipedOutputStream(typed), true, "UTF-8");
            Thread reader = new Thread(() -> {
                try {
                    new standin.Console(server).run(typed, System.out);
                } catch (Exception ignored) {
                    // the test ended
                }
            }, "standin-console");
            reader.setDaemon(true);
            reader.start();
        }
        console.println(command);
    }

    /** Launcher, login screen, and the login screen once the server's units are listed. */
    public LoginActivity openLogin() throws Exception {
        createSession();
        LoginActivity login = follow(launch(NavigationDrawerActivity.class, launcherIntent()));
        Spinner units = login.findViewById(R.id.login_server_selection);
        // The server's own row (no unit yet) shows connected too: wait for a unit's row.
        waitFor("units from the server", () -> units.getCount() > 0 && shadowOf(
                ((ImageView) units.getSelectedView().findViewById(R.id.connection_indicator)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_wifi_tethering_black_24dp
                && units.getSelectedView().findViewById(R.id.server_selection_unit_text).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Types the credentials into the login screen and presses Login. */
    public static void enter(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        CheckBox pinOrPassword = login.findViewById(R.id.login_pin_pw_selector);
        pinOrPassword.setChecked(true);
        ((EditText) login.findViewById(R.id.login_pin_pw_txt)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in with the seeded caregiver and returns the main screen that the login opens. */
    public NavigationDrawerActivity logIn(String username, String password) throws Exception {
        return logIn(username, password, null);
    }

    /** The same in the named unit of the login screen's list (null: the one it selects). */
    public NavigationDrawerActivity logIn(String username, String password, String unit) throws Exception {
        LoginActivity login = openLogin();
        Spinner units = login.findViewById(R.id.login_server_selection);
        for (int i = 0; unit != null && i < units.getCount(); i++) {
            View row = units.getAdapter().getView(i, null, units);
            if (unit.contentEquals(((TextView) row.findViewById(R.id.server_selection_unit_text)).getText())) {
                units.setSelection(i);
            }
        }
        enter(login, username, password);
        waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login);
    }
}
