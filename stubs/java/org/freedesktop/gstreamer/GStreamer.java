// A small stand-in written for this project, standing in for the GStreamer Android
// bootstrap class org.freedesktop.gstreamer.GStreamer (which the GStreamer Android build
// generates), with only the member the app calls.
//
// The real class initialises the native GStreamer library loaded from libgstreamer_android.so.
// This stand-in is pure Java: it declares no native methods, so the native library it goes with
// needs to export no symbols for it. It checks its arguments and logs the call; it starts no
// GStreamer. Any media work is left to the native avstream library.
package org.freedesktop.gstreamer;

import android.content.Context;
import android.util.Log;

public final class GStreamer {
    private static final String TAG = "GStreamer";

    private GStreamer() {
    }

    /**
     * Called once after System.loadLibrary("gstreamer_android"). Throws when no context is given,
     * as the native initialisation needs one.
     *
     * @param context The Android application context.
     * @param initGStreamer Whether GStreamer itself should be initialised.
     * @param enableDebugging Whether GStreamer debug output should be enabled.
     */
    public static void init(Context context, boolean initGStreamer, boolean enableDebugging) throws Exception {
        if (context == null) {
            throw new Exception("GStreamer.init needs a context");
        }
        Log.i(TAG, "init: initGStreamer=" + initGStreamer + ", enableDebugging=" + enableDebugging
                + " (Java stand-in, no native GStreamer initialised)");
    }
}
