package com.philips.guardian.ui.video;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.DeviceRealtimeMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageConverter;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.VisicaAuditLogMessage;
import com.philips.guardian.comm.messages.VisicaPerformanceMessage;
import com.philips.guardian.equipment.ConnectionState;
import com.philips.guardian.equipment.Visica;
import com.philips.guardian.helper.HandlerUtils;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.patient.VisicaState;
import com.philips.guardian.ui.realtimedisplay.RealtimeSubscriptionParameter;
import com.philips.guardian.ui.realtimedisplay.messages.MdilValueType;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;
import com.philips.ipm.AudioVideoDisplay;
import com.philips.ipm.AvStreamCallbackListener;
import com.philips.ipm.RtspAudioPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Tab fragment that holds the stream display, the two action buttons, the privacy toggle and a
 * snackbar of warnings. It also sends audit and performance messages to the session's server as
 * the tab, the video and the voice message change state.
 */
public class AudioVideoFragment extends SessionFragment {

    /**
     * Fallback minimum average frame rate, used when the device has no status or reports NaN. A
     * frame-rate sample counts as good only when it is strictly greater than the current minimum.
     */
    private static final double VISICAMINIMUMFPSDEFAULT = 10.0;
    /**
     * Number of samples in the frame-rate ring buffer. This value and NUMBEROFNOTALLOWEDLOWFPS are
     * also sent inside each performance message, so the receiver gets the rule that produced it.
     */
    private static final int MOVINGAVERAGESIZE = 5;
    /**
     * Number of samples out of MOVINGAVERAGESIZE that must be at or below the minimum for
     * performance to count as low, so 3 of 5.
     */
    private static final int NUMBEROFNOTALLOWEDLOWFPS = 3;
    private static final String TAG = "AudioVideoFragment";

    /**
     * Request code sent with the microphone permission request.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Base asset name of the prerecorded voice message. The task appends an upper-case language
     * suffix and ".wav", and falls back to the bare name plus ".wav".
     */
    private static final String AUDIO_RECORD_DEFAULT = "NLS_CAMERA_VOICE_STAY_IN_BED_HELP_ON_THE_WAY_MALE";

    /**
     * Device for the selected patient, looked up again from the equipment cache on each update and
     * set to null in onPause. A null value means no device is assigned or none has been loaded
     * yet, which is why most methods check it first.
     */
    private Visica visicaDevice;
    /**
     * Mirrors the connecting state when set; while it stays null, the checked-state updates in
     * start and stop connecting are skipped.
     */
    private MenuItem connectMenuItem = null;
    /**
     * Only element 0 is used, both for the permission check and for the request.
     */
    private String[] permissions = { Manifest.permission.RECORD_AUDIO };

    /**
     * Last stream visibility reported by the stream callback. It is reported in the tab-closed
     * audit message and decides whether the error background stays visible when privacy mode is
     * off.
     */
    private boolean mIsVideoShown;
    /**
     * Three-state flag: null means no performance message has been sent since the tab was last
     * shown, true means a low message was sent, and false means a high message followed it.
     */
    private Boolean mFpsLow;
    /**
     * Reference time for the runtime that gates frame-rate evaluation and is sent in performance
     * messages.
     */
    private DateTime mTimeVideoWasStarted;
    /**
     * True between a successful start on AudioVideoDisplay and stopConnecting. It blocks a second
     * start and the permission request while streaming.
     */
    private boolean isConnecting = false;
    /**
     * Tab visibility as last reported through setMenuVisibility. Connecting, subscribing and the
     * warning snackbar all require it.
     */
    private boolean mIsVisible;
    /**
     * Set in onPause and cleared in onResume, so tryConnect does not start a stream while the
     * fragment is in the background.
     */
    private boolean mIsPausedAndInBackground = false;
    private FloatingActionButton mPrivacyIcon;
    private TextView mPushToTalkInfoView;
    private FloatingActionButton mSendVoiceMsgBtn;
    private TextView mSendVoiceMsgInfoView;
    private RelativeLayout realtimeActivityLayout;
    private TextView realtimeActivityValue;
    private TextView realtimeActivityLabel;
    private Boolean mPrivacyMode = null; // null until set by the device state
    /**
     * Set by the stream error callback and cleared when the stream is shown again. While it is
     * set, enableActionButton refuses to enable either button.
     */
    private boolean mErrorOccurred = false;
    /**
     * Ring buffer of recent frame-rate samples. A slot is true when the sample was above the
     * minimum, false otherwise, and null when it has not been filled since the last reset.
     */
    private Boolean[] mMovingAverageForFpsLogging = new Boolean[MOVINGAVERAGESIZE];
    /**
     * Guards against logging a second tab-opened audit entry before the matching closed entry
     * clears it.
     */
    private boolean mTabOpenedLogged = false;
    /**
     * Next slot to write in the ring buffer, cycling through 0 to 4.
     */
    private int mCurrentMovingAverageIndex = 0;
    private double mVisicaMinimumFps;
    /**
     * True once the permission step is over, whether the permission was granted, handled through
     * the permission broadcast, or just checked. The parameterised startConnecting refuses to run
     * until then.
     */
    private boolean isPermissionRequested = false;
    private AudioVideoDisplay mAudioVideoDisplay;
    private ImageView mPrivacyView;
    private FloatingActionButton mPushToTalkBtn;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * True when the fragment was recreated from a saved state while the tab was visible. The next
     * visibility change then skips one tab open or close audit entry.
     */
    private boolean isOrientationChanged = false;
    private TextView mErrorText;
    private TextView mErrorTextBackground;
    private AudioManager mAudioManager;
    /**
     * Kept so onDestroyView can unregister the same observer instance.
     */
    private SettingsContentObserver mSettingsContentObserver;

    /**
     * True from the start of the voice-message animation until it is deactivated. The voice
     * button's click handler uses it to choose between cancel and start.
     */
    private boolean isPlayingVoiceMsg = false;

    private Snackbar mSnackbar;
    private AnimationDrawable mBlinkAnimation;
    /**
     * Last realtime values for patient in bed, others near the bed and bed position. They start
     * unknown and are reset to unknown on pause and whenever the device is not connected.
     */
    private ArgusRealtimeState mInbed = ArgusRealtimeState.unknown;
    private ArgusRealtimeState mOthersNear = ArgusRealtimeState.unknown;
    private ArgusRealtimeState mBedPos = ArgusRealtimeState.unknown;
    /**
     * Set by the realtime listener when the bed position enters or leaves the no state, and
     * cleared after the warnings have been rebuilt on the UI thread.
     */
    private boolean isBedPosChanged = false;
    /**
     * Last computed privacy icon state, used to rebuild warnings only when the state changes.
     */
    private IconInPrivacyMode mIconInPrivacyMode = null;
    /**
     * Text last shown in the snackbar, compared with each newly built text so an unchanged text
     * skips the redraw.
     */
    private StringBuilder mCurrentWarningText;
    /**
     * Last seen values of the device's speaker and privacy availability flags. updateVisicaDevice
     * compares the device against them to detect changes that need new warnings.
     */
    private boolean isPatientSpeakerAvailable = false;
    private boolean isPatientSpeakerEnabled = false;
    private boolean isPrivacyModeAvailable = false;
    private boolean isContactlessBiosensingPropertyChanged = false;
    /**
     * Task currently or last playing the voice message. A new one is created for each playback.
     */
    private SendVoiceMessageTask voiceMsgTask;

    /**
     * At construction visicaDevice is still null, so the minimum starts at the 10.0 default.
     * SetMinimumAverageFps replaces it once a device is found.
     */
    public AudioVideoFragment() {
        mVisicaMinimumFps = visicaDevice == null ? VISICAMINIMUMFPSDEFAULT : visicaDevice.getMinimumAverageFps();
    }

    /**
     * Writes one sample into the ring buffer as a good or bad flag. In privacy mode it clears the
     * buffer instead, so no low or high verdict can form from samples taken while the video is
     * hidden.
     */
    private void evaluateMovingAverage(double framesPerSecond) {
        // treat privacy mode similarly to fps low
        if (visicaDevice != null && visicaDevice.getEquipmentStatus() != null && visicaDevice.isPrivacyModeOn())
        {
            // The index is not reset here. After privacy mode ends, filling continues from the
            // current slot, and all five slots must be written again before a verdict is possible.
            resetMovingAverageForFpsLogging();

            return;
        }

        // Example with a minimum of 10.0: a sample of 12.3 stores true, while 10.0 or 8.7 store
        // false, because the comparison is strict.
        mMovingAverageForFpsLogging[mCurrentMovingAverageIndex] = framesPerSecond > mVisicaMinimumFps;

        // Wraps after the last slot: the index runs 0, 1, 2, 3, 4 and then returns to 0, so the
        // buffer always holds the five newest samples.
        if (mCurrentMovingAverageIndex < MOVINGAVERAGESIZE - 1) {
            mCurrentMovingAverageIndex = mCurrentMovingAverageIndex + 1;
        } else {
            mCurrentMovingAverageIndex = 0;
        }
    }

    /**
     * Returns false as soon as any slot is still null, so a low verdict needs a full buffer. It
     * then counts false slots against the threshold.
     */
    private Boolean isFpsPerformanceLow() {
        int criticalNumberOfFps = 0;
        boolean isCritical = false;
        for (Boolean fps : mMovingAverageForFpsLogging) {
            if (fps == null)
                return false;

            if (!fps) {
                criticalNumberOfFps++;
            }
        }

        // Example: the samples 12, 8, 9, 11 and 7 against a minimum of 10 give three false slots,
        // which reaches the threshold of 3 and marks performance as low, while two false slots
        // would not.
        if (criticalNumberOfFps >= NUMBEROFNOTALLOWEDLOWFPS) {
            isCritical = true;
        }

        return isCritical;
    }

    /**
     * Stable means every one of the five slots is true. Its only caller is the high-message path,
     * which runs after a low verdict.
     */
    private Boolean isFpsPerformanceStable() {
        int numberOfHighFps = 0;
        boolean isStable = false;
        for (Boolean fps : mMovingAverageForFpsLogging) {
            if (fps) {
                numberOfHighFps++;
            }
        }

        if (numberOfHighFps == MOVINGAVERAGESIZE) {
            isStable = true;
        }

        return isStable;
    }

    /**
     * Clears every slot to null, which makes isFpsPerformanceLow return false until the buffer has
     * been refilled.
     */
    private void resetMovingAverageForFpsLogging() {
        for (int i = 0; i < MOVINGAVERAGESIZE; i++) {
            mMovingAverageForFpsLogging[i] = null;
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        mIsVisible = menuVisible;
        // Runs first on both paths. On show it may load the device through updateVisicaDevice
        // before subscribeToRealtime needs it, because the subscribe message is dropped while
        // visicaDevice is null. On hide it stops a running stream.
        checkForPermissions();

        if (mIsVisible) {
            subscribeToRealtime();
            // After a recreation while visible, the tab was never really closed, so the opening is
            // not logged again.
            if (!isOrientationChanged) {
                sendMessageThatTabHasBeenOpened();
            }
            updateWarningTexts();
            // The recreation flag is consumed by the first show, so later visibility changes log
            // normally.
            isOrientationChanged = false;
        } else {
            // Mirrors the show path: a hide that comes from recreation does not log a closing.
            if (!isOrientationChanged) {
                sendMessageThatTabHasBeenClosed();
            }

            unsubscribeFromRealtime();

            // reset transient variables
            mFpsLow = null;
            // Emptying the stored text makes the next updateWarningTexts call see a difference and
            // redraw the snackbar when the tab is shown again.
            if (mCurrentWarningText != null) {
                mCurrentWarningText.delete(0, mCurrentWarningText.length());
            }
        }
    }

    /**
     * The listener is added before the subscribe message is sent, so replies that arrive right
     * away are not missed. Nothing happens without a session and server.
     */
    private void subscribeToRealtime() {
        if (getSession() != null && getSession().getServer() != null) {
            getSession().getServer().addMessageReceivedListener(mListener);
            sendMessageSubscribe();
        }
    }

    /**
     * Sends the unsubscribe message before removing the listener, the reverse order of
     * subscribing.
     */
    private void unsubscribeFromRealtime() {
        if (getSession() != null && getSession().getServer() != null) {
            sendMessageUnsubscribe();
            getSession().getServer().removeMessageReceivedListener(mListener);
        }
    }

    /**
     * Reports video state changes to the audit log. In privacy mode the entry always says the
     * video is not shown, whatever the stream reports.
     */
    private void sendMessageThatVideoStateHasChanged(Boolean isVideoShown) {
        if(isVisicaDeviceAndServerUnavailable())
            return;

        VisicaAuditLogMessage message;

        if (visicaDevice.isPrivacyModeOn()) {
            message = MessageFactory.createVisicaAuditLogUpdateMessage(
                    visicaDevice.getDeviceId(), visicaDevice.getAssignedToPatient(), false);
        } else {
            message = MessageFactory.createVisicaAuditLogUpdateMessage(
                    visicaDevice.getDeviceId(), visicaDevice.getAssignedToPatient(), isVideoShown);
        }

        getSession().getServer().sendMessage(message);
    }

    /**
     * Shared guard for the message senders: true when there is no device, no session or no server.
     */
    private boolean isVisicaDeviceAndServerUnavailable() {
        return visicaDevice == null || getSession() == null || getSession().getServer() == null;
    }

    /**
     * Builds the low-performance message from the minimum frame rate, both ring-buffer constants,
     * the device and patient ids and the runtime in seconds since the video started.
     */
    private void sendFpsLowMessage(double minimumAverageFps, int runtime) {
        if(isVisicaDeviceAndServerUnavailable())
            return;

        VisicaPerformanceMessage message = MessageFactory.createVisicaPerformanceLowMessage(
                minimumAverageFps,
                MOVINGAVERAGESIZE,
                NUMBEROFNOTALLOWEDLOWFPS,
                visicaDevice.getDeviceId(), visicaDevice.getAssignedToPatient(),
                runtime);

        getSession().getServer().sendMessage(message);
    }

    /**
     * Counterpart of sendFpsLowMessage with the same fields, sent when performance has recovered.
     */
    private void sendFpsHighMessage(double minimumAverageFps, int runtime) {
        if(isVisicaDeviceAndServerUnavailable())
            return;

        VisicaPerformanceMessage message = MessageFactory.createVisicaPerformanceHighMessage(
                minimumAverageFps,
                MOVINGAVERAGESIZE,
                NUMBEROFNOTALLOWEDLOWFPS,
                visicaDevice.getDeviceId(), visicaDevice.getAssignedToPatient(),
                runtime);

        getSession().getServer().sendMessage(message);
    }

    /**
     * Logs the tab opening once per open and close pair, keyed by the selected patient's id.
     * mTabOpenedLogged is set only after the message was actually sent.
     */
    private void sendMessageThatTabHasBeenOpened() {
        if(getSession() == null || getSession().getServer() == null
                || getSession().getSelectedPatient() == null || mTabOpenedLogged) {
            return;
        }

        //Note: Do not log when we are recreating to maintain the opened state, for example when pausing or restoring the fragment
        if(getActivity() != null && getActivity().isChangingConfigurations()){
            return;
        }

        VisicaAuditLogMessage message = MessageFactory.createVisicaAuditLogTabOpenedMessage(
                getSession().getSelectedPatient().getPatientId());

        getSession().getServer().sendMessage(message);

        mTabOpenedLogged = true;
    }

    /**
     * Logs the tab closing with the device id and whether the video was shown, then clears
     * mTabOpenedLogged so the next opening is logged again.
     */
    private void sendMessageThatTabHasBeenClosed() {
        if(isVisicaDeviceAndServerUnavailable())
            return;

        // Do not log when we are recreating to maintain the opened state, for example when pausing or restoring the fragment
        if (getActivity() != null && getActivity().isChangingConfigurations())
            return;

        VisicaAuditLogMessage message = MessageFactory.createVisicaAuditLogTabClosedMessage(
                visicaDevice.getDeviceId(), mIsVideoShown);

        getSession().getServer().sendMessage(message);

        mTabOpenedLogged = false;
    }

    /**
     * Audit entry for the prerecorded voice message. It carries the fixed English text of that
     * message and whether it was played.
     */
    private void sendAudioMessageAuditLog(Boolean isPlayed){
        if(isVisicaDeviceAndServerUnavailable())
            return;

        VisicaAuditLogMessage message = MessageFactory.createVisicaAuditLogAudioActivatedMessage(
                visicaDevice.getDeviceId(), visicaDevice.getAssignedToPatient(), "Please stay in bed. Someone will be with you shortly.", isPlayed);

        getSession().getServer().sendMessage(message);
    }

    /**
     * Background task that plays the prerecorded voice message on the device speaker. onPreExecute
     * and onPostExecute run on the UI thread, and doInBackground runs on a worker thread. The
     * screen rotation stays locked in between so the fragment is not recreated mid-playback.
     */
    private static class SendVoiceMessageTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The task reaches the fragment only through this reference. Each phase looks it up again
         * and cancels itself when the lookup yields null.
         */
        private final WeakReferenceFactory ownerRef;

        SendVoiceMessageTask(AudioVideoFragment context) {
            ownerRef = new WeakReferenceFactory(context);
        }

        /**
         * Locks rotation and starts the voice-message animation, which also sets isPlayingVoiceMsg
         * so a second click on the button cancels this task.
         */
        @Override
        protected void onPreExecute() {
            final AudioVideoFragment audioVideoFragment = (AudioVideoFragment) ownerRef.getWeakReference();
            if (audioVideoFragment == null) { cancel(true); return; }

            Log.i(TAG, "Started playing prerecorded Audio.");

            audioVideoFragment.lockScreenRotation();
            audioVideoFragment.activateAnimationInfoTextForVoiceMessage();
        }

        /**
         * Waits three seconds, logs the playback, reads the language-specific wave asset into
         * memory and sends it to the device over an encrypted RTSP connection. It returns false on
         * interruption, on read failure or on any playback exception.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            final AudioVideoFragment audioVideoFragment = (AudioVideoFragment) ownerRef.getWeakReference();
            if (audioVideoFragment == null) {cancel(true); return false; }

            // This three-second delay is the window in which the user can cancel. cancel(true)
            // interrupts the sleep, and the catch then returns false before anything is played or
            // logged.
            try { Thread.sleep( 3000 ); }
            catch (final InterruptedException e) { e.printStackTrace(); return false; }

            // Fixed RTSP port on the device, the same value used for the video stream.
            final int sourcePort = 8554;
            final byte[] wavAudioData;

            // The audit entry is sent with played set to true before the asset is read, so it is
            // logged even if reading or playback fails afterwards.
            audioVideoFragment.sendAudioMessageAuditLog(true);

            try {
                InputStream audioInputStream = null;
                // The default locale's language code in upper case, for example "de" becomes "DE"
                // and selects waves/NLS_CAMERA_VOICE_STAY_IN_BED_HELP_ON_THE_WAY_MALE_DE.wav.
                final String language = Locale.getDefault().getLanguage()
                        .toUpperCase();

                // language specific audio file, falls back to the default file if missing
                String audioRecord = AUDIO_RECORD_DEFAULT + "_" + language + ".wav";

                try {
                    audioInputStream = audioVideoFragment.getSession().getContext().getAssets().open("waves/" + audioRecord);
                }
                catch (FileNotFoundException e) {
                    audioRecord = AUDIO_RECORD_DEFAULT + ".wav";
                    audioInputStream = audioVideoFragment.getSession().getContext().getAssets().open("waves/" + audioRecord);
                }

                // View changes must run on the UI thread. They switch the info text to "playing",
                // grey out the voice button and restore its play icon while the audio is sent.
                if (audioVideoFragment.getActivity() != null) {
                    final AudioVideoFragment fragment = audioVideoFragment;

                    fragment.getActivity().runOnUiThread(() -> {
                        fragment.changeAnimationInfoTextForVoiceMessageToIsPlaying();
                        fragment.disableActionButton(fragment.mSendVoiceMsgBtn);
                        fragment.mSendVoiceMsgBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    });
                }

                // open the file containing the audio sample as pure bytes
                final int audioDataLength = audioInputStream.available();
                Log.i(TAG, String.format(Locale.US, "Opened asset with a size of %d bytes", audioDataLength));
                // The buffer is sized from available(), and a single read must fill it completely.
                // A shorter read throws, so partial audio is never sent.
                wavAudioData = new byte[audioDataLength];

                // read complete audio data from asset file into wavAudioData in one go
                if (audioInputStream.read(wavAudioData, 0, audioDataLength) != audioDataLength) {
                    throw new IOException("Failed to read all data from InputStram");
                }
                audioInputStream.close();
            } catch (final IOException e) { e.printStackTrace(); return false; }

            try {
                // The player is set up with TLS, the device's IP address as host, port 8554 and
                // the whole wave file as its payload before play is called. Any exception from it
                // is logged and turns into a false result.
                final RtspAudioPlayer rtspAudioPlayer = new RtspAudioPlayer();
                rtspAudioPlayer.setIsTlsEnabled(true);

                // The remote host is the Visica we want to play the audio to.
                rtspAudioPlayer.setRemoteHost(audioVideoFragment.visicaDevice.getIpAddress());

                // Converting the int to a string and parsing it back yields the same 8554.
                rtspAudioPlayer.setRemotePort(Integer.parseInt(String.valueOf(sourcePort)));

                rtspAudioPlayer.setDataToPlay(wavAudioData);

                Log.i(TAG, "Invoke playing prerecorded Audio");

                rtspAudioPlayer.play();

            } catch (final Exception e) { Log.w(TAG, "Failed playing prerecorded Audio.", e); return false; }

            return true;
        }

        /**
         * Restores the buttons and rotation after playback. On success the info text is hidden at
         * once. On failure an error text stays for three seconds before it is hidden.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            final AudioVideoFragment audioVideoFragment = (AudioVideoFragment) ownerRef.getWeakReference();
            if (audioVideoFragment == null) { cancel(true); return; }

            // This plain enable is followed by enableActionButton, which greys the button out
            // again when a connection error occurred or the patient speaker is disabled.
            audioVideoFragment.mSendVoiceMsgBtn.setEnabled(true);

            if (success) {
                audioVideoFragment.deactivateAnimationInfoTextForVoiceMessage();
                Log.i(TAG, "Finished playing prerecorded Audio.");
            } else {
                audioVideoFragment.changeAnimationInfoTextForVoiceMessageToIsCanceledByError();
                // The delayed hide runs on a Handler created on the UI thread, because
                // onPostExecute runs there.
                new Handler().postDelayed((audioVideoFragment)::deactivateAnimationInfoTextForVoiceMessage, 3000);
                Log.i(TAG, "Did not finish playing prerecorded Audio.");
            }

            // Rotation is unlocked last, after the button states are final.
            audioVideoFragment.enableActionButton(audioVideoFragment.mSendVoiceMsgBtn);
            audioVideoFragment.unlockScreenRotation();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);

        mAudioVideoDisplay = (AudioVideoDisplay) rootView.findViewById(R.id.suface_view);
        mPrivacyIcon = (FloatingActionButton) rootView.findViewById(R.id.video_icon_privacy);
        mPushToTalkInfoView = (TextView) rootView.findViewById(R.id.push_to_talk_info_button);
        mSendVoiceMsgInfoView = (TextView) rootView.findViewById(R.id.voice_message_info);

        realtimeActivityLayout = (RelativeLayout) rootView.findViewById(R.id.argus_activity_layout);
        realtimeActivityValue = (TextView) rootView.findViewById(R.id.argus_activity_value);
        realtimeActivityLabel = (TextView) rootView.findViewById(R.id.argus_activity_label);

        // Gives the activity overlay the same padding as the privacy button so the two line up.
        realtimeActivityLayout.setPadding(mPrivacyIcon.getPaddingLeft(), mPrivacyIcon.getPaddingTop(), mPrivacyIcon.getPaddingRight(), mPrivacyIcon.getPaddingBottom());

        mPrivacyView = (ImageView) rootView.findViewById(R.id.privacy_view);

        // Make the privacyView clickable to prevent touch events fall through
        // to the below-laying optional surfaceView when it gets available.
        mPrivacyView.setClickable(true);

        // The privacy toggle does nothing without a device status, when the device does not offer
        // privacy mode, or when the selected patient's VisicaState is not All.
        mPrivacyIcon.setOnClickListener(v ->
                {
                    if (visicaDevice == null || visicaDevice.getEquipmentStatus() == null) {
                        return;
                    }

                    if (!visicaDevice.isPrivacyModeAvailable()) {
                        return;
                    }

                    // privacy mode may only be toggled when the patient's VisicaState is All
                    if(getSession().getSelectedPatient().VisicaState() == VisicaState.All) {
                        togglePrivacyMode();
                    }
                }
        );

        mSendVoiceMsgBtn = (FloatingActionButton) rootView.findViewById((R.id.video_button_voiceMsg));
        // The same button starts playback or cancels it, depending on isPlayingVoiceMsg.
        mSendVoiceMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayingVoiceMsg){
                    // Cancelling a running AsyncTask means onPostExecute is not called, so this
                    // branch does the cleanup itself: it unlocks rotation, shows a cancel text and
                    // restores the button after 1.5 seconds.
                    voiceMsgTask.cancel(true);
                    getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
                    // Fixing the height at its current value keeps the view from resizing when the
                    // text changes.
                    mSendVoiceMsgInfoView.setHeight(mSendVoiceMsgInfoView.getHeight());
                    mSendVoiceMsgInfoView.setText(R.string.audio_voice_message_cancel);
                    HandlerUtils.runDelayed(() -> {
                        deactivateAnimationInfoTextForVoiceMessage();
                        mSendVoiceMsgBtn.setEnabled(true);
                    }, 1500);
                } else {
                    // An AsyncTask can run only once, so each playback gets a new task instance.
                    voiceMsgTask = new SendVoiceMessageTask(AudioVideoFragment.this);
                    voiceMsgTask.execute();
                }
            }
        });
        // Both action buttons start greyed out and are enabled only after the device is connected
        // and the stream has started.
        disableActionButton(mSendVoiceMsgBtn);

        mPushToTalkBtn = (FloatingActionButton) rootView.findViewById(R.id.video_button_mic);
        // Hold to talk: pressing unmutes the local microphone on the stream and lifting mutes it
        // again. A cancelled gesture also mutes, so the microphone is not left open.
        mPushToTalkBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
                    activateAnimationInfoTextForPushToTalk();
                    setLocalMicrophoneMute(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
                    deactivateAnimationInfoTextForPushToTalk();
                    setLocalMicrophoneMute(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    deactivateAnimationInfoTextForPushToTalk();
                    setLocalMicrophoneMute(true);
                }
                // Returning true consumes the press, which is needed to receive the matching UP or
                // CANCEL event.
                return true;
            }
        });
        disableActionButton(mPushToTalkBtn);

        // Used only to read the media volume for the local speaker warning.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The observer watches all system settings, including descendants, through the application
        // context. onDestroyView unregisters it.
        Uri SETTINGS_URI = Settings.System.CONTENT_URI;

        // register observer to Android Volume changes
        getActivity().getApplicationContext().getContentResolver().registerContentObserver(
                SETTINGS_URI,
                true,
                mSettingsContentObserver = new SettingsContentObserver(
                        getActivity().getApplicationContext(),
                        new Handler()
                )
        );

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinator_layout_video_tab);
        // make indefinite until stream available and volume is ok
        mSnackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_INDEFINITE);
        mErrorText = (TextView) rootView.findViewById(R.id.label_empty);
        mErrorTextBackground = (TextView) rootView.findViewById(R.id.label_empty_background);

        // Registration needs the session's context, so without a session it is deferred to
        // onServiceConnected.
        if (getSession() != null) {
            registerBroadcastReceiver();
        }

        // remember whether the fragment is recreated after it was visible
        if (savedInstanceState != null) {
            // The saved flag holds mIsVisible at save time. When true, the next visibility change
            // skips the tab open or close audit entry.
            if (savedInstanceState.getBoolean("orientationChange", false))
                isOrientationChanged = true;
        } else
            isOrientationChanged = false;

        return rootView;
    }

    /**
     * Runs only when visibility and the connecting state disagree. A visible tab without a stream
     * requests the microphone permission or goes straight to updating the device. A hidden tab
     * with a stream stops it and requires the permission step again.
     */
    private void checkForPermissions() {
        if (mIsVisible && !isConnecting) {
            // Check if the Microphone permission is already available.
            if (getActivity() == null) {
                return;
            }

            if (!isAudioRecordPermissionGranted()) {
                // Rotation is locked while the permission dialog is open. It is unlocked when the
                // permission broadcast arrives.
                lockScreenRotation();

                // Audio record permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(getActivity(), permissions,
                    REQUEST_RECORD_AUDIO_PERMISSION);
            } else { // when all permissions are granted, start updating the view and connection.
                // The permission is already granted, so the step counts as done and the device
                // update may start the stream.
                isPermissionRequested = true;

                updateVisicaDevice();
            }
        } else if (!mIsVisible && isConnecting) {
            stopConnecting();

            isPermissionRequested = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves whether the tab was visible, which onCreateView reads back to suppress a duplicate
        // tab audit entry after recreation.
        outState.putBoolean("orientationChange", mIsVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing before the display exists.
     */
    private void setLocalMicrophoneMute(boolean mute) {

        Log.i(TAG, "setLocalMicrophoneMute " + mute);
        if (mAudioVideoDisplay != null) {
            mAudioVideoDisplay.setLocalMicrophoneMute(mute);
        }
    }

    /**
     * Greys out the voice-message button while talking, enlarges the microphone button and slides
     * the info text in beside it. The left compound drawable of the info view is used as a looping
     * blink animation, so it must be an AnimationDrawable.
     */
    private void activateAnimationInfoTextForPushToTalk(){
        mSendVoiceMsgBtn.setEnabled(false);
        mPushToTalkBtn.animate().scaleX(1.25f).scaleY(1.25f).start();
        mPushToTalkInfoView.setY(mPushToTalkBtn.getY());
        mPushToTalkInfoView.animate().alpha(1.0f).translationYBy(10.25f).translationX(-((mPushToTalkBtn.getMeasuredWidth()) * 1.15f)).start();
        mBlinkAnimation = (AnimationDrawable) (mPushToTalkInfoView.getCompoundDrawables())[0];
        mBlinkAnimation.setOneShot(false);
        mBlinkAnimation.start();
    }

    /**
     * Reverses the push-to-talk animation and re-enables the voice button. The blink is stopped
     * only if an animation was started.
     */
    private void deactivateAnimationInfoTextForPushToTalk(){
        mSendVoiceMsgBtn.setEnabled(true);
        mPushToTalkBtn.animate().scaleX(1.0f).scaleY(1.0f).start();
        mPushToTalkInfoView.animate().alpha(0.0f).translationX(mPushToTalkBtn.getMeasuredWidth() * 1.15f).start();
        if(mBlinkAnimation != null) {
            mBlinkAnimation.stop();
        }
    }

    /**
     * Sets isPlayingVoiceMsg and disables push-to-talk, so both audio outputs are not used at
     * once. The button shows a close icon, which makes a click cancel the task.
     */
    private void activateAnimationInfoTextForVoiceMessage(){
        isPlayingVoiceMsg = true;
        mPushToTalkBtn.setEnabled(false);
        mSendVoiceMsgBtn.setImageResource(R.drawable.ic_close_white_24dp);
        mSendVoiceMsgInfoView.setText(R.string.audio_voice_message_send);
        mSendVoiceMsgInfoView.setY(mSendVoiceMsgBtn.getY());
        mSendVoiceMsgBtn.animate().scaleX(1.25f).scaleY(1.25f).start();
        mSendVoiceMsgInfoView.animate().alpha(1.0f).translationYBy(1.25f).translationX(mSendVoiceMsgBtn.getMeasuredWidth() * 1.15f).start();
    }

    /**
     * Clears isPlayingVoiceMsg, re-enables push-to-talk and restores the play icon while the info
     * text slides out.
     */
    private void deactivateAnimationInfoTextForVoiceMessage(){
        isPlayingVoiceMsg = false;
        mPushToTalkBtn.setEnabled(true);
        mSendVoiceMsgBtn.animate().scaleX(1.0f).scaleY(1.0f).start();
        mSendVoiceMsgBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        mSendVoiceMsgInfoView.animate().alpha(0.0f).translationX(-(mSendVoiceMsgBtn.getMeasuredWidth() * 1.15f)).start();
    }

    /**
     * Keeping the current height stops the info view from resizing when the longer "playing" text
     * replaces the previous one.
     */
    private void changeAnimationInfoTextForVoiceMessageToIsPlaying(){
        mSendVoiceMsgInfoView.setHeight(mSendVoiceMsgInfoView.getHeight());
        mSendVoiceMsgInfoView.setText(R.string.audio_voice_message_playing);
    }

    private void changeAnimationInfoTextForVoiceMessageToIsCanceledByError() {
        mSendVoiceMsgInfoView.setHeight(mSendVoiceMsgInfoView.getHeight());
        mSendVoiceMsgInfoView.setText(R.string.audio_voice_message_error);
    }
    /**
     * Subscribes to the device's realtime values for its assigned patient. Replies arrive through
     * mListener.
     */
    private void sendMessageSubscribe() {
        if(isVisicaDeviceAndServerUnavailable())
            return;

        DeviceRealtimeMessage message = MessageFactory.createDeviceRealtimeMessage(
                RealtimeSubscriptionParameter.ARGUS.subscribeOperation(),
                visicaDevice.getDeviceId(), visicaDevice.getAssignedToPatient());

        getSession().getServer().sendMessage(message);
    }

    /**
     * Counterpart of sendMessageSubscribe with the unsubscribe operation.
     */
    private void sendMessageUnsubscribe() {
        if(isVisicaDeviceAndServerUnavailable())
            return;

        DeviceRealtimeMessage message = MessageFactory.createDeviceRealtimeMessage(
                RealtimeSubscriptionParameter.ARGUS.unsubscribeOperation(),
                visicaDevice.getDeviceId(),
                visicaDevice.getAssignedToPatient());

        getSession().getServer().sendMessage(message);
    }

    /**
     * Builds the warning text from the local speaker, remote speaker, forced privacy and bed
     * position checks, in that order, separated by blank lines. The snackbar is redrawn only when
     * the text differs from the last one. An empty text dismisses it.
     */
    private void updateWarningTexts() {

        // important not to use GUI components if we are freshly logged out
        if (mSnackbar == null || getActivity() == null || mIsVisible == false) {
            return;
        }

        StringBuilder snackbarMessage = new StringBuilder();
        // Warnings are collected only for a connected device. Otherwise the text stays empty,
        // which dismisses any snackbar on screen.
        if(visicaDevice != null && visicaDevice.isConnected()) {

            createLocalSpeakerWarningMessage(snackbarMessage);
            createRemoteSpeakerWarningMessage(snackbarMessage);
            createDisabledPrivacyModeOperationwarningMessage(snackbarMessage);
            createBedPosWarningMessage(snackbarMessage);
        }

        // redraw only, if warning text is changed
        if ( mCurrentWarningText != null && mCurrentWarningText.toString().equals(snackbarMessage.toString())) {
            return;
        }

        mSnackbar.setText(snackbarMessage.toString());

        View mSnackbarView = mSnackbar.getView();
        TextView snackbarTextView = mSnackbarView.findViewById(R.id.snackbar_text);
        // Lets several warnings stack without being cut off, up to ten lines.
        snackbarTextView.setMaxLines(10);

        // The listener is empty because the snackbar dismisses itself when its action is clicked,
        // which is all the hide button needs.
        mSnackbar.setAction(R.string.hide, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        mSnackbar.setActionTextColor(ContextCompat.getColor(getActivity().getApplicationContext(),
                R.color.ColorAccent));

        if (snackbarMessage.length() > 0) {
            mSnackbar.show();
        } else if (mSnackbar != null) {
            mSnackbar.dismiss();
        }


        // The snackbar can move the buttons when it appears or goes away, so both info texts are
        // re-aligned vertically with their buttons on show and on dismiss.
        mSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (mPushToTalkInfoView != null && mPushToTalkBtn != null) {
                    mPushToTalkInfoView.setY(mPushToTalkBtn.getY());
                }
                if (mSendVoiceMsgInfoView != null && mSendVoiceMsgBtn != null) {
                    mSendVoiceMsgInfoView.setY(mSendVoiceMsgBtn.getY());
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {

                if (mPushToTalkInfoView != null && mPushToTalkBtn != null) {
                    mPushToTalkInfoView.setY(mPushToTalkBtn.getY());
                }
                if (mSendVoiceMsgInfoView != null && mSendVoiceMsgBtn != null) {
                    mSendVoiceMsgInfoView.setY(mSendVoiceMsgBtn.getY());
                }
            }
        });
        // Keeps the builder itself, which setMenuVisibility empties when the tab is hidden so the
        // next show redraws.
        mCurrentWarningText = snackbarMessage;
    }

    /**
     * Warns when the media stream volume on this phone is zero, because the remote audio would
     * then be silent.
     */
    private void createLocalSpeakerWarningMessage(StringBuilder snackbarMessage) {
        if (visicaDevice == null || mAudioManager == null) {
            return;
        }

        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            snackbarMessage.append(getResources().getString(R.string.no_local_speaker));
        }
    }

    /**
     * Warns when the device has a patient speaker but it is switched off.
     */
    private void createRemoteSpeakerWarningMessage(StringBuilder snackbarMessage) {
        if (visicaDevice == null || visicaDevice.getEquipmentStatus() == null) {
            return;
        }

        if (visicaDevice.isPatientSpeakerAvailable() && !visicaDevice.isPatientSpeakerEnabled()) {
            if (snackbarMessage.length() != 0) {
                snackbarMessage.append("\n\n");
            }

            snackbarMessage.append(getResources().getString(R.string.no_remote_speaker));
        }
    }

    /**
     * Warns when privacy mode cannot be operated on the device, meaning the current mode is
     * forced.
     */
    private void createDisabledPrivacyModeOperationwarningMessage(StringBuilder snackbarMessage) {
        if (visicaDevice == null || visicaDevice.getEquipmentStatus() == null) {
            return;
        }

        if (!visicaDevice.isPrivacyModeAvailable()) {
            if (snackbarMessage.length() != 0) {
                snackbarMessage.append("\n\n");
            }

            snackbarMessage.append(getResources().getString(R.string.forced_privacy_mode));
        }
    }

    /**
     * The bed-exit lookup here uses the device's assigned patient id, while
     * updateIconInPrivacyMode uses the selected patient's id.
     */
    private void createBedPosWarningMessage(StringBuilder snackbarMessage) {
        if (visicaDevice == null || visicaDevice.getEquipmentStatus() == null) {
            return;
        }

        // Bed pos warning is shown when the bed is not in position; in privacy mode only
        // if the patient also has a bed exit notification
        if (!visicaDevice.isPrivacyModeOn() && mBedPos == ArgusRealtimeState.no) {
            writeBedNotInPositionString(snackbarMessage);
        }
        else if (visicaDevice.isPrivacyModeOn() && mBedPos == ArgusRealtimeState.no) {
            if (hasPatientBedExitNotification(visicaDevice.getAssignedToPatient())) {
                writeBedNotInPositionString(snackbarMessage);
            }
        }
    }

    /**
     * Appends the bed-position text, preceded by a blank line when other warnings are already
     * present.
     */
    private void writeBedNotInPositionString(StringBuilder snackbarMessage) {
        // If previous warnings, seperate
        if (snackbarMessage.length() != 0) {
            snackbarMessage.append("\n\n");
        }
        String bedOutOfPossitionError = getResources().getString((R.string.bed_not_in_pos));
        snackbarMessage.append(bedOutOfPossitionError);
    }

    /**
     * Computes the privacy-mode icon from the bed-exit alarm and the three realtime states,
     * rebuilds warnings when the icon state changes, and then shows the icon. It does nothing
     * outside privacy mode or without a connected device that has a status.
     */
    private void updateIconInPrivacyMode(boolean isPrivacyMode) {
        if (visicaDevice == null || !isPrivacyMode || visicaDevice.getEquipmentStatus() == null
                || !visicaDevice.isConnected()) {
            return;
        }

        // Precedence: a bed-exit alarm for the patient comes first, then bed position no, then the
        // in-bed state. An unknown others-near value is treated like no.
        IconInPrivacyMode newIcon = null;

        // check messages collection
        if (hasPatientBedExitNotification(getSession().getSelectedPatient().getPatientId())) {

            // if we have a bed exit AND no-one is in the room show bed exit
            if ( mOthersNear.equals(ArgusRealtimeState.no) ||
                 mOthersNear.equals(ArgusRealtimeState.unknown) ) {
                newIcon = IconInPrivacyMode.bedExit;
            }
            // otherwise if we have a bed exit AND others are in the room show bed exit + others
            else {
                newIcon = IconInPrivacyMode.bedExitOthersNear;
            }

            // if we have bed exit and bed NOT in postion AND no-one is in the room show bed exit AND bed pos
            if ( mBedPos.equals(ArgusRealtimeState.no) ) {
                // Example: a bed-exit alarm, bed position no and others near yes give
                // bedExitAndBedPosOthersNear. With others near unknown the result would be
                // bedExitAndBedPos.
                if ( mOthersNear.equals(ArgusRealtimeState.no) ||
                     mOthersNear.equals(ArgusRealtimeState.unknown) ) {
                    newIcon = IconInPrivacyMode.bedExitAndBedPos;
                }
                // if we have bed exit and NOT in postion AND others are in the room show bed exit + bed pos + other
                else if (mOthersNear.equals(ArgusRealtimeState.yes)) {
                    newIcon = IconInPrivacyMode.bedExitAndBedPosOthersNear;
                }
            }
        }
        // No bed exit but bed NOT in position
        else if ( mBedPos.equals(ArgusRealtimeState.no) ) {
            // Without a bed-exit alarm, a bed that is out of position overrides the in-bed state.
            newIcon = IconInPrivacyMode.bedPos;
        }
        // the patient is not in the bed, with or without others in the room
        else if (mInbed.equals(ArgusRealtimeState.no)) {

            if (mOthersNear.equals(ArgusRealtimeState.no) ||
                    mOthersNear.equals(ArgusRealtimeState.unknown)) {
                newIcon = IconInPrivacyMode.notInBed;
            } else {
                newIcon = IconInPrivacyMode.notInBedOthersNear;
            }
        }
        // the patient IS in the bed, with or without others in the room
        else if (mInbed.equals(ArgusRealtimeState.yes)) {
            if  (mOthersNear.equals(ArgusRealtimeState.no) ||
                 mOthersNear.equals(ArgusRealtimeState.unknown)) {
                newIcon = IconInPrivacyMode.inBed;
            } else {
                newIcon = IconInPrivacyMode.inBedOthersNear;
            }
        }
        // in bed state is unknown
        else {
            // Reached when there is no alarm, the bed position is not no and the in-bed state is
            // unknown. The selected icon then becomes the "unknown" text.
            newIcon = IconInPrivacyMode.unknown;
        }

        // update snackbar warnings if state has changed
        if (newIcon != mIconInPrivacyMode) {
            // Warnings are rebuilt before the new state is stored. updateWarningTexts does not
            // read mIconInPrivacyMode, so this order is not significant.
            updateWarningTexts();
            mIconInPrivacyMode = newIcon;
        }

        // The icon is applied on every call, even when its state is unchanged.
        selectPrivacyModeIcon(newIcon);
    }

    /**
     * Asks the server to switch the device's privacy mode to the opposite of its current state.
     * The local view changes only when a later device update reports the new mode through
     * updateVisicaDevice.
     */
    private void togglePrivacyMode() {
        if (isVisicaDeviceAndServerUnavailable() || visicaDevice.getEquipmentStatus() == null)
            return;

        if(!visicaDevice.isConnected()) {
            // A disconnected device cannot be toggled, and any visible video surface is hidden.
            if (mAudioVideoDisplay.getVisibility() == View.VISIBLE) {
                mAudioVideoDisplay.setVisibility(View.GONE);
            }
            return;
        }

        boolean enable = !visicaDevice.isPrivacyModeOn();

        mPrivacyIcon.setEnabled(false); // re-enabled once the device state is updated

        if (enable) {
            getSession().getServer().sendMessage(MessageFactory.createVisicaPrivacyModeOnMessage(
                    visicaDevice.getDeviceId(),
                    visicaDevice.getAssignedToPatient()));
        } else {
            getSession().getServer().sendMessage(MessageFactory.createVisicaPrivacyModeOffMessage(
                    visicaDevice.getDeviceId(),
                    visicaDevice.getAssignedToPatient()));
        }
    }

    /**
     * Applies a privacy state to the views. On switches the video is covered by the privacy image
     * and the icon is computed. Off hides the activity overlay and privacy image, sets the error
     * text and background for the current stream, and restarts the runtime clock when the mode
     * changed or was unknown.
     */
    private void setPrivacyState(boolean isEnabled) {

        if (mPrivacyIcon == null || mAudioVideoDisplay == null || mPrivacyView == null || visicaDevice == null) {
            return;
        }

        //Hide the video view if the device is not connected
        if(!visicaDevice.isConnected()) {
            if (mAudioVideoDisplay.getVisibility() == View.VISIBLE) {
                mAudioVideoDisplay.setVisibility(View.GONE);
            }
        }

        // The privacy button shows which mode is active.
        int resource = isEnabled ? R.drawable.ic_incognition_24dp : R.drawable.ic_no_incognition_24dp;
        mPrivacyIcon.setImageResource(resource);

        // privacy mode on: show the privacy view over the video view
        if (isEnabled) {
            // In privacy mode the error text is hidden and the background stays visible behind the
            // privacy image.
            mErrorText.setVisibility(View.GONE);
            mPrivacyView.setVisibility(View.VISIBLE);
            mErrorTextBackground.setVisibility(View.VISIBLE);
            updateIconInPrivacyMode(isEnabled);
        } else {
            // The activity overlay belongs to privacy mode, so it is hidden here.
            realtimeActivityLayout.setVisibility(View.GONE);
            if (mErrorText != null && isAdded()) {
                mErrorText.setVisibility(View.VISIBLE);
                /* if privacy mode is off and video stream is not shown, keep the background visible */
                if (!mIsVideoShown) {
                    mErrorTextBackground.setVisibility(View.VISIBLE);
                } else {
                    mErrorTextBackground.setVisibility(View.GONE);
                }
                // The "unknown" text is set only by privacy icon selection, so it is removed when
                // privacy mode ends.
                if (mErrorText.getText().equals(getResources().getString(R.string.camera_all_unknown))) {
                    mErrorText.setText(null);
                    mErrorTextBackground.setVisibility(View.GONE);
                }
            }

            // Reset the video start time when the privacy state changes or is not known yet
            if (mPrivacyMode == null || (mPrivacyMode != null && mPrivacyMode != isEnabled)) {
                resetFpsAndCacheVideoStartedTime();
            }
            mPrivacyView.setVisibility(View.GONE);

        }

        // Stored last so the comparison above sees the previous value. The first call after start,
        // when the value is still null, counts as a change.
        mPrivacyMode = isEnabled;
    }

    /**
     * Grey tint and 30 percent opacity mark the button as unavailable. Nothing changes while the
     * fragment has no activity.
     */
    private void disableActionButton(FloatingActionButton button) {
        if (button == null) {
            return;
        }

        if (getActivity() != null) {
            button.setEnabled(false);
            button.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            button.setAlpha(0.3f);
        }
    }

    /**
     * Enables a button only when no stream error is pending and the device's patient speaker is
     * enabled. Otherwise the button is greyed out, so both action buttons depend on the patient
     * speaker.
     */
    private void enableActionButton(FloatingActionButton btn) {

        // Do not enable buttons after a connection error
        if (mErrorOccurred) {
            return;
        }

        if (visicaDevice == null){
            return;
        }

        if(visicaDevice.isPatientSpeakerEnabled()){
            if (btn == null) {
                return;
            }

            if (getActivity() != null) {
                btn.setAlpha(1f);
                btn.setEnabled(true);
                btn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity().getApplicationContext(),
                        R.color.ColorAccent)));
            }
        } else {
            disableActionButton(btn);
        }
    }

    /**
     * Scans every cached alarm and returns true on the first one for this patient whose message
     * text is exactly "Bed Exit". A null patient id never matches.
     */
    public boolean hasPatientBedExitNotification(String patientId) {
        for (AlarmNotification message : getSession().getMessageCache().getAll()) {
            if (patientId != null && message.getPatientId() != null &&  message.getPatientId().equals(patientId)) {
                 if ( message.getMessage().equals("Bed Exit") ) {
                     return true;
                 }
            }
        }
        return false;
    }

    /**
     * Maps the icon state to a drawable. The cases that include bed position reuse the bed-exit
     * images. Unknown keeps the -1 marker, which shows a text instead of an image.
     */
    private void selectPrivacyModeIcon(IconInPrivacyMode iconInPrivacyMode){
        int privacyIconResId = -1;
        // combine logic between privacy mode messages to select correct icon
        switch (iconInPrivacyMode) {
            case bedPos:
                privacyIconResId = R.drawable.agus_bed_pos;
                break;
            case inBed:
                privacyIconResId = R.drawable.argus_patient_in_bed;
                break;
            case inBedOthersNear:
                privacyIconResId = R.drawable.argus_patient_in_bed_others_near;
                break;
            case notInBed:
                privacyIconResId = R.drawable.argus_patient_not_in_bed;
                break;
            case notInBedOthersNear:
                privacyIconResId = R.drawable.argus_patient_not_in_bed_others_near;
                break;
            case bedExit:
            // A bed exit outranks bed position, so both cases show the bed-exit image.
            case bedExitAndBedPos:
                privacyIconResId = R.drawable.argus_bed_exit;
                break;
            case bedExitOthersNear:
            case bedExitAndBedPosOthersNear:
                privacyIconResId = R.drawable.argus_bed_exit_others_near;
                break;
            case unknown:
                break;
        }

        // UnKnown So no icon
        if (privacyIconResId == -1) {
            // With no image to show, the error text explains that the state is unknown.
            // setPrivacyState removes exactly this text when privacy mode ends.
            if (mErrorText != null){
                mErrorText.setText(R.string.camera_all_unknown);
                mErrorText.setVisibility(View.VISIBLE);
            }

            if (mPrivacyView != null) {
                mPrivacyView.setImageDrawable(null);
            }
        }
        else {
            if (mErrorText != null){
                mErrorText.setText(null);
            }

            if (mPrivacyView != null) {
                mPrivacyView.setImageDrawable(ContextCompat.getDrawable(getSession().getContext(), privacyIconResId));
            }
        }
    }

    /**
     * Called on the UI thread when the stream becomes visible. It reloads the device, refreshes
     * the minimum frame rate, enables the buttons that the state allows and hides the error view
     * unless privacy mode is on.
     */
    private void connectionStarted() {

        // find right visica device with identifier
        if (getSession() != null && getSession().getEquipmentCache() != null && getSession().getSelectedPatient() != null) {
            visicaDevice = (Visica) getSession().getEquipmentCache().get(EquipmentCache.isVisicaDeviceForPatient(getSession().getSelectedPatient().getPatientId()));
            SetMinimumAverageFps();
        }
        // if there is an error view, change text
        if (mErrorText != null && visicaDevice != null
                && mErrorTextBackground != null && visicaDevice.getEquipmentStatus() != null) {

            // Push-to-talk needs privacy mode off and the microphone permission. The voice message
            // has neither requirement and depends only on enableActionButton's rules.
            if(mPushToTalkBtn != null && !visicaDevice.isPrivacyModeOn()) {
                if (isAudioRecordPermissionGranted()) {
                    enableActionButton(mPushToTalkBtn);
                }
            }

            if(mSendVoiceMsgBtn != null) {
                enableActionButton(mSendVoiceMsgBtn);
            }

            // Do not show background view if video is playing
            hideErrorViewIfVideoShouldBeShown();
        }
    }

    /**
     * Called on the UI thread when the stream stops showing. It reloads the device, shows the
     * background with a "connecting" text unless privacy mode is on, and greys out both action
     * buttons.
     */
    private void connectionLost() {

        // find right visica device with identifier
        if (getSession() == null || getSession().getEquipmentCache() == null || getSession().getSelectedPatient() == null) {
            return;
        }

        visicaDevice = (Visica) getSession().getEquipmentCache().get(EquipmentCache.isVisicaDeviceForPatient(getSession().getSelectedPatient().getPatientId()));

        // if there is an error view, change text
        if (visicaDevice == null) {
            return;
        }

        //Background view
        if (mErrorTextBackground != null) {
            // The background is shown even in privacy mode, where it sits behind the privacy
            // image.
            mErrorTextBackground.setVisibility(View.VISIBLE);
        }

        if (mErrorText != null && visicaDevice.getEquipmentStatus() != null) {
            // do not show connecting if we have set privacy mode
            if (!visicaDevice.isPrivacyModeOn()) {
                mErrorText.setText(R.string.audio_Video_connecting);
            }
        }

        if (mSendVoiceMsgBtn != null) {
            disableActionButton(mSendVoiceMsgBtn);
        }

        if (mPushToTalkBtn != null) {
            disableActionButton(mPushToTalkBtn);
        }
    }

    /**
     * Uses the session context, which must be the same one used at registration. Without a session
     * nothing is unregistered.
     */
    private void unregisterBroadcastReceiver() {
        if ( getSession() != null) {
            LocalBroadcastManager.getInstance(getSession().getContext()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Used in error mode: it shows the background, clears the privacy image, greys out both action
     * buttons and hides the privacy toggle.
     */
    private void disableAllControls() {
        if (mErrorTextBackground != null) {
            mErrorTextBackground.setVisibility(View.VISIBLE);
        }

        if (mPrivacyView != null) {
            mPrivacyView.setImageDrawable(null);
        }

        if (mPushToTalkBtn != null) {
            disableActionButton(mPushToTalkBtn);
        }

        if(mSendVoiceMsgBtn != null){
            disableActionButton(mSendVoiceMsgBtn);
        }

        if (mPrivacyIcon != null) {
            mPrivacyIcon.hide();
        }
    }

    /**
     * Central refresh. It reloads the device, adjusts the realtime subscription when the
     * connection state changed, detects changes in the speaker and privacy capabilities, applies a
     * new privacy mode, and finally updates the view and tries to connect.
     */
    private void updateVisicaDevice() {
        if (getSession() == null || getSession().getSelectedPatient() == null || getSession().getEquipmentCache() == null ||  getActivity() == null) {
            return;
        }

        // The connection state is captured before the device reference is replaced, so the old and
        // new states can be compared.
        ConnectionState old = null;
        if (visicaDevice != null && visicaDevice.getEquipmentStatus() != null && visicaDevice.getEquipmentStatus().getConnectionState() != null) {
            old =  visicaDevice.getEquipmentStatus().getConnectionState();
        }

        visicaDevice = (Visica) getSession().getEquipmentCache().get(EquipmentCache.isVisicaDeviceForPatient(getSession().getSelectedPatient().getPatientId()));

        ConnectionState newConnectionState = null;
        if (visicaDevice != null && visicaDevice.getEquipmentStatus() != null && visicaDevice.getEquipmentStatus().getConnectionState() != null) {
            newConnectionState = visicaDevice.getEquipmentStatus().getConnectionState();
        }

        // Both states must be known. Without a previous device the subscription is handled by
        // setMenuVisibility and onResume instead.
        handleRealtimeSubscriptionOnConnectionStateChange(old, newConnectionState);

        if (visicaDevice != null && visicaDevice.isConnected()) {
            if (visicaDevice.getEquipmentStatus() != null) {
                // A change in any of the three cached capability flags marks the warnings for a
                // rebuild in updateViewAndTryConnect.
                if (visicaDevice.isPatientSpeakerAvailable() != isPatientSpeakerAvailable ||
                        visicaDevice.isPatientSpeakerEnabled() != isPatientSpeakerEnabled ||
                        visicaDevice.isPrivacyModeAvailable() != isPrivacyModeAvailable){
                    isContactlessBiosensingPropertyChanged = true;
                }

                // Applied only when the mode differs from the one already shown, or when none has
                // been shown yet.
                if (mPrivacyMode == null || visicaDevice.isPrivacyModeOn() != mPrivacyMode) {
                    // bed pos warning depends on the privacy mode
                    if (mBedPos == ArgusRealtimeState.no) {
                        // The bed-position warning depends on privacy mode, so it is rebuilt here
                        // when the bed is out of position.
                        updateWarningTexts();
                    }
                    setPrivacyState(visicaDevice.isPrivacyModeOn());

                    // This re-enables the toggle that togglePrivacyMode disabled. It reads the
                    // cached flag before the update below, so it uses the previous availability
                    // value.
                    if( isPrivacyModeAvailable ) {
                        mPrivacyIcon.setEnabled(true);
                    }

                }

                // The cache is updated only after both comparisons above have used the old values.
                isPatientSpeakerAvailable = visicaDevice.isPatientSpeakerAvailable();
                isPatientSpeakerEnabled = visicaDevice.isPatientSpeakerEnabled();
                isPrivacyModeAvailable = visicaDevice.isPrivacyModeAvailable();
            }
        } else {
            // Without a connected device, the realtime values would be stale, so they fall back to
            // unknown.
            mInbed = ArgusRealtimeState.unknown;
            mOthersNear = ArgusRealtimeState.unknown;
            mBedPos = ArgusRealtimeState.unknown;
        }

        // Runs in every case, including when no device is assigned, so the error views are always
        // refreshed.
        updateViewAndTryConnect();
    }

    /**
     * Subscribes when the device moves into Connected and unsubscribes when it leaves Connected.
     * For example, Disconnected to Connected subscribes, while Connected to Connected does
     * nothing.
     */
    private void handleRealtimeSubscriptionOnConnectionStateChange(ConnectionState oldConnectionState, ConnectionState newConnectionState) {

        if (oldConnectionState == null || newConnectionState == null) {
            return;
        }

        if (oldConnectionState != ConnectionState.Connected && newConnectionState == ConnectionState.Connected) {
            subscribeToRealtime();
        }

        if (oldConnectionState == ConnectionState.Connected && newConnectionState != ConnectionState.Connected) {
            unsubscribeFromRealtime();
        }
    }

    /**
     * Three cases: no device shows "no camera assigned", a disconnected device shows "camera not
     * connected", and a connected device with a status gets its views updated, a connection
     * attempt and a warnings rebuild if its capabilities changed. The error texts need the
     * fragment to be attached, because getString needs resources.
     */
    private void updateViewAndTryConnect() {
        if (visicaDevice == null) {
            if (this.isAdded()) {
                setErrorMode(getString(R.string.no_camera_assigned));
            }
        } else if (!visicaDevice.isConnected()) {
            if (this.isAdded()) {
                setErrorMode(getString(R.string.camera_not_connected));
            }
        } else if (visicaDevice.getEquipmentStatus() != null) {

            // when video stream is shown, disable error background and text
            hideErrorViewIfVideoShouldBeShown();

            setPrivacyState(visicaDevice.isPrivacyModeOn());

            tryConnect();
            updateControls();

            if (isContactlessBiosensingPropertyChanged) {
                updateWarningTexts();
                isContactlessBiosensingPropertyChanged = false;
            }
        }
    }

    /**
     * Callers must ensure visicaDevice is non-null, because it is used without a check. In privacy
     * mode the error text and background are left as they are.
     */
    private void hideErrorViewIfVideoShouldBeShown() {
        if (mErrorText != null && mErrorTextBackground != null) {
            // error background is only hidden when privacy mode is off
            if (!visicaDevice.isPrivacyModeOn()) {
                mErrorText.setText(null);
                mErrorTextBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers must ensure visicaDevice is non-null. The privacy toggle is shown only when the
     * device offers privacy mode. Push-to-talk needs privacy mode off and the permission, and the
     * voice button follows enableActionButton's rules.
     */
    private void updateControls() {

        if (mPrivacyIcon != null) {
            if ( visicaDevice.isPrivacyModeAvailable()) {
                mPrivacyIcon.setEnabled(true);
                mPrivacyIcon.show();
            }
            else {
                mPrivacyIcon.hide();
            }
        }

        if (!visicaDevice.isPrivacyModeOn() && isAudioRecordPermissionGranted()) {
            enableActionButton(mPushToTalkBtn);
        } else {
            disableActionButton(mPushToTalkBtn);
        }

        enableActionButton(mSendVoiceMsgBtn);
    }

    /**
     * Starts the stream only when none is running, the tab is visible, the fragment is in the
     * foreground and the session reports a stable connection. startConnecting adds further checks.
     */
    private void tryConnect() {
        if (getSession() == null) {
            return;
        }

        // Updating existing connection
        if (!isConnecting && mIsVisible && !mIsPausedAndInBackground && getSession().getConnectionStable()) {
            startConnecting();
        }
    }

    /**
     * Shows the error message, stops any running stream and disables all controls. Warnings are
     * rebuilt only when the device is not connected, which empties and dismisses the snackbar.
     */
    private void setErrorMode(String errorMessage) {
        if (mErrorText != null) {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(errorMessage);
        }

        if (isConnecting) {
            stopConnecting();
        }

        disableAllControls();

        if (!(visicaDevice != null && visicaDevice.isConnected())){
            updateWarningTexts();
        }
    }

    /**
     * Creates the receiver that maps local broadcasts to device updates, icon updates, warnings,
     * stream stop and retry, and logout cleanup, then registers it with the session's local
     * broadcast manager.
     */
    private void registerBroadcastReceiver() {
        // set broadcast receiver
        mBroadcastReceiver = new BroadcastReceiver() {

            /* this receiver controls the visual behaviour when network comm tells us something */
            @Override

            public void onReceive(Context context, Intent intent) {

                if (intent == null || intent.getAction() == null) {
                    return;
                }

                // EQUIPMENT_LIST_CHANGED is received but ignored; updates come through
                // EQUIPMENT_UPDATED.
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.EQUIPMENT_LIST_CHANGED":
                        break;
                    case "com.philips.guardian.action.EQUIPMENT_UPDATED":
                        if (intent.hasExtra("com.philips.guardian.extra.EQUIPMENT_UPDATED")) {
                            ArrayList<String> list = intent.getStringArrayListExtra("com.philips.guardian.extra.EQUIPMENT_UPDATED");

                            // Updates for other devices are ignored. When no device is loaded yet,
                            // every update is processed so the device can be found.
                            if (visicaDevice != null && !list.contains(visicaDevice.getDeviceId())) {
                                return;
                            }

                            updateVisicaDevice();
                        }
                        break;
                    case "com.philips.guardian.action.AUDIO_RECORD_PERMISSION":
                        // Visica equipment update was received before permission response.
                        if (intent.hasExtra("com.philips.guardian.extra.AUDIO_RECORD_PERMISSIONS_EXTRA")) {
                            // The permission response ends the permission step whatever its
                            // result. The device update can then start the stream, and the
                            // rotation lock taken before the request is released.
                            isPermissionRequested = true;
                            updateVisicaDevice();
                            unlockScreenRotation();
                        }
                        break;
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        updateVisicaDevice();
                        break;
                    case "com.philips.guardian.action.NOTIFICATION.INTENT_ACTION":
                        // A new bed-exit notification can change the privacy icon.
                        if (intent.hasExtra("com.philips.guardian.extra.BED_EXIT_NOTIFICATION")) {
                            if (visicaDevice != null && visicaDevice.getEquipmentStatus() != null) {
                                updateIconInPrivacyMode(visicaDevice.isPrivacyModeOn());
                            }
                        }
                        break;
                    case "com.philips.guardian.action.MESSAGE_LIST_CHANGED":
                        if (visicaDevice != null && visicaDevice.getEquipmentStatus() != null) {
                            updateIconInPrivacyMode(visicaDevice.isPrivacyModeOn());
                        }
                        break;
                    case "com.philips.guardian.action.PHONE_SETTINGS_CHANGED":
                        updateWarningTexts();
                        break;
                    case "com.philips.guardian.action.NETWORK_IO_ERROR":
                        // do after check for device, also stop connecting if running
                        if ( isConnecting ) {
                            // The stream is stopped on the UI thread. The error text is cleared
                            // unless privacy mode is on, and mPrivacyMode is read there as a
                            // boolean.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    if (visicaDevice != null) {
                                        stopConnecting();

                                        if (mErrorText != null && !mPrivacyMode) {
                                            mErrorText.setText(null);
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    case "com.philips.guardian.action.CONNECTION_OKAY":
                        if (getActivity() != null) {
                            // After the network recovers, a new connection attempt is made on the
                            // UI thread, subject to tryConnect's conditions.
                            getActivity().runOnUiThread(() -> {
                                if (visicaDevice != null) {
                                    tryConnect();
                                }
                            });
                        }
                        break;
                    case "com.philips.guardian.action.CLIENT_LOGOUT":
                        // On logout the subscription is removed and the tab closing is logged
                        // while the session is still available.
                        unsubscribeFromRealtime();
                        sendMessageThatTabHasBeenClosed();
                        break;
                    default:
                        break;
                }
            }
        };

        // register to broadcast bus
        IntentFilter filter = new IntentFilter();
        // Actions registered with the filter; the receiver's switch handles the same names.
        filter.addAction("com.philips.guardian.action.EQUIPMENT_LIST_CHANGED");
        filter.addAction("com.philips.guardian.action.EQUIPMENT_UPDATED");
        filter.addAction("com.philips.guardian.action.NOTIFICATION.INTENT_ACTION");
        filter.addAction("com.philips.guardian.action.MESSAGE_LIST_CHANGED");
        filter.addAction("com.philips.guardian.extra.BED_EXIT_NOTIFICATION");
        filter.addAction("com.philips.guardian.action.PHONE_SETTINGS_CHANGED");
        filter.addAction("com.philips.guardian.action.AUDIO_RECORD_PERMISSION");
        filter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        filter.addAction("com.philips.guardian.action.NETWORK_IO_ERROR");
        filter.addAction("com.philips.guardian.action.CONNECTION_OKAY");
        filter.addAction("com.philips.guardian.action.CLIENT_LOGOUT");

        // Needs a non-null session, which both call sites provide.
        LocalBroadcastManager.getInstance(getSession().getContext()).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set up: the receiver, the volume observer, the realtime
        // subscription and a running stream.
        unregisterBroadcastReceiver();
        if (mSettingsContentObserver != null && getActivity() != null) {
            getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver = null;
        }
        unsubscribeFromRealtime();

        if (isConnecting) {
            stopConnecting();
        }

        super.onDestroyView();
    }

    /**
     * The session becomes available here, so the device is loaded, the receiver is registered and
     * the permission check runs again.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        updateVisicaDevice();
        registerBroadcastReceiver();
        checkForPermissions();
    }

    /**
     * Clears the paused flag before updateVisicaDevice, so tryConnect may start the stream.
     * Logging and subscribing happen only when the tab is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsPausedAndInBackground = false;
        updateVisicaDevice();

        if (mIsVisible) {
            sendMessageThatTabHasBeenOpened();
            subscribeToRealtime();
        }
    }

    /**
     * Unsubscribes and logs the closing while visicaDevice is still set, because both need it, and
     * only then clears the device and the realtime values.
     */
    @Override
    public void onPause() {

        unsubscribeFromRealtime();
        sendMessageThatTabHasBeenClosed();

        // transient variables reset
        visicaDevice = null;
        mInbed = ArgusRealtimeState.unknown;
        mBedPos = ArgusRealtimeState.unknown;
        mOthersNear = ArgusRealtimeState.unknown;

        // The paused flag is set after stopping, which blocks tryConnect until onResume.
        if (mIsVisible && isConnecting) {
            stopConnecting();
        }

        mIsPausedAndInBackground = true;
        super.onPause();
    }

    /**
     * Lock the Screen to portrait mode or landscape mode.
     * Always lock the device according to its current orientation when invoking the function.
     */
    private void lockScreenRotation() {
        if (getSession() == null || getSession().getContext() == null
                || getSession().getContext().getResources() == null
                || getSession().getContext().getResources().getConfiguration() == null) {
            return;
        }

        if (getSession().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getActivity() != null) getActivity()
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (getActivity() != null) getActivity()
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Unlock the Screen to portrait mode and landscape mode.
     *
     */
    private void unlockScreenRotation() {
        if (getActivity() != null) getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
    }

    /**
     * Gathers the stream settings from the device, sets the push-to-talk state from the microphone
     * permission and passes them to the parameterised overload on port 8554.
     */
    private void startConnecting() {

        Log.i(TAG, "startConnecting");

        if (getActivity() == null) {
            return;
        }

        // The permission decides both whether push-to-talk is enabled and whether local audio is
        // sent on the stream.
        boolean isPermissionGranted = isAudioRecordPermissionGranted();

        if (visicaDevice == null || visicaDevice.getEquipmentStatus() == null) {
            return;
        }

        String ipAddress = visicaDevice.getIpAddress();
        boolean employSpeaker = visicaDevice.isPatientSpeakerEnabled();

        // push to talk is only available with the audio record permission
        if (!isPermissionGranted){
            disableActionButton(mPushToTalkBtn);
        } else {
            enableActionButton(mPushToTalkBtn);
        }

        // The stream is always encrypted and carries the remote video. The remote audio is
        // requested only when the patient speaker is enabled, the local microphone only with the
        // record permission.
        startConnecting(ipAddress, "8554", true, true, employSpeaker, isPermissionGranted,false);
    }

    /**
     * Synchronized with stopConnecting so isConnecting and the display are changed together. It
     * refuses to start a second stream, or a stream without a device status, a visible tab, a
     * patient with VisicaState All or a finished permission step.
     */
    private synchronized void startConnecting(String remoteRtspAddress, String remoteRtspPort,
                                              boolean encrypted, boolean remoteVideoEnabled, boolean remoteAudioEnabled, boolean localAudioEnabled,
                                              boolean testModeEnabled) {
        if(isConnecting) {
            return;
        }

        if(visicaDevice == null
            || getSession().getSelectedPatient().VisicaState() != VisicaState.All
            || visicaDevice.getEquipmentStatus() == null || !mIsVisible) {
            return;
        }

        // return if permissions weren't denied or approved.
        if (!isPermissionRequested) {
            return;
        }

        // 8554 is kept when the port text cannot be parsed.
        int rtspPort = 8554;
        try {
            rtspPort = Integer.parseInt(remoteRtspPort);
        } catch (Exception e) {
            // keep the default port
        }

        // isConnecting is set only when the display exists. Without a display nothing starts, and
        // a later attempt may try again.
        if (mAudioVideoDisplay != null) {
            isConnecting = true;
            mAudioVideoDisplay.startConnecting(remoteRtspAddress, rtspPort, encrypted, remoteVideoEnabled, remoteAudioEnabled, localAudioEnabled, testModeEnabled, mAvStreamCallbackListener);

            // The video surface becomes visible only for a connected device. Privacy mode covers
            // it with the privacy image.
            if (visicaDevice.isConnected()) {
                mAudioVideoDisplay.setVisibility(View.VISIBLE);
            }
        }

        if (connectMenuItem != null) {
            connectMenuItem.setChecked(true);
        }
    }

    /**
     * Stops the stream, hides the surface and clears isConnecting. Without a display, isConnecting
     * keeps its value.
     */
    private synchronized void stopConnecting() {
        Log.i(TAG, "stopConnecting");

        if (mAudioVideoDisplay != null) {
            mAudioVideoDisplay.stopConnecting();
            isConnecting = false;
            mAudioVideoDisplay.setVisibility(View.GONE);
        }

        if (connectMenuItem != null) {
            connectMenuItem.setChecked(false);
        }
    }

    /**
     * Takes the minimum frame rate from the device status. A missing device, a missing status or a
     * NaN value restores the 10.0 default.
     */
    private void SetMinimumAverageFps() {
        if (visicaDevice == null || visicaDevice.getEquipmentStatus() == null || Double.isNaN(visicaDevice.getMinimumAverageFps())) {
            mVisicaMinimumFps = VISICAMINIMUMFPSDEFAULT;
            Log.e(TAG,"VisicaMinimumAverageFps either null or NaN - minimum fps set to 10.");
            return;
        }

        mVisicaMinimumFps = visicaDevice.getMinimumAverageFps();
    }

    /**
     * Only records the current time as the video start, which restarts the ten-second wait before
     * frame rates are judged. The ring buffer is not touched here.
     */
    private void resetFpsAndCacheVideoStartedTime() {
        mTimeVideoWasStarted = DateTime.now();
    }

    /**
     * Needs an attached activity, because getActivity is passed as the context.
     */
    private boolean isAudioRecordPermissionGranted() {
        return ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * {@link AvStreamCallbackListener} to be called by {@link AudioVideoDisplay} to receive update
     * information about current connection state and fps rate.
     */
    AvStreamCallbackListener mAvStreamCallbackListener = new AvStreamCallbackListener() {

        // Records the stream state and reports it to the audit log. Then, for a connected device,
        // it records the start time and runs connectionStarted, or runs connectionLost, both on
        // the UI thread.
        @Override
        public void onStreamStateChangedCallback(boolean isStreamShown) {
            mIsVideoShown = isStreamShown;

            if (getSession() != null) {
                sendMessageThatVideoStateHasChanged(isStreamShown);
            }

            if (isStreamShown){
                if ( (visicaDevice == null ) || !visicaDevice.isConnected()){
                    return;
                }

                // The start time is recorded on the calling thread, before the UI work is posted.
                resetFpsAndCacheVideoStartedTime();
                getActivity().runOnUiThread(() -> {
                    // Reset failure mode
                    mErrorOccurred = false;

                    connectionStarted();
                });

            } else {
                // A stream that stops because the device itself disconnected is left to the device
                // update, which shows "camera not connected".
                if ( (visicaDevice == null ) || !visicaDevice.isConnected()){
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    connectionLost();
                });
            }
        }

        // Each sample goes into the ring buffer first. Then, outside privacy mode and at least ten
        // seconds after the video started, at most one message is sent: a high message when the
        // last report was low and all five slots are good, or a low message otherwise when three
        // or more slots are bad.
        @Override
        public void onFpsCallback(double avgCurrentFps, double framesDroppedInLastPeriod, double framesDroppedTotal) {

            evaluateMovingAverage(avgCurrentFps);
            if ( (visicaDevice != null) && ( (visicaDevice.getEquipmentStatus() != null) && !visicaDevice.isPrivacyModeOn()) ) {
                int runtime = Seconds.secondsBetween(mTimeVideoWasStarted , DateTime.now()).getSeconds();

                Log.i(TAG, "fps: " + avgCurrentFps + " droprate: " + framesDroppedInLastPeriod + " runtime:" + runtime);

                // Example: the video started at 12:00:00 and a sample at 12:00:07 gives a runtime
                // of 7, so it is buffered but not judged. A sample at 12:00:10 is judged.
                if (runtime < 10) //wait at least 10 seconds after starting the video to measure fps
                    return;

                // send performance message
                if (mFpsLow != null && (mFpsLow == null || mFpsLow)) {
                    // Reached only when mFpsLow is true, so a high message always follows a low
                    // one and then sets the flag to false.
                    if (mFpsLow != null && mFpsLow && isFpsPerformanceStable()) {
                        Log.i("PERFORMANCE","HIGH");
                        sendFpsHighMessage(mVisicaMinimumFps, runtime);
                        mFpsLow = false;
                    }
                }
                else if (isFpsPerformanceLow()) {
                    // Reached when no low report is pending, that is, when mFpsLow is null or
                    // false. After a high message, a new low verdict can therefore be reported
                    // again.
                    Log.i("PERFORMANCE","LOW");
                    sendFpsLowMessage(mVisicaMinimumFps, runtime);
                    mFpsLow = true;
                }
            }
        }

        // The flag is set right away, before the UI work, so no enableActionButton call can
        // re-enable a button in between. The UI part applies only to a connected device.
        @Override
        public void onConnectionError(Exception theException) {
            // The source of the exception (video or audio) is unknown, so all buttons get disabled
            mErrorOccurred = true;
            // The video counts as not shown in the audit log. The error text is kept out of
            // privacy mode, and both action buttons are greyed out.
            getActivity().runOnUiThread(() -> {
                if (visicaDevice == null || !visicaDevice.isConnected()){
                    return;
                }

                sendMessageThatVideoStateHasChanged(false);
                Log.e(TAG, theException.toString());

                if (mErrorTextBackground != null) {
                    mErrorTextBackground.setVisibility(View.VISIBLE);
                }

                if (mErrorText != null && !visicaDevice.isPrivacyModeOn()) {
                    mErrorText.setText(R.string.audio_video_error);
                }

                disableActionButton(mPushToTalkBtn);
                disableActionButton(mSendVoiceMsgBtn);
            });
        }
    };


    /**
     * Icon states for privacy mode, derived by updateIconInPrivacyMode and mapped to drawables by
     * selectPrivacyModeIcon.
     */
    private enum IconInPrivacyMode {
        bedExit,
        bedExitOthersNear,
        bedExitAndBedPos,
        bedExitAndBedPosOthersNear,
        bedPos,
        unknown,
        notInBed,
        notInBedOthersNear,
        inBed,
        inBedOthersNear
    }

    /**
     * Three-valued state for each realtime bed value. unknown is the start value and the reset
     * value.
     */
    private enum ArgusRealtimeState {
        yes,
        no,
        unknown;

        /**
         * Maps the state to the matching bed-position value, so a received bed-position value can
         * be compared with the current state.
         */
        public MdilValueType toBedPosMdilValueType() {
            switch (this) {
                case yes:
                    return MdilValueType.BED_LOT_OCCUPANCY_CV_YES;
                case no:
                    return MdilValueType.BED_LOT_OCCUPANCY_CV_NO;
                case unknown:
                    return MdilValueType.BED_LOT_OCCUPANCY_CV_UNKNOWN;
            }
            // Needed because the compiler does not treat a switch over an enum as exhaustive.
            return null;
        }
    }

    /**
     * Handles realtime messages from the server for the current device. It updates the bed
     * position, in-bed and others-near states, shows the activity level overlay, unsubscribes on
     * timeout, and then refreshes the privacy icon and warnings on the UI thread.
     */
    private MessageReceivedListener mListener = new MessageReceivedListener() {

        @Override
        public void onMessageReceived(MessageBase message) {
            // Only device realtime messages that convert to a sensor message are handled.
            if (!(message instanceof DeviceRealtimeMessage)) {
                return;
            }
            SensorRealtimeMessage convertedMessage;
            if ( (convertedMessage = MessageConverter.convertDeviceRealtimeMessage((DeviceRealtimeMessage) message)) == null) {
                return;
            }

            // Messages for another device are dropped. When no device is loaded or the message has
            // no device id, the message is accepted.
            if (visicaDevice != null && convertedMessage.getDeviceGuid() != null && !convertedMessage.getDeviceGuid().equals(visicaDevice.getDeviceId()) ) {
                return;
            }

            // Update icon + warnings in privacy mode
            if (convertedMessage.getSensorDataType() == SensorDataType.NOM_BED_LOT_OCCUPANCY_CV) {

                // Flags a warning change only when the bed position enters or leaves no. Example:
                // the state is unknown and NO arrives, so the flag is set; the state is no and
                // UNKNOWN arrives, so it is set; the state is yes and UNKNOWN arrives, so it is
                // not.
                if (convertedMessage.getMdilValueType() != mBedPos.toBedPosMdilValueType()) {
                    // detect red warning change
                    if (mBedPos == ArgusRealtimeState.yes || mBedPos == ArgusRealtimeState.unknown) {
                        if (convertedMessage.getMdilValueType() == MdilValueType.BED_LOT_OCCUPANCY_CV_NO) {
                            isBedPosChanged = true;
                        }
                    }
                    if (mBedPos == ArgusRealtimeState.no) {
                        if (convertedMessage.getMdilValueType() == MdilValueType.BED_LOT_OCCUPANCY_CV_YES ||
                            convertedMessage.getMdilValueType() == MdilValueType.BED_LOT_OCCUPANCY_CV_UNKNOWN) {
                            isBedPosChanged = true;
                        }
                    }
                }

                // The state fields are written on the thread that delivers the message. Only the
                // view updates below are posted to the UI thread.
                if (convertedMessage.getMdilValueType() == MdilValueType.BED_LOT_OCCUPANCY_CV_YES) {
                    mBedPos = ArgusRealtimeState.yes;
                }
                else if (convertedMessage.getMdilValueType().equals(MdilValueType.BED_LOT_OCCUPANCY_CV_NO)) {
                    mBedPos = ArgusRealtimeState.no;
                }
                else {
                    // unknown

                    mBedPos = ArgusRealtimeState.unknown;
                }
            }
            else if (convertedMessage.getSensorDataType() == SensorDataType.NOM_BED_OCCUPANCY_CV) {
                // YES
                if (convertedMessage.getMdilValueType() == MdilValueType.BED_OCCUPANCY_CV_YES ||
                    convertedMessage.getMdilValueType() == MdilValueType.BED_OCCUPANCY_CV_YES_SINGLE ||
                    convertedMessage.getMdilValueType() == MdilValueType.BED_OCCUPANCY_CV_YES_MULTIPLE) {

                    // Presence of a single subject or of several both count as in bed.
                    mInbed = ArgusRealtimeState.yes;
                }
                // NO
                else if (convertedMessage.getMdilValueType() == MdilValueType.BED_OCCUPANCY_CV_NO) {
                    mInbed = ArgusRealtimeState.no;
                }
                // unkown
                else {
                    mInbed = ArgusRealtimeState.unknown;
                }
            }
            else if (convertedMessage.getSensorDataType() == SensorDataType.NOM_BED_SUBJECTS_IN_VICINITY_CV) {
                //YES
                if (convertedMessage.getMdilValueType().equals(MdilValueType.BED_SUBJECTS_IN_VICINITY_CV_YES) ||
                    convertedMessage.getMdilValueType().equals(MdilValueType.BED_SUBJECTS_IN_VICINITY_CV_YES_SINGLE) ||
                    convertedMessage.getMdilValueType().equals(MdilValueType.BED_SUBJECTS_IN_VICINITY_CV_YES_MULTIPLE)) {
                    // One or several subjects near the bed count as others near.
                    mOthersNear = ArgusRealtimeState.yes;
                }
                //NO
                else if (convertedMessage.getMdilValueType().equals(MdilValueType.BED_SUBJECTS_IN_VICINITY_CV_NO)) {
                    mOthersNear = ArgusRealtimeState.no;
                }
                else {
                    mOthersNear = ArgusRealtimeState.unknown;
                }
            }
            else if (convertedMessage.getSensorDataType() == SensorDataType.NOM_PATIENT_ACTIVITY_LEVEL_CV) {
                // The overlay is shown only when mPrivacyMode is exactly true, with null counting
                // as off, and the message marks the value as visible. Value and label are updated
                // either way.
                getActivity().runOnUiThread(() -> {
                    int activityVisibility = View.VISIBLE;

                    if (!Boolean.TRUE.equals(mPrivacyMode) || convertedMessage.isVisible() == false) {
                        activityVisibility = View.GONE;
                    }
                    realtimeActivityLayout.setVisibility(activityVisibility);
                    realtimeActivityValue.setText(convertedMessage.getValue());
                    realtimeActivityLabel.setText(convertedMessage.getLabel());
                });
            }

            // A timeout ends the subscription. A new one is made on the next show, resume or
            // reconnect.
            if (convertedMessage.getOperation().equals(Operation.Timeout)) {
                unsubscribeFromRealtime();
            }

            // update the views on the UI thread
            if ( getActivity() != null) {
                // The icon is refreshed only in privacy mode. The warnings are rebuilt once per
                // bed-position change and the flag is then cleared.
                getActivity().runOnUiThread(() -> {
                    if (visicaDevice != null && visicaDevice.getEquipmentStatus() != null) {
                        if (visicaDevice.isPrivacyModeOn()) {
                            updateIconInPrivacyMode(visicaDevice.isPrivacyModeOn());
                        }

                        if (isBedPosChanged) {
                            updateWarningTexts();
                            isBedPosChanged = false;
                        }
                    }
                });
            }
        }
    };

}
