/*
 * Returns a per-installation identifier kept in the default shared preferences. The first time
 * none is stored, it creates and stores a random UUID, so later calls return that same value.
 */
package com.philips.guardian.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.UUID;

public class DeviceIdentityHelper extends ContextWrapper {

    public DeviceIdentityHelper(Context context) {
        super(context);
    }

    public String GetApplicationDeviceIdentity() {
        String deviceIdentifier;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceIdentifier = PreferencesParser.getIdentifier(prefs);
        // An empty stored value counts as no identifier and triggers generation.
        if (! deviceIdentifier.isEmpty())
            return deviceIdentifier;

        deviceIdentifier = UUID.randomUUID().toString();
        PreferencesParser.putIdentifier(prefs, deviceIdentifier);

        return deviceIdentifier;
    }

}
