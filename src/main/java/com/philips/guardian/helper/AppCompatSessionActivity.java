/*
 * Base activity that binds to SessionManager for its whole lifetime and hands out the bound
 * session through getSession. Binding starts in onCreate and ends in onDestroy. The session
 * reference arrives asynchronously on connect and is cleared on disconnect, so subclasses can see
 * null early on or after a disconnect.
 */
package com.philips.guardian.helper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.philips.guardian.ISessionHolder;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.SessionManager;

public abstract class AppCompatSessionActivity extends AppCompatActivity implements ServiceConnection, ISessionHolder {

    private ISessionManager mSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent serviceIntent = new Intent(this, SessionManager.class);

        bindService(serviceIntent, this, BIND_ABOVE_CLIENT);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        unbindService(this);

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast holds only when the service returns its own ServiceBinder, as an in-process
        // binding does.
        mSession = ((SessionManager.ServiceBinder) iBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mSession = null;
    }

    @Override
    public ISessionManager getSession() {
        return mSession;
    }
}
