/*
 * A ContentObserver that turns each change notification into a local PHONE_SETTINGS_CHANGED
 * broadcast, run through the Handler given to the constructor. It opts out of notifications that
 * it caused itself.
 */
package com.philips.guardian.ui.video;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class SettingsContentObserver extends ContentObserver {
    /**
     * Kept so that each change can get the LocalBroadcastManager instance.
     */
    Context mContext;

    public SettingsContentObserver(Context c, Handler handler) {
        super(handler);
        mContext = c;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Notifies local listeners that the phone settings have changed
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new
                Intent("com.philips.guardian.action.PHONE_SETTINGS_CHANGED"));
    }
}
