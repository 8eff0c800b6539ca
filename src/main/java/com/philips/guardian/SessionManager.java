/*
 * Runs an Android foreground service that holds one server session for bound clients, which reach
 * the instance through ServiceBinder. login attaches a MessageHandler to the server and hands it
 * the caches built in onCreate. logout and onDestroy clear those caches before detaching from the
 * server. The selected patient and scope are guarded by the object monitor and
 * selectedPatientLock; every selection change is written to default SharedPreferences and
 * announced by a local broadcast. Outgoing requests pass through sendMessage, which drops them
 * while no server is attached. Connection broadcasts switch the foreground notification only when
 * they carry the current server's id.
 */
package com.philips.guardian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.cache.EWSMessageCache;
import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.cache.EwsProcedureMessageCache;
import com.philips.guardian.cache.ICache;
import com.philips.guardian.cache.MessageCache;
import com.philips.guardian.cache.PatientCache;
import com.philips.guardian.cache.TrendCache;
import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.connection.ConnectionChecker;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.GraphicalTrendMessage;
import com.philips.guardian.comm.messages.GraphicalTrendZoomShortcutMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.messages.entities.ZoomShortcut;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.definitions.MobileCapability;
import com.philips.guardian.equipment.BioSensorCalibrationData;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.BitmapHelper;
import com.philips.guardian.helper.DeviceIdentityHelper;
import com.philips.guardian.helper.ImageSizeUtils;
import com.philips.guardian.helper.Utils;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.ui.settings.PreferencesParser;
import com.philips.guardian.ui.trend.TrendParameterSet;
import com.philips.guardian.unitresolver.UnitResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class SessionManager extends Service implements ISessionManager, Serializable
{
	private static final String TAG = "SessionManager";

	private transient IServer mServer;
	private transient List<MobileCapability> mCapabilities;
	private transient Caregiver mCaregiver;
	private transient MessageHandler mMessageHandler;
	private transient INotificationHandler mNotificationHandler;
	private transient UnitResolver mUnitResolver;
	private transient TextToSpeech mTextToSpeech;

	private transient BioSensorCalibrationData mBioSensorCalibrationData;

	/**
	 * Trend images are cached under the string form of their TrendParameterSet, so two parameter
	 * sets with equal toString output share one entry.
	 */
	private transient ICache<GraphicalTrendMessage> mTrendCache;
	private ICache<AlarmNotification> mMessageCache;
	private ICache<GenericPatient> mPatientCache;
	private ICache<VitalSignsMessage> mVitalSignsMessageCache;
	private ICache<Equipment> mEquipmentCache;
	private transient ICache<EwsProcedureMessage> mEwsProcedureCache;

	private GenericPatient mSelectedPatient = null;
	private PatientScope mSelectedPatientScope = PatientScope.notSet;

	private transient List<ZoomShortcut> mGraphicalTrendZoomShortcuts = null;
	private int mGraphicalTrendDefaultZoomShortcutIndex;
	private final transient Object graphicalTrendZoomShortcutsLock = new Object();

	private final transient Object selectedPatientLock = new Object();

	private transient BroadcastReceiver mBroadcastReceiver;

	private transient ConnectionChecker connectionChecker = null;

 	/**
 	 * Keyed by TrendParameterSet.hashCode, with the time each preload request was sent as the
 	 * value.
 	 */
 	private transient HashMap<Integer, DateTime> pendingTrends = new HashMap<Integer, DateTime>();
 	/**
 	 * preLoadImages compares mMiddleTrendLoadingTime against this limit and skips preloading when
 	 * it is larger; 1000 against 5000 lets preloading run.
 	 */
 	private final int mTrendPreloadTimeoutInMs = 5000;
 	private long mMiddleTrendLoadingTime = 1000;

	public SessionManager()
	{
		super();

		mServer = null;
		mBioSensorCalibrationData = null;
		mSelectedPatient = null;
		mUnitResolver = null;
		mTextToSpeech = null;
		// Any value below 1 marks the size as not yet computed, so getMaxImageSize fills it in on
		// first use.
		maxImageSize = -1;
	}

	/**
	 * Every client bound through onBind receives this same binder instance.
	 */
	private final transient IBinder mBinder = new ServiceBinder();

	@Override
	public void onCreate()
	{
		Log.v(TAG, "onCreate()");

		mMessageCache = new MessageCache();
		mPatientCache = new PatientCache();
		mVitalSignsMessageCache = new EWSMessageCache();
		mEquipmentCache = new EquipmentCache();
		mEwsProcedureCache = new EwsProcedureMessageCache();
		// getMaxImageSize runs here for the first time, so the size passed to the trend cache is
		// also the one later used to decode bitmaps.
		mTrendCache = new TrendCache(this, "trendImageStringCache", 31457280, getMaxImageSize());

		mSelectedPatient = null;
		mSelectedPatientScope = PatientScope.notSet;

		mGraphicalTrendZoomShortcuts = new ArrayList<ZoomShortcut>();
		mGraphicalTrendDefaultZoomShortcutIndex = 0;

		mNotificationHandler = new NotificationHandler(this, mTextToSpeech);

		// The client id is set here, before any request is built through MessageFactory.
		MessageFactory.clientId = new DeviceIdentityHelper(getApplicationContext()).GetApplicationDeviceIdentity();

		mUnitResolver = new UnitResolver(this);

		registerBroadcastReceiver();

		// Starting in the foreground with the login notification for a null caregiver shows the
		// logged-out state until login replaces it.
		startForeground(mNotificationHandler.getNotificationId(), mNotificationHandler.getLoginNotification(null));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.v(TAG, "onStartCommand()");

		// START_STICKY asks the system to recreate the service after it is killed, without
		// redelivering the last intent.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		Log.v(TAG, "onBind()");

		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy()");

		// The receiver is removed first, so connection broadcasts cannot update notifications
		// while the session is being torn down.
		unregisterBroadcastReceiver();

		// resetCaches runs while mServer is still attached, so its data-entry close messages can
		// still reach the server; clearServer afterwards would make them be dropped.
		resetCaches();
		clearServer();

		mUnitResolver.destroy();
	}

	@Override
	public Caregiver getCaregiver()
	{
		return mCaregiver;
	}

	@Override
	public void updateCaregiver(final Caregiver caregiver)
	{
		// Only the care group color and full name are copied into the existing caregiver, so this
		// must run after login has set mCaregiver.
		mCaregiver.setCaregroupColor(caregiver.getCaregroupColor());
		mCaregiver.setFullName(caregiver.getFullName());
	}

	@Override
	public synchronized void login(IServer server, Caregiver caregiver, List<MobileCapability> capabilities)
	{
		// If attached to a server, detach from it first.

		if(mServer != null)
		{
			clearServer();
		}

		// Attach a new message handler to the server.

		mServer = server;

		// The handler gets the same cache instances this service exposes through its getters, so
		// messages it processes are visible to callers without copying.
		mMessageHandler = new MessageHandler(this, mServer, mPatientCache, mEquipmentCache, mMessageCache, mTrendCache,
													mVitalSignsMessageCache, mEwsProcedureCache, mNotificationHandler, this);

		mServer.addMessageReceivedListener(mMessageHandler);

		mCaregiver = caregiver;
		mCapabilities = capabilities;

		// This must follow the assignment of mServer, because startConnectionChecking reads the
		// new server's timeout settings.
		startConnectionChecking();

		// Create Logged in  Notification

		mNotificationHandler.showLoginNotification(mCaregiver);

		Log.d(TAG, "got existing server session: " + server.toString());
	}

	@Override
	public synchronized void logout()
	{
		// Same order as onDestroy: caches first, so close messages for open EWS procedures go out
		// before the server is detached.
		resetCaches();
		clearServer();

		mNotificationHandler.showLoginNotification(null);

		mCaregiver = null;

		UnitResolver.setLoggedInServer("");
	}

	@Override
	public void removeAllPendingNotifications()
	{
		mNotificationHandler.cancelAllNotifications();
	}

	private void clearServer()
	{
		if(mServer != null)
		{
			mServer.removeMessageReceivedListener(mMessageHandler);
			// Calibration data belongs to the detached server and is requested again from the next
			// one.
			mBioSensorCalibrationData = null;

			// The field is cleared at once, so getConnectionStable and isConnectionChecking report
			// no checker immediately. destroy runs on a separate thread, so the caller, which may
			// hold this object's monitor, does not wait for it.
			final ConnectionChecker oldChecker = connectionChecker;
			connectionChecker = null;
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (oldChecker != null)
						{
							Log.i(TAG, "stopping connection check");
							oldChecker.destroy();
						}
					}
					catch (Exception e)
					{
						// A failure while stopping the old checker is only logged; the detach
						// itself has already happened.
						Log.w(TAG, "exception while cleaning up old server connection: " + e.toString());
					}
				}
			}).start();

			mServer = null;
		}
	}

	@Override
	public void resetCaches()
	{
		mMessageCache.clear();
		mPatientCache.clear();
		mVitalSignsMessageCache.clear();
		mEquipmentCache.clear();

		// Each open EWS procedure gets a close message for its area before the cache is emptied;
		// with no server attached these messages are dropped silently.
		for(EwsProcedureMessage message : mEwsProcedureCache.getAll())
		{
			sendMessage(MessageFactory.createDataEntryCloseMessage(message.getAreaId()));
		}

		mEwsProcedureCache.clear();

		mTrendCache.clear();

		// Only the in-memory selection is reset. The stored preference stays, so
		// restoreLastSelectedPatient can return to it later.
		mSelectedPatient = null;
		mSelectedPatientScope = PatientScope.notSet;

		mGraphicalTrendZoomShortcuts.clear();
		mGraphicalTrendDefaultZoomShortcutIndex = 0;
	}

	@Override
	public void updateSelectedPatient()
	{
		// Swaps the selected object for the cached instance with the same patient id. If that id
		// is no longer cached, the old object is kept.
		if(mSelectedPatient == null)
		{
			return;
		}

		// Update selected patient if element is in the cache.

		GenericPatient fromCache = mPatientCache.get(mSelectedPatient.getPatientId());

		if(fromCache != null)
		{
			mSelectedPatient = fromCache;
		}
	}

	private void sendMessage(MessageBase message)
	{
		// With no server attached the message is discarded without any error, so callers cannot
		// tell whether it was sent.
		if (mServer != null)
		{
			mServer.sendMessage(message);
		}
	}

	@Override
	public boolean getConnectionStable()
	{
		// With no checker, for example when the server's ping interval is 0, the connection is
		// reported as unstable.
		if (connectionChecker != null)
		{
			return connectionChecker.getConnectionStable();
		}

		return false;
	}

	private void startConnectionChecking()
	{
		// Any previous checker is stopped first, so at most one checker exists at a time.
		stopConnectionChecking();

		// A ping interval of 0 disables checking entirely, and connectionChecker stays null.
		if (mServer.getTimeoutSettings().getPingIntervalInMs() != 0)
		{
			Log.i(TAG, "starting connection check");
			connectionChecker = new ConnectionChecker(this, this, mServer);
		}
	}

	private void stopConnectionChecking()
	{
		if (isConnectionChecking())
		{
			Log.i(TAG, "stopping connection check");
			connectionChecker.destroy();
			connectionChecker = null;
		}
	}

	boolean isConnectionChecking()
	{
		return connectionChecker != null;
	}

	private void registerBroadcastReceiver()
	{
		mBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Each case acts only when the extra matches the current server's id, so
				// broadcasts about an earlier server are ignored.
				switch (intent.getAction())
				{
					case "com.philips.guardian.action.CONNECTION_LOST":

						if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_LOST_ID") &&
								intent.getStringExtra("com.philips.guardian.extra.CONNECTION_LOST_ID").equals(getServerId()))
						{
							mNotificationHandler.showConnectionLostNotification();
						}

						break;

					case "com.philips.guardian.action.NETWORK_IO_ERROR":

						if (intent.hasExtra("com.philips.guardian.extra.NETWORK_IO_ERROR") &&
								intent.getStringExtra("com.philips.guardian.extra.NETWORK_IO_ERROR").equals(getServerId()))
						{
							mNotificationHandler.showConnectionUnstableNotification();
						}

						break;

					case "com.philips.guardian.action.CONNECTION_OKAY":

						if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID") &&
								intent.getStringExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID").equals(getServerId()))
						{
							mNotificationHandler.showLoginNotification(getCaregiver());
						}

						break;

					default:
						Log.e(TAG, "received unknown broadcast [" + intent.getAction() + "]");
				}
			}
		};

		// The filter lists exactly the three handled actions, so the default branch only logs.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.philips.guardian.action.CONNECTION_LOST");
		filter.addAction("com.philips.guardian.action.NETWORK_IO_ERROR");
		filter.addAction("com.philips.guardian.action.CONNECTION_OKAY");

		// LocalBroadcastManager delivers only within this process, so these broadcasts never leave
		// the app.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterBroadcastReceiver()
	{
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public IServer getServer()
	{
		return mServer;
	}

	@Override
	public String getServerId()
	{
		return mServer == null ? "" : mServer.getId();
	}

	@Override
	public ICache<AlarmNotification> getMessageCache()
	{
		return mMessageCache;
	}

	@Override
	public ICache<GenericPatient> getPatientCache()
	{
		return mPatientCache;
	}

	@Override
	public ICache<VitalSignsMessage> getVitalSignsCache()
	{
		return mVitalSignsMessageCache;
	}

	@Override
	public ICache<Equipment> getEquipmentCache(){ return mEquipmentCache; }

	@Override
	public ICache<EwsProcedureMessage> getEwsProcedureCache()
	{
		return mEwsProcedureCache;
	}

	/**
	 * Returns a trend Bitmap
	 * @param parameters UI parameters for the trend view
	 * @param reusableBitmap Trend destination bitmap (optional to avoid GC calls)
	 * @param loadInterval If the interval to the next trend image is specified, images of adjacent time intervals will be preloaded.
	 * @return A Trend Bitmap or null.
	 */

	@Override
	public synchronized Bitmap getTrendImageOrRequest(TrendParameterSet parameters, Bitmap reusableBitmap, int loadInterval, boolean doForceReload)
	{
		// The message is looked up under parameters.toString(), the same key used by
		// preLoadImages.
		GraphicalTrendMessage message = mTrendCache.get(parameters.toString());
		Bitmap image = null;

		if (message != null)
		{
			// An empty image string is drawn as a placeholder bitmap with the requested width and
			// a no-charts text, rather than being decoded.
			if (message.getImage().equals(""))
			{
				image = BitmapHelper.setTextForEmptyBitmap(parameters.getImageWidth(), getString(R.string.no_charts_configured), (int) getResources().getDimension(R.dimen.text_big));
			}
			else
			{
				image = BitmapHelper.loadBitmap(message.getImage(), reusableBitmap, getMaxImageSize());
			}
		}

		// Request if the image is not in the cache, a reload is forced or preloading is requested.

		if (image == null || doForceReload || loadInterval != 0)
		{
			MessageBase requestMessage = MessageFactory.createGraphicalTrendPriorityMessageForSelectedPatient(parameters);
			sendMessage(requestMessage);
		}

		// Preload, if the loading time is lower that 5 seconds.

		if(loadInterval != 0)
		{
			preLoadImages(parameters, loadInterval);
		}

		return image;
	}

	private void preLoadImages(TrendParameterSet parameters, int loadInterval)
	{
 		// While the loading time exceeds the timeout, only the visible image is requested.
 		if (mMiddleTrendLoadingTime > mTrendPreloadTimeoutInMs)
		{
			return;
		}

		// Load above and below parameters if possible/necessary.

		MessageBase requestMessage;
		TrendParameterSet tempParameters;

		// i takes the values 1 and 2, so up to four neighbours are requested. For loadInterval 60
		// the shifts are -60, +60, -120 and +120 in the units shiftTime uses. Shifts already
		// cached are skipped.
		for (int i = 1; i < 3; i++)
		{
			tempParameters = TrendParameterSet.shiftTime(parameters, -i*loadInterval);
			if (!mTrendCache.contains(tempParameters.toString()))
			{
				requestMessage = MessageFactory.createGraphicalTrendMessageForSelectedPatient(tempParameters);
				sendMessage(requestMessage);

				pendingTrends.put(tempParameters.hashCode(), DateTime.now());
			}

			tempParameters = TrendParameterSet.shiftTime(parameters, i*loadInterval);
			if (!mTrendCache.contains(tempParameters.toString()))
			{
				requestMessage = MessageFactory.createGraphicalTrendMessageForSelectedPatient(tempParameters);
				sendMessage(requestMessage);

				pendingTrends.put(tempParameters.hashCode(), DateTime.now());
			}
		}
	}

	@Override
	public List<ZoomShortcut> getGraphicalTrendZoomShortcuts()
	{
		// A copy is returned, so callers cannot change the stored shortcut list.
		return new ArrayList<ZoomShortcut>(mGraphicalTrendZoomShortcuts);
	}

	@Override
	public int getGraphicalTrendDefaultZoomShortcutIndex()
	{
		return mGraphicalTrendDefaultZoomShortcutIndex;
	}

	@Override
	public boolean updateGraphicalTrendZoomShortcuts(GraphicalTrendZoomShortcutMessage message)
	{
		boolean hasChanged;

		synchronized (graphicalTrendZoomShortcutsLock)
		{
			// Any positive result from checkEquality counts as a change. The list is replaced only
			// then, and the boolean returned tells the caller whether it was replaced.
			hasChanged = Utils.checkEquality(mGraphicalTrendZoomShortcuts, message.getZoomShortcuts()) > 0;

			if (hasChanged)
			{
				mGraphicalTrendZoomShortcuts.clear();
				mGraphicalTrendZoomShortcuts.addAll(message.getZoomShortcuts());
			}

			// The default index is updated even when the shortcut list is unchanged.
			mGraphicalTrendDefaultZoomShortcutIndex = message.getDefaultZoomShortcutIndex();
		}

		return hasChanged;
	}

	@Override
	public List<IServer> getAllAvailableServers()
	{
		return mUnitResolver.getAllServers();
	}

	@Override
	public IServer getServer(String serverId)
	{
		return mUnitResolver.getServer(serverId);
	}

	@Override
	public void restoreLastSelectedPatient()
	{
		// Try to keep the same patient that was previously selected.
		// Get it from the SharedPreferences.

		String patientId = PreferencesParser.getLastSelectedPatient(PreferenceManager.getDefaultSharedPreferences(this));

		// The stored value is either a PatientScope name or a patient id. An empty value, or an id
		// that is not in the patient cache, falls back to all patients.
		if (!patientId.equals(""))
		{
			if (patientId.equals(PatientScope.myPatients.toString()))
			{
				setSelectedPatientToMyPatients();
			}
			else if (patientId.equals(PatientScope.allPatients.toString()))
			{
				setSelectedPatientToAllPatients();
			}
			else
			{
				// Restoring a single patient sends its change broadcast asynchronously.
				if (!setSelectedPatientById(patientId, false))
				{
					setSelectedPatientToAllPatients();
				}
			}
		}
		else
		{
			setSelectedPatientToAllPatients();
		}
	}

	@Override
	public synchronized GenericPatient getSelectedPatient()
	{
		return mSelectedPatient;
	}

	@Override
	public PatientScope getSelectedPatientScope()
	{
		return mSelectedPatientScope;
	}

	@Override
	public synchronized boolean setSelectedPatient(GenericPatient selectedPatient, boolean doSendSyncBroadcast)
	{
		// Rejected selections return false and leave the current selection and preferences
		// untouched.
		if (selectedPatient == null)
		{
			Log.e(TAG, "setSelectedPatient: Tried to set the selected patient to null. Did you want to use setSelectedPatientToMyPatients() or setSelectedPatientToAllPatients?");
			return false;
		}

		if (!mPatientCache.contains(selectedPatient.getPatientId()))
		{
			Log.e(TAG, "setSelectedPatient: Tried to set the selected patient to a patient currently not in the patients lists.");
			return false;
		}

		synchronized (selectedPatientLock)
		{
			// Changes are detected by patient id only. Selecting a newer object for the same
			// patient replaces the reference and sets the scope, but it writes no preference and
			// sends no broadcast.
			boolean hasChanged = (mSelectedPatient == null || !selectedPatient.getPatientId().equals(mSelectedPatient.getPatientId()));
			mSelectedPatient = selectedPatient;
			mSelectedPatientScope = PatientScope.singlePatient;

			if (hasChanged)
			{
				PreferencesParser.putLastSelectedPatient(PreferenceManager.getDefaultSharedPreferences(this), mSelectedPatient.getPatientId());
				notifySelectedPatientChanged(doSendSyncBroadcast);
			}
		}

		return true;
	}

	@Override
	public synchronized boolean setSelectedPatientById(String patientId, boolean doSendSyncBroadcast)
	{
		GenericPatient patient = mPatientCache.get(patientId);
		// A patient id missing from the cache returns false without calling setSelectedPatient.
		return patient != null && setSelectedPatient(patient, doSendSyncBroadcast);
	}

	@Override
	public synchronized void setSelectedPatientToMyPatients()
	{
		synchronized (selectedPatientLock)
		{
			mSelectedPatient = null;
			mSelectedPatientScope = PatientScope.myPatients;

			// Unlike setSelectedPatient, this writes the preference and broadcasts even when the
			// scope was already myPatients.
			PreferencesParser.putLastSelectedPatient(PreferenceManager.getDefaultSharedPreferences(this), mSelectedPatientScope.toString());
		}

		notifySelectedPatientChanged();
	}

	@Override
	public synchronized void setSelectedPatientToAllPatients()
	{
		synchronized (selectedPatientLock)
		{
			mSelectedPatient = null;
			mSelectedPatientScope = PatientScope.allPatients;

			PreferencesParser.putLastSelectedPatient(PreferenceManager.getDefaultSharedPreferences(this), mSelectedPatientScope.toString());
		}

		notifySelectedPatientChanged();
	}

	private void notifySelectedPatientChanged()
	{
		notifySelectedPatientChanged(false);
	}

	private void notifySelectedPatientChanged(boolean doSendSyncBroadcast)
	{
		Intent intent = new Intent("com.philips.guardian.action.PATIENT_CHANGED");

		Log.i(TAG, "sending selected patient changed broadcast " + ((doSendSyncBroadcast) ? "sync" : " async"));

		// The audit message is sent only for a single patient. It reads the caregiver's unit and
		// username, so a caregiver must be logged in.
		if (mSelectedPatient != null)
		{
			MessageBase logMessage = MessageFactory.createWorkbookOpenedAuditLogMessage(mCaregiver.getUnit().getUnitName(), mSelectedPatient.getPatientId(), mCaregiver.getUsername());
			sendMessage(logMessage);
		}

		// sendBroadcastSync runs the receivers on the calling thread before this method returns;
		// sendBroadcast queues them for later delivery.
		if (doSendSyncBroadcast)
		{
			LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
		}
		else
		{
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private int maxImageSize;

	@Override
	public int getMaxImageSize()
	{
		// The size is computed once. If maxBitmapSize returns a value below 1, it is computed
		// again on the next call.
		if (maxImageSize < 1)
		{
			maxImageSize = ImageSizeUtils.maxBitmapSize();
		}

		return maxImageSize;
	}

	@Override
	public List<MobileCapability> getCapabilities()
	{
		// Returns a copy; mCapabilities is set by login, so this is meant for use after login.
		return new ArrayList<MobileCapability>(mCapabilities);
	}

	@Override
	public BioSensorCalibrationData getBioSensorCalibrationData(String serverId)
	{
		// Stored data is returned if present. Otherwise a request is sent and null returned, and
		// the data appears only once updateBioSensorCalibrationData stores it. Each call made
		// before then sends another request.
		if (mBioSensorCalibrationData != null)
		{
			return mBioSensorCalibrationData;
		}

		MessageBase requestMessage = MessageFactory.createBioSensorCalibrationRequest(serverId);
		sendMessage(requestMessage);

		return null;
	}

	@Override
	public void updateBioSensorCalibrationData(BioSensorCalibrationData calibrationData)
	{
		mBioSensorCalibrationData = calibrationData;
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	public class ServiceBinder extends Binder
	{
		/**
		 * Gives in-process clients the service instance itself, so they call its methods directly.
		 */
		public SessionManager getService()
		{
			return SessionManager.this;
		}
	}
}
