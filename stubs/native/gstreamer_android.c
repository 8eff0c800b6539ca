/*
 * Empty stand-in for libgstreamer_android.so, which com.philips.ipm.AvStreamApi loads before
 * libavstream.so. The GStreamer bootstrap class it goes with (stubs/java/org/freedesktop/gstreamer)
 * is plain Java, so this library exports nothing.
 */
