/*
 * Pings one server and reports the units it returns. Each run connects if needed, retrying name
 * resolution when a connect fails and the address has no IP, then sends a ping carrying the stored
 * logged-in state and waits up to the server's timeout for the reply. The inner receiver,
 * registered on the server at construction, hands ping replies back to the waiting run through a
 * monitor and turns auto-login messages into local broadcasts. The static lock, also returned by
 * getLock, is held for the whole ping exchange, and mLastPing, set at the end of every run, drives
 * shouldPing.
 */
package com.philips.guardian.unitresolver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.philips.guardian.comm.messages.LoginMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.PingMessage;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class UnitResolverRunnable implements Runnable {

	private static final String TAG = "UnitResolverRunnable";

    /**
     * Static, so ping exchanges of all servers are serialized against each other and against any
     * code holding getLock.
     */
    private static final Object pingLoginLock = new Object();

	private final AnswerReceiver mMessageReceiver;
	private final IServer mServer;
	private final Context mContext;
	/**
	 * Marks "never pinged": it makes shouldPing true on the first check and lets run recognise the
	 * first failed connect.
	 */
	private DateTime minTime = new DateTime(Long.MIN_VALUE);
	private DateTime mLastPing = minTime;

	UnitResolverRunnable(IServer server, Context context) {
		mServer = server;
		mContext = context;

		mMessageReceiver = new AnswerReceiver();
		// Being registered from the start, the receiver also handles auto-login messages that
		// arrive between pings.
		mServer.addMessageReceivedListener(mMessageReceiver);
	}

	public String getId() { return mServer.getId(); }

	/**
	 * True once the interval has passed since the last run: with the last run at t and a 5000 ms
	 * interval, it turns true only when now is later than t + 5000 ms; with the minimum marker it
	 * is true at once.
	 */
	boolean shouldPing() {
		return mLastPing.plusMillis(mServer.getTimeoutSettings().getPingIntervalInMs()).isBefore(DateTime.now());
	}

	public IServer getServer() {
		return mServer;
	}

    public static Object getLock() {
        return pingLoginLock;
    }

	@Override
	public void run() {

		// connect to server if not connected
		if (!mServer.isConnected()) {
			try {
				mServer.connect();
				Log.d(TAG,"Connected to "+mServer.toString());
			} catch (IOException | GeneralSecurityException e) {

				//Try DNS again
				if(mServer.getServerAddress() != null && mServer.getServerAddress().getAddress() == null) {
					 // Resolves the host again only when an address object exists but holds no IP,
					 // so a later run can connect.
					 mServer.determineIpAddressByHostName();
				}

				Log.w(TAG, "Could not connect to " + mServer.toString() + "\n"+e.getMessage());

				// report to UI that units need to be deleted; there is no server connection
				if (mLastPing.isEqual(minTime) ||
						(mServer.getUnits() == null) || !mServer.getUnits().isEmpty()) {
					// The empty unit list is published on the first failed attempt, when units
					// were never set, or when units were non-empty, so repeated failures notify
					// once rather than every time.
					mServer.setUnits(new ArrayList<>());
					notifyUnitsResolved(mServer);
				}
			}
		}

		// send ping
		if (mServer.isConnected()) {
            // Held through send and wait, so at most one ping exchange across all runnables is in
            // progress at once.
            synchronized(pingLoginLock) {
                SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The logged-in state is read from preferences on every run, so a change is
                // carried by the next ping.
                PingMessage pingMsg = MessageFactory.createPingMessage(PreferencesParser.isLoggedInConnectionState(_sp));
                Log.v(TAG, "Send Ping Message with logged in state:" + pingMsg.getRequestedIsLoggedInState());
                PingMessage response = null;
                try {
                    response = sendAndWaitForAnswer(pingMsg);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; response stays null, so units are left as they
                    // were.
                    Thread.currentThread().interrupt();
                }

                // process received units
                if (response != null && response.getUnits() != null) {
                    // check if the units changed
                    if (mServer.getUnits() == null || !mServer.getUnits().equals(response.getUnits())) {
                        // report units resolved to listeners
                        mServer.setUnits(response.getUnits());
                        // The time offset is only refreshed together with a unit change, not on
                        // every reply.
                        mServer.setTimeOffset(response.getServerTimeInLocalTime());
                        notifyUnitsResolved(mServer);
                    }
                }
            }
		}
        // Set after success and failure alike, so a failing server also waits a full interval
        // before the next attempt.
        mLastPing = DateTime.now();
	}
    
    private void notifyUnitsResolved(IServer server) {
    	Log.i(TAG, "sending units resolved broadcast for [" + server.getId() + "]");
    	Intent intent = new Intent("com.philips.guardian.action.SERVER_UNITS_RESOLVED");
    	// Only the server id travels in the intent; the units stay on the server object.
    	intent.putExtra("com.philips.guardian.extra.SERVER_UNITS_RESOLVED", server.getId());
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

	private void notifyOfServerAutoLoginMessage(LoginMessage message) {
		Log.i(TAG, "sending server auto login broadcast");
		// Copies the server id plus the caregiver's unit id, institution, user name, password and
		// PIN from the message into the broadcast extras.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.philips.guardian.action.SERVER_AUTO_LOGIN")
				.putExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_SERVER", mServer.getId())
				.putExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_UNIT", message.getCaregiver().getUnit().getId())
				.putExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_INSTITUTION", message.getCaregiver().getUnit().getInstitutionName())
				.putExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_USER", message.getCaregiver().getUsername())
				.putExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_PASSWORD", message.getCaregiver().getLoginCredentials().getPassword())
				.putExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_PIN", message.getCaregiver().getLoginCredentials().getPin()));
	}


	/**
	 * Returns null when no ping reply arrives within the server's timeout, logging an error in
	 * that case.
	 */
	private PingMessage sendAndWaitForAnswer(PingMessage sendMessage) throws InterruptedException {
		int timeoutInMs = mServer.getTimeoutSettings().getTimeoutInMs();
		PingMessage receivedMessage = mMessageReceiver.sendAndWaitForPing(sendMessage, timeoutInMs);

		if (receivedMessage == null) {
			Log.e(TAG, "receivedMessage is null");
		}

		return receivedMessage;
	}

	private class AnswerReceiver implements MessageReceivedListener {

		private final Object lockObj = new Object();
		private PingMessage lastPingMessage = null;

		/**
		 * Clears the previous reply before sending so a stale one is never returned, and sends
		 * while holding the lock so a reply cannot be stored and notified before wait starts; wait
		 * releases the lock. Returns the reply or null once the timeout passes, and a timeout of 0
		 * waits until a reply comes.
		 */
		public PingMessage sendAndWaitForPing(PingMessage msg, int timeoutInMs) throws InterruptedException {
			synchronized (lockObj) {
				lastPingMessage = null;
				mServer.sendMessage(msg);
				lockObj.wait(timeoutInMs);
				return lastPingMessage;
			}
		}

		@Override
		public void onMessageReceived(MessageBase receivedMessage) {
			if (receivedMessage instanceof PingMessage) {
				synchronized (lockObj) {
					lastPingMessage = (PingMessage)receivedMessage;
					// Wakes the waiting sender; a reply arriving while nobody waits only
					// overwrites lastPingMessage, which the next send clears.
					lockObj.notify();
				}
			} else if (receivedMessage instanceof LoginMessage) {
				LoginMessage loginMessage = (LoginMessage)receivedMessage;
				// Only the "AutoLogin" operation is broadcast; other login messages are ignored
				// here.
				if (loginMessage.getOperation().equals("AutoLogin")) {
					notifyOfServerAutoLoginMessage(loginMessage);
				}
			}
		}
	}
}
