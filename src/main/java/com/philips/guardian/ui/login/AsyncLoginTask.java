/*
 * Logs in to a server, or refreshes the profile, on a background thread, then starts loading
 * follow-up data. doInBackground builds a login message and sends it while holding the
 * unit-resolver lock. It maps the server's operation string to a LoginResult. On a plain login the
 * granted caregiver is logged into the session. On a profile refresh, synchronous local broadcasts
 * announce configuration and protocol changes, and a notification request is sent. onPostExecute
 * reports to a weakly held listener and, after SUCCESS, a separate thread loads patients,
 * advisories, equipment and trend shortcuts in that order, broadcasting progress intents.
 */
package com.philips.guardian.ui.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.caregiver.Credentials;
import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.ui.settings.PreferencesParser;
import com.philips.guardian.unitresolver.UnitResolver;
import com.philips.guardian.unitresolver.UnitResolverRunnable;

import java.lang.ref.WeakReference;

public class AsyncLoginTask extends AsyncTask<Boolean, Pair<Integer, String>, LoginResult> {
    private static final String TAG = "AsyncLoginTask";
    /**
     * Serves the login request and every follow-up load, and its toString is recorded with
     * UnitResolver after a successful login.
     */
    protected IServer mServer = null;
    private Credentials mCredentials = null;
    private ISessionManager mSession = null;
    private Unit mUnit = null;
    /**
     * Held weakly so the task does not keep the listener reachable, and the listener may already
     * be gone when onPostExecute runs.
     */
    private WeakReference<LoginTaskListener> mListenerReference = null;

    /**
     * onLoginTaskCompleted runs on the main thread through onPostExecute, but the two loading
     * callbacks are called from the background loader thread.
     */
    public interface LoginTaskListener {

        void onLoginTaskCompleted(LoginResult result);
        void onPatientMessagesLoadingCompleted();
        void onInboxMessagesLoadingCompleted();

    }

    public AsyncLoginTask(LoginTaskListener listener, IServer server, Credentials credentials, Unit unit, ISessionManager session) {
        mListenerReference = new WeakReference<>(listener);
        this.mServer = server;
        this.mCredentials = credentials;
        this.mSession = session;
        this.mUnit = unit;
    }

    /**
     * Returns ERROR when credentials are missing or no message could be built, and CANCELED when
     * interrupted while waiting or cancelled after access was granted. Returns NO_ANSWER for a
     * null answer. An operation other than the four checked leaves the result null.
     */
    protected LoginResult doInBackground(Boolean... params) {
        LoginResult result = null;
        LoginMessage loginMessage;
        LoginMessage answer;
        boolean isProfileChange = false;

        // we get a boolean that tells us if we have a login or a profile refresh.
        if (params != null && params.length > 0 && params[0] != null) {
            isProfileChange = params[0];
        }

        if (mCredentials == null) {
            Log.e(TAG, "got no credentials!");
            return LoginResult.ERROR;
        } else { // start the actual login process.

            loginMessage = createLoginMessage(mCredentials, mUnit);

            if (loginMessage == null) {
                return LoginResult.ERROR;
            }

            // hold the UnitResolver lock, so the unit list is not modified in the background
            // while the login is in progress.
            synchronized (UnitResolverRunnable.getLock()) {
                try {
                    System.out.println("STOPWATCH: Login started ...");
                    // Blocks until the server answers, and the lock stays held for the whole wait,
                    // so any code synchronizing on the same lock waits as well.
                    answer = (LoginMessage) mServer.sendMessageAndWaitForAnswer(loginMessage);
                } catch (InterruptedException e) {
                    return LoginResult.CANCELED;
                }

                if (answer != null) {
                    // "AccessGranted" is matched case-sensitively, whereas the other three
                    // operations are matched ignoring case.
                    if ("AccessGranted".equals(answer.getOperation())) {

                        if (!isProfileChange) {
                            Caregiver caregiver = answer.getCaregiver();

                            // The caregiver from the answer receives the credentials used for this
                            // request before it is passed to the session.
                            caregiver.setLoginCredentials(mCredentials);

                            mSession.login(mServer, caregiver, answer.getCapabilities());
                        } else {
                            if (isProfileChange) {
                                if (mSession.getSelectedPatient() != null) {
                                    Intent vitalSignsConfigurationChangedIntent = new Intent("com.philips.guardian.action.VITAL_SIGNS_CONFIGURATION_CHANGED")
                                            .putExtra("com.philips.guardian.extra.VITAL_SIGNS_CONFIGURATION_CHANGED", mSession.getSelectedPatient().getPatientId());
                                    // sent synchronously, so receivers have handled it before we continue.
                                    LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcastSync(vitalSignsConfigurationChangedIntent);
                                    // a profile refresh also means that the protocol has changed.
                                    LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcastSync(new Intent("com.philips.guardian.action.PROTOCOL_CHANGED"));

                                }
                            }
                        }

                        // The cancellation check comes after the session login or the broadcasts,
                        // so a cancelled task may already have changed session state and still
                        // report CANCELED.
                        if (isCancelled()) {
                            result = LoginResult.CANCELED;
                        } else {
                            if(isProfileChange) {
                                // Sent only on a profile refresh and without waiting for an
                                // answer.
                                mServer.sendMessage(MessageFactory.createNotificationRequestMessage());
                            }
                            result = LoginResult.SUCCESS;
                            // and set login connection state in the shared preferences as well.
                            PreferencesParser.putLoginConnectionState(PreferenceManager.getDefaultSharedPreferences(mSession.getContext()), true);
                            UnitResolver.setLoggedInServer(mServer.toString());

                        }

                    } else if ("AccessDenied".equalsIgnoreCase(answer.getOperation())) {
                        result = LoginResult.DENIED;
                    } else if ("AccessBlocked".equalsIgnoreCase(answer.getOperation())) {
                        result = LoginResult.BLOCKED;
                    } else if ("Unsupported".equalsIgnoreCase(answer.getOperation())) {
                        result = LoginResult.UNSUPPORTED;
                    }
                } else {
                    result = LoginResult.NO_ANSWER;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        super.onPostExecute(result);
        // Read once here, and the same reference is captured by the loader thread, so it stays
        // reachable until that thread finishes.
        final LoginTaskListener listener = mListenerReference.get();
        if (listener != null) {
            listener.onLoginTaskCompleted(result);
        }
        if (result == LoginResult.SUCCESS) {
            // Each request waits for its answer before the next is sent. allOk is combined with
            // &=, so one failure makes it false, but the remaining requests are still sent. Only
            // the patient-list finished broadcast depends on success. The other finished
            // broadcasts are always sent, and equipment loading has no started broadcast.
            new Thread(() -> {
                // load the patient list first
                boolean allOk = true;
                Intent loadPatientMessageStartedIntent = new Intent("com.philips.guardian.action.LOADING_PATIENT_MESSAGE_STARTED");
                LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(loadPatientMessageStartedIntent);
                allOk &= sendAndWait(mServer, MessageFactory.createPatientListMessage());
                if (allOk) {
                    // patient messages are loaded, so send loading action
                    Intent loadPatientMessageFinishedIntent = new Intent().setAction("com.philips.guardian.action.LOADING_PATIENT_MESSAGE_FINISHED");
                    LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(loadPatientMessageFinishedIntent);
                }
                if (listener != null) {
                    listener.onPatientMessagesLoadingCompleted();
                }

                // after the patient messages, load the advisories
                Intent advisoryMessageStartedIntent = new Intent().setAction("com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_STARTED");
                LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(advisoryMessageStartedIntent);
                allOk &= sendAndWait(mServer, MessageFactory.createAdvisoryMessage());
                Intent advisoryMessageFinishedIntent = new Intent().setAction("com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_FINISHED");
                LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(advisoryMessageFinishedIntent);
                if (listener != null) {
                    listener.onInboxMessagesLoadingCompleted();
                }

                allOk &= sendAndWait(mServer, MessageFactory.createEquipmentMessage());
                Intent equipmentMessagesFinishedIntent = new Intent().setAction("com.philips.guardian.action.LOADING_EQUIPMENT_MESSAGE_FINISHED");
                LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(equipmentMessagesFinishedIntent);

                Intent messageStartedIntent = new Intent().setAction("com.philips.guardian.action.LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_STARTED");
                LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(messageStartedIntent);
                allOk &= sendAndWait(mServer, MessageFactory.createGraphicalTrendZoomShortcutMessage());
                Intent messageFinishedIntent = new Intent().setAction("com.philips.guardian.action.LOADING_GRAPH_TREND_ZOOM_SHORTCUT_MESSAGE_FINISHED");
                LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(messageFinishedIntent);

                // at least one request got no answer
                if (!allOk) {
                    // Sent once at the end if any of the four requests returned null or was
                    // interrupted, and it carries the server id.
                    Intent ioErrorIntent = new Intent().setAction("com.philips.guardian.action.NETWORK_IO_ERROR").putExtra("com.philips.guardian.extra.NETWORK_IO_ERROR", mServer.getId());
                    LocalBroadcastManager.getInstance(mSession.getContext()).sendBroadcast(ioErrorIntent);
                }
            }).start();
        }
    }

    /**
     * Density is the display scale factor, for example 2.0 on a 320 dpi screen. A null or empty
     * device name becomes "N/A", and any exception while reading it yields "(Cannot read device
     * name)".
     */
    private LoginMessage createLoginMessage(Credentials credentials, Unit u) {
        float density = mSession.getContext().getResources().getDisplayMetrics().density;
        String deviceName = "(Cannot read device name)";
        try {
            deviceName = Settings.Global.getString(mSession.getContext().getContentResolver(), "device_name");
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = "N/A";
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
            deviceName = "(Cannot read device name)";
        }
        return MessageFactory.createLoginMessageCheckCredentials(credentials, u, density, deviceName);
    }

    /**
     * Returns true only when a non-null answer arrives. An interruption is logged and reported as
     * false instead of being thrown to the caller.
     */
    private boolean sendAndWait(IServer server, MessageBase message) {
        boolean result = true;
        MessageBase answer;
        try {
            answer = server.sendMessageAndWaitForAnswer(message);
            if (answer == null) {
                result = false;
            }

        } catch (InterruptedException e) {
            result = false;
            Log.e(TAG, "sendAndWait()", e);
        }
        return result;
    }

}
