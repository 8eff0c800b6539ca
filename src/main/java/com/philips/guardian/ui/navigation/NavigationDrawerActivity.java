/*
 * Runs the main screen after login. It shows a drawer with the caregiver header and the patient
 * overview, a toolbar titled by the selected patient scope, and a tab pager whose tabs depend on
 * whether one patient is selected. Setup waits for the session service: onServiceConnected builds
 * the views, creates the external event handler and replays the launch intent through the
 * patient-select, notification, NFC and search handlers, which onNewIntent repeats for later
 * intents. A broadcast receiver reacts to session events by rebuilding tabs, toggling the
 * connection warning bar, turning scan-service results into server searches, or logging out.
 * Barcode, NFC and search requests go through ExternalEventTask, which waits for the server reply
 * off the UI thread and hands it to handleSearchResult. Logouts started from the UI, from
 * broadcasts and from notifications all go through logoutAndResetCurrentSession, which starts the
 * login screen in a cleared task.
 */
package com.philips.guardian.ui.navigation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.philips.guardian.R;
import com.philips.guardian.SessionManager;
import com.philips.guardian.caregiver.Caregiver;
import com.philips.guardian.comm.messages.BarcodeSearchMessage;
import com.philips.guardian.comm.messages.BaseSearchMessage;
import com.philips.guardian.comm.messages.EquipmentSubscribeMessage;
import com.philips.guardian.comm.messages.EquipmentUnsubscribeMessage;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.PatientAdmitMessage;
import com.philips.guardian.comm.messages.PatientTransferMessage;
import com.philips.guardian.comm.resultcodes.SearchResultCode;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.AppCompatSessionActivity;
import com.philips.guardian.helper.DialogFactory;
import com.philips.guardian.helper.RootDetection;
import com.philips.guardian.helper.SingleAlertDialogHolder;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.IPatientDischargeListener;
import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.patient.VisicaState;
import com.philips.guardian.ui.CaptureActivityAnyOrientation;
import com.philips.guardian.ui.PatientDetailsView;
import com.philips.guardian.ui.about.AboutActivity;
import com.philips.guardian.ui.equipment.AssignedEquipmentFragment;
import com.philips.guardian.ui.ewsProcedure.EwsProcedureFragment;
import com.philips.guardian.ui.inbox.InboxFragment;
import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.patient.PatientAdmitActivity;
import com.philips.guardian.ui.patient.PatientInformationFragment;
import com.philips.guardian.ui.patient.PatientInformationHciHelper;
import com.philips.guardian.ui.patientOverview.PatientOverviewFragment;
import com.philips.guardian.ui.search.SearchActivity;
import com.philips.guardian.ui.settings.PreferencesParser;
import com.philips.guardian.ui.video.AudioVideoFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The four implemented interfaces let the drawer overview fragment, the assigned-equipment tab,
 * the tab fragments and the discharge dialog call back into this activity to change selection,
 * tabs, the spinner or discharge state.
 */
@SuppressLint("NonConstantResourceId")
public class NavigationDrawerActivity extends AppCompatSessionActivity implements
        PatientOverviewFragment.PatientOverviewSelectionListener,
        AssignedEquipmentFragment.VisicaRealtimeViewListener,
        IProgressBarHandler,
        IPatientDischargeListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the event handler
     * and the equipment subscription flag survive activity recreation; both sides must use the
     * same key.
     */
    private final static String STATE_mExtEvntHandler = "STATE_mExtEvntHandler";
    private static final String STATE_subscribedToEquipmentUpdatesForCurrentPatient = "STATE_subscribedToEquipmentUpdatesForCurrentPatient";

    /**
     * Request code for microphone permission; onRequestPermissionsResult reacts only to results
     * carrying this code and reuses it when it asks again.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static String TAG = "NavDrawAct";
    /**
     * Public request code for SearchActivity. onActivityResult passes RESULT_OK results with this
     * code to handleSearchIntent, and handleSearchResult reuses it when it opens the list of
     * several barcode hits, so a pick from that list comes back the same way.
     */
    public static final int SEARCH_REQUEST_CODE = 29543;
    /**
     * Request code for the About screen; onActivityResult reaches its default case for it, so the
     * result is ignored.
     */
    private static final int ACTIVITY_REQUEST_CODE = 29544;
    /**
     * Lock taken by initTabs and by the tab-rebuilding broadcast cases, so the adapter is never
     * read while it is only half set up.
     */
    private final Object mTabLock = new Object();
    /**
     * Held inside the background runnables of subscribe and unsubscribe, so only one of these
     * requests waits for a server answer at a time.
     */
    private final Object equipmentSubscriptionLock = new Object();
    /**
     * UI related variable declaration
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Built in initToolbarAndDrawer; besides the hamburger icon it starts and stops the patient
     * list updates as the drawer opens and closes. It stays null until the service connects, which
     * is why onDestroy checks it.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Action view of the patient_details menu item, set in onCreateOptionsMenu; setActionBarTitle
     * passes it the selected patient once it exists.
     */
    private PatientDetailsView mPatientDetailsView;
    /**
     * Warning bar inside the drawer layout. It stays null when the layout has no warningbar, and
     * the show and hide methods then do nothing.
     */
    private LinearLayout connectionStatusLayout = null;
    private TextView connectionStatusText = null;
    /**
     * Tabs management related declarations
     */
    private TabAdapter mTabAdapter;
    private TabLayout mTabLayout;
    /**
     * Pager holding the tab fragments; its current item decides whether equipment updates are
     * wanted.
     */
    private CustomViewPager mTabViewPager;
    /**
     * Notification held back after a NOTIFICATION_LOGIN_NEW_UNIT intent until
     * LOADING_PATIENT_MESSAGE_FINISHED arrives; handleNotificationFromOtherUnit consumes it and
     * clears it back to null.
     */
    private NotificationIntentExtra currentNotificationIntentExtra = null;
    /**
     * One receiver serves two registrations, with the local broadcast manager and with the
     * application context; it is created on the first service connection only.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Takes care of intents were the result code might be
     * interesting to display in a snack bar
     */
    private ExternalEventHandler mExtEvntHandler;

    private ScrollView mDrawerScrollView;
    /**
     * Fragment inside the drawer, looked up in onCreate. It may be null, so the drawer toggle
     * checks it before starting or stopping list updates.
     */
    private PatientOverviewFragment mPatientOverviewFragment = null;

    /**
     * Patient id to select as soon as it shows up in the patient list. openPatientWhenAvailable
     * sets it when selection fails, and the PATIENT_LIST_CHANGED case retries it and clears it on
     * success; only the latest id is kept.
     */
    private String newPatientIdToBeSelected = null;
    /**
     * Records whether the page-change listener has sent a subscribe, so page changes send
     * subscribe or unsubscribe only on a transition. It is saved in the instance state. The
     * patient-change and connection-okay paths send requests without updating it.
     */
    private boolean subscribedToEquipmentUpdatesForCurrentPatient = false;

    /**
     * True between service connection and disconnection; onActivityResult re-posts itself every
     * second until it is true, because its handlers need the session, the tabs and the event
     * handler built on connect.
     */
    private boolean serviceConnected = false;
    private SharedPreferences mPreferenceManager;
    private ProgressBar progressbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On a rooted device only super.onCreate runs before returning: the session service is not
        // started, no layout is set, and a non-cancelable dialog is shown whose only button closes
        // every activity of the task.
        if (RootDetection.isRooted()) {
            Log.w(TAG, "Root access detected");

            super.onCreate(savedInstanceState);

            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.root_detected)
                    .setMessage(R.string.root_detected_description)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.okay), (dialog, which) -> finishAffinity())
                    .show();
            return;
        }

        // A started service keeps running until it is stopped, so the session service does not
        // depend on this activity staying alive.
        startService(new Intent(getApplicationContext(), SessionManager.class));
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation_drawer);

        // Looked up right after setContentView, since it belongs to the inflated layout; the cast
        // fails if drawer_list holds a fragment of another type.
        mPatientOverviewFragment = (PatientOverviewFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawer_list);
        progressbar = findViewById(R.id.app_progressbar);
        mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
        // On recreation the handler is restored only if the bundle holds an ExternalEventHandler.
        // onServiceConnected replaces it with a new one whenever a caregiver is logged in, so the
        // restored one mainly matters until that happens.
        if (savedInstanceState != null) {
            Serializable eventHandlerObject = savedInstanceState.getSerializable(STATE_mExtEvntHandler);
            if (eventHandlerObject instanceof ExternalEventHandler)
                mExtEvntHandler = (ExternalEventHandler) eventHandlerObject;

            subscribedToEquipmentUpdatesForCurrentPatient = savedInstanceState.getBoolean(STATE_subscribedToEquipmentUpdatesForCurrentPatient);
        }
    }

    /**
     * Returns false before the service connects, because mDrawerLayout is looked up only then.
     */
    public boolean isDrawerVisible() {
        if (mDrawerLayout == null)
            return false;
        return mDrawerLayout.isDrawerVisible(Gravity.LEFT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable, so ExternalEventHandler and what it holds must stay
        // serializable for this to work.
        outState.putSerializable(STATE_mExtEvntHandler, mExtEvntHandler);
        outState.putBoolean(STATE_subscribedToEquipmentUpdatesForCurrentPatient, subscribedToEquipmentUpdatesForCurrentPatient);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        super.onServiceDisconnected(className);
        // Cleared so that onActivityResult holds back results until the service connects again.
        serviceConnected = false;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.v(TAG, "onServiceConnected()");

        super.onServiceConnected(className, service);
        // Registered once per activity instance, even when the service reconnects; onDestroy
        // removes both registrations.
        if (mBroadcastReceiver == null)
            registerBroadcastReceiver();

        // Without a caregiver no user is logged in: the current intent is marked as coming from
        // this activity and forwarded to the login screen through the logout path, and none of the
        // UI below is built.
        if (getSession().getCaregiver() == null) {
            getIntent().putExtra("com.philips.guardian.ui.login.LoginActivity.BUNDLE_KEY_PASSED_FROM_NAVIGATION_DRAWER_ACTIVITY", true);
            logoutAndResetCurrentSession(getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
        } else {
            // The order below matters. The views must be found before initToolbarAndDrawer and
            // initTabs use them, and mExtEvntHandler must exist before the intent handlers, which
            // call into it.
            mDrawerLayout = findViewById(R.id.drawer_layout);
            mDrawerScrollView = findViewById(R.id.drawer_sliding);

            FloatingActionButton admitPatient = findViewById(R.id.patient_admit_fab);
            admitPatient.setOnClickListener(view -> callAdmitPatientActivity());

            connectionStatusLayout = mDrawerLayout.findViewById(R.id.warningbar);
            if (connectionStatusLayout != null)
                connectionStatusText = connectionStatusLayout.findViewById(R.id.warningbar_text);
            initToolbarAndDrawer(mDrawerLayout);
            initTabs(mDrawerLayout);
            // The bar starts hidden; the check after this branch shows it again if the session
            // already reports an unstable connection.
            hideConnectionLost();
            mDrawerToggle.syncState();
            mExtEvntHandler = new ExternalEventHandler(getSession());
            // The launch intent is replayed through all four handlers, and each acts only on its
            // own action or extras. The notification and search handlers remove the extras they
            // consumed, and the patient-select extra is removed once the patient could be opened,
            // so a later replay does not act twice.
            handlePatientSelectIntent(getIntent());
            handleNotificationIntent(getIntent());
            handleRfidIntent(getIntent());
            handleSearchIntent(getIntent());
        }

        // Runs on both branches; it shows the warning only if the bar view was found earlier.
        if (getSession() != null && !getSession().getConnectionStable())
            showConnectionUnstable();

        // Set last, so a deferred onActivityResult runs only after the setup above has finished.
        serviceConnected = true;
    }

    private void callAdmitPatientActivity() {
        // Admitting needs the AdmitNewPatient permission; without it a snackbar explains why and
        // nothing else happens. With it, the result comes back to onActivityResult under
        // ADMIT_REQUEST_CODE.
        if (!getSession().getCaregiver().hasPermission(Permission.AdmitNewPatient)) {

            PatientInformationHciHelper.showPermissionsSnackbar(findViewById(R.id.drawer_layout), R.string.patient_admit_permissions);
            return;

        }
        mDrawerLayout.closeDrawers();
        startActivityForResult(new Intent(this, PatientAdmitActivity.class), PatientAdmitActivity.ADMIT_REQUEST_CODE);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");

        super.onStop();

        // Dismisses whatever dialog the shared holder tracks, so a dialog does not stay attached
        // to an activity that is no longer visible.
        SingleAlertDialogHolder.getInstance().dismissCurrentDialog();
    }

    @Override
    protected void onDestroy() {

        // The receiver has two registrations, so it is removed from both. Everything sits in one
        // try block: an exception, for example from unregistering a receiver that was never
        // registered, is only logged, and the steps after it are skipped.
        try {
            Log.v(TAG, "onDestroy()");

            super.onDestroy();

            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
            getApplicationContext().unregisterReceiver(mBroadcastReceiver);
            if (mDrawerLayout != null && mDrawerToggle != null)
                mDrawerLayout.removeDrawerListener(mDrawerToggle);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.v(TAG, "onNewIntent()");

        super.onNewIntent(intent);

        // Replaces the stored intent, so later getIntent() calls, such as the bed-exit check in
        // handleNotificationFromOtherUnit, see this intent's extras.
        setIntent(intent);
        handlePatientSelectIntent(intent);
        handleNotificationIntent(intent);
        handleRfidIntent(intent);
        handleSearchIntent(intent);
    }

    private void registerBroadcastReceiver() {
        // Dispatches on the action string; an intent without an action is ignored.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null)
                    return;

                switch (intent.getAction()) {
                    // Client overload and server logout both end the session and pass the action
                    // as the cause to the login screen.
                    case "com.philips.guardian.extra.CLIENT_OVERLOAD":
                    case "com.philips.guardian.action.SERVER_LOGOUT":
                        logoutWithCause(intent.getAction());
                        break;
                    // Tabs are rebuilt when the mode flips. The adapter's single-patient flag
                    // equal to "no patient selected" means the flag is out of date. Example: the
                    // adapter is in single mode (true) and the patient is now null (true), so the
                    // tabs switch back to list mode and the Inbox tab opens.
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        setActionBarTitle();

                        synchronized (mTabLock) {
                            if (mTabAdapter == null)
                                return;

                            // With no patient selected, the spinner that an ADT or search request
                            // may have shown is hidden on the UI thread.
                            if (getSession().getSelectedPatient() == null)
                                runOnUiThread(() -> hideProgressBar());

                            if (mTabAdapter.getIsSinglePatient() == (getSession().getSelectedPatient() == null)) {
                                refreshTabAdapter();
                                setTab(InboxFragment.class);
                                invalidateOptionsMenu();
                            } else if (getSession().getSelectedPatient() != null) {
                                // Captured before refreshTabAdapter because the rebuild can change
                                // which page sits at the current position.
                                boolean isAVFragmentSelected = mTabAdapter.isItemSelected(AudioVideoFragment.class, mTabViewPager.getCurrentItem());
                                boolean isELFragmentSelected = mTabAdapter.isItemSelected(EwsProcedureFragment.class, mTabViewPager.getCurrentItem());
                                boolean hasAudioVideoAllAccess = false;
                                refreshTabAdapter();
                                if (getSession().getSelectedPatient().VisicaState() == VisicaState.All)
                                    hasAudioVideoAllAccess = true;

                                if (isELFragmentSelected)
                                    setTab(EwsProcedureFragment.class);
                                else if (isAVFragmentSelected && !hasAudioVideoAllAccess)
                                    setTab(InboxFragment.class);

                                // Selecting a patient from the drawer leaves the drawer open, so
                                // it is closed here.
                                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                                    mDrawerLayout.closeDrawers();
                                // Asks for equipment updates for the newly selected patient when
                                // an AV or equipment tab is showing; the subscription flag is not
                                // changed here.
                                if (isEquipmentSubscriptionTabSelected())
                                    subscribeToEquipmentUpdates();
                            }
                        }
                        break;
                    // Retries a pending selection, then rebuilds the tabs only when the presence
                    // of the AV tab no longer matches the selected patient's VisicaState.
                    case "com.philips.guardian.action.PATIENT_LIST_CHANGED":
                        synchronized (mTabLock) {
                            if (mTabAdapter == null) return;

                            setActionBarTitle();

                            // The pending id is cleared only when selecting it succeeds, so it is
                            // tried again on each later list change until the patient appears.
                            if (newPatientIdToBeSelected != null && getSession().setSelectedPatientById(newPatientIdToBeSelected, true))
                                newPatientIdToBeSelected = null;

                            if (getSession().getSelectedPatient() == null) return;

                            // Full access, but the adapter reports the AV tab as POSITION_NONE, so
                            // the tabs are rebuilt to add it.
                            if (getSession().getSelectedPatient().VisicaState() == VisicaState.All) {

                                if (mTabAdapter.getItemPosition(AudioVideoFragment.class) == PagerAdapter.POSITION_NONE) {
                                    refreshTabAdapter();
                                    setTab(InboxFragment.class);
                                }
                            } else if ((getSession().getSelectedPatient().VisicaState() == VisicaState.Nothing || getSession().getSelectedPatient().VisicaState() == VisicaState.NoVideoAudio)) {
                                if (mTabAdapter.getItemPosition(AudioVideoFragment.class) > 0) {
                                    refreshTabAdapter();
                                    setTab(InboxFragment.class);
                                }
                            }
                        }
                        break;
                    // Result from an external scan service, received through the
                    // application-context registration; a non-empty result text becomes a barcode
                    // search with no format name, and a missing or empty one is ignored.
                    case "df.scanservice.result":
                        if (!intent.hasExtra("result"))
                            break;

                        String docResult = intent.getStringExtra("result");

                        if (docResult == null || docResult.isEmpty()) break;

                        new ExternalEventTask(NavigationDrawerActivity.this).execute(MessageFactory.createBarcodeSearchMessage(docResult, null));
                        break;
                    // Refreshes the drawer header with the caregiver's updated name and unit.
                    case "com.philips.guardian.action.CAREGIVER_UPDATED":
                        populateDrawerHeader(mDrawerLayout, getSession().getCaregiver());
                        break;
                    // The extra carries a server id; only errors for this session's server show
                    // the warning.
                    case "com.philips.guardian.action.NETWORK_IO_ERROR":
                        if (!intent.hasExtra("com.philips.guardian.extra.NETWORK_IO_ERROR"))
                            break;
                        if (!intent.getStringExtra("com.philips.guardian.extra.NETWORK_IO_ERROR").equals(getSession().getServerId()))
                            break;
                        showConnectionUnstable();
                        break;
                    // With the connection back, the warning is hidden when the id matches this
                    // server. Subscribe or unsubscribe is then sent to match the current tab
                    // whatever the id, so the server's equipment subscription fits what is on
                    // screen.
                    case "com.philips.guardian.action.CONNECTION_OKAY":
                        if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID") &&
                                intent.getStringExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID").equals(getSession().getServerId()))
                            hideConnectionUnstable();

                        if (isEquipmentSubscriptionTabSelected())
                            subscribeToEquipmentUpdates();
                        else
                            unsubscribeFromEquipmentUpdates();
                        break;
                    // Losing this session's server ends the session with that cause; lost
                    // connections to other servers are ignored.
                    case "com.philips.guardian.action.CONNECTION_LOST":
                        if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_LOST_ID") && intent.getStringExtra("com.philips.guardian.extra.CONNECTION_LOST_ID").equals(getSession().getServerId()))
                                logoutWithCause("com.philips.guardian.action.CONNECTION_LOST");
                        break;
                    // The notification parked after a new-unit login can be shown only once that
                    // unit's patients have loaded.
                    case "com.philips.guardian.action.LOADING_PATIENT_MESSAGE_FINISHED":
                        if (currentNotificationIntentExtra != null)
                            handleNotificationFromOtherUnit();
                        break;
                    case "com.philips.guardian.action.PATIENT_INFORMATION_UPDATE":
                        setActionBarTitle();
                        break;
                    // All three ADT results carry a PatientAdmitMessage under the same extra key;
                    // handlePatientADT decides by its result code.
                    case "com.philips.guardian.action.PATIENT_ADMIT_RESULT":
                    case "com.philips.guardian.action.PATIENT_READMIT_RESULT":
                    case "com.philips.guardian.action.PATIENT_TRANSFER_RESULT":
                        handlePatientADT((PatientAdmitMessage) intent.getSerializableExtra("com.philips.guardian.extra.PATIENT_ADMIT_RESULT_EXTRA"));
                        break;
                }
            }
        };

        // Session actions are registered with the local broadcast manager, while the scan-service
        // action is registered with the application context so that broadcasts sent from outside
        // the app can reach it.
        IntentFilter btFitler = new IntentFilter();
        btFitler.addAction("com.philips.guardian.extra.CLIENT_OVERLOAD");
        btFitler.addAction("com.philips.guardian.action.CONNECTION_LOST");
        btFitler.addAction("com.philips.guardian.action.NETWORK_IO_ERROR");
        btFitler.addAction("com.philips.guardian.action.CONNECTION_OKAY");
        btFitler.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        btFitler.addAction("com.philips.guardian.action.PATIENT_LIST_CHANGED");
        btFitler.addAction("com.philips.guardian.action.SERVER_LOGOUT");
        btFitler.addAction("com.philips.guardian.action.CAREGIVER_UPDATED");
        btFitler.addAction("com.philips.guardian.action.LOADING_PATIENT_MESSAGE_FINISHED");
        btFitler.addAction("com.philips.guardian.action.PATIENT_ADMIT_RESULT");
        btFitler.addAction("com.philips.guardian.action.PATIENT_READMIT_RESULT");
        btFitler.addAction("com.philips.guardian.action.PATIENT_TRANSFER_RESULT");
        btFitler.addAction("com.philips.guardian.action.PATIENT_INFORMATION_UPDATE");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBroadcastReceiver, btFitler);
        getApplicationContext().registerReceiver(mBroadcastReceiver, new IntentFilter("df.scanservice.result"));
    }

    /**
     * True when the current page is the AV or assigned-equipment tab, the two tabs that use
     * equipment updates; false before the tabs exist.
     */
    private boolean isEquipmentSubscriptionTabSelected() {
        boolean isAVSelected = false;
        boolean isEquipmentSelected = false;
        if (mTabAdapter != null && mTabViewPager != null) {
            isAVSelected = mTabAdapter.isItemSelected(AudioVideoFragment.class, mTabViewPager.getCurrentItem());
            isEquipmentSelected = mTabAdapter.isItemSelected(AssignedEquipmentFragment.class, mTabViewPager.getCurrentItem());
        }

        return isAVSelected || isEquipmentSelected;
    }

    /**
     * Sets the adapter to the current selection, then calls setupWithViewPager again so the
     * TabLayout builds its tabs from the new page set. The callers in the receiver hold mTabLock.
     */
    private void refreshTabAdapter() {
        mTabAdapter.setIsSinglePatient(getSession().getSelectedPatient() != null);
        mTabAdapter.setSelectedPatient(getSession().getSelectedPatient());
        mTabAdapter.notifyDataSetChanged();
        mTabViewPager.invalidate();
        mTabLayout.setupWithViewPager(mTabViewPager);
    }

    /**
     * Posts to the UI thread because the receiver and menu creation call it. For a single patient
     * the alias is the title; without an alias the last name is the title and the first name the
     * subtitle. The other scopes have no subtitle.
     */
    public void setActionBarTitle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar == null) return;

                if (mPatientDetailsView != null)
                    mPatientDetailsView.setPatient(getSession().getSelectedPatient());

                switch (getSession().getSelectedPatientScope()) {
                    case notSet:
                        actionBar.setTitle("");
                        actionBar.setSubtitle(null);
                        break;
                    case allPatients:
                        actionBar.setTitle(R.string.all_patients);
                        actionBar.setSubtitle(null);
                        break;
                    case myPatients:
                        actionBar.setTitle(R.string.my_patients);
                        actionBar.setSubtitle(null);
                        break;
                    case singlePatient:
                        // The singlePatient scope assumes a selected patient; a null patient here
                        // would throw.
                        GenericPatient currentPatient = getSession().getSelectedPatient();
                        if (currentPatient.getAlias() != null) {
                            actionBar.setTitle(currentPatient.getAlias());
                            actionBar.setSubtitle(null);
                        } else {
                            actionBar.setTitle(currentPatient.getLastName());
                            actionBar.setSubtitle(currentPatient.getFirstName());
                        }
                        break;
                    default:
                        Log.e(TAG, "unknown scope");
                }
            }
        });
    }

    /**
     * Handles a patient chosen in another unit. If the patient can be selected now, the extra is
     * removed; otherwise the id waits in newPatientIdToBeSelected and the extra stays on the
     * intent.
     */
    private void handlePatientSelectIntent(Intent intent) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.philips.guardian.action.PATIENT_SELECT_FROM_UNIT") && intent.hasExtra("com.philips.guardian.extra.PATIENT_SELECT_FROM_UNIT")) {
            PatientSearchResult selectedPatient = (PatientSearchResult) intent.getSerializableExtra("com.philips.guardian.extra.PATIENT_SELECT_FROM_UNIT");
            if (openPatientWhenAvailable(selectedPatient.getPatientId()))
                intent.removeExtra("com.philips.guardian.extra.PATIENT_SELECT_FROM_UNIT");
        }
    }

    /**
     * Two notification actions are handled. A regular notification is opened locally when its
     * patient is cached. A NOTIFICATION_LOGIN_NEW_UNIT notification is parked until patient
     * loading finishes.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent != null && intent.getAction() != null && intent.hasExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION")) {
            if (intent.getAction().equals("com.philips.guardian.action.NOTIFICATION.INTENT_ACTION")) {
                NotificationIntentExtra notificationIntentExtra = (NotificationIntentExtra) intent.getSerializableExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION");
                // A patient missing from the cache belongs to another unit. The intent is renamed
                // to NOTIFICATION_OTHER_UNIT, gets the server, unit and login details when all of
                // them are known, and is handed to the login screen while this session ends.
                if (getSession().getPatientCache().get(notificationIntentExtra.getPatientId()) == null) {
                    intent.setAction("com.philips.guardian.action.NOTIFICATION_OTHER_UNIT.INTENT_ACTION");
                    if (getSession() != null && getSession().getServer() != null && getSession().getCaregiver() != null && getSession().getCaregiver().getLoginCredentials() != null && getSession().getCaregiver().getUnit() != null) {
                        intent.putExtra("com.philips.guardian.extra.SERVER_ID_EXTRA", getSession().getServer().getId());
                        intent.putExtra("com.philips.guardian.extra.UNIT_ID_EXTRA", notificationIntentExtra.getUnitId());
                        intent.putExtra("com.philips.guardian.extra.INSTITUTION_NAME_EXTRA", getSession().getCaregiver().getUnit().getInstitutionName());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_NAME_EXTRA", getSession().getCaregiver().getLoginCredentials().getUsername());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_PASS_EXTRA", getSession().getCaregiver().getLoginCredentials().getPassword());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_PIN_EXTRA", getSession().getCaregiver().getLoginCredentials().getPin());
                    }
                    logoutAndResetCurrentSession(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
                    return;
                }

                populateDrawerHeader(mDrawerLayout, getSession().getCaregiver());
                // The handler reports whether it could select the notification's patient. Only
                // then does a bed-exit notification open the AV tab and any other one the Inbox.
                if (mExtEvntHandler.handleNotificationIntent(notificationIntentExtra)) {
                    if (intent.hasExtra("com.philips.guardian.extra.BED_EXIT_NOTIFICATION"))
                        setTab(AudioVideoFragment.class);
                    else
                        setTab(InboxFragment.class);
                }
                // Removed whatever the handler returned, so a replay of the same intent does
                // nothing.
                intent.removeExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION");
            }
            if (intent.getAction().equals("com.philips.guardian.action.NOTIFICATION_LOGIN_NEW_UNIT.INTENT_ACTION")) {
                currentNotificationIntentExtra = (NotificationIntentExtra) intent.getSerializableExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION");
                intent.removeExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION");
            }
        }
    }

    /**
     * Same tab choice as for local notifications, but the bed-exit flag is read from the
     * activity's current intent, not from the parked extra.
     */
    private void handleNotificationFromOtherUnit() {

        populateDrawerHeader(mDrawerLayout, getSession().getCaregiver());
        if (mExtEvntHandler.handleNotificationIntent(currentNotificationIntentExtra)) {
            if (getIntent().hasExtra("com.philips.guardian.extra.BED_EXIT_NOTIFICATION"))
                setTab(AudioVideoFragment.class);
            else
                setTab(InboxFragment.class);
        }
        currentNotificationIntentExtra = null;
    }

    /**
     * For an NFC NDEF intent, only the first record of the first message is used. Its payload and
     * the optional tag id become an RFID search. Nothing happens when the message array or the
     * records are missing, or when there are no records.
     */
    private void handleRfidIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                    NdefMessage ndef = null;
                    // get messages
                    Parcelable[] messages = intent
                            .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (messages != null) {
                        ndef = (NdefMessage) messages[0];
                    }
                    NdefRecord[] records = null;
                    if (ndef != null) {
                        records = ndef.getRecords();
                    }

                    if (records != null) {
                        if (records.length > 0) {
                            byte[] payload = records[0].getPayload();
                            byte[] id = null;
                            if (intent.hasExtra(NfcAdapter.EXTRA_ID))
                                id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                            new ExternalEventTask(this).execute(MessageFactory.createRfidSearchMessage(payload, id));
                        }
                    }
                }
            }
        }
    }

    /**
     * WAIT_FOR_PATIENT_ADT only shows the spinner. For a SEARCH intent one extra is handled,
     * tested in the order equipment, patient, barcode, location, and removed afterwards.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.philips.guardian.action.WAIT_FOR_PATIENT_ADT"))
                showProgressBar();
            else if (intent.getAction().equals("com.philips.guardian.action.SEARCH")) {
                if (intent.hasExtra("com.philips.guardian.extra.SEARCH.EQUIPMENT")) {
                    // The equipment goes to the handler together with the registered equipment
                    // fragment, and the tab switches only when the handler reports success.
                    if (mExtEvntHandler.handleEquipment((Equipment) intent.getSerializableExtra("com.philips.guardian.extra.SEARCH.EQUIPMENT"), findViewById(R.id.drawer_main), (AssignedEquipmentFragment) mTabAdapter.getRegisteredFragment(mTabAdapter.getItemPosition(AssignedEquipmentFragment.class))))
                        setTab(AssignedEquipmentFragment.class);
                    intent.removeExtra("com.philips.guardian.extra.SEARCH.EQUIPMENT");
                } else if (intent.hasExtra("com.philips.guardian.extra.SEARCH.PATIENT")) {
                    // Tests the patient id; the Inbox tab opens only when the handler could select
                    // the patient.
                    if (mExtEvntHandler.setCurrentPatientById(intent.getStringExtra("com.philips.guardian.extra.SEARCH.PATIENT"), findViewById(R.id.drawer_main)))
                        setTab(InboxFragment.class);
                    intent.removeExtra("com.philips.guardian.extra.SEARCH.PATIENT");
                } else if (intent.hasExtra("com.philips.guardian.extra.SEARCH.BARCODE")) {
                    // A barcode search message picked in SearchActivity goes through the same
                    // result logic as a fresh scan.
                    handleSearchResult((BarcodeSearchMessage) intent.getSerializableExtra("com.philips.guardian.extra.SEARCH.BARCODE"));
                    intent.removeExtra("com.philips.guardian.extra.SEARCH.BARCODE");
                } else if (intent.hasExtra("com.philips.guardian.extra.SEARCH.LOCATION")) {
                    mExtEvntHandler.handleLocation((Location) intent.getSerializableExtra("com.philips.guardian.extra.SEARCH.LOCATION"), findViewById(R.id.drawer_layout));
                    intent.removeExtra("com.philips.guardian.extra.SEARCH.LOCATION");
                }
            }
        }
    }

    /**
     * mDrawerLayout must already be set, since the drawer toggle is built on it, not on the passed
     * view.
     */
    private void initToolbarAndDrawer(View view) {

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        TextView demoIndicator = findViewById(R.id.appbar_demo_indicator);
        demoIndicator.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        populateDrawerHeader(view, getSession().getCaregiver());
        // Patient list updates follow drawer visibility: they start when the drawer opens and stop
        // when it closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (mPatientOverviewFragment != null)
                    mPatientOverviewFragment.startPatientListUpdate();

                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mPatientOverviewFragment != null)
                    mPatientOverviewFragment.stopPatientListUpdate();

                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        ImageButton drawerAboutButton = view.findViewById(R.id.drawer_about);
        drawerAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened for a result, but the result is ignored in onActivityResult.
                startActivityForResult(new Intent(v.getContext(), AboutActivity.class), ACTIVITY_REQUEST_CODE);
                mDrawerLayout.closeDrawers();
            }
        });

        ImageButton drawerLogoutButton = view.findViewById(R.id.drawer_logout);
        drawerLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLogout();
            }
        });

        setActionBarTitle();
    }

    /**
     * Uses the full name, or the username when the name is null or empty, plus the institution and
     * unit names; caregiver and its unit must not be null.
     */
    private void populateDrawerHeader(View view, Caregiver caregiver) {
        HeaderViewHolder headerViews = new HeaderViewHolder(view.findViewById(R.id.drawer_header));
        if (caregiver.getFullName() != null && !caregiver.getFullName().equals(""))
            headerViews.name.setText(caregiver.getFullName());
        else
            headerViews.name.setText(caregiver.getUsername());
        headerViews.hospital.setText(caregiver.getUnit().getInstitutionName());
        headerViews.unit.setText(caregiver.getUnit().getUnitName());

        headerViews.demoIndicator.setVisibility(View.GONE);
    }

    /**
     * Builds the adapter from the session's capabilities and current selection and attaches it.
     * Runs under mTabLock so the receiver never sees a half-built adapter.
     */
    private void initTabs(View view) {
        synchronized (mTabLock) {
            view.findViewById(R.id.tabs).setVisibility(View.VISIBLE);

            mTabViewPager = view.findViewById(R.id.tabContainer);
            mTabLayout = view.findViewById(R.id.tabs);
            mTabAdapter = new TabAdapter(getFragmentManager(), getApplicationContext(), getSession().getCapabilities());
            mTabAdapter.setIsSinglePatient(getSession().getSelectedPatient() != null);
            mTabAdapter.setSelectedPatient(getSession().getSelectedPatient());
            mTabViewPager.setAdapter(mTabAdapter);
            mTabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The adapter is told the new page first, then every tab title is read from it
                    // again.
                    mTabAdapter.onPageChanged(position);
                    for (int i = 0; i < mTabLayout.getTabCount(); i++)
                        Objects.requireNonNull(mTabLayout.getTabAt(i)).setText(mTabAdapter.getPageTitle(i));

                    // Sends a request only on a transition. Example: Inbox to Equipment
                    // subscribes, Equipment to AV sends nothing, AV to Inbox unsubscribes.
                    if(isEquipmentSubscriptionTabSelected()) {
                        if(!subscribedToEquipmentUpdatesForCurrentPatient) {
                            subscribeToEquipmentUpdates();
                            subscribedToEquipmentUpdatesForCurrentPatient = true;
                        }
                    } else if (subscribedToEquipmentUpdatesForCurrentPatient) {
                        unsubscribeFromEquipmentUpdates();
                        subscribedToEquipmentUpdatesForCurrentPatient = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            // The page listener is not called for the page shown at start, so the adapter is told
            // the starting page directly.
            mTabAdapter.onPageChanged(mTabViewPager.getCurrentItem());
            mTabLayout.setupWithViewPager(mTabViewPager);
        }
    }

    /**
     * Changes the tabs selection
     */
    private void setTab(Class c) {
        // Does nothing before the tabs exist. Otherwise it closes the drawer and jumps without
        // animation; ViewPager treats a negative position as the first page.
        if (mTabAdapter == null) return;

        int position = mTabAdapter.getItemPosition(c);

        mDrawerLayout.closeDrawers();

        mTabViewPager.setCurrentItem(position, false);
    }


    /**
     * Runs on a pool thread because it blocks until the server answers. The patient id is read
     * when the runnable runs, so the request is for whoever is selected then. Without a session,
     * server or patient it does nothing, and interruptions or null pointers are only printed.
     */
    private void subscribeToEquipmentUpdates() {
        AsyncTask.execute(() -> {
            synchronized (equipmentSubscriptionLock) {
                if (getSession() == null || getSession().getServer() == null || getSession().getSelectedPatient() == null)
                    return;

                Log.i("SUBSCRIBE", "EQUIPMENT");
                try {
                    EquipmentSubscribeMessage subscribed = (EquipmentSubscribeMessage) getSession().getServer().sendMessageAndWaitForAnswer(MessageFactory.createEquipmentSubscriptionMessage(getSession().getSelectedPatient().getPatientId()));

                    Log.i("SUBSCRIBE", "Message received: " + (subscribed == null ? "null" : subscribed.getOperation()));
                } catch (InterruptedException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as subscribing; the unsubscribe message needs no patient, so only session and
     * server are checked.
     */
    private void unsubscribeFromEquipmentUpdates() {
        AsyncTask.execute(() -> {
            synchronized (equipmentSubscriptionLock) {
                if (getSession() == null || getSession().getServer() == null)
                    return;
                Log.i("UNSUBSCRIBE", "EQUIPMENT");

                try {
                    EquipmentUnsubscribeMessage unsubscribed = (EquipmentUnsubscribeMessage) getSession().getServer().sendMessageAndWaitForAnswer(MessageFactory.createEquipmentUnsubscriptionMessage());

                    Log.i("UNSUBSCRIBE", "Message received: " + (unsubscribed == null ? "null" : unsubscribed.getOperation()));
                } catch (InterruptedException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Public entry point for jumping to the patient information tab.
     */
    public void openPatientInformationTab() {
        setTab(PatientInformationFragment.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);

        // Assigned before the session check, so the details view is known even when the menu is
        // created without a session.
        mPatientDetailsView = (PatientDetailsView) menu.findItem(R.id.patient_details).getActionView();

        if (getSession() == null) return super.onCreateOptionsMenu(menu);

        setActionBarTitle();

        View toolbar = findViewById(R.id.toolbar);

        // A tap anywhere on the toolbar is forwarded to the patient details view.
        if (toolbar != null)
            toolbar.setOnClickListener((view) -> mPatientDetailsView.onClick(view));

        // The discharge item exists only while one patient is selected. Permission is checked at
        // click time, and the dialog calls back onPatientDischarge.
        if (getSession().getSelectedPatientScope().equals(PatientScope.singlePatient) && getSession().getSelectedPatient() != null)
            menu.add(R.string.discharge).setOnMenuItemClickListener(menuItem -> {
                if (getSession().getCaregiver() == null || !getSession().getCaregiver().hasPermission(Permission.PatientWorkbook_DischargePatient)) {
                    PatientInformationHciHelper.showPermissionsSnackbar(findViewById(R.id.drawer_layout), R.string.patient_discharge_permission);
                    return true;
                }

                return PatientInformationHciHelper.openDischargeDialog(this,
                        getResources(),
                        getSession().getSelectedPatient(),
                        this);
            });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The scanner returns through onActivityResult under IntentIntegrator.REQUEST_CODE.
            case R.id.options_scan_barcode: {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
                break;
            }

            case R.id.start_search: {
                startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_REQUEST_CODE);
                break;
            }

            default:
                break;
        }

        // Every item is also offered to the drawer toggle, which consumes the home button to open
        // or close the drawer.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Back first pops the fragment back stack. Then it widens the scope: a single patient goes to
     * My patients if assigned to this caregiver, else to All patients; My patients goes to All
     * patients; otherwise the user is asked to log out.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            GenericPatient selectedPatient = getSession().getSelectedPatient();
            if (selectedPatient != null) {
                // A patient without a caregiver id counts as not assigned and leads to All
                // patients.
                if (selectedPatient.getCaregiverId() != null && getSession().getCaregiver().getCaregiverId().equals(selectedPatient.getCaregiverId()))
                    getSession().setSelectedPatientToMyPatients();
                else
                    getSession().setSelectedPatientToAllPatients();
            } else if (getSession().getSelectedPatientScope().equals(PatientScope.myPatients))
                getSession().setSelectedPatientToAllPatients();
            else
                askLogout();
        } else
            getFragmentManager().popBackStack();
    }

    /**
     * Until the service is connected the call re-posts itself after one second with the same
     * arguments, so a result that arrives early is handled later rather than lost.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        final Handler h = new Handler();

        if (serviceConnected) {
            // Scanner results come either directly or inside an admit result carrying SCAN_RESULT;
            // both run a barcode search with the scanned text and format.
            if (requestCode == IntentIntegrator.REQUEST_CODE || (requestCode == PatientAdmitActivity.ADMIT_REQUEST_CODE && intent != null && intent.hasExtra("SCAN_RESULT"))) {
                // Always parsed with the scanner's own request code, since parseActivityResult
                // returns null for any other code.
                final IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intent);
                if (result != null && resultCode == RESULT_OK)
                    new ExternalEventTask(this).execute(MessageFactory.createBarcodeSearchMessage(result.getContents(), result.getFormatName()));
                else
                    Log.w(TAG, "Error scanning barcode. Scan result is null.");
            } else {

                // Other results are posted to the handler so they run after onActivityResult
                // returns.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (requestCode) {

                            case SEARCH_REQUEST_CODE:

                                if (resultCode == RESULT_OK)
                                    handleSearchIntent(intent);
                                break;

                            case PatientAdmitActivity.ADMIT_REQUEST_CODE:

                                if (intent == null)
                                    break;

                                if (intent.getAction() != null && intent.getAction().equals("com.philips.guardian.action.SEARCH")) {
                                    handleSearchIntent(intent);
                                }
                                else if (intent.hasExtra("com.philips.guardian.extra.PATIENT_ACTION_RESULT_CODE")) {
                                    PatientActionResult actionResult = (PatientActionResult) intent.getSerializableExtra("com.philips.guardian.extra.PATIENT_ACTION_RESULT_CODE");
                                    // A non-empty new patient id from the admit screen is selected
                                    // now or as soon as the patient list contains it.
                                    if (actionResult.getNewPatientId() != null && !actionResult.getNewPatientId().isEmpty()) {
                                        openPatientWhenAvailable(actionResult.getNewPatientId());
                                    }
                                }

                                break;

                            default:
                                break;
                        }
                    }
                });
            }
        } else {
            // Retries this whole method later with the same request, result code and intent.
            h.postDelayed(() -> onActivityResult(requestCode, resultCode, intent), 1000);
        }
    }

    /**
     * Returns true when the patient is selected right away; otherwise it stores the id for the
     * PATIENT_LIST_CHANGED case, replacing any earlier pending id.
     */
    private boolean openPatientWhenAvailable(String patientId) {
        if (getSession() != null && getSession().setSelectedPatientById(patientId, true))
            return true;
        newPatientIdToBeSelected = patientId;
        return false;
    }

    /**
     * Hides the spinner first. Admitted opens the new patient, Discharged offers a readmit,
     * AlreadyAdmittedInOtherUnit offers a transfer naming both units, and any other code shows its
     * answer in a snackbar.
     */
    private void handlePatientADT(PatientAdmitMessage message) {
        hideProgressBar();
        switch (message.getResult().getPatientActionResultCode()) {
            case Admitted:
                openPatientWhenAvailable(message.getResult().getNewPatientId());
                break;
            case Discharged:
                DialogFactory.showPatientReadmit(this, getSession(), message);
                break;
            case AlreadyAdmittedInOtherUnit:
                // For this result code the message must be a PatientTransferMessage, or the cast
                // fails.
                PatientTransferMessage transfer = (PatientTransferMessage) message;
                DialogFactory.showPatientTransfer(this, getSession(), getString(R.string.patient_transfer_confirm_dialog_description, transfer.getOriginUnitOfPatient().getName(), getSession().getCaregiver().getUnit().getUnitName()), message);
                break;
            default:
                PatientInformationHciHelper.showPatientActionResultSnackbar(message.getResult().getPatientActionResultAnswer(), findViewById(R.id.drawer_layout));
                break;
        }
    }

    /**
     * Adds the three result lists, counting a null list as zero. Example: 1 patient, 0 equipment
     * and a null location list give 1, which opens directly; 2 would open the list screen.
     */
    private int getSearchResultSize(BaseSearchMessage msg) {
        int ret = 0;

        if (msg.getPatientSearchResults() != null) {
            ret += msg.getPatientSearchResults().size();
        }
        if (msg.getEquipmentSearchResults() != null) {
            ret += msg.getEquipmentSearchResults().size();
        }
        if (msg.getLocationSearchResults() != null) {
            ret += msg.getLocationSearchResults().size();
        }

        return ret;
    }

    /**
     * A null message, such as from an interrupted wait or a task whose activity is gone, is only
     * logged.
     */
    private void handleSearchResult(BaseSearchMessage msg) {
        if (msg == null) {
            Log.w(TAG, "Search result is null.");
            return;
        }

        // Any result code other than Success is reported as a barcode error, even when the search
        // came from NFC.
        if (msg.getSearchResultCode() != SearchResultCode.Success) {
            Snackbar.make(findViewById(R.id.drawer_layout), R.string.error_barcode, Snackbar.LENGTH_LONG).show();
            Log.w(TAG, "Search failed: " + msg.getSearchResultCode());
        } else {
            int searchResultSize = getSearchResultSize(msg);
            if (searchResultSize == 0) {
                Snackbar.make(findViewById(R.id.drawer_layout), R.string.search_no_matching_items, Snackbar.LENGTH_LONG).show();
            } else if (searchResultSize > 1) {
                Intent searchDisplayResults = new Intent(this, SearchActivity.class);
                searchDisplayResults.setAction("com.philips.guardian.action.DISPLAY_BARCODE_RESULT").putExtra("com.philips.guardian.extra.DISPLAY_BARCODE_RESULT_LIST", msg);
                startActivityForResult(searchDisplayResults, NavigationDrawerActivity.SEARCH_REQUEST_CODE);
            } else {
                // Exactly one hit in total, so at most one of the three branches below acts.
                if (msg.getPatientSearchResults() != null && msg.getPatientSearchResults().size() != 0) {
                    final ArrayList<PatientSearchResult> list = msg.getPatientSearchResults();
                    if (list.size() == 1) {
                        // A patient the handler can select opens in the Inbox tab; otherwise
                        // handlePatientBarcodeScan decides between this unit, another unit and a
                        // new admission.
                        if (mExtEvntHandler.setCurrentPatientById(list.get(0).getPatientId(), null))
                            setTab(InboxFragment.class);
                        else
                            handlePatientBarcodeScan(list.get(0));
                    }
                }
                if (msg.getEquipmentSearchResults() != null && msg.getEquipmentSearchResults().size() != 0) {
                    final ArrayList<Equipment> list = msg.getEquipmentSearchResults();
                    if (list.size() == 1) {
                        if (mExtEvntHandler.handleEquipment(list.get(0), findViewById(R.id.drawer_main), (AssignedEquipmentFragment) mTabAdapter.getRegisteredFragment(mTabAdapter.getItemPosition(AssignedEquipmentFragment.class))))
                            setTab(AssignedEquipmentFragment.class);
                    }
                }
                if (msg.getLocationSearchResults() != null && msg.getLocationSearchResults().size() != 0) {
                    if (msg.getLocationSearchResults().size() == 1)
                        mExtEvntHandler.handleLocation((Location) msg.getLocationSearchResults().get(0), findViewById(R.id.drawer_main));
                }
            }
        }
    }

    /**
     * Three cases: a patient of the caregiver's own unit is selected; a patient of another unit
     * gets a bottom sheet to switch unit or transfer; a patient with no unit is offered for
     * admission. The first check assumes caregiver and unit are set.
     */
    private void handlePatientBarcodeScan(final PatientSearchResult result) {
        if (result.getClinicalUnit() != null && result.getClinicalUnit().getId().equals(getSession().getCaregiver().getUnit().getId())) {
            //Found the patient id => set selected patient
            getSession().setSelectedPatientById(result.getPatientId(), true);
        } else {
            if (getSession() != null && getSession().getServerId() != null) {
                // Tags the result with this session's server id before it may be put into the
                // login intent.
                result.setServerHostName(getSession().getServerId());
            }
            if (result.getClinicalUnit() != null) {
                //Found the patient id, but its for another unit
                final BottomSheetDialog dialog = new BottomSheetDialog(this);
                View sheetView = getLayoutInflater().inflate(R.layout.search_menu, null);
                Button selectPatient = sheetView.findViewById(R.id.search_action_positive);
                Button transferPatient = sheetView.findViewById(R.id.search_action_neutral);
                selectPatient.setText(R.string.action_select);
                // Select logs in to the patient's unit: the login screen gets the result and, when
                // all are known, the server, unit and login details. handlePatientSelectIntent
                // deals with this action when it reaches this activity.
                selectPatient.setOnClickListener(view -> {
                    Intent intent = new Intent(NavigationDrawerActivity.this, LoginActivity.class);
                    intent.setAction("com.philips.guardian.action.PATIENT_SELECT_FROM_UNIT");
                    intent.putExtra("com.philips.guardian.extra.PATIENT_SELECT_FROM_UNIT", result);
                    if (getSession() != null && getSession().getServer() != null && getSession().getCaregiver() != null && getSession().getCaregiver().getLoginCredentials() != null && result.getClinicalUnit() != null && getSession().getCaregiver().getUnit() != null) {
                        intent.putExtra("com.philips.guardian.extra.SERVER_ID_EXTRA", getSession().getServer().getId());
                        intent.putExtra("com.philips.guardian.extra.UNIT_ID_EXTRA", result.getClinicalUnit().getId());
                        intent.putExtra("com.philips.guardian.extra.INSTITUTION_NAME_EXTRA", getSession().getCaregiver().getUnit().getInstitutionName());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_NAME_EXTRA", getSession().getCaregiver().getLoginCredentials().getUsername());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_PASS_EXTRA", getSession().getCaregiver().getLoginCredentials().getPassword());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_PIN_EXTRA", getSession().getCaregiver().getLoginCredentials().getPin());
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    logoutAndResetCurrentSession(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
                    dialog.cancel();
                });

                transferPatient.setText(R.string.action_transfer);
                // Transfer sends an admit message for the patient and shows the spinner;
                // handlePatientADT hides it again when an admit or transfer result broadcast
                // arrives.
                transferPatient.setOnClickListener(view -> {
                    if (getSession().getCaregiver() != null && getSession().getCaregiver().hasPermission(Permission.AdmitNewPatient)) {
                        showProgressBar();
                        getSession().getServer().sendMessage(MessageFactory.createPatientAdmitMessage(result.getPatientInformations(), result.getPatientId()));
                        dialog.cancel();
                    } else {
                        PatientInformationHciHelper.showPermissionsSnackbar(findViewById(R.id.drawer_layout), R.string.patient_admit_permissions);
                        dialog.cancel();
                    }
                });

                sheetView.findViewById(R.id.search_action_cancel).setOnClickListener(view -> dialog.cancel());

                dialog.setContentView(sheetView);
                dialog.show();
            } else {
                //Found no patient information on the id from the barcode. => admit patient
                if (getSession().getCaregiver() == null || !getSession().getCaregiver().hasPermission(Permission.AdmitNewPatient)) {

                    PatientInformationHciHelper.showPermissionsSnackbar(findViewById(R.id.drawer_layout), R.string.patient_admit_permissions);
                    return;

                }
                // The admit message is sent only after the user confirms; without permission a
                // snackbar is shown and no dialog opens.
                DialogFactory.showAdmitPatientConfirmation(this, result.getPatientInformations(), () -> {
                    showProgressBar();
                    PatientAdmitMessage msg = MessageFactory.createPatientAdmitMessage(result.getPatientInformations(), result.getPatientId());
                    getSession().getServer().sendMessage(msg);
                });
            }
        }
    }

    /**
     * Dialog to ask user for a logout
     */
    private void askLogout() {

        // On confirm, CLIENT_LOGOUT is broadcast and a disconnected login state is stored. Only
        // when a server exists is the logout message sent, pending notifications dropped and the
        // logout task started.
        new android.app.AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.logoutDialogTitle))
                .setMessage(getResources().getString(R.string.logoutDialogText))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.philips.guardian.action.CLIENT_LOGOUT"));
                        PreferencesParser.putLoginConnectionState(mPreferenceManager, false);
                        if (getSession() != null && getSession().getServer() != null) {
                            getSession().getServer().sendMessage(MessageFactory.createLogoutMessage());
                            getSession().removeAllPendingNotifications();
                            logoutAndResetCurrentSession();
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Package-private entry point that runs the logout on the thread pool through LogoutTask.
     */
    void logoutAndResetCurrentSession() {
        new LogoutTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showProgressBar() {
        // The spinner appears only with a stable connection and a selected patient; otherwise the
        // call is ignored, so searches without a selected patient show no spinner.
        if (progressbar != null && getSession() != null && getSession().getConnectionStable() && getSession().getSelectedPatient() != null) {
            progressbar.setVisibility(View.VISIBLE);
            progressbar.setIndeterminate(true);
        }
    }

    @Override
    public void hideProgressBar() {
        if (progressbar == null) return;

        progressbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPatientDischarge(GenericPatient patient) {
        if (getSession() != null && getSession().getSelectedPatient() != null) {
            sendDischargeMessage(getSession().getSelectedPatient());
        }
    }

    private void sendDischargeMessage(GenericPatient patient) {
        if (getSession() != null && getSession().getServer() != null && getSession().getSelectedPatient() != null)
            getSession().getServer().sendMessage(MessageFactory.createPatientDischargeMessage(patient.getPatientId()));
    }

    /**
     * Holds the activity through the weak reference factory; if it is gone, the task cancels
     * itself. Otherwise it calls logoutAndResetCurrentSession with no intent, so the login screen
     * starts with no extras.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {
        private final WeakReferenceFactory activityRef;

        LogoutTask(NavigationDrawerActivity activity) {
            activityRef = new WeakReferenceFactory(activity);
        }

        @Override
        protected Void doInBackground(Void... notused) {
            NavigationDrawerActivity activity = (NavigationDrawerActivity) activityRef.getWeakReference();
            // check if the weak references still valid
            if (activity == null) {
                // The original object is not reachable anymore to do something
                // we cancel this AsyncTask
                this.cancel(true);
                return null;
            }

            activity.logoutAndResetCurrentSession(null, 0);
            return null;
        }
    }

    /**
     * Sends one message and waits for the server's reply on a background thread, then returns the
     * reply to handleSearchResult on the UI thread. The weak reference lets a pending task run
     * without holding the activity; the reply must be a BaseSearchMessage.
     */
    private static class ExternalEventTask extends AsyncTask<MessageBase, Void, BaseSearchMessage> {
        private final WeakReference<NavigationDrawerActivity> context;

        ExternalEventTask(NavigationDrawerActivity context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context.get().showProgressBar();
        }

        @Override
        protected BaseSearchMessage doInBackground(MessageBase... params) {
            // Any number of messages other than one yields null, which handleSearchResult logs as
            // a null result.
            if (params.length != 1)
                return null;
            NavigationDrawerActivity activity = context.get();
            if (activity == null)
                return null;
            try {
                return (BaseSearchMessage) activity.getSession().getServer().sendMessageAndWaitForAnswer(params[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BaseSearchMessage result) {
            NavigationDrawerActivity activity = context.get();
            if (activity == null)
                return;
            // The spinner is hidden before the result is handled, including for a null result.
            activity.hideProgressBar();
            activity.handleSearchResult(result);
        }
    }

    /**
     * Sends the user to login with the CLIENT_LOGOUT action and the cause as an extra.
     */
    private void logoutWithCause(String cause) {
        Intent intent = new Intent(NavigationDrawerActivity.this, LoginActivity.class);
        intent.setAction("com.philips.guardian.action.CLIENT_LOGOUT");
        intent.putExtra("com.philips.guardian.extra.CLIENT_LOGOUT_CAUSE", cause);
        logoutAndResetCurrentSession(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
    }

    /**
     * fillIn with these flags copies the action and data and merges the extras of the given
     * intent. The login screen then starts in a new, cleared task, the equipment unsubscribe is
     * queued, the session logs out, and this activity finishes.
     */
    private void logoutAndResetCurrentSession(Intent intent, int intentFilter) {
        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);

        if (intent != null)
            loginIntent.fillIn(intent, intentFilter);

        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        unsubscribeFromEquipmentUpdates();
        getSession().logout();
        startActivity(loginIntent);
        finish();
    }

    private void logout() {
        unsubscribeFromEquipmentUpdates();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Posted to the main looper, so it can be called from any thread.
     */
    public void hideConnectionLost() {
        if (connectionStatusLayout != null)
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionStatusLayout.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Sets the warning text each time, then shows the bar on the main thread.
     */
    private void showConnectionUnstable() {
        if (connectionStatusLayout != null)
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionStatusText.setText(getString(R.string.warning_unstable_connection));
                    connectionStatusLayout.setVisibility(View.VISIBLE);
                }
            });
    }

    public void hideConnectionUnstable() {
        if (connectionStatusLayout != null)
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionStatusLayout.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Only closes the drawer and selects the patient; the tabs are left to the receiver's
     * PATIENT_CHANGED case.
     */
    @Override
    public void onPatientSelected(GenericPatient patient) {
        mDrawerLayout.closeDrawers();
        getSession().setSelectedPatient(patient, true);
    }

    /**
     * Scopes other than all patients and my patients are ignored and leave the drawer open.
     */
    @Override
    public void onPatientScopeSelected(PatientScope scope) {
        if (scope == PatientScope.allPatients) {
            getSession().setSelectedPatientToAllPatients();
            mDrawerLayout.closeDrawers();
        } else if (scope == PatientScope.myPatients) {
            getSession().setSelectedPatientToMyPatients();
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * The drawer's scroll view is laid out again after the patient list grows.
     */
    @Override
    public void onPatientListExpand() {
        mDrawerScrollView.invalidate();
        mDrawerScrollView.requestLayout();
    }

    @Override
    public void onPatientLongPress(GenericPatient patient) {
    }

    /**
     * The realtime view request from the equipment tab switches to the AV tab.
     */
    @Override
    public void onRealtimeViewVisciaSelected() {
        setTab(AudioVideoFragment.class);
    }

    /**
     * Grant or denial is broadcast locally with a boolean extra. An empty result, which Android
     * returns when the request was interrupted, asks for the microphone again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            Intent intent = new Intent("com.philips.guardian.action.AUDIO_RECORD_PERMISSION");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intent.putExtra("com.philips.guardian.extra.AUDIO_RECORD_PERMISSIONS_EXTRA", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                intent.putExtra("com.philips.guardian.extra.AUDIO_RECORD_PERMISSIONS_EXTRA", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSION
                );
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
