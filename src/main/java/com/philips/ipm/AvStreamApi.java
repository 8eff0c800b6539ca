package com.philips.ipm;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Java wrapper over the AV-SDK native library. The static part loads the libraries once per
 * process. Each instance drives one native stream through the instance natives below.
 */
public class AvStreamApi
{
    /************************************************************************************************
     * STATIC MEMBERS FOR JNI LOADING
     ***********************************************************************************************/

    //
    // Tag for logging.
    //
    private static final String TAG = "Philips.AV.API";

    //
    // Indicates if the API has been initialized yet.
    //
    private static boolean _isAvApiLoaded = false;


    /**
     * Converts a AV-SDK error category int value to a string.
     * @param avResult The AV-SDK error category to convert.
     * @return A string version of the given error category.
     */
    private static String avResultToString(int avResult)
    {
        // Codes without a case print as their decimal value, so AV_BUS_ERROR logs as "1009".
        switch (avResult) {
            case 0: return "AV_SUCCESS";
            case 1010: return "AV_E_LOC_AUDIO_ERR";
            case 1013: return "AV_E_MAX_CONN_REACHED";
            case 1016: return "AV_E_LOC_AUDIO_WARN";
            default: return Integer.toString(avResult);
        }
    }

    /**
     * Retrieves the version information from the AV-SDK.
     * @return String of the AV-SDK version.
     */
    static String getVersionInfo()
    {
        String result = nativeGetVersionInfo();
        Log.d(TAG, "[JNI] nativeGetVersionInfo returned " + result);
        return result;
    }

    /**
     * Determines if the API has been initialized
     * @return {@code true} if the API is initialized
     */
    static boolean isInitialized()
    {
        return _isAvApiLoaded;
    }

    /**
     * This will initialize the AV-SDK (Gstreamer) before any other AV method is used.
     * @param context The Android application context.
     * @param initGStreamer Flag passed to the Gstreamer initialization.
     * @param enableGStreamerDebugging Flag passed to the Gstreamer initialization.
     * @param enableTestCerts Flag to determine whether the test certificates are copied from the assets.
     * @return {@code true} if the initialization was successful.
     */
    static boolean initialize(final Context context, 
                              final boolean initGStreamer, 
                              final boolean enableGStreamerDebugging,
                              final boolean enableTestCerts)
    {
        // A second call returns true without reloading anything, so flags passed on later calls
        // are ignored. For example, enableTestCerts=true has no effect once an earlier call
        // succeeded.
        if (isInitialized())
        {
            return true;
        }

        // Exceptions from any step are logged and turned into false. _isAvApiLoaded stays false,
        // so a later call starts again from loading the libraries.
        try
        {
            //
            // Initialize native libraries (GStreamer + Av-Sdk).
            //
            System.loadLibrary("gstreamer_android");
            // Both libraries must be in the process before GStreamer.init and the static natives
            // below are used.
            System.loadLibrary("avstream");
            
            Log.i(TAG, "Loaded native libraries");
            
            //
            // Initialize GStreamer
            //
            GStreamer.init(context, initGStreamer, enableGStreamerDebugging);
            
            //
            // Initialize the AV-Stream library
            //
            if (nativeInitAvLibrary() == false)
            {
                throw new Exception("nativeInitAvLibrary returned != 0");
            }
            
            //
            // Copy the test certificates into the private App files directory.
            //
            if (enableTestCerts)
            {
                // Only this call assigns testCaCertFile, testClientCertFile and testClientKeyFile.
                // Without it they stay null and setAuthFromFiles receives null paths.
                copyTestCertificates(context);
            }

            
            //
            // All done
            //
            Log.i(TAG, "Initialize completed: " + getVersionInfo());

            // Set last, so isInitialized() is true only after every step above has succeeded.
            _isAvApiLoaded = true;
            return true;
        }
        catch (Exception ex)
        {
            //
            // Failure
            //
            Log.e(TAG, "initialize failed", ex);
            return false;
        }
    }

    /**
     * Copies the test certificates from the application assets into the application's private
     * directory and initializes internal variables to the copied certificates.
     *
     * @param context - Application context used to access the assets and the private directory.
     */
    private static void copyTestCertificates(final Context context)
    {
        //
        // Get the test certificates from the application package.
        //

        AssetManager assetManager = context.getAssets();

        // Per-app private storage, so the copied key file is not placed in shared storage.
        File privateAppDir = context.getFilesDir();

        File testCertFolder = new File(privateAppDir, "philips-certs");

        File testCaCert = new File(testCertFolder, "pmsb-ca.cert.pem");
        File testClientCert = new File(testCertFolder, "igs-sslc.cert.pem");
        File testClientKey = new File(testCertFolder, "igs-sslc.key.pem");

        // The return value is ignored: an already existing folder is the normal case on later
        // runs.
        testCertFolder.mkdirs();

        // An IOException from any copy is printed and swallowed. The paths below are still
        // published, so a missing file only shows up when setAuthFromFiles is called.
        try {
            copyFile(assetManager, "philips-certs/pmsb-ca.cert.pem", testCaCert);
            copyFile(assetManager, "philips-certs/igs-sslc.cert.pem", testClientCert);
            copyFile(assetManager, "philips-certs/igs-sslc.key.pem", testClientKey);

         } catch (IOException e) {
            e.printStackTrace();
        }

        // Absolute paths are what AvThread and RtspAudioPlayer pass to setAuthFromFiles.
        testCaCertFile = testCaCert.getAbsolutePath();
        testClientCertFile = testClientCert.getAbsolutePath();
        testClientKeyFile = testClientKey.getAbsolutePath();
    }

    /**
     * Performs a copy operation of a given asset file.
     * This operation is from Android assets to a real file.
     */
    private static void copyFile(AssetManager assetManager, String assetFileName, File destFile) throws IOException
    {
        // Replaces destFile with the full content of the asset, copied in 1024-byte chunks.
        InputStream in = null;
        OutputStream out = null;
        byte[] buffer = new byte[1024];
        int read;

        // Any earlier copy is removed, so each initialize() writes the asset content fresh.
        if(destFile.exists())
            destFile.delete();

        in = assetManager.open(assetFileName);
        try {
            out = new FileOutputStream(destFile);
            try {
                // read() returns -1 at end of asset. Only `read` bytes are written because the last chunk
                // is shorter: a 2500-byte asset is written as 1024 + 1024 + 452.
                while((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Temporary location of the test CA certificate file.
     */
    static String testCaCertFile;

    /**
     * Temporary location of the test Client certificate file.
     */
    static String testClientCertFile;

    /**
     * Temporary location of the test Client key file.
     */
    static String testClientKeyFile;


    /**
     * Created in create() and cancelled in destroy(). It stays null when create() was not called
     * or failed at nativeCreate.
     */
    Timer mStatisticsTimer;

    /************************************************************************************************
     * INSTANCE MEMBER VARIABLES
     ***********************************************************************************************/

    /**
     * AV-SDK handle value for use with AV-SDK API calls.
     */
    private long _handle = 0;

    /**
     * The callback listener for events propagated from the AV-SDK
     */
    private AvStreamCallbackListener mAvStreamCallbackListener;

    /**
     * With no listener, the stream state and FPS callbacks are dropped.
     */
    public AvStreamApi()
    {
        this(null);
    }

    public AvStreamApi(AvStreamCallbackListener callbackListener)
    {
        Log.d(TAG, "New API instance created");
        mAvStreamCallbackListener = callbackListener;
    }

    /************************************************************************************************
     * INSTANCE MEMBER FUNCTIONS
     ***********************************************************************************************/

    /**
     * Determines if this instance is tied to a valid AV-SDK handle value.
     * @return Whether a handle exists for this instance, which means that the AV-SDK has been
     * initialized yet with this instance.
     */
    public boolean isCreated()
    {
        // Nothing in this class assigns _handle after construction, so this reflects only what the
        // native side stores in it.
        return _handle != 0;
    }

    /**
     * Returns the first failing code. If nativeCreate fails, no callbacks are enabled and no timer
     * is started. The timer starts even when nativeEnableCallbacks fails, and that result is what
     * gets returned.
     */
    public int create(int options)
    {
        int result = nativeCreate(options);
        // _handle is read after nativeCreate, so the log shows the value the native call left in
        // it.
        Log.d(TAG, "[JNI] nativeCreate returned " + avResultToString(result) + " new handle is " + _handle);

        if (result != AV_SUCCESS)
        {
            return result;
        }

        //
        // Immediately enable the callbacks
        //
        result = nativeEnableCallbacks();
        
        //
        // Log the native statistics periodically
        //
        mStatisticsTimer = new Timer();
        // First poll after 3000 ms, then every 3000 ms, on the Timer's own non-daemon thread
        // rather than the caller's.
        mStatisticsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                logStatistics();
            }
        }, 3000, 3000);

        Log.d(TAG, "[JNI] nativeEnableCallbacks returned " + avResultToString(result));
        return result;
    }

    public int destroy()
    {
        // The statistics timer and the callbacks are stopped before nativeDestroy. Timer.cancel()
        // does not interrupt a poll already running.
        if (mStatisticsTimer != null)
        {
            mStatisticsTimer.cancel();
        }
        // Its return value is ignored; only nativeDestroy's code is reported.
        nativeDisableCallbacks();
        
        int result = nativeDestroy();
        Log.d(TAG, "[JNI] nativeDestroy returned " + avResultToString(result) + " handle is " + _handle);
        return result;
    }

    /**
     * The factory names go straight to the native side. RtspAudioPlayer passes "" for the play
     * factory.
     */
    public int setServerAddress(String serverAddress,
                                       int serverPort, 
                                       String avPlayFactoryName, 
                                       String audioRecordFactoryName)
    {
        int result = nativeSetServerAddress(serverAddress, serverPort, avPlayFactoryName, audioRecordFactoryName);
        Log.d(TAG, "[JNI] nativeSetServerAddress returned " + avResultToString(result));
        return result;
    }

    public int setAuthFromFiles(String caCert, String clientCert, String clientKey)
    {
        int result = nativeSetAuthFromFiles(caCert, clientCert, clientKey);
        Log.d(TAG, "[JNI] nativeSetAuthFromFiles returned " + avResultToString(result));
        return result;
    }

    public int setSinkSyncMode(boolean enabled)
    {
        int result = nativeSetSinkSyncMode(enabled);
        Log.d(TAG, "[JNI] nativeSetSinkSyncMode returned " + avResultToString(result));
        return result;
    }

    public int setBufferTimes(int audioBufferTimeMs, int networkCachingLatencyMs)
    {
        int result = nativeSetBufferTimes(audioBufferTimeMs, networkCachingLatencyMs);
        Log.d(TAG, "[JNI] nativeSetBufferTimes returned " + avResultToString(result));
        return result;
    }

    public int setAudioSourceData(byte[] audioData)
    {
        int result = nativeSetAudioSourceData(audioData);
        Log.d(TAG, "[JNI] nativeSetAudioSourceData returned " + avResultToString(result));
        return result;
    }

    public int setLocalMicrophoneMute(boolean isMuted)
    {
        int result = nativeSetLocalMicrophoneMute(isMuted);
        Log.d(TAG, "[JNI] nativeSetLocalMicrophoneMute returned " + avResultToString(result));
        return result;
    }

    /**
     * Callers here treat this as blocking. AvThread ends it from another thread with
     * invokeClose().
     */
    public int run(Object surface)
    {
        int result = nativeRun(surface);
        Log.d(TAG, "[JNI] nativeRun returned " + avResultToString(result));
        return result;
    }

    public int invokeClose()
    {
        int result = nativeInvokeClose();
        Log.d(TAG, "[JNI] nativeInvokeClose returned " + avResultToString(result));
        return result;
    }

    /**
     * Turns any non-zero code into an Exception whose message holds the text the native side
     * appends to errorText. The return value of nativeGetErrorText is ignored.
     */
    public void checkApiResult(int result) throws Exception
    {
        if (result != AV_SUCCESS)
        {
            StringBuffer errorText = new StringBuffer();
            nativeGetErrorText(result, errorText);
            throw new Exception("API call failed: " + errorText.toString());
        }
    }

    /************************************************************************************************
     * STATIC NATIVE FUNCTIONS
     ***********************************************************************************************/

    private static native boolean nativeInitAvLibrary();

    /**
     * Static natives resolve against the libraries loaded in initialize(); calling one earlier
     * throws UnsatisfiedLinkError.
     */
    private static native String nativeGetVersionInfo();

    /************************************************************************************************
     * INSTANCE NATIVE FUNCTIONS
     ***********************************************************************************************/

    private native int nativeCreate(int options);

    private native int nativeDestroy();

    private native int nativeEnableCallbacks();

    private native int nativeDisableCallbacks();

    private native int nativeSetServerAddress(String serverAddress, int serverPort, String avPlayFactoryName, String audioRecordFactoryName);

    private native int nativeSetAuthFromFiles(String caCertFile, String clientCertFile, String clientKeyFile);

    private native int nativeSetSinkSyncMode(boolean enable);

    private native int nativeSetBufferTimes(int audioBufferTimeMs, int networkCachingLatencyMs);

    private native int nativeSetAudioSourceData(byte[] audioData);

    private native int nativeSetLocalMicrophoneMute(boolean isMuted);

    private native int nativeRun(Object surface);

    private native int nativeInvokeClose();

    /**
     * Appends the description of errorCode to buffer.
     */
    private native int nativeGetErrorText(int errorCode, StringBuffer buffer);
    
    /**
     * logStatistics() iterates the returned map with no null check.
     */
    private native HashMap<String,Double> nativeGetStatistics();

    /************************************************************************************************
     * CONSTANTS
     ***********************************************************************************************/

    /**
     * Error code returned by the AV-SDK API functions when an API call is successful.
     */
    public static final int AV_SUCCESS = 0;

    /**
     * Error code returned by the AV-SDK API functions when a bus error condition occurs.
     */
    public static final int AV_BUS_ERROR = 1009;

    /**
     * Error code returned by the AV-SDK API functions when there is an error encountered
     * with the local audio.
     */
    public static final int AV_E_LOC_AUDIO_ERR = 1010;

    /**
     * Error code returned by the AV-SDK API functions when the maximum number of connections
     * has been reached.
     */
    public static final int AV_E_MAX_CONN_REACHED = 1013;

    /**
     * Warning code returned by the AV-SDK API functions for the local audio.
     */
    public static final int AV_E_LOC_AUDIO_WARN = 1016;


    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Disables the remote audio.
     */
    public static final int AV_FLAG_NO_REMOTE_AUDIO = (1 << 0);
    
    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Disables the remote video.
     */
    public static final int AV_FLAG_NO_REMOTE_VIDEO = (1 << 1);
    
    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Disables the local audio.
     */
    public static final int AV_FLAG_NO_LOCAL_AUDIO = (1 << 2);

    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Enables the test mode.
     */
    public static final int AV_FLAG_TEST_MODE = (1 << 3);

    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Disables the encryption of the connection.
     */
    public static final int AV_FLAG_NO_TLS = (1 << 4);

    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Uses the data given to setAudioSourceData() as the local audio.
     */
    public static final int AV_FLAG_LOCAL_AUDIO_FROM_FILE = (1 << 5);
    
    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Enables the FPS sink.
     */
    public static final int AV_FLAG_USE_FPS_SINK = (1 << 6);
    
    /**
     * Flag that can be specified to the "options" parameter passed to create().
     * Plays back the local audio.
     */
    public static final int AV_FLAG_PLAYBACK_LOCAL_AUDIO = (1 << 7);
    
    

    /************************************************************************************************
     * CALLBACK INTERFACE METHODS
     ***********************************************************************************************/
    
    @SuppressWarnings("unused")
    void onStreamStateChangedCallback(boolean isPlaying)
    {
        // Not called from Java in this package. A null listener simply drops the event.
        if (mAvStreamCallbackListener != null)
        {
            mAvStreamCallbackListener.onStreamStateChangedCallback(isPlaying);
        }
    }

    @SuppressWarnings("unused")
    void onFpsCallback(double fps, double averageFps, double targetFps)
    {
        if (mAvStreamCallbackListener != null)
        {
            mAvStreamCallbackListener.onFpsCallback(fps, averageFps, targetFps);
        }
    }
    
    /**
     * Runs on the statistics Timer thread every 3 s while the stream exists.
     */
    @SuppressWarnings("unused")
    void logStatistics()
    {
        HashMap<String, Double> statsMap = this.nativeGetStatistics();
        Iterator<Map.Entry<String, Double>> it = statsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double> e = it.next();
            // Logs one line per entry, e.g. "Key: fps| Value: 25.0".
            Log.i(TAG, "Key: " + e.getKey() + "| Value: " + e.getValue());
        }
    }
}
