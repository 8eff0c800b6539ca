/*
 * Base platform Fragment that binds to the SessionManager service for its lifetime and exposes the
 * bound instance through getSession. Binding starts in onCreate, the binder arrives later in
 * onServiceConnected, and onDestroy unbinds.
 */
package com.philips.guardian.helper;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.philips.guardian.ISessionHolder;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.SessionManager;

/**
 * Fragment bound to the SessionManager service
 */

public abstract class SessionFragment extends Fragment implements ServiceConnection, ISessionHolder {
    private ISessionManager mSession;

    public void onCreate(Bundle savedInstanceState) {
        Intent intent = new Intent(getActivity().getApplicationContext(), SessionManager.class);
        // Binding is asynchronous: mSession stays null until onServiceConnected runs, so
        // getSession can return null during and shortly after onCreate.
        getActivity().bindService(intent, this, Context.BIND_ABOVE_CLIENT);
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        getActivity().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the binder SessionManager returns in this process; any other
        // binder throws ClassCastException.
        SessionManager.ServiceBinder binder = (SessionManager.ServiceBinder) service;
        this.mSession = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this only when the connection is lost, not on unbindService, so mSession
        // keeps its last value after onDestroy.
        this.mSession = null;
    }

    @Override
    public ISessionManager getSession() {
        return this.mSession;
    }
}
