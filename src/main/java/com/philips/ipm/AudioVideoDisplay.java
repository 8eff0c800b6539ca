/*
 * A surface view that shows a remote audio/video stream and sizes its width to the stream's aspect
 * ratio. startConnecting initializes the AV library, stores the connection settings on an AvThread
 * and enables auto-connecting; stopConnecting disables it. The surface callbacks hand the drawing
 * surface to that thread, and when the surface is destroyed they clear it and stop connecting.
 */
package com.philips.ipm;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Locale;

public class AudioVideoDisplay extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Philips.AV.View";
    private AvThread _avThread = new AvThread();
    /**
     * These defaults give onMeasure a 4:3 width-to-height ratio.
     */
    private int _mediaWidth = 640;
    private int _mediaHeight = 480;

    public AudioVideoDisplay(Context context) {
        super(context);
        initialize(context);
    }

    public AudioVideoDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AudioVideoDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    private void checkLibInitialized() {
        // Runs on every startConnecting; if it fails, the exception is thrown before any setting
        // is stored.
        if(!AvStreamApi.initialize(getContext(), false, false, true)) {
            throw new RuntimeException("Failed to initialize av-library");
        }
    }

    /**
     * Auto-connecting is switched on last, after the listener and every connection setting have
     * been stored on the thread.
     */
    public void startConnecting(String host, int port, boolean encrypted,
                                boolean remoteVideoEnabled, boolean remoteAudioEnabled, boolean localAudioEnabled,
                                boolean testModeEnabled, AvStreamCallbackListener callbackListener) {
        checkLibInitialized();
        _avThread.setAvStreamCallbackListener(callbackListener);
        _avThread.setConnectionHost(host);
        _avThread.setConnectionPort(port);
        _avThread.setConnectionEncrypted(encrypted);
        _avThread.setRemoteVideoEnabled(remoteVideoEnabled);
        _avThread.setRemoteAudioEnabled(remoteAudioEnabled);
        _avThread.setLocalAudioEnabled(localAudioEnabled);
        _avThread.setTestModeEnabled(testModeEnabled);
        _avThread.setAutoConnecting(true);
    }

    public void stopConnecting() {
        _avThread.setAutoConnecting(false);
    }

    public void setLocalMicrophoneMute(boolean setMute) {
        _avThread.setLocalMicrophoneMute(setMute);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Set width to match video aspect ratio
        Log.i(TAG, "onMeasure called with " + _mediaWidth + "x" + _mediaHeight);
        // Width follows the given height and the width spec is ignored: with 640x480 and a 720 px
        // height, 640 / 480 * 720 = 960 px, and floor drops any fraction.
        int width = (int) Math.floor((double)_mediaWidth / _mediaHeight * height);

        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, String.format(Locale.US, "Surface changed to format %d width %d height %d", format, width, height));

        // Android calls this at least once after surfaceCreated, so the render target is handed
        // over here, also after size or format changes.
        _avThread.setRenderTarget(holder.getSurface());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, String.format(Locale.US, "Surface created: %s", holder.getSurface()));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "Surface destroyed");

        // The target is cleared before stopping so the thread no longer holds a surface that is
        // being destroyed.
        _avThread.setRenderTarget(null);
        stopConnecting();
    }
}
