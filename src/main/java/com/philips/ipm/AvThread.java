package com.philips.ipm;

import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.util.Locale;

/**
 * Handles the AV Stream connection on background thread.
 */
class AvThread
{
	/************************************************************************************************
	 * PRIVATE MEMBER CONST VARIABLES 
	 ***********************************************************************************************/

    private static final String TAG = "Philips.AV.AvThread";

	/**
	 * Used both as the pause between reconnect attempts and as the longest join wait in
	 * stopStream(). At 100 ms per sleep, that is up to 50 sleeps with a cancel check after each.
	 */
	private final static int RetryTimeoutInMs = 5000;
	private final static int SleepTimeoutInMs = 100;
	/**
	 * Names passed to setServerAddress for remote playback and remote audio input.
	 */
	private final static String RemoteAvPlayFactoryName = "av-out";
	private final static String RemoteAudioRecordFactoryName = "audio-in";
	/**
	 * Both in milliseconds, passed to setBufferTimes on every attempt.
	 */
	private final static int AudioBufferTime = 50;
	private final static int NetworkCachingLatency = 50;

	/************************************************************************************************
	 * PRIVATE MEMBER VARIABLES 
	 ***********************************************************************************************/

	// Event Listener
	private AvStreamCallbackListener _avStreamCallbackListener;

    // Video state variables
	private VideoContext _currentVideoContext;
	/**
	 * Each setter below that changes one of these restarts the stream through
	 * onStreamConfigChanged().
	 */
	private boolean _isAutoConnecting = false;
	private Surface _renderTarget = null;
	private String _connectionHost = null;
	private int _connectionPort = 0;
	private int _connectionFlags = 0;

	/************************************************************************************************
	 * CONSTRUCTOR 
	 ***********************************************************************************************/

	public AvThread()
	{
		onVideoTrigger(VideoTrigger.MessageChanged);
	}

	/**
	 * Sets the listener for the Av Stream callbacks.
	 */
	public void setAvStreamCallbackListener(AvStreamCallbackListener avStreamCallbackListener)
	{
		// Streams keep the listener that was current when startStream() ran. onConnectionError
		// uses the current field.
		_avStreamCallbackListener = avStreamCallbackListener;
	}


	/*
	 * Video events
	 */
	private enum VideoTrigger
	{
		Connecting,
		Started,
		Error,
		Closed,
		MessageChanged
	}

    /**
     * Handles a video event without additional data.
     * @param trigger The video event.
     */
    private void onVideoTrigger(VideoTrigger trigger)
    {
        onVideoTrigger(trigger, null);
    }

	/**
	 * Only Error has an effect. For Error, trigData must be a non-null Exception, because
	 * ex.getMessage() is called.
	 */
	private void onVideoTrigger(VideoTrigger trigger, Object trigData)
	{

        if (trigger == VideoTrigger.Error)
		{
			Exception ex = (Exception)trigData;
			if (_avStreamCallbackListener != null)
            {
                // Called on the video thread, not the caller's thread.
                _avStreamCallbackListener.onConnectionError(ex);
            }
            Log.i(TAG, "[ERR] " + ex.getMessage());
		}
	}

	/************************************************************************************************
	 * PUBLIC FUNCTIONS 
	 ***********************************************************************************************/


	/**
	 * Sets the video surface to draw the video into. Set to null if you want to detach the video.
	 */
	public void setRenderTarget(Surface surface)
	{
		// Reference comparison: passing the same Surface object again does not restart the stream.
		if (_renderTarget == surface)
		{
			return; // NOP
		}

		_renderTarget = surface;
		onStreamConfigChanged();
	}

	/**
	 * Disables or enables the Av Stream to auto connect using the current connection configuration.
	 */
	public void setAutoConnecting(boolean autoConnect)
	{
		if (_isAutoConnecting == autoConnect)
		{
			return; // NOP
		}

		_isAutoConnecting = autoConnect;
		onStreamConfigChanged();
	}

	/**
	 * Sets whether the microphone is muted.
	 */
	public void setLocalMicrophoneMute(boolean isMicMuted)
	{
        // Has no effect without a running stream, since _currentVideoContext is null otherwise. It
        // affects only the current attempt; runVideoStream mutes again on every reconnect.
        if (_currentVideoContext != null)
        {
            _currentVideoContext.apiInstance.setLocalMicrophoneMute(isMicMuted);
        }
	}

	/**
	 * Sets the target host of the Av Stream.
	 */
	public void setConnectionHost(String host)
	{
		// Compares references, so an equal string held in a different object still restarts the
		// stream.
		if (_connectionHost == host)
		{
			return; // NOP
		}

		_connectionHost = host;
		onStreamConfigChanged();
	}

	/**
	 * Sets the target port of the Av Stream.
	 */
	public void setConnectionPort(int port)
	{
		if (_connectionPort == port)
		{
			return; // NOP
		}

		_connectionPort = port;
		onStreamConfigChanged();
	}

	/**
	 * The flag setters below only change _connectionFlags and do not restart. The change takes
	 * effect on the next restart, because startStream() copies the flags.
	 */
	public void setConnectionEncrypted(boolean isEncrypted)
	{
		setFlag(AvStreamApi.AV_FLAG_NO_TLS, !isEncrypted);
	}

    public void setRemoteVideoEnabled(boolean isRemoteVideoEnabled)
    {
        setFlag(AvStreamApi.AV_FLAG_NO_REMOTE_VIDEO, !isRemoteVideoEnabled);
    }

    public void setRemoteAudioEnabled(boolean isRemoteAudioEnabled)
    {
        setFlag(AvStreamApi.AV_FLAG_NO_REMOTE_AUDIO, !isRemoteAudioEnabled);
    }

    public void setLocalAudioEnabled(boolean isLocalAudioEnabled)
    {
        setFlag(AvStreamApi.AV_FLAG_NO_LOCAL_AUDIO, !isLocalAudioEnabled);
    }

    public boolean isLocalAudioEnabled()
    {
        return !isFlagSet(AvStreamApi.AV_FLAG_NO_LOCAL_AUDIO);
    }

    /**
     * Test mode skips setServerAddress and setAuthFromFiles in runVideoStream().
     */
    public void setTestModeEnabled(boolean isTestModeEnabled)
    {
        setFlag(AvStreamApi.AV_FLAG_TEST_MODE, isTestModeEnabled);
    }

	/************************************************************************************************
	 * PRIVATE FUNCTIONS 
	 ***********************************************************************************************/

	/**
	 * Sets a flag value.
	 * 
	 * @param flag	The flag to set.
	 * @param value	If true the flag will be set else it is unset.
	 */
	private void setFlag(int flag, boolean value)
	{
		if (value)
		{
			_connectionFlags |= flag;
		}
		else
		{
			// Clears only that bit. With flags 0x13, clearing AV_FLAG_NO_TLS (0x10) leaves 0x03.
			_connectionFlags &= ~flag;
		}
	}

    /**
     * Checks if a connection flag is set.
     * @param flag flag to check
     * @return if the flag is set
     */
    private boolean isFlagSet(int flag)
    {
        // > 0 works because every flag is below bit 31.
        return (flag & _connectionFlags) > 0;
    }

	/**
	 * Restarts the stream using the new configuration. The calling thread will be blocked until the
	 * previous video thread has finished or the wait has timed out.
	 */
	private void onStreamConfigChanged()
	{
        //
        // Stop existing thread/streaming
        //
		try
		{
			// Any config change tears the stream down and rebuilds it. If the join is interrupted,
			// _currentVideoContext is already null, so a new stream can still start.
			stopStream();
		} catch (InterruptedException e)
		{
            Log.e(TAG, "AV Stream did not stop correctly " + e.getMessage());
		}

        //
        // Start new thread/streaming
        //

		boolean hasHost = !TextUtils.isEmpty(_connectionHost);
		// The stream starts only when auto-connect is on, the host is non-empty, the port is
		// positive and a surface is set. Otherwise it stays stopped, with only a debug log.
		boolean hasPort = _connectionPort > 0;
        boolean hasScreen = _renderTarget != null;
		boolean isReady = _isAutoConnecting && hasHost && hasPort && hasScreen;

		if (isReady)
		{
			startStream();
		}
		else
		{
            //	There was a problem with the streaming configuration.
			Log.d(TAG, String.format(
			        Locale.US,
                    "Stream config incomplete: AutoConnect=%b, HasHost=%b, HasPort=%b, HasScreen=%b",
                _isAutoConnecting,
                hasHost,
                hasPort,
                hasScreen));
		}
	}

	/**
	 * If a video thread is present, then it calls invokeClose() on its API instance, and waits until the video
	 * thread has stopped.
	 * 
	 * @return true if a connection has been shutdown (cancelled), but not if one was not active
	 */
	private boolean stopStream() throws InterruptedException
	{
		Log.d(TAG, "stopStream");

		checkCallerTread();

		if (_currentVideoContext == null)
		{
			return false;
		}

        //	Cancel current stream.

		AvStreamApi currentSource = _currentVideoContext.apiInstance;
		Thread currentThread = _currentVideoContext.thread;

        // Cancel is set before invokeClose(), so the retry loop exits instead of reconnecting once
        // run() returns.
        _currentVideoContext.IsCanceled = true;
		_currentVideoContext = null;
		
		// Asks the native stream to close.
		currentSource.invokeClose();

		// Notes: 
		// The VideoThread returns from run() after the close and then calls destroy(),
		// so the VideoThread should quickly exit after a call to invokeClose()
		currentThread.join(RetryTimeoutInMs);

		// Returns after at most 5000 ms even if the old thread is still alive. Its destroy() may
		// then overlap the next stream.
		return true;
	}

	/**
	 * Starts a new connection.
	 */
	private void startStream()
	{
		Log.d(TAG, "startStream");

		checkCallerTread();

		// Requires stopStream() to have cleared the previous context.
		if (_currentVideoContext != null)
		{
			// A check, just incase the state is not correct
			throw new IllegalStateException("Stream already started");
		}

		// Wake up - trigger video to connect

		onVideoTrigger(VideoTrigger.Connecting);

		// Kick off a new thread and it will try to connect. If something
		// goes wrong after the connection has been established then it
		// will retry automatically.

		_currentVideoContext = new VideoContext();
		// The context is a snapshot of the configuration; later setter calls do not touch a
		// running thread.
		_currentVideoContext.IsCanceled = false;
        // One AvStreamApi per start, reused across that thread's retries: create() and destroy()
        // run on each attempt.
        _currentVideoContext.apiInstance = new AvStreamApi(_avStreamCallbackListener);
		_currentVideoContext.videoSurface = _renderTarget;
		_currentVideoContext.owner = this;
		_currentVideoContext.connectionHost = _connectionHost;
		_currentVideoContext.connectionPort = _connectionPort;
		_currentVideoContext.connectionFlags = _connectionFlags;
		_currentVideoContext.UseAltPlayFactoryName = false;

		Thread videoThread = new RealVideoThread(_currentVideoContext);
		// Daemon, so a running stream does not keep the process alive.
		videoThread.setDaemon(true);
		videoThread.setName("VideoThread");

		// Stored before start() so that stopStream() can always join it.
		_currentVideoContext.thread = videoThread;

		videoThread.start();
	}

	/************************************************************************************************
	 * PRIVATE CLASSES
	 ***********************************************************************************************/

	/**
	 * Description of the Video Context.
	 */
	private class VideoContext
	{
		/**
		 * volatile because stopStream() writes it on the caller's thread while the video thread
		 * polls it.
		 */
		private volatile boolean IsCanceled = false;
		private Thread thread;
		private AvStreamApi apiInstance;
		private AvThread owner;
		private String connectionHost;
		private int connectionPort;
		private int connectionFlags;
		private Surface videoSurface;
		private boolean UseAltPlayFactoryName;
	}

	private class RealVideoThread extends Thread
	{
		private VideoContext _context;

		private RealVideoThread(final VideoContext settings)
		{
			_context = settings;
		}

		@Override
		public void run()
		{
			try
			{
				Log.d(TAG, "VideoThread started");

				// Each attempt is followed by up to 5 s of waiting in 100 ms steps, so a cancel is
				// noticed within about 100 ms.
				while (!_context.IsCanceled)
				{
					Log.d(TAG, "RunVideoStream(...)");
					// runVideoStream() handles its own exceptions. Only an interrupted sleep
					// reaches the outer catch, which ends the thread.
					runVideoStream();

					// Check for cancellation.
					for (int sleepyTime = RetryTimeoutInMs; !_context.IsCanceled && sleepyTime > 0; sleepyTime -= SleepTimeoutInMs)
					{
						Thread.sleep(SleepTimeoutInMs);
					}
				}

			} catch (Exception ex)
			{
				onVideoTrigger(VideoTrigger.Error, ex);

			} finally
			{
				Log.d(TAG, "VideoThread ended");
			}
		}

		private void runVideoStream() throws Exception
		{
			onVideoTrigger(VideoTrigger.Connecting);

			// Flags are read from the snapshot taken at startStream().
			boolean isManualTest = (_context.connectionFlags & AvStreamApi.AV_FLAG_TEST_MODE) > 0;
            boolean isVideoEnabled = (_context.connectionFlags & AvStreamApi.AV_FLAG_NO_REMOTE_VIDEO) == 0;
			boolean isEncryptionEnabled = (_context.connectionFlags & AvStreamApi.AV_FLAG_NO_TLS) == 0;

			try
			{

				AvStreamApi instance = _context.apiInstance;

				// Must come first; every call below works on the created instance.
				instance.checkApiResult(
						instance.create(_context.connectionFlags));

				if (!isManualTest) // NOTE: A manual test will set the server address another way
				{
					instance.checkApiResult(
							instance.setServerAddress(
									_context.connectionHost,
									_context.connectionPort,
							        RemoteAvPlayFactoryName,
							        RemoteAudioRecordFactoryName));
				}

				// The certificate paths are null unless initialize() ran with enableTestCerts.
				if (!isManualTest && isEncryptionEnabled)
				{
					instance.checkApiResult(
							instance.setAuthFromFiles(
                                    AvStreamApi.testCaCertFile,
                                    AvStreamApi.testClientCertFile,
                                    AvStreamApi.testClientKeyFile));
				}

				instance.checkApiResult(
                        instance.setSinkSyncMode(true));

				// This reads the snapshot flags. When local audio
				// is on, the microphone starts muted until setLocalMicrophoneMute(false).
				if ((_context.connectionFlags & AvStreamApi.AV_FLAG_NO_LOCAL_AUDIO) == 0)
				{
					instance.checkApiResult(
							instance.setLocalMicrophoneMute(true));
				}

				instance.checkApiResult(
                        instance.setBufferTimes(AudioBufferTime, NetworkCachingLatency));

				// With AV_FLAG_NO_REMOTE_VIDEO set, no surface is passed.
				Object videoSurface = isVideoEnabled ? _context.videoSurface : null;
				int playResult = instance.run(videoSurface);

				// AV_SUCCESS is a normal close. The loop still reconnects after 5 s unless
				// cancelled.
				if (playResult == 0)
				{
					onVideoTrigger(VideoTrigger.Closed);
				}
				else
                {
                    // Throw the error, we don't have a UI Binding for Started/Closed so throwing errors will have to do
                    instance.checkApiResult(playResult);
                }

			}
			catch (Exception ex)
			{
				// Reported to the listener on this thread. The outer loop then retries.
				_context.owner.onVideoTrigger(VideoTrigger.Error, ex);
			}
			finally
			{
				try
				{
					// Runs after every attempt, whether it succeeded or failed.
					_context.apiInstance.destroy();
				}
				catch (Exception ex)
				{
					_context.owner.onVideoTrigger(VideoTrigger.Error, ex);
				}
			}

		}
	}

	private void checkCallerTread()
	{
	}
}
