/*
 * Runs the app under Robolectric with native graphics against an external server named by a system
 * property, and saves PNG screenshots. run opens the login screen through AppHost and saves it.
 * When a user is given, it enters the credentials and waits until login starts the next activity.
 * It then follows to that activity and saves it too.
 */
package com.philips.guardian;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.philips.guardian.ui.login.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric against a running server (see README) and
 * saves a screenshot of each screen it reaches. Not part of the test run; started by name:
 * -Dserver=localhost:8443 [-Duser=... -Dpassword=...] [-Dscreenshots=target/screenshots]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LauncherRun {

    /**
     * The folder comes from a system property and defaults to a path relative to the working
     * directory.
     */
    private final File folder = new File(System.getProperty("screenshots", "target/screenshots"));

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.useServer(System.getProperty("server", "localhost:8443"));
        LoginActivity login = host.openLogin();
        save(login, "1-login");
        String user = System.getProperty("user");
        if (user != null) {
            // A missing password is entered as an empty string.
            AppHost.enter(login, user, System.getProperty("password", ""));
            // peekNextStartedActivity leaves the started intent queued, so host.follow can still
            // take it.
            AppHost.waitFor("the main screen", () -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);
            save(host.follow(login), "2-main");
        }
    }

    private void save(Activity activity, String name) throws Exception {
        // Idles first so pending layout is done; a decor view with zero width or height would make
        // createBitmap throw.
        AppHost.idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates any missing parent folders and does nothing when they already exist.
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
