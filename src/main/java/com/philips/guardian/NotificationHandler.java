/*
 * Posts and cancels the app's status bar notifications through the system NotificationManager,
 * wrapping the given Context so strings, resources and the system service come from it. The
 * constructor fetches the manager and registers two channels: a default one for the persistent
 * login notification and a high-importance one for connection warnings. The login notification and
 * both warnings share one fixed id, so each post replaces whichever of the three is showing. Alarm
 * notifications are cancelled by the hash of their alert id. Every notification opens the
 * navigation drawer activity through the same PendingIntent.
 */
package com.philips.guardian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.List;

public class NotificationHandler extends ContextWrapper implements INotificationHandler {

    /**
     * The builders pass these channel ids on every Android version, but the channels themselves
     * are only created from Android O on.
     */
    public static final String CHANNEL_DEFAULT = "default";
    public static final String CHANNEL_PRIORITY = "priority";

    /**
     * The login notification and the warnings all use this id, and getNotificationId hands it out
     * so callers can post under the same slot.
     */
    private static final int NOTIFICATION_ID = 15342;
    private static final String TAG = "NotifHandler";

    private SharedPreferences mPreferenceManager;
    /**
     * Fetched once in the constructor; every post and cancel goes through it.
     */
    private NotificationManager mNotificationManager = null;
    private TextToSpeech mTextToSpeech = null;
    private boolean sSoundPlaying = false;

    /**
     * The manager must be set before createNotificationChannels runs, because channel registration
     * and the read-back both use it.
     */
    public NotificationHandler(final Context context, final TextToSpeech textToSpeech) {
        super(context);
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        mTextToSpeech = textToSpeech;
        mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
        createNotificationChannels();
    }

    @Override
    public void notify(final int notificationId, final Notification notification) {
        // The id is passed through unchanged. For the alert-id cancel methods below to match, the
        // notification must have been posted with its alert id's hashCode as the id.
        mNotificationManager.notify(notificationId, notification);
    }

    @Override
    public void cancelNotifications(final List<AlarmNotification> messageList) {
        // A null list, or an entry with a null alert id, throws NullPointerException; an empty
        // list cancels nothing.
        for (AlarmNotification msg : messageList) {
            // Two different alert ids can hash to the same int, so this can also cancel another
            // notification posted under the colliding id.
            mNotificationManager.cancel(msg.getAlertId().hashCode());
        }
    }

    @Override
    public void cancelSingleNotificationById(String alertId) {
        // A null alertId throws NullPointerException here.
        mNotificationManager.cancel(alertId.hashCode());
    }

    @Override
    public void cancelAllNotifications() {
        mNotificationManager.cancelAll();
    }

    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    public void showConnectionLostNotification() {
        Notification notification = getWarningNotification(getString(R.string.warning_no_connection));
        // Uses the same id as the login notification, so the warning replaces it rather than
        // appearing beside it.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void showConnectionUnstableNotification() {
        Notification notification = getWarningNotification(getString(R.string.warning_unstable_connection));
        // Replaces a connection-lost warning or the login notification if either is showing.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void showLoginNotification(Caregiver caregiver) {
        Notification notification = getLoginNotification(caregiver);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public Notification getLoginNotification(Caregiver caregiver) {

        String caregiverName;
        // Set as ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it
        // leaves it in place; low priority keeps it quiet.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DEFAULT)
                .setSmallIcon(R.drawable.ic_guardian_status_bar)
                .setColor(ContextCompat.getColor(this, R.color.ColorPrimary))
                .setContentTitle(getString(R.string.menu_name_new))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(getNotificationPendingIntent());

        if(caregiver != null) {
            // A null or empty full name falls back to the username. For example, full name "" with
            // username "user01" gives the logged-in text with user01.
            if((caregiver.getFullName() != null) && !(caregiver.getFullName().equals(""))) {
                caregiverName = caregiver.getFullName();
            } else {
                // Else use username
                caregiverName = caregiver.getUsername();
            }
            builder.setContentText(getString(R.string.logged_in_as, caregiverName));
        } else {
            // A null caregiver yields the logged-out text, so the same ongoing notification also
            // shows the logged-out state.
            builder.setContentText(getString(R.string.logged_out));
        }

        return builder.build();
    }

    private PendingIntent getNotificationPendingIntent() {
        Intent notificationIntent = new Intent(this, NavigationDrawerActivity.class);  // Opens the navigation drawer activity
        // Request code 0 and the same explicit intent on every call resolve to one shared
        // PendingIntent; FLAG_UPDATE_CURRENT reuses and updates it rather than making another.
        return PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification getWarningNotification(String text) {
        // Uses the priority channel and PRIORITY_HIGH, so the warning can interrupt both before
        // and after Android O. The warning icon bitmap is decoded from resources on every call.
        return new NotificationCompat.Builder(this, CHANNEL_PRIORITY)
                .setSmallIcon(R.drawable.ic_guardian_status_bar)
                .setColor(ContextCompat.getColor(this, R.color.ColorPrimary))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_black_24dp))
                .setContentTitle(getString(R.string.menu_name_new))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(getNotificationPendingIntent())
                .build();
    }

    private void createNotificationChannels() {
        // Before Android O there are no channels: NotificationCompat ignores the channel id there,
        // and the builder's priority applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Build does not support notification channels
            return;
        }

        // Create default notification channel (Used for login notification)
        NotificationChannel defaultChannel = new NotificationChannel(
                CHANNEL_DEFAULT,
                getString(R.string.channel_default_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        defaultChannel.setDescription(getString(R.string.channel_default_description));

        // Create priority notification channel (used for warnings)
        NotificationChannel priorityChannel = new NotificationChannel(
                CHANNEL_PRIORITY,
                getString(R.string.channel_priority_name),
                NotificationManager.IMPORTANCE_HIGH);
        priorityChannel.setDescription(getString(R.string.channel_priority_description));

        // Apply the new notification channels
        mNotificationManager.createNotificationChannel(defaultChannel);
        // Creating a channel that already exists keeps the user's importance setting, so repeated
        // construction does not override user changes.
        mNotificationManager.createNotificationChannel(priorityChannel);

        // Verify if the user have changed anything in the notification settings
        NotificationChannel registeredDefaultChannel = mNotificationManager.getNotificationChannel(CHANNEL_DEFAULT);
        // Reads back the registered channels so their stored state can be compared with the
        // freshly built ones.
        NotificationChannel registeredPriorityChannel = mNotificationManager.getNotificationChannel(CHANNEL_PRIORITY);

        // Any difference, such as an importance the user lowered, is only logged; the channels are
        // not reset.
        if(!defaultChannel.equals(registeredDefaultChannel) || !priorityChannel.equals(registeredPriorityChannel)) {
            Log.i(TAG, "User has modified the notification settings.");
        }


    }


}
