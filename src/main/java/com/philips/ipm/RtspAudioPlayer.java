package com.philips.ipm;

import android.text.TextUtils;

/**
 * RTSP Audio Player class.
 */
public class RtspAudioPlayer
{
	/************************************************************************************************
	 * PRIVATE MEMBER VARIABLES 
	 ***********************************************************************************************/

    /**
     * The audio data to stream.
     */
    private byte[] _dataToPlay = null;

    /**
     * The IP Address of remote RTSP server
     */
    private String _remoteHost = "";

    /**
     * The IP Port of the remote RTSP server
     */
    private int _remotePort = 0;

    /**
     * Flag to determine whether the streaming server is expecting TLS
     */
    private boolean _isTlsEnabled = true;

	/**
	 * Flag to determine if the debug data is printed to the console.
	 */
	private boolean _isDebugPrintEnabled = false;
	
	/**
	 * Flag to determine whether the local audio should be played back on the same device
	 */
	private boolean _isLocalAudioPlayedBack = true;

	/************************************************************************************************
	 * PUBLIC MEMBER FUNCTIONS 
	 ***********************************************************************************************/

    /**
     * Sets the audio data to stream.
     * @param dataToPlay The audio data to stream.
     */
    public void setDataToPlay(byte[] dataToPlay)
    {
        // The array is kept by reference, so changes made before play() are streamed.
        _dataToPlay = dataToPlay;
    }
    
    /**
     * Sets the IP Address of remote RTSP server
     * @param remoteHost The IP Address of remote RTSP server
     */
    public void setRemoteHost(String remoteHost)
    {
        _remoteHost = remoteHost;
    }
    
    /**
     * Sets the IP Port of the remote RTSP server
     * @param remotePort The IP Port of the remote RTSP server
     */
    public void setRemotePort(int remotePort)
    {
        _remotePort = remotePort;
    }
    
    /**
     * Sets a flag to determine whether the streaming server is expecting TLS
     * @param isTlsEnabled A flag to determine whether the streaming server is expecting TLS
     */
    public void setIsTlsEnabled(boolean isTlsEnabled)
    {
        _isTlsEnabled = isTlsEnabled;
    };

	/**
	 * Streams the audio data to the remote host. The call blocks until the stream has finished.
	 */
	public void play() throws Exception
	{
		// All preconditions are checked before any native call, with IllegalStateException for
		// each.
		if (AvStreamApi.isInitialized() == false)
		{
			throw new IllegalStateException("AvStreamApi not initialized");
		}
		
		if (_dataToPlay == null)
		{
			throw new IllegalStateException("DataToPlay not set");
		}

        if (_remoteHost == null || TextUtils.isEmpty(_remoteHost))
        {
			throw new IllegalStateException("RemoteHost not set"); 
        }
        
        if (_remotePort <= 0)
        {
			throw new IllegalStateException("RemotePort not set"); 
        }

		// Upload only: no remote audio or video, local audio from _dataToPlay. That is 1|2|32 =
		// 35; with the default playback flag it becomes 163, and adding NO_TLS gives 179.
		int flags = AvStreamApi.AV_FLAG_NO_REMOTE_AUDIO | AvStreamApi.AV_FLAG_NO_REMOTE_VIDEO | AvStreamApi.AV_FLAG_LOCAL_AUDIO_FROM_FILE;
		
		if (_isTlsEnabled == false)
		{
			flags |= AvStreamApi.AV_FLAG_NO_TLS;
		}
		
		// No setter exists for this field, so the playback flag is always added.
		if (_isLocalAudioPlayedBack)
		{
			flags |= AvStreamApi.AV_FLAG_PLAYBACK_LOCAL_AUDIO;
		}
		
		AvStreamApi instance = null;

		try
		{
			instance = new AvStreamApi();
			
			instance.checkApiResult(
					instance.create(flags));
			
			// No play factory name is given; remote audio and video are disabled in flags.
			instance.checkApiResult(
					instance.setServerAddress(_remoteHost, _remotePort, "", "audio-in"));
			
			instance.checkApiResult(
					instance.setAudioSourceData(_dataToPlay));
			
			// Uses the same static certificate paths as AvThread, set only by initialize() with
			// enableTestCerts.
			if (_isTlsEnabled)
			{
				instance.checkApiResult(
						instance.setAuthFromFiles(
                                AvStreamApi.testCaCertFile,
                                AvStreamApi.testClientCertFile,
                                AvStreamApi.testClientKeyFile));
			}
			
			// No surface. A non-zero result from the stream is thrown.
			instance.checkApiResult(
							instance.run(null));

		}
		
		finally
		{
			// null only if the constructor threw. Otherwise destroy() is attempted whatever failed
			// above.
			if (instance != null)
			{
				try
				{
					instance.destroy();
				} 
				catch (Exception ex)
				{
					// Ignored so that an exception from the stream itself is not lost.
				}
			}
		}
	}
}
