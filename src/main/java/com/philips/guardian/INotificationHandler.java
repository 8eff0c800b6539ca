/*
 * Declares the notification operations the app relies on: posting by id, cancelling alarm
 * notifications by alert id or all at once, and showing the login and connection warning
 * notifications.
 */
package com.philips.guardian;

import android.app.Notification;

import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.messages.AlarmNotification;

import java.util.List;

interface INotificationHandler {

    void notify(int id, Notification notification);

    void cancelNotifications(List<AlarmNotification> messageList);

    void cancelSingleNotificationById(String alertId);

    void cancelAllNotifications();

    /**
     * The implementation shown returns one fixed id.
     */
    int getNotificationId();

    void showConnectionLostNotification();

    void showConnectionUnstableNotification();

    void showLoginNotification(Caregiver caregiver);

    Notification getLoginNotification(Caregiver caregiver);

}
