/*
 * Same binding as the platform SessionFragment, for androidx fragments: onCreate binds to
 * SessionManager, onServiceConnected stores the service, getSession returns it, and onDestroy
 * unbinds.
 */
package com.philips.guardian.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.philips.guardian.ISessionHolder;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.SessionManager;

/**
 * Support fragment bound to the SessionManager service
 */

public abstract class SessionSupportFragment extends Fragment implements ServiceConnection, ISessionHolder {
    private ISessionManager mSession;

    public void onCreate(Bundle savedInstanceState) {
        Intent intent = new Intent(getActivity().getApplicationContext(), SessionManager.class);
        // The connection is delivered later on the main thread, so mSession is still null when
        // onCreate returns and getSession must be null-checked.
        getActivity().bindService(intent, this, Context.BIND_ABOVE_CLIENT);
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        getActivity().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a binder from SessionManager in the same process can be cast here; anything else
        // throws ClassCastException.
        SessionManager.ServiceBinder binder = (SessionManager.ServiceBinder) service;
        this.mSession = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Not called by unbindService, only on a lost connection, so after onDestroy getSession
        // still returns the old service.
        this.mSession = null;
    }

    @Override
    public ISessionManager getSession() {
        return this.mSession;
    }
}
