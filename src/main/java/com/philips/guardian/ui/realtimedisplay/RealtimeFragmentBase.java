/*
 * Runs the subscription life cycle shared by every realtime screen. On resume, or once the session
 * service connects, it registers a message listener and a local broadcast receiver, sends a
 * subscribe message, shows a spinner and starts a 15 s timeout. The first realtime message that
 * arrives while subscribing decides success or failure. A failure, cancel, timeout, logout or lost
 * device finishes the activity after a delay. Every message is forwarded on the main thread to the
 * DisplayViews that subclasses register. On pause it unsubscribes and unregisters. Subclasses
 * supply the RealtimeSubscriptionParameter that sets the operation codes.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.DeviceRealtimeMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageConverter;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.equipment.ConnectionState;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class RealtimeFragmentBase extends SessionFragment {
    private static final String TAG = RealtimeFragmentBase.class.getSimpleName();

    /**
     * Set in onResume from the fragment arguments. Every send method reads the device id and the
     * assigned patient from this field, so it must be set before any message is sent.
     */
    private Equipment equipmentToDisplay = null;
    /**
     * Created in onCreate and filled by subclasses through addDisplayView. Every realtime message
     * and every resume and pause is forwarded to each entry.
     */
    private List<DisplayView> childDisplayViews = null;
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that calls onCreate.
     */
    private Handler subscriptionTimeOutHandler = null;
    private ProgressDialog subscribeDialog = null;
    private View.OnClickListener onMeasurementStartListener = null;
    private View.OnClickListener onMeasurementStopListener = null;

    /**
     * True from trySubscribe until a reply, the timeout, a cancel or a failure. While it is true,
     * the next realtime message is read as the answer to the subscribe request.
     */
    private boolean subscribing = false;
    private BroadcastReceiver connectionLostReceiver;

    /**
     * 15 * 1000 = 15000 ms.
     */
    private static final int SUBSCRIPTION_TIMEOUT_IN_MS = 15 * 1000; // 15 seconds.

    /**
     * Both outcomes remove this runnable, so it fires only when no answer arrives within 15 s.
     */
    private Runnable subscribeTimeoutAction = new Runnable() {
        @Override
        public void run() {
            onSubscriptionFailed(R.string.realtime_subscribe_failed_timeout);
        }
    };

    /**
     * The listener hands the work to a main-looper Handler, so everything after the conversion
     * runs on the main thread. Messages that are not DeviceRealtimeMessage are dropped before any
     * conversion.
     */
    private MessageReceivedListener mListener = new MessageReceivedListener() {
        Handler mHandler = new Handler(Looper.getMainLooper());
        @Override
        public void onMessageReceived(MessageBase message) {
            if(!(message instanceof DeviceRealtimeMessage)) {
                return;
            }

            // The conversion runs on the calling thread, and the result is captured as final for
            // the posted runnable.
            final SensorRealtimeMessage sensorRealtimeMessage = MessageConverter.convertDeviceRealtimeMessage((DeviceRealtimeMessage) message);

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Only the operation is checked. Failure and AlreadySubscribed fail with
                    // different texts, and any other operation counts as success. For example, an
                    // ordinary data message that arrives first completes the subscription.
                    if (subscribing) {
                        if (Operation.Failure.equals(sensorRealtimeMessage.getOperation())) {
                            onSubscriptionFailed(R.string.realtime_subscribe_failed_no_success);
                        } else if (Operation.AlreadySubscribed.equals(sensorRealtimeMessage.getOperation())) {
                            onSubscriptionFailed(R.string.realtime_subscribe_failed_someone_is_already_subscribed);
                        } else {
                            onSubscriptionSuccessful();
                        }
                    }

                    // A Timeout operation shows a toast and detaches this listener from the
                    // server, so no further messages arrive. The current message is still
                    // forwarded to the views below, and the activity is not finished here.
                    if(Operation.Timeout.equals(sensorRealtimeMessage.getOperation())){
                        onConnectionLost(R.string.realtime_lost_connection_timeout);

                        if(getSession() != null && getSession().getServer() != null) {
                            getSession().getServer().removeMessageReceivedListener(mListener);
                        }
                    }

                    // Each message, including the one that answered the subscribe request, goes to
                    // every view; each view's filters decide whether it uses the message.
                    for (DisplayView dv : childDisplayViews) {
                        dv.onReceivedSensorRealtimeMessage(sensorRealtimeMessage);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView runs, so subclass calls to addDisplayView find a list.
        childDisplayViews = new ArrayList<>();
        subscriptionTimeOutHandler = new Handler();
        onMeasurementStartListener = new MeasurementStartListener();
        onMeasurementStopListener = new MeasurementStopListener();
    }

    /**
     * With a session present, this registers the listener and the receiver and then subscribes.
     * Without a session, nothing is sent here; onServiceConnected does the same work once the
     * service binds. Views are resumed in either case.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Read first: the subscribe message takes the device from it.
            Bundle arguments = getArguments();
            // A value that is not an Equipment throws ClassCastException here, which the catch
            // below turns into a failure that finishes the activity.
            equipmentToDisplay = (Equipment) arguments.getSerializable("com.philips.guardian.extra.REAL_TIME_VIEW_EQUIPMENT");

            if (getSession() != null) {
                getSession().getServer().addMessageReceivedListener(mListener);
                registerConnectionLostReceiver();
                // Tell the device our intention.
                trySubscribe();
            }

        } catch(ClassCastException ex) {
            Log.e("RealtimeDisplay", "Invalid Message has been put into the bundle. RealtimeDisplayFragment requires a EquipmentMessage with the devices data.");
            // This path also finishes the activity after the delay, through onSubscriptionFailed.
            onSubscriptionFailed(R.string.realtime_subscribe_failed_invalid_bundle);
        }

        for (DisplayView dv : childDisplayViews) {
            dv.onResume();
        }
    }

    @Override
    public void onPause() {
        // A subscription still pending is ended without a toast; the no-argument failure path also
        // schedules the activity to finish.
        if (subscribing) {
            onSubscriptionFailed();
        }

        if(getSession() != null && getSession().getServer() != null) {
            getSession().getServer().removeMessageReceivedListener(mListener);
            // The unsubscribe message is sent whenever a server exists, whether or not the
            // subscription ever succeeded.
            sendMessageUnsubscribe(); //Always unsubscribe. Clean up.
        }
        unregisterConnectionLostReceiver();

        for (DisplayView dv : childDisplayViews) {
            dv.onPause();
        }
        // super.onPause runs last, after all cleanup.
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Same registration and subscribe steps as onResume, for the case where the session was
        // not ready at resume time.
        getSession().getServer().addMessageReceivedListener(mListener);
        registerConnectionLostReceiver();
        trySubscribe();
    }

    protected void trySubscribe() {
        // The flag is set before the message goes out. Replies are handled on the main thread, so
        // they are read as the subscribe answer.
        subscribing = true;

        showSubscribeDialog();
        sendMessageSubscribe();

        // Stop trying after a given period of time.
        subscriptionTimeOutHandler.postDelayed(subscribeTimeoutAction, SUBSCRIPTION_TIMEOUT_IN_MS);
    }

    /**
     * Builds the message from the subclass's subscribeOperation, the device id and the assigned
     * patient. It needs equipmentToDisplay and a session with a server.
     */
    private void sendMessageSubscribe() {
        DeviceRealtimeMessage deviceRealtimeMessage = MessageFactory.createDeviceRealtimeMessage(
                getSubscribtionParameter().subscribeOperation(),
                equipmentToDisplay.getDeviceId(),
                equipmentToDisplay.getAssignedToPatient());
        getSession().getServer().sendMessage(deviceRealtimeMessage);
    }

    /**
     * Final, so subclasses cannot change it; MeasurementStartListener calls it when its button is
     * clicked.
     */
    protected final void sendMessageStartMeasuring() {
        DeviceRealtimeMessage deviceRealtimeMessage = MessageFactory.createDeviceRealtimeMessage(
                getSubscribtionParameter().startMeasuringOperation(),
                equipmentToDisplay.getDeviceId(),
                equipmentToDisplay.getAssignedToPatient());

        getSession().getServer().sendMessage(deviceRealtimeMessage);
    }

    protected void sendMessageStopMeasuring() {
        DeviceRealtimeMessage deviceRealtimeMessage = MessageFactory.createDeviceRealtimeMessage(
                getSubscribtionParameter().stopMeasuringOperation(),
                equipmentToDisplay.getDeviceId(),
                equipmentToDisplay.getAssignedToPatient());

        getSession().getServer().sendMessage(deviceRealtimeMessage);
    }

    /**
     * Called from onPause as the counterpart of sendMessageSubscribe, with the unsubscribe
     * operation of the same parameter.
     */
    private void sendMessageUnsubscribe() {
        DeviceRealtimeMessage deviceRealtimeMessage = MessageFactory.createDeviceRealtimeMessage(
                getSubscribtionParameter().unsubscribeOperation(),
                equipmentToDisplay.getDeviceId(),
                equipmentToDisplay.getAssignedToPatient());
        getSession().getServer().sendMessage(deviceRealtimeMessage);
    }

    protected void addDisplayView(DisplayView dv) {
        // Duplicates are not checked, so a view added twice receives each message twice.
        childDisplayViews.add(dv);
    }

    private void showSubscribeDialog() {
        // Each call creates a new dialog and replaces the field.
        subscribeDialog = new ProgressDialog(getActivity());
        subscribeDialog.setCancelable(true);

        // Cancelling the dialog counts as a failure with the canceled text, so the activity
        // finishes.
        subscribeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onSubscriptionFailed(R.string.realtime_subscribe_failed_canceled);
            }
        });

        subscribeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        subscribeDialog.setProgressNumberFormat(null);

        subscribeDialog.setTitle(getResources().getString(R.string.progress_dialog_title));
        subscribeDialog.setMessage(getResources().getString(R.string.realtime_subscribe_dialog_message));

        subscribeDialog.show();
    }

    /**
     * Runs the shared cleanup, then shows a long toast with the given string resource.
     */
    private void onSubscriptionFailed(int messageId) {
        onSubscriptionFailed();
        Toast.makeText(getActivity(),
            getResources().getString(messageId), Toast.LENGTH_LONG).show();
    }

    private void onSubscriptionFailed() {
        // Removing the pending timeout keeps it from reporting a second failure later.
        subscriptionTimeOutHandler.removeCallbacks(subscribeTimeoutAction);

        if(subscribeDialog != null && subscribeDialog.isShowing()){
            subscribeDialog.dismiss();
        }

        // The finish is only scheduled, so the flag is cleared right after. Callers include the
        // timeout, a cancel, a failed reply, an invalid bundle and onPause.
        asyncFinishActivity();
        subscribing = false;
    }

    private void onSubscriptionSuccessful() {
        // Same cleanup as a failure, but it does not finish the activity or show a toast.
        subscriptionTimeOutHandler.removeCallbacks(subscribeTimeoutAction);
        if(subscribeDialog != null && subscribeDialog.isShowing()){
            subscribeDialog.dismiss();
        }
        subscribing = false;
    }

    /**
     * Shows a toast only; the caller decides what else happens.
     */
    private void onConnectionLost(int messageId){
        Toast.makeText(getActivity(),
                getResources().getString(messageId), Toast.LENGTH_LONG).show();
    }

    /**
     * Supplies the subscribe, start-measuring, stop-measuring and unsubscribe operations for every
     * message this class sends.
     */
    protected abstract RealtimeSubscriptionParameter getSubscribtionParameter();

    protected View.OnClickListener getOnMeasurementStartListener() {
        return onMeasurementStartListener;
    }

    /**
     * Subclasses attach this listener to a stop button; a click sends the stop-measuring message.
     */
    protected View.OnClickListener getOnMeasurmentStopListener() {
        return onMeasurementStopListener;
    }

    private void registerConnectionLostReceiver() {

        // A new receiver is built on each call and replaces the field;
        // unregisterConnectionLostReceiver removes whichever receiver is current.
        connectionLostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any intent carrying the connection-lost extra is handled here, whatever its
                // action. A matching server id shows a toast; a non-matching id falls through to
                // the action switch.
                if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_LOST_ID") &&
                        intent.getStringExtra("com.philips.guardian.extra.CONNECTION_LOST_ID").equals(getSession().getServerId())) {

                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.connection_lost_during_session_message),
                            Toast.LENGTH_LONG).show();

                } else {
                    // this can always be an EQUIPMENT_UPDATED or SERVER_LOGOUT - Intent, or any other from here onwards
                    switch (intent.getAction()) {
                        case "com.philips.guardian.action.EQUIPMENT_UPDATED":
                            String currentDeviceId = equipmentToDisplay.getDeviceId();
                            ArrayList<String> updatedIds = intent.getStringArrayListExtra("com.philips.guardian.extra.EQUIPMENT_UPDATED");
                            // Acts only when the updated id list contains the displayed device.
                            if (updatedIds != null && updatedIds.contains(currentDeviceId)) {

                                Equipment equipment = (getSession() != null && getSession().getEquipmentCache() != null && equipmentToDisplay != null)
                                                        ? getSession().getEquipmentCache().get(equipmentToDisplay.getDeviceId()) : null;

                                ConnectionState connectionState = (equipment != null && equipment.getEquipmentStatus() != null)
                                                                    ? equipment.getEquipmentStatus().getConnectionState() : null;

                                // A missing cache entry or a missing status gives null, and null
                                // also counts as not Connected. For example, with no cached entry,
                                // connectionState is null, so the snackbar is shown and the
                                // activity finishes.
                                if (connectionState != ConnectionState.Connected) {
                                    Log.i(TAG, "connection state is " + connectionState);
                                    View rootView = getActivity().findViewById(R.id.appbar_realtime_view);
                                    // The snackbar is shown only if the app bar view exists in the
                                    // current activity layout.
                                    if (rootView != null) {Snackbar.make(rootView, getString(R.string.realtime_connectionLost), Snackbar.LENGTH_SHORT).show(); }
                                    asyncFinishActivity();
                                }
                            }
                            break;
                        case "com.philips.guardian.action.SERVER_LOGOUT":
                            asyncFinishActivity();
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.CONNECTION_LOST");
        filter.addAction("com.philips.guardian.action.EQUIPMENT_UPDATED");
        filter.addAction("com.philips.guardian.action.SERVER_LOGOUT");

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionLostReceiver, filter);
    }

    /**
     * Waits 1500 ms before finishing, so the toast or snackbar shown just before appears first.
     * The null check on getActivity covers a fragment that is detached during the wait.
     */
    private void asyncFinishActivity() {
        Log.i(TAG, "Finishing Activity by calling getActivity().finish()!");
        final Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                if (handler != null) handler.removeCallbacks(this);
                if (getActivity() != null) getActivity().finish();
            }
        }, 1500);
    }

    private void unregisterConnectionLostReceiver() {
        // Removes the receiver stored by the latest registerConnectionLostReceiver call.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionLostReceiver);
    }

    /**
     * Sends the start-measuring operation for the displayed device when its button is clicked.
     */
    private class MeasurementStartListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendMessageStartMeasuring();
        }
    }

    /**
     * Sends the stop-measuring operation; sendMessageStopMeasuring is not final, so subclasses may
     * override what it sends.
     */
    private class MeasurementStopListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendMessageStopMeasuring();
        }
    }

}
