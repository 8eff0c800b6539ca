/*
 * Stand-in server for tests and manual runs (not part of the app): shim for the standalone run only.
 * The app classes the server reuses log through android.util.Log, whose android-all version ends in
 * a native method (UnsatisfiedLinkError on a plain JVM). stubs/server/run.sh compiles this class and
 * puts it on the class path ahead of android-all; it is never on the test class path, where
 * Robolectric provides Log.
 */
package android.util;

public final class Log {

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    private Log() {
    }

    public static int v(String tag, String msg) {
        return println(VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return println(VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return println(DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return println(INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(INFO, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return println(WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int w(String tag, Throwable tr) {
        return println(WARN, tag, getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return println(ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int wtf(String tag, String msg) {
        return println(ASSERT, tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return println(ASSERT, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static boolean isLoggable(String tag, int level) {
        return true;
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        java.io.StringWriter text = new java.io.StringWriter();
        tr.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }

    /**
     * Writes "L/tag: message" to stderr, L being the first letter of the level as in logcat.
     */
    public static int println(int priority, String tag, String msg) {
        String level = "??VDIWEA".substring(Math.min(priority, ASSERT), Math.min(priority, ASSERT) + 1);
        System.err.println(level + "/" + tag + ": " + msg);
        return msg == null ? 0 : msg.length();
    }
}
