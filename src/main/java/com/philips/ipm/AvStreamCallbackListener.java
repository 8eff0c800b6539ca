package com.philips.ipm;

/**
 * A class for the callback listener of the Av Stream
 */
public class AvStreamCallbackListener implements IAvStreamCallbackListener
{
    /**
     * Empty defaults, so a subclass overrides only the events it needs.
     */
    @Override
    public void onStreamStateChangedCallback(boolean isPlaying) {}

    @Override
    public void onFpsCallback(double fps, double averageFps, double targetFps) {}
    
    @Override
    public void onConnectionError(Exception exception) {}
}
