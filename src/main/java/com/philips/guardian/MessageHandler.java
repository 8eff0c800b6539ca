/*
 * Receives decoded server messages through onMessageReceived and routes each one by its runtime
 * type to a matching processMessage overload. Those overloads turn the messages into cache
 * changes, session updates, system notifications, replies to the server and app-local broadcasts.
 * The handler is itself a ContextWrapper around the given context, and every LocalBroadcastManager
 * call, PendingIntent and notification builder here uses it as the Context. Where a cache or the
 * session changes, that change is made before the matching notify method runs, so the state is
 * already updated when the broadcast goes out. Some messages are answered over IServer:
 * notifications are acknowledged or confirmed as removed, and protocol-area refreshes re-request
 * data on a background thread.
 */
package com.philips.guardian;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.philips.guardian.cache.ICache;
import com.philips.guardian.cache.TrendCache;
import com.philips.guardian.comm.messages.AdvisoryMessage;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.BaseSearchMessage;
import com.philips.guardian.comm.messages.BioSensorCalibrationMessage;
import com.philips.guardian.comm.messages.CaregiverMessage;
import com.philips.guardian.comm.messages.DeviceRealtimeMessage;
import com.philips.guardian.comm.messages.EquipmentAssignmentMessage;
import com.philips.guardian.comm.messages.EquipmentMessage;
import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.GraphicalTrendMessage;
import com.philips.guardian.comm.messages.GraphicalTrendZoomShortcutMessage;
import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageConverter;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.NotificationMessage;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.PatientAdmitMessage;
import com.philips.guardian.comm.messages.PatientInfoMessage;
import com.philips.guardian.comm.messages.PatientListMessage;
import com.philips.guardian.comm.messages.PatientReadmitMessage;
import com.philips.guardian.comm.messages.PatientRefreshMessage;
import com.philips.guardian.comm.messages.PatientTransferMessage;
import com.philips.guardian.comm.messages.PatientUpdateMessage;
import com.philips.guardian.comm.messages.PingMessage;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.equipment.BioSensorCalibrationData;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.EquipmentType;
import com.philips.guardian.infoobjects.ProtocolUiAreaDataApp;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.navigation.NotificationIntentExtra;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.settings.PreferencesParser;
import com.philips.guardian.ui.trend.TrendParameterSet;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.simpleframework.xml.core.Persister;

/**
 * MessageHandler is a message receiving endpoint. It processes the messages
 * received from the server, updates the caches and notifies the app of the
 * changes via local broadcasts
 */

public class MessageHandler extends ContextWrapper implements MessageReceivedListener {

    /**
     * Log tag shared by every log line this handler writes.
     */
    private static final String TAG = "MessageHandler";

    /**
     * Connection used for replies to the server. It is not final and may be null, so
     * processMessage(NotificationMessage) checks it before use.
     */
    private IServer mServer = null;
    private final ICache<GenericPatient> mPatientCache;
    private final ICache<Equipment> mEquipmentCache;
    /**
     * Advisory alarm items. AdvisoryMessage handling replaces, extends or shrinks this cache.
     */
    private final ICache<AlarmNotification> mMessageCache;
    private final ICache<GraphicalTrendMessage> mTrendCache;
    private final ICache<VitalSignsMessage> mVitalSignsMessageCache;
    private final ICache<EwsProcedureMessage> mEwsProcedureCache;
    /**
     * Posts and cancels system notifications. Both advisory removals and notification removals go
     * through it.
     */
    private final INotificationHandler mNotificationHandler;
    /**
     * Session state used here for the selected patient, the caregiver, trend zoom shortcuts,
     * bio-sensor calibration data and logout.
     */
    private final ISessionManager mSession;
    /**
     * Keyed by the hashCode of a TrendParameterSet, with the time a trend was requested as the
     * value. An arriving trend image removes the entry for its parameters.
     */
    private HashMap<Integer,DateTime> pendingTrends = new HashMap<>();
    /**
     * Starts at 1000 and is recomputed only when an arriving trend finds a pending request time.
     */
    private long mMiddleTrendLoadingTime =1000;

    /**
     * All collaborators are injected; the handler creates none of its caches or managers itself.
     */
    public MessageHandler(Context context, IServer server, ICache<GenericPatient> patientCache,
                   ICache<Equipment> equipmentCache, ICache<AlarmNotification> messageCache,
                   ICache<GraphicalTrendMessage> trendCache, ICache<VitalSignsMessage> vitalSignsMessageCache,
                   ICache<EwsProcedureMessage> ewsProcedureCache, INotificationHandler notificationHandler, ISessionManager session)
    {
        // Wrapping the context lets this object act as a Context for the broadcasts,
        // PendingIntents and notification builder below.
        super(context);
		mServer = server;
        mPatientCache = patientCache;
        mEquipmentCache = equipmentCache;
        mMessageCache = messageCache;
        mTrendCache = trendCache;
        mVitalSignsMessageCache = vitalSignsMessageCache;
        mEwsProcedureCache = ewsProcedureCache;
        mNotificationHandler = notificationHandler;
        mSession = session;
    }

    /**
     * Dispatches by runtime type; each path works only through side effects on caches, session,
     * server and broadcasts.
     */
    @Override
    public void onMessageReceived(MessageBase message) {

        // A null message is logged and dropped rather than dispatched.
        if(message == null) {
            Log.e(TAG, "received empty message");
            return;
        }

        // These types need no client-side handling here. They return early and silently, so they
        // never reach the unhandled-message log at the end.
        if (message instanceof PingMessage
                || message instanceof EquipmentAssignmentMessage
                || message instanceof DeviceRealtimeMessage
                || message instanceof BaseSearchMessage) {
            return;
        }

        // Branches are tested in order and the first matching instanceof wins. A message that
        // matches several listed types is therefore handled only by the earliest branch.
        if (message instanceof AdvisoryMessage) {
            processMessage((AdvisoryMessage) message);
        }
        else if (message instanceof PatientListMessage) {
            PatientListMessage patientList = (PatientListMessage)message;

            // The list and its operation string are passed separately, so the list overload
            // decides what the operation means.
            List<GenericPatient> patients = patientList.getPatientList();
            processMessage(patients, patientList.getOperation());
        }
        else if (message instanceof VitalSignsMessage) {
            processMessage((VitalSignsMessage) message);
        }
        else if (message instanceof EquipmentMessage) {
            processMessage((EquipmentMessage) message);
        }
        else if (message instanceof GraphicalTrendZoomShortcutMessage) {
            processMessage((GraphicalTrendZoomShortcutMessage) message);
        }
        else if (message instanceof EwsProcedureMessage) {
            processMessage((EwsProcedureMessage) message);
        }
        else if (message instanceof NotificationMessage) {
            processMessage((NotificationMessage) message);
        }
        else if (message instanceof GraphicalTrendMessage) {
            processMessage((GraphicalTrendMessage) message);
        }
        else if (message instanceof LoginMessage){
            processMessage((LoginMessage) message);
        }
        else if (message instanceof BioSensorCalibrationMessage) {
            processMessage((BioSensorCalibrationMessage) message);
        } else if (message instanceof PatientInfoMessage) {
            processMessage((PatientInfoMessage) message);
        } else if (message instanceof PatientAdmitMessage) {
            processMessage((PatientAdmitMessage) message);
        } else if (message instanceof PatientUpdateMessage) {
            processMessage((PatientUpdateMessage) message);
        } else if (message instanceof PatientRefreshMessage) {
            processMessage((PatientRefreshMessage) message);
        } else if (message instanceof CaregiverMessage) {
            processMessage((CaregiverMessage) message);
        } else {
            // Any other type is logged with its class name and otherwise ignored.
            Log.e(TAG, "received unhandled message [" + message.getClass().toString() + "]");
        }
    }

    /**
     * With no patient id, only the information list is broadcast; with an id, both the id and the
     * list are sent. Both paths use the same action, so receivers tell them apart by whether the
     * patient id extra is present.
     */
    private void processMessage(PatientInfoMessage message) {
        if (message.getPatientId() == null) {
            notifyPatientAdmitLabelUpdate(message.getPatientInformations());
        } else {
            notifyPatientInformationUpdate(message);
        }
    }

    /**
     * Readmit and transfer are tested first, and anything else is treated as a plain admit. All
     * three broadcasts carry the whole message under the same extra key and differ only in their
     * action.
     */
    private void processMessage(PatientAdmitMessage message) {
        if (message instanceof PatientReadmitMessage) {
            notifyPatientReadmit(message);
        } else if (message instanceof PatientTransferMessage) {
            notifyPatientTransfer(message);
        } else {
            notifyPatientAdmit(message);
        }
    }

    /**
     * Forwards only the PatientActionResult, not the rest of the message.
     */
    private void processMessage(PatientUpdateMessage message) {
        notifyPatientUpdate(message.getResult());
    }

    /**
     * Forwards only the patient id of the refreshed patient.
     */
    private void processMessage(PatientRefreshMessage message) {
        notifyPatientRefresh(message.getPatientId());
    }

    /**
     * The operation string is converted once. UpdateAll is tested through
     * Operation.UpdateAll.equals before the switch handles the remaining operations.
     */
    private void processMessage(AdvisoryMessage message) {
        Operation operation = MessageConverter.operationFromString(message.getOperation());
        // UpdateAll replaces the whole advisory cache: it clears first and then adds the full
        // list, so items missing from the message disappear.
        if (Operation.UpdateAll.equals(operation)) {
            mMessageCache.clear();
            mMessageCache.add(message.getItemList().toArray(new AlarmNotification[message.getItemList().size()]));
            notifyMessageListUpdate();
        } else {
            //noinspection IfCanBeSwitch
            switch (operation) {
                // New and Update share one path. It ends in the same flagged MESSAGE_LIST_CHANGED
                // broadcast that UpdateAll sends.
                case New:
                case Update:
                    mMessageCache.add(message.getItemList().toArray(new AlarmNotification[message.getItemList().size()]));
                    notifyMessageListUpdate();
                    break;
                // Removal also cancels the system notifications for the removed items. It then
                // broadcasts without the operation flag, so receivers can tell a removal from an
                // addition or replacement.
                case Remove:
                    mMessageCache.remove(message.getItemList().toArray(new AlarmNotification[message.getItemList().size()]));
                    mNotificationHandler.cancelNotifications(message.getItemList());
                    notifyMessageListChanged();
                    break;
                default:
                    Log.e(TAG, "processMessage(): unknown operation: " + operation.toString());
                    break;
            }
        }
    }

    /**
     * Applies the list to the patient cache according to the operation and then reconciles the
     * selected patient. It always ends with the patient-list-changed broadcast, even after an
     * unknown operation has been logged.
     */
    private void processMessage(List<GenericPatient> patients, String stringOperation) {
        Operation operation = MessageConverter.operationFromString(stringOperation);

        switch (operation) {
            case New:
            case Update:
                mPatientCache.add(patients.toArray(new GenericPatient[patients.size()]));
                // The session refreshes its selected patient only after the cache already holds
                // the new or updated entries.
                mSession.updateSelectedPatient();
                break;
            case Remove:
                mPatientCache.remove(patients.toArray(new GenericPatient[patients.size()]));
                break;
            // AccessGranted carries the full list, so the cache is cleared and refilled before the
            // session restores the patient that was selected before.
            case AccessGranted:
                mPatientCache.clear();
                mPatientCache.add(patients.toArray(new GenericPatient[patients.size()]));
                mSession.restoreLastSelectedPatient();
                break;
            default:
                Log.e(TAG, "processMessage(newPatientList): unknown operation: " + operation.toString());
                break;
        }

        // If the selected patient is no longer in the cache, switch to "All patients"
        if (mSession.getSelectedPatient() != null &&
                !mPatientCache.contains(mSession.getSelectedPatient().getPatientId())) {
            mSession.setSelectedPatientToAllPatients();
        }
        notifyPatientListChanged();
    }

    /**
     * Update and Response both write into the vital-signs cache, but they broadcast only when
     * update reports a change.
     */
    private void processMessage(VitalSignsMessage message) {
        switch(message.getOperation()) {
            case Update:
            case Response:
                if (mVitalSignsMessageCache.update(message)) {
                    // Both cases send the same action. Update adds an operation extra set to true,
                    // while Response sends only the patient id. For example, an Update for patient
                    // "p1" that changes the cache yields VITAL_SIGNS_CHANGED with patient "p1" and
                    // the operation flag true.
                    if (message.getOperation().equals(Operation.Update)) {
                        notifyVitalSignsUpdate(message.getPatientId());
                    }
                    else {
                        notifyVitalSignsChanged(message.getPatientId());
                    }
                }
                break;
            // UpdateAll empties the whole vital-signs cache, since clear takes no patient id. It
            // then broadcasts a configuration change for this message's patient.
            case UpdateAll:
                mVitalSignsMessageCache.clear();
                notifyVitalSignsConfigurationChanged(message.getPatientId());
                break;
            // Edit and Failure leave the cache untouched. Edit forwards the whole message as an
            // extra, and Failure sends only the action.
            case Edit:
                notifyVitalSignsValidationUpdate(message);
                break;
            case Failure:
                notifyVitalSignsUpdateFailed(message);
                break;
            default:
                Log.w(TAG, "processMessage(VitalSignsMessage): unhandled operation");
                break;
        }
    }

    /**
     * Null messages, messages with no equipment list and empty lists stop here, so every case
     * below has at least one item.
     */
    private void processMessage(EquipmentMessage message) {

        if(message == null || message.getEquipment() == null || message.getEquipment().size() == 0) {
            return;
        }

        // Each case broadcasts only when the cache reports a change. Operations other than these
        // three fall through with no action and no log.
        switch(MessageConverter.operationFromString(message.getOperation())) {
            case Update:
                if (mEquipmentCache.add(message.getEquipment().toArray(new Equipment[message.getEquipment().size()]))) {
                    notifyEquipmentUpdated(message.getEquipment());
                }
                break;
            case Remove:
                if (mEquipmentCache.remove(message.getEquipment().toArray(new Equipment[message.getEquipment().size()]))) {
                    notifyEquipmentRemoved(message.getEquipment());
                }
                break;
            // Clearing first drops equipment not listed in the message. The list-changed broadcast
            // then depends on what add returns.
            case UpdateAll:
                mEquipmentCache.clear();
                if(mEquipmentCache.add(message.getEquipment().toArray(new Equipment[message.getEquipment().size()]))) {
                    notifyEquipmentListChanged();
                }
                break;
        }
    }

    /**
     * The broadcast is sent only when the session reports that its zoom shortcuts actually
     * changed.
     */
    private void processMessage(GraphicalTrendZoomShortcutMessage message) {
        if (mSession.updateGraphicalTrendZoomShortcuts(message)) {
            notifyTrendZoomShortcutsChanged();
        }
    }

    /**
     * msg is final because the UpdateAll branch captures it in an anonymous Runnable.
     */
    private void processMessage(final EwsProcedureMessage msg) {
        switch (Operation.fromString(msg.getOperation())) {
            // A Response with area data replaces the whole protocol-area cache with this single
            // message. A Response without area data is ignored.
            case Response:
                if (msg.getAreaData() != null) {
                    mEwsProcedureCache.clear();
                    mEwsProcedureCache.add(msg);
                    notifyProtocolAreaUpdated(msg.getAreaId());
                }
                break;
            // A Failure is added without clearing the cache and is announced with the same
            // area-updated broadcast as a successful Response.
            case Failure:
                Log.e(TAG, "received a DataEntryMessage failure message");
                mEwsProcedureCache.add(msg);
                notifyProtocolAreaUpdated(msg.getAreaId());
                break;
            // ValueUpdate merges into the cached area. Only a reported change is broadcast, and
            // that broadcast carries the area data serialized to XML.
            case ValueUpdate:
                if (mEwsProcedureCache.update(msg)) {
                    notifyProtocolAreaDataUpdated(msg.getAreaId(), msg.getAreaData());
                }
                break;
            case UpdateAll:
                // For UpdateAll, this one fixed area id sends only the protocol-changed broadcast.
                // Any other id makes the handler request that area's data again, using the cached
                // width and height.
                if (msg.getAreaId().contentEquals("00000000-0000-0000-0000-000000000000")) {
                    Log.i(TAG, "sending protocol changed broadcast");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.PROTOCOL_CHANGED"));
                }
                else {
                    // The Runnable runs on AsyncTask's shared serial executor, which keeps
                    // sendMessage off the calling thread. If the area is no longer cached when it
                    // runs, nothing is sent.
                    Runnable task = new Runnable() {
                        public void run() {
                            EwsProcedureMessage area = mEwsProcedureCache.get(msg.getAreaId());
                            if (area != null) {
                                mServer.sendMessage(MessageFactory.createDataEntryRequest(area.getWidth(), area.getHeight(), msg.getPatientId(), msg.getAreaId()));
                            }
                        }
                    };

                    AsyncTask.execute(task);
                }
                break;
        }
    }

    /**
     * Every path replies to the server, and the posting path also reads its id, so nothing is done
     * without a server.
     */
    private void processMessage(NotificationMessage msg) {

        if (mServer == null) {
            return;
        }

        // Only a non-empty operation that parses to Remove takes the removal path. A null, empty
        // or other operation posts a new notification.
        if (msg.getOperation() != null && !msg.getOperation().isEmpty()
                && MessageConverter.operationFromString(msg.getOperation()).equals(Operation.Remove)) {
            // The local notification is cancelled first, and then the server is told it was
            // removed.
            mNotificationHandler.cancelSingleNotificationById(msg.getId());
            mServer.sendMessage(MessageFactory.createNotificationRemovedMessage(msg.getId()));
        } else {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Built on the "priority" notification channel. The lights blink for 2000 ms on and
            // 2000 ms off in the colour the message supplies.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "priority")
                            .setSmallIcon(R.drawable.ic_guardian_status_bar)
                            .setColor(ContextCompat.getColor(this, R.color.ColorPrimary))
                            .setLargeIcon(msg.getAlarmImage())
                            .setContentTitle(msg.getMessageText())
                            .setAutoCancel(true)
                            .setGroup("NotificationMessage")
                            .setVibrate(new long[] { 0, 500, 0, 500, 0 })
                            .setLights(msg.getNotificationColor(), 2000, 2000)
                            .setPriority(msg.getNotificationPriority())
                            .setSound(notificationSound, AudioManager.STREAM_NOTIFICATION);

            // Patient name, bed location and unit name are joined with " - " into the second line
            // of the notification.
            mBuilder.setContentText(msg.getPatientName() + " - " + msg.getBedLocation() + " - " + msg.getUnitName());
            // Creates an explicit intent for an Activity in your app
            NotificationIntentExtra extra = new NotificationIntentExtra(msg.getId(),
                    msg.getPatientID(), msg.getUnitID(), mServer.getId());
            Intent targetIntent = new Intent(this, NavigationDrawerActivity.class);
            targetIntent.putExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION", extra);

            // For the equipment type checked here, an extra boolean flag is added to the intent
            // that opens the activity.
            if (EquipmentType.getById(msg.getEquipmentType()) == EquipmentType.Visica) {
                targetIntent.putExtra("com.philips.guardian.extra.BED_EXIT_NOTIFICATION", true);
            }

            // The fixed action, together with the per-id request code below, identifies this
            // PendingIntent.
            targetIntent.setAction("com.philips.guardian.action.NOTIFICATION.INTENT_ACTION");

            // Using the id's hash as the request code gives each notification id its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras when the same id arrives
            // again.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            msg.getId().hashCode(),
                            targetIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            // This is the same hash as the request code, so a repeated message with the same id
            // replaces the posted notification instead of adding another.
            int mNotificationId = msg.getId().hashCode();
            mNotificationHandler.notify(mNotificationId, mBuilder.build());
            // The acknowledgement goes to the server only after the notification has been handed
            // to the notification handler.
            mServer.sendMessage(MessageFactory.createNotificationAcknowledgeMessage(msg.getId()));
        }
    }

    /**
     * An Update operation only signals that the trend options changed. Any other operation,
     * including a null or empty one, carries a trend image.
     */
    private void processMessage(GraphicalTrendMessage message) {
        if (message.getOperation() != null && !message.getOperation().isEmpty()
                && MessageConverter.operationFromString(message.getOperation()).equals(Operation.Update)) {
            notifyGraphicalTrendOptionsChanged();
        } else {
            // A null image means no charts are configured. It is replaced with an empty string so
            // the code below always sees a non-null image.
            if (message.getImage() == null)
            {
                Log.i(TAG, "Received empty image: No charts are configured");
                message.setImage("");
            }
            // The params hash is the key into pendingTrends. remove clears the pending entry and
            // returns the request time if one was recorded.
            TrendParameterSet params = TrendCache.getParamsFromMsg(message);
            DateTime requestTrendTime = pendingTrends.remove(params.hashCode());
            if (requestTrendTime != null) {
                mMiddleTrendLoadingTime = (mMiddleTrendLoadingTime + requestTrendTime.getMillis()) / 2;
            }
            // A cache change broadcasts TREND_IMAGE with the params string as the hash extra.
            // Otherwise the same action is sent without that extra.
            if (mTrendCache.update(message)) {
                notifyOfNewTrendImage(params.toString());
            } else {
                notifyOfCachedTrendImage();
            }
        }
    }

    /**
     * Only the "ServerLogout" operation does anything. The stored connection state is set to false
     * first, then the broadcast is sent, and only then does the session log out.
     */
    private void processMessage(LoginMessage message) {
        if (message.getOperation().equals("ServerLogout"))
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mSession.getContext());
            PreferencesParser.putLoginConnectionState(sp, false);
            notifyOfServerLogout();
            mSession.logout();
        }
    }

    /**
     * Response updates the calibration data only when both item lists are present. Failure and
     * Success only broadcast the equipment id, and any other operation is ignored.
     */
    private void processMessage(BioSensorCalibrationMessage message) {
        switch (Operation.fromString(message.Operation)) {
            case Response:
                if (message.CalibrationItems != null && message.PostureItems != null) {
                    mSession.updateBioSensorCalibrationData(new BioSensorCalibrationData(message.CalibrationItems, message.PostureItems));
                    notifyOfBioSensorCalibrationItemsChanged();
                }
                break;
            case Failure:
                notifyBioSensorCalibrationFailed(message);
                break;
            case Success:
                notifyBioSensorCalibrationSucceeded(message);
                break;
        }
    }

    /**
     * For an Update, the session takes the new caregiver first. Then the patient-list broadcast is
     * sent, followed by the caregiver broadcast. Other operations are ignored.
     */
    private void processMessage(CaregiverMessage message) {
        switch (Operation.fromString(message.getOperation())) {
            case Update:
                mSession.updateCaregiver(message.getCaregiver());
                notifyPatientListChanged();
                notifyCaregiverUpdated();
                break;
        }
    }

    private void notifyPatientListChanged() {
        Log.i(TAG, "sending patient list changed broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.PATIENT_LIST_CHANGED"));
    }

    private void notifyMessageListChanged() {
        Log.i(TAG, "sending message list changed broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.MESSAGE_LIST_CHANGED"));
    }

    /**
     * This shares its action with notifyMessageListChanged. The operation extra set to true marks
     * an addition or replacement, while a removal sends no extra.
     */
    private void notifyMessageListUpdate() {
        Log.i(TAG, "sending message list update broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.MESSAGE_LIST_CHANGED")
                .putExtra("com.philips.guardian.extra.MESSAGE_LIST_CHANGED_OPERATION", true));
    }

    private void notifyVitalSignsChanged(String patientId) {
        Log.i(TAG, "sending vital signs changed broadcast for " + patientId);
        // sendBroadcastSync dispatches to all matching receivers before it returns. All
        // vital-signs broadcasts here therefore run their receivers on the calling thread.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.philips.guardian.action.VITAL_SIGNS_CHANGED")
                .putExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_PATIENT", patientId));
    }

    private void notifyVitalSignsUpdate(String patientId) {
        Log.i(TAG, "sending vital signs update broadcast for " + patientId);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.philips.guardian.action.VITAL_SIGNS_CHANGED")
                .putExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_PATIENT", patientId)
                .putExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_OPERATION", true));
    }

    private void notifyVitalSignsValidationUpdate(VitalSignsMessage msg) {
        Log.i(TAG, "sending vital signs changed broadcast for " + msg.getPatientId());
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.philips.guardian.action.VITAL_SIGNS_VALIDATION_UPDATE")
                .putExtra("com.philips.guardian.extra.VitalSignsMessage.VITAL_SIGNS_VALIDATION_UPDATE", msg));
    }

    private void notifyVitalSignsUpdateFailed(VitalSignsMessage msg) {
        Log.i(TAG, "sending vital signs failed broadcast for " + msg.getPatientId());
        // The failure broadcast carries no extras; the patient id appears only in the log.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.philips.guardian.action.VITAL_SIGNS_UPDATE_FAILED"));
    }

    private void notifyVitalSignsConfigurationChanged(String patientId) {
        Log.i(TAG, "sending vital signs configuration changed broadcast for " + patientId);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.philips.guardian.action.VITAL_SIGNS_CONFIGURATION_CHANGED")
                .putExtra("com.philips.guardian.extra.VITAL_SIGNS_CONFIGURATION_CHANGED", patientId));
    }

    private void notifyEquipmentListChanged() {
        Log.i(TAG, "sending equipment list changed broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.EQUIPMENT_LIST_CHANGED"));
    }

    /**
     * Device ids are collected in list order, so receivers get ids rather than Equipment objects.
     */
    private void notifyEquipmentUpdated(List<Equipment> equipmentList) {
        ArrayList<String> equipmentIdList = new ArrayList<>();

        for(Equipment equipment : equipmentList) {
            equipmentIdList.add(equipment.getDeviceId());
        }

        Log.i(TAG, "sending equipment updated broadcast for [" + TextUtils.join(",", equipmentIdList) + "]");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.EQUIPMENT_UPDATED")
                .putStringArrayListExtra("com.philips.guardian.extra.EQUIPMENT_UPDATED", equipmentIdList));
    }

    /**
     * The id list goes under the EQUIPMENT_UPDATED extra key, so receivers of EQUIPMENT_REMOVED
     * read the removed ids under that key.
     */
    private void notifyEquipmentRemoved(List<Equipment> equipmentList) {
        ArrayList<String> equipmentIdList = new ArrayList<>();

        for(Equipment equipment : equipmentList) {
            equipmentIdList.add(equipment.getDeviceId());
        }

        Log.i(TAG, "sending equipment removed broadcast for [" + TextUtils.join(",", equipmentIdList) + "]");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.EQUIPMENT_REMOVED")
                .putStringArrayListExtra("com.philips.guardian.extra.EQUIPMENT_UPDATED", equipmentIdList));
    }

    private void notifyTrendZoomShortcutsChanged() {
        Log.i(TAG, "sending trend zoom shortcut list changed broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.TREND_ZOOM_CHANGED"));
    }

    private void notifyGraphicalTrendOptionsChanged() {
        Log.i(TAG, "sending graphical trend options changed broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.TREND_OPTIONS_CHANGED"));
    }

    private void notifyProtocolAreaUpdated(String area_id) {
        Log.i(TAG, "sending protocol area updated broadcast for [" + area_id + "]");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.PROTOCOL_AREA_CHANGED")
                .putExtra("com.philips.guardian.extra.PROTOCOL_AREA_ID", area_id));
    }

    /**
     * Serializes the area data to XML with Simple XML's Persister so it travels as a String extra.
     * If serialization fails, the error is logged and no broadcast is sent.
     */
    private void notifyProtocolAreaDataUpdated(String area_id, ProtocolUiAreaDataApp areaData) {
        Log.i(TAG, "sending protocol area data updated broadcast for [" + area_id + "]");
        StringWriter writer = new StringWriter();
        try {
            Persister serializer = new Persister();
            serializer.write(areaData, writer);
        }
        catch (Exception e) {
            Log.e(TAG, "error serializing ProtocolUiAreaDataApp", e);
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.PROTOCOL_AREA_DATA_CHANGED")
                .putExtra("com.philips.guardian.extra.PROTOCOL_AREA_ID", area_id)
                .putExtra("com.philips.guardian.extra.PROTOCOL_AREA_DATA", writer.toString()));
    }

    /**
     * The log shows only the hashCode of the string, while the extra carries the full parameter
     * string.
     */
    private void notifyOfNewTrendImage(String hash) {
        Log.i(TAG, "sending trend image broadcast for [" + hash.hashCode() + "]");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.TREND_IMAGE")
                .putExtra("com.philips.guardian.extra.TREND_IMAGE_HASH", hash));
    }

    private void notifyOfCachedTrendImage() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.TREND_IMAGE"));
    }

    private void notifyOfServerLogout() {
        Log.i(TAG, "sending server logout broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.SERVER_LOGOUT"));
    }

    private void notifyOfBioSensorCalibrationItemsChanged() {
        Log.i(TAG, "sending bioSensorCalibrationItemsChanged broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.BIO_SENSOR_CAL_CHANGE"));
    }

    private void notifyBioSensorCalibrationSucceeded(BioSensorCalibrationMessage message) {
        // The equipment id is read straight from the message's public field.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.BIO_SENSOR_CAL_SUCCEEDED").putExtra("com.philips.guardian.extra.BIO_SENSOR_EQUIPMENT_ID", message.EquipmentId));
    }

    private void notifyBioSensorCalibrationFailed(BioSensorCalibrationMessage message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.BIO_SENSOR_CAL_FAILED").putExtra("com.philips.guardian.extra.BIO_SENSOR_EQUIPMENT_ID", message.EquipmentId));
    }

    private void notifyCaregiverUpdated() {
        Log.i(TAG, "sending caregiver updated broadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.CAREGIVER_UPDATED"));
    }

    /**
     * Sends both the patient id and the information list, which lets receivers match the update to
     * one patient.
     */
    private void notifyPatientInformationUpdate(PatientInfoMessage msg) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_INFORMATION_UPDATE")
                    .putExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_ID_EXTRA", msg.getPatientId())
                    .putExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA", msg.getPatientInformations())
            );
    }

    /**
     * Same action as notifyPatientInformationUpdate but without the patient id extra.
     */
    private void notifyPatientAdmitLabelUpdate(ArrayList<PatientInformation> patientInformations) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_INFORMATION_UPDATE")
                    .putExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA", patientInformations)
            );
    }

    /**
     * putExtra with an object compiles only for a Serializable or Parcelable type, so the whole
     * admit message travels inside the intent.
     */
    private void notifyPatientAdmit(PatientAdmitMessage msg) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_ADMIT_RESULT")
                    .putExtra("com.philips.guardian.extra.PATIENT_ADMIT_RESULT_EXTRA", msg)
            );
    }

    private void notifyPatientReadmit(PatientAdmitMessage msg) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_READMIT_RESULT")
                    .putExtra("com.philips.guardian.extra.PATIENT_ADMIT_RESULT_EXTRA", msg)
            );
    }

    private void notifyPatientTransfer(PatientAdmitMessage msg) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_TRANSFER_RESULT")
                    .putExtra("com.philips.guardian.extra.PATIENT_ADMIT_RESULT_EXTRA", msg)
            );
    }

    /**
     * The PatientActionResult is placed as a single extra under the result-code key.
     */
    private void notifyPatientUpdate(PatientActionResult result) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_UPDATE_RESULT")
                    .putExtra("com.philips.guardian.extra.PATIENT_ACTION_RESULT_CODE", result)
            );
    }

    /**
     * Carries only the id of the patient to refresh.
     */
    private void notifyPatientRefresh(String patientId) {
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                new Intent("com.philips.guardian.action.PATIENT_REFRESH")
                    .putExtra("com.philips.guardian.extra.PATIENT_REFRESH", patientId)
            );
    }

}
