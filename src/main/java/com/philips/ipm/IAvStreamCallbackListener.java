package com.philips.ipm;

/**
 * A interface to contain the callback functions of the Av Stream
 */
public interface IAvStreamCallbackListener
{
    /**
     * This is a callback of onStreamStateChangedCallback
     */
    void onStreamStateChangedCallback(boolean isPlaying);

    /**
     * This is a callback of onFpsCallback
     */
    void onFpsCallback(double fps, double averageFps, double targetFps);

    /**
     * This is a callback of onConnectionError
     */
    void onConnectionError(Exception exception);
}
