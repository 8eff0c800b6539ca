package com.philips.guardian.helper;

import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Tells whether the device the app runs on is rooted. The device is taken as rooted when its
 * system was signed with test keys, or when a su binary or the Superuser app is present in one of
 * the usual places. Nothing is executed.
 */
public final class RootDetection {

    private static final String TAG = "RootDetection";

    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
    };

    private RootDetection() {
    }

    public static boolean isRooted() {
        return isSignedWithTestKeys() || hasRootFiles();
    }

    /**
     * Release builds are signed with release keys; custom and debug builds carry "test-keys".
     */
    private static boolean isSignedWithTestKeys() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            Log.d(TAG, "build tags: " + buildTags);
            return true;
        }
        return false;
    }

    private static boolean hasRootFiles() {
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                Log.d(TAG, "found " + path);
                return true;
            }
        }
        return false;
    }
}
