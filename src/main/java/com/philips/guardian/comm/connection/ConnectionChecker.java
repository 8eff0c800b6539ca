/*
 * Watches one server's connection and drives reconnection when it appears lost. A dedicated
 * handler thread pings once per ping interval, while a message listener stamps the time of every
 * incoming message. Two silent intervals, or a local broadcast reporting a network I/O error for
 * this server's id, start a single AsyncReconnectTask. The task's result comes back through a
 * login listener, which clears the task and broadcasts the reconnect state plus a lost or regained
 * notice. The instance is its own Context for LocalBroadcastManager, and destroy stops the thread,
 * detaches both listeners and cancels any running task.
 */
package com.philips.guardian.comm.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.PingMessage;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.ui.login.AsyncLoginTask;
import com.philips.guardian.ui.login.LoginResult;

import org.joda.time.DateTime;

/**
 * Checks whether a server connection is still alive or not.
 */
public class ConnectionChecker extends ContextWrapper {

    private static final String TAG = "ConnectionChecker";
    /**
     * Multiplier on the ping interval: silence lasting this many intervals triggers a reconnect.
     */
    private static final int NUMBER_OF_RETRIES = 2;
    private final IServer mServer;
    private final ISessionManager mSession;
    private final BroadcastReceiver mBroadcastReceiver;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private DateTime mLastReceived;
    /**
     * Holds at most one reconnect task at a time; it is assigned and cleared under RECONNECT_LOCK.
     */
    private AsyncReconnectTask mReconnectTask;
    /**
     * Static, so this one lock is shared by every checker instance, not just by this one.
     */
    private static final Object RECONNECT_LOCK = new Object();
    /**
     * Cleared only when a matching network I/O error broadcast arrives, and set again only when a
     * reconnect succeeds; missed pings alone leave it unchanged.
     */
    private boolean isConnectionStable = true;  //true by default

    public ConnectionChecker(Context context, ISessionManager session, IServer server) {
        super(context);
        mSession = session;
        mServer = server;

        mHandlerThread = new HandlerThread("conChk-" + mServer.getId()); //conChk stands for connectionChecker
        mHandlerThread.start();
        if (mHandlerThread.getLooper() != null) //should not be null
            mHandler = new Handler(mHandlerThread.getLooper());
        else
            mHandler = null;

        mLastReceived = DateTime.now();

        mServer.addMessageReceivedListener(mMessageListener);
        // Self-rescheduling ping loop: the interval is read again on each run, so a changed
        // interval takes effect after the current wait. When the looper is null no loop is
        // started.
        if (mHandler != null) mHandler.post(new Runnable() {
            @Override
            public void run() {
                ping(mServer);
                mHandler.postDelayed(this, mServer.getTimeoutSettings().getPingIntervalInMs());
            }
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only errors tagged with this server's id are handled, so checkers for other
                // servers ignore the broadcast.
                if (intent.hasExtra("com.philips.guardian.extra.NETWORK_IO_ERROR") &&
                    intent.getStringExtra("com.philips.guardian.extra.NETWORK_IO_ERROR").equals(mServer.getId())) {
                    Log.i(TAG, "handling connection unstable intent");
                    startReconnectTask();
                    isConnectionStable = false;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
            new IntentFilter("com.philips.guardian.action.NETWORK_IO_ERROR"));
    }

    public boolean getConnectionStable() {
        return isConnectionStable;
    }

    /**
     * Undoes the constructor's setup. When a reconnect is pending it is cancelled, and this method
     * itself broadcasts only that reconnecting has ended.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
        mServer.removeMessageReceivedListener(mMessageListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        synchronized (RECONNECT_LOCK) {
            if (mReconnectTask != null) {
                mReconnectTask.cancel(true);
                mReconnectTask = null;
                notifyOfChangedReconnectState(false);
            }
        }
    }

    /**
     * Does nothing while a reconnect runs or when a message arrived within the last interval. With
     * a 10000 ms interval, a last message 15 s ago sends a ping only, while one 25 s ago sends a
     * ping and also starts a reconnect, because two intervals have passed.
     */
    private void ping(IServer server) {
        if ((mReconnectTask == null) &&
            mLastReceived.plusMillis(server.getTimeoutSettings().getPingIntervalInMs()).isBeforeNow()) {
            server.sendMessage(MessageFactory.createPingMessage());

            if (mLastReceived.plusMillis(NUMBER_OF_RETRIES * server.getTimeoutSettings().getPingIntervalInMs())
                .isBeforeNow()) {
                startReconnectTask();
            }
        }
    }

    private MessageReceivedListener mMessageListener = new MessageReceivedListener() {
        @Override
        public void onMessageReceived(MessageBase message) {
            // Every message, not only pings, counts as proof that the connection is alive.
            mLastReceived = DateTime.now();

            if (message instanceof PingMessage) {
                // pings also carry the current units of the server
                mServer.setUnits(((PingMessage) message).getUnits());
            }
        }
    };

    /**
     * The null check under the lock stops a second caller, such as the ping loop racing the
     * broadcast receiver, from starting a second task. Listeners hear that reconnecting has begun
     * before the task is created.
     */
    synchronized private void startReconnectTask() {
        synchronized (RECONNECT_LOCK) {
            if (mReconnectTask == null) {
                Log.i(TAG, "starting reconnect task");
                notifyOfChangedReconnectState(true);
                mReconnectTask = new AsyncReconnectTask(mLoginListener, mSession);
                // SERIAL_EXECUTOR runs this task in turn with other serial AsyncTasks rather than
                // in parallel.
                mReconnectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    private AsyncLoginTask.LoginTaskListener mLoginListener = new AsyncLoginTask.LoginTaskListener() {

        @Override
        public void onLoginTaskCompleted(LoginResult loginResult) {
            synchronized (RECONNECT_LOCK) {
                // Cleared before the notices are sent, so the ping loop can start a fresh task as
                // soon as this one has finished.
                mReconnectTask = null;
            }

            // Every outcome except SUCCESS, including CANCELED, counts as a breakdown; both
            // branches first end the reconnecting state.
            switch (loginResult) {
                case DENIED:
                case BLOCKED:
                case TIMEOUT:
                case NO_ANSWER:
                case ERROR:
                case CANCELED:
                    notifyOfChangedReconnectState(false);
                    notifyConnectionBreakDown();
                    break;
                case SUCCESS:
                    notifyOfChangedReconnectState(false);
                    notifyConnectionOkay();
                    break;
            }
        }

        @Override
        public void onPatientMessagesLoadingCompleted() {
            // irrelevant for reconnecting.
        }

        @Override
        public void onInboxMessagesLoadingCompleted() {
            // irrelevant for reconnecting.
        }
    };

    private void notifyOfChangedReconnectState(boolean isReconnecting) {
        Log.i(TAG, "sending reconnect state broadcast");
        // Receivers read the boolean extra: true when a reconnect task starts, false when it ends
        // or is cancelled by destroy.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.philips.guardian.action.RECONNECT").
            putExtra("com.philips.guardian.extra.RECONNECT", isReconnecting));
    }

    private void notifyConnectionBreakDown() {
        Log.i(TAG, "sending connection lost broadcast for server " + mServer.getId());
        Intent intent = new Intent("com.philips.guardian.action.CONNECTION_LOST");
        intent.putExtra("com.philips.guardian.extra.CONNECTION_LOST_ID", mServer.getId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyConnectionOkay() {
        Log.i(TAG, "sending connection regained for server " + mServer.getId());
        Intent intent = new Intent("com.philips.guardian.action.CONNECTION_OKAY");
        intent.putExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID", mServer.getId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        isConnectionStable = true;
    }
}
