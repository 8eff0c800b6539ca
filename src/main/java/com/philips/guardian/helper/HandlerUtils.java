/*
 * Posts the runnable to the main thread's looper after the given delay, from any calling thread.
 */
package com.philips.guardian.helper;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {
    public static void runDelayed(Runnable runnable, int delayInMS) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayInMS);
    }
}
