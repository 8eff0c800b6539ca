/*
 * Retries a server connection in a background loop with short randomized pauses, then repeats the
 * login through the parent task once the socket is back. The constructor takes the server,
 * credentials and unit from the session manager, passing null for both credentials and unit when
 * no caregiver is set. doInBackground stops with CANCELED when cancelled, with TIMEOUT once its
 * counted wait passes five minutes, and with ERROR on any unexpected exception.
 */
package com.philips.guardian.comm.connection;

import android.util.Log;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.ui.login.AsyncLoginTask;
import com.philips.guardian.ui.login.LoginResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * Asynchronous task to continuously reconnect to the server.
 */
class AsyncReconnectTask extends AsyncLoginTask {

    private static final String TAG = "AsyncReconnectTask";

    AsyncReconnectTask(LoginTaskListener listener, ISessionManager sessionManager) {
        super(listener, sessionManager.getServer(),
            sessionManager.getCaregiver() == null ? null : sessionManager.getCaregiver().getLoginCredentials(),
            sessionManager.getCaregiver() == null ? null : sessionManager.getCaregiver().getUnit(),
            sessionManager);
    }

    @Override
    protected LoginResult doInBackground(Boolean... loadMessages) {
        try {
            if (mServer == null) {
                return LoginResult.ERROR;
            }

            Log.d(TAG, "reconnecting " + mServer);
            // Each pause is a quarter of the ping interval plus up to 99 ms of jitter; with a
            // 10000 ms interval every pause lasts 2500 to 2599 ms.
            int minSleep = mServer.getTimeoutSettings().getPingIntervalInMs() / 4;
            int timeoutInMs = mServer.getTimeoutSettings().getTimeoutInMs();
            int totalSleepInMs = 0;
            boolean reconnected;

            do {
                if (isCancelled()) {
                    return LoginResult.CANCELED;
                }

                // The budget counts pauses plus failure penalties, not wall time, and ends after
                // 300000 counted ms; with 2550 ms pauses and no exceptions that is roughly 118
                // attempts.
                if (totalSleepInMs > 5 * 60000) {
                    return LoginResult.TIMEOUT;
                }

                int sleep = new Random().nextInt(100) + minSleep;
                Thread.sleep(sleep);
                totalSleepInMs += sleep;

                try {
                    mServer.reconnect();
                    reconnected = mServer.isConnected();
                } catch (SocketException e) {
                    Log.e(TAG, "error during reconnect", e);
                    reconnected = false;
                    // A socket error counts the pause a second time, so such failures use up the
                    // budget twice as fast.
                    totalSleepInMs += sleep;
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "error during reconnect", e);
                    reconnected = false;
                    // A timeout charges the configured connection timeout on top of the pause
                    // already counted.
                    totalSleepInMs += timeoutInMs;
                }
            } while (!reconnected);
            Log.d(TAG, "reconnected " + mServer);

            // Checked again so that a task cancelled during the final attempt does not go on to
            // log in.
            if (isCancelled()) {
                return LoginResult.CANCELED;
            }

            // The parent's login runs with true, and its result becomes this task's result.
            return super.doInBackground(true);
        } catch (Exception e) {
            Log.e(TAG, "error during reconnect", e);
            return LoginResult.ERROR;
        }
    }

    @Override
    protected void onPostExecute(LoginResult loginResult) {
        super.onPostExecute(loginResult);
    }
}
