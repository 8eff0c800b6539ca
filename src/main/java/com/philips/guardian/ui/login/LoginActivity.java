package com.philips.guardian.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.caregiver.Credentials;
import com.philips.guardian.comm.messages.entities.Unit;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.helper.AppCompatSessionActivity;
import com.philips.guardian.helper.SingleAlertDialogHolder;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.ui.about.AboutActivity;
import com.philips.guardian.ui.about.InformationActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.navigation.NotificationIntentExtra;
import com.philips.guardian.ui.settings.PreferencesParser;
import com.philips.guardian.ui.settings.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Guardian Caregiver App login activity
 */
public class LoginActivity extends AppCompatSessionActivity implements AsyncLoginTask.LoginTaskListener {

    /**
     * Request code to start the About activity
     */
    private static final int ABOUT_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Constant for the log tag
     */
    private final String TAG = "LoginActivity";

    /**
     * Receiver for the local broadcasts handled by this activity
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Login {@link Button} for starting login
     */
    private Button mLoginButton = null;
    /**
     * Input field for the user facilities username
     */
    private EditText mUsername = null;
    /**
     * Input field selection checkbox for the caregivers PIN/Password
     */
    private CheckBox mPinPWSelector;
    /**
     * Input field for the caregivers password
     */
    private EditText mPinPWText;
    /**
     * Variable for setting the currently allowed PIN length
     */
    private int mPinLength = 4;
    /**
     * {@link Menu} object of the loginActivity
     */
    private Menu mMenu;
    /**
     * The currently running login task
     */
    private AsyncLoginTask mLoginTask;
    /**
     * Selection spinner for the units a caregiver can select from
     */
    private Spinner mServerSelection = null;
    /**
     * Adapter for the serverSelection spinner
     */
    private ServerSelectionAdapter mServerSelectionAdapter = null;
    /**
     * Currently selected {@link ServerSelectionItem}
     */
    private ServerSelectionItem previouslySelectedServer = null;
    /**
     * Shared preferences manager
     */
    private SharedPreferences mPreferenceManager;
    /**
     * The device's current orientation
     */
    private int mOrientation = 0;
    /**
     * Indicators, if the patient and inbox messages have been loaded by the login task
     */
    private boolean mPatientMessagesLoaded = false;
    private boolean mInboxMessagesLoaded = false;
    /**
     * Variable for storing if a reconnectTask is currently running
     */
    private boolean reconnectTaskIsRunning = false;
    /**
     * Indicator, if the unit change of the current intent has already started a login
     */
    private boolean mUnitChangeHandled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(this);

        View root = findViewById(R.id.activity_login);
        // View references must be set before initView and initServerSelection use them.
        initViewProperties(root);
        initView(root);
        initServerSelection();

        // The receiver is registered last, because its handlers use the adapter created in
        // initServerSelection.
        registerBroadcastReceiver();
    }

    /**
     * This method checks the intent, if it has the action to switch the unit and the respective extras
     */
    private void handleUnitChange() {
        if (mUnitChangeHandled) {
            return;
        }
        Intent intent = getIntent();
        if (intent != null
                && intent.getAction() != null
                && (intent.getAction().equals("com.philips.guardian.action.NOTIFICATION_OTHER_UNIT.INTENT_ACTION")
                || intent.getAction().equals("com.philips.guardian.action.PATIENT_SELECT_FROM_UNIT"))) {
            String unitId = "";
            if (intent.hasExtra("com.philips.guardian.extra.UNIT_ID_EXTRA")) {
                unitId = intent.getStringExtra("com.philips.guardian.extra.UNIT_ID_EXTRA");
            }
            String serverId = "";
            if (intent.hasExtra("com.philips.guardian.extra.SERVER_ID_EXTRA")) {
                serverId = intent.getStringExtra("com.philips.guardian.extra.SERVER_ID_EXTRA");
            }
            String username = "";
            if (intent.hasExtra("com.philips.guardian.extra.CAREGIVER_NAME_EXTRA")) {
                username = intent.getStringExtra("com.philips.guardian.extra.CAREGIVER_NAME_EXTRA");
            }
            // Without a password extra, the login uses an empty password array, not null.
            char[] password = {};
            if (intent.hasExtra("com.philips.guardian.extra.CAREGIVER_PASS_EXTRA")) {
                password = intent.getCharArrayExtra("com.philips.guardian.extra.CAREGIVER_PASS_EXTRA");
            }
            String pin = "";
            if (intent.hasExtra("com.philips.guardian.extra.CAREGIVER_PIN_EXTRA")) {
                pin = intent.getStringExtra("com.philips.guardian.extra.CAREGIVER_PIN_EXTRA");
            }
            String institution = "";
            if (intent.hasExtra("com.philips.guardian.extra.INSTITUTION_NAME_EXTRA")) {
                institution = intent.getStringExtra("com.philips.guardian.extra.INSTITUTION_NAME_EXTRA");
            }

            // Missing extras stay empty strings. An unknown server or unit ends the unit change
            // without a login and without a message.
            IServer server = mServerSelectionAdapter.getServer(serverId, unitId);

            if (server == null) {
                return;
            }
            String unitName;
            Unit unit = server.getUnitById(unitId);
            if (unit == null) {
                return;
            } else {
                unitName = unit.getUnitName();
            }

            mUnitChangeHandled = true;
            startLoginTask(
                    new Credentials(username, password, pin),
                    new Unit(unitId, institution, unitName),
                    server,
                    getSession());
        }
    }

    /**
     * Declining ends the whole process, not just this screen.
     */
    DialogInterface.OnClickListener declineHandler = (dialog, which) -> System.exit(0); //close application;

    public void showDisclaimer(Activity activity, String title, CharSequence message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        if (title != null) dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(getString(R.string.login_demo_disclaimer_positiveButton),
                null);
        dialogBuilder.setNegativeButton(getString(R.string.login_demo_disclaimer_negativeButton),
                declineHandler);
        // The dialog cannot be dismissed without choosing one of the two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        enableInputFieldsAndHideDemoIndicator();

        // the session can be null here
        if (getSession() != null) {
            updateServerList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The username and unit are stored on every pause, and onResume reads the username back.
        saveUserInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the adapter and cancelling the task with interrupt keeps a running login from
        // completing after the screen is gone.
        mServerSelectionAdapter.clearServerList();

        // cancel a still running login task
        if (mLoginTask != null && !mLoginTask.isCancelled()) {
            mLoginTask.cancel(true);
        }

        // getInstance returns the same process-wide manager for any context, so this removes the
        // receiver registered with the activity context.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getIntent in the unit-change, selection and logout-cause handling then
        // see the newest intent.
        setIntent(intent);
        mUnitChangeHandled = false;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        super.onServiceConnected(className, service);
        // The server list can be read once the session service is bound.
        updateServerList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Method for initializing view references
     *
     * @param root view
     */
    private void initViewProperties(View root) {
        mLoginButton = (Button) root.findViewById(R.id.login_button);
        mUsername = (EditText) root.findViewById(R.id.login_username);
        mServerSelection = (Spinner) root.findViewById(R.id.login_server_selection);
        mPinPWText = (EditText) root.findViewById(R.id.login_pin_pw_txt);
        mPinPWSelector = (CheckBox) root.findViewById(R.id.login_pin_pw_selector);
    }

    /**
     * Method for initializing the view and its listeners
     *
     * @param root view
     */
    private void initView(View root) {
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {

                // The checks run in this order, and only the first failing reason is shown.
                if (getSession() == null) {
                    Snackbar.make(findViewById(R.id.activity_login), "Internal error. Please restart the app.", Snackbar.LENGTH_SHORT).show();
                } else if (!areLoginCredentialsComplete()) {
                    Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_credentials_incomplete), Snackbar.LENGTH_SHORT).show();
                } else if (!isSelectedServerResolved()) {
                    Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_server_unresolved), Snackbar.LENGTH_SHORT).show();
                } else if (!isSelectedServerConnected()) {
                    Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_server_not_connected), Snackbar.LENGTH_SHORT).show();
                } else {
                    startLoginTask(getPlainCredentialsFromInput(), getUnitFromInput(), getSelectedServer(), getSession());
                }
            }
        });

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView demoIndicator = (TextView) findViewById(R.id.appbar_demo_indicator);
        demoIndicator.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        mUsername.setText(PreferencesParser.getLastUsername(mPreferenceManager));
        mUsername.addTextChangedListener(new LoginFieldWatcher(mUsername));

        mPinPWText.addTextChangedListener(new LoginFieldWatcher(mPinPWText));

        // The listener is attached before setChecked so that a change of state goes through it.
        // setChecked does not notify when the state is unchanged, so the input method is also set
        // explicitly below.
        mPinPWSelector.setOnCheckedChangeListener((compoundButton, isChecked) -> setPasswordInputMethod(isChecked));
        // A checked selector means password mode: stored 0 gives checked, any other value gives
        // PIN mode.
        boolean isPinPwd = (PreferencesParser.getLastPasswordSelection(mPreferenceManager) == 0);
        mPinPWSelector.setChecked(isPinPwd);
        setPasswordInputMethod(isPinPwd);
    }

    private Unit getUnitFromInput() {
        // This assumes an item is selected. The click path checks that before calling it.
        ServerSelectionItem serverSelectionItem = (ServerSelectionItem) mServerSelection.getSelectedItem();
        return serverSelectionItem.getUnit();
    }

    /**
     * Method for updating the Login button's enabled state depending on the login
     * inputs being correct or not
     */
    private void updateLoginButtonEnabledState() {
        // These are the same three conditions the click handler checks, so an enabled button
        // implies a complete, resolved, connected selection.
        mLoginButton.setEnabled(areLoginCredentialsComplete()
                && isSelectedServerResolved()
                && isSelectedServerConnected());
    }

    /**
     * Method for updating the PIN selection State depending on the current unit config
     *
     * @param selectedUnit Currently selected unit for login
     */
    private void updatePinState(Unit selectedUnit) {

        if (selectedUnit != null) {
            if (mPinPWSelector != null) {
                mPinPWSelector.setClickable(selectedUnit.isPinEnabled());
                if (!selectedUnit.isPinEnabled()) {
                    // A unit without PIN login forces password mode. A change of checked state
                    // runs setPasswordInputMethod through the listener.
                    mPinPWSelector.setChecked(true);
                }

                // A PIN length of 0 from the unit keeps the previous length. For example, a unit
                // reporting 6 raises the limit from 4 to 6 the next time PIN mode is set.
                if (selectedUnit.getPinLength() != 0) {
                    mPinLength = selectedUnit.getPinLength();
                }
            }
        }
    }

    /**
     * Sets input type of password input field
     *
     * @param showPasswordInput False if only numbers are accepted, true if all characters can be inserted
     */
    private void setPasswordInputMethod(boolean showPasswordInput) {

        if (mPinPWSelector.isEnabled()) {
            // Switching mode empties the field, because text typed for one input type and length
            // limit is not kept for the other. This happens only while the selector is enabled.
            mPinPWText.setText(null);
        }

        if (showPasswordInput) {
            mPinPWText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPinPWText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        } else {
            mPinPWText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // PIN mode limits input to mPinLength, which starts at 4 and is updated by
            // updatePinState. Password mode allows up to 32 characters.
            mPinPWText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mPinLength)});
        }

        // The stored selection is 0 for password mode and 1 for PIN mode. initView maps 0 back to
        // a checked selector.
        PreferencesParser.putLastPasswordSelection(mPreferenceManager, (showPasswordInput ? 0 : 1));
    }

    /**
     * Method for checking if the login credentials are complete,
     * method won't check server availability
     */
    private boolean areLoginCredentialsComplete() {
        return mUsername.getText().length() > 0
                && mPinPWText.getText().length() > 0;
    }

    /**
     * Method for checking if the server selection view isn't empty
     *
     * @return False if server selection is empty, true if a server is selected
     */
    private boolean isSelectedServerResolved() {
        // An entry counts as resolved only once it carries a unit.
        return mServerSelection.getSelectedItem() != null
                && ((ServerSelectionItem) mServerSelection.getSelectedItem()).getUnit() != null;
    }

    /**
     * Method for checking if the selected server is connected
     *
     * @return Connection state
     */
    private boolean isSelectedServerConnected() {
        // The server must be present and report a connection.
        return mServerSelection.getSelectedItem() != null
                && ((ServerSelectionItem) mServerSelection.getSelectedItem()).getServer() != null
                && ((ServerSelectionItem) mServerSelection.getSelectedItem()).getServer().isConnected();
    }

    /**
     * Getter for the currently selected server, see {@link IServer}
     *
     * @return Currently selected {@link IServer}
     */
    private IServer getSelectedServer() {
        IServer server = null;

        if (mServerSelection.getSelectedItem() != null
                && ((ServerSelectionItem) mServerSelection.getSelectedItem()).getServer() != null) {
            server = ((ServerSelectionItem) mServerSelection.getSelectedItem()).getServer();
        }

        return server;
    }

    /**
     * Method for registering broadcast receiver
     */
    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "com.philips.guardian.action.RECONNECT":
                            if (intent.getExtras() != null) {
                                // A missing extra reads as false, which clears the reconnect flag.
                                handleReconnect(intent.getExtras().getBoolean("com.philips.guardian.extra.RECONNECT"));
                            }
                            break;
                        case "com.philips.guardian.action.SERVER_LIST_CHANGED":
                        case "com.philips.guardian.action.SERVER_UNITS_RESOLVED":
                        case "com.philips.guardian.action.CONNECTION_LOST":
                            updateServerList();
                            break;
                        case "com.philips.guardian.action.SERVER_AUTO_LOGIN":
                            handleAutoLogin(
                                    intent.getStringExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_SERVER"),
                                    intent.getStringExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_UNIT"),
                                    intent.getStringExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_INSTITUTION"),
                                    intent.getStringExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_USER"),
                                    intent.getCharArrayExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_PASSWORD"),
                                    intent.getStringExtra("com.philips.guardian.extra.SERVER_AUTO_LOGIN_PIN")
                            );
                            break;
                        case "com.philips.guardian.action.PATIENT_OVERVIEW_RECEIVER_AVAILABLE":
                            // Loading may finish before the receiving screen is listening. When
                            // that screen announces itself, the finished broadcast is sent again,
                            // but only if loading already completed.
                            if (mPatientMessagesLoaded) {
                                sendPatientMessagesFinishedUpdate();
                            }
                            break;
                        case "com.philips.guardian.action.INBOX_RECEIVER_AVAILABLE":
                            if (mInboxMessagesLoaded) {
                                sendInboxMessagesFinishedUpdate();
                            }
                            break;
                        default:
                            // Ignore unrelated actions
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.RECONNECT");
        filter.addAction("com.philips.guardian.action.SERVER_LIST_CHANGED");
        filter.addAction("com.philips.guardian.action.SERVER_UNITS_RESOLVED");
        filter.addAction("com.philips.guardian.action.CONNECTION_LOST");
        filter.addAction("com.philips.guardian.action.SERVER_AUTO_LOGIN");
        filter.addAction("com.philips.guardian.action.PATIENT_OVERVIEW_RECEIVER_AVAILABLE");
        filter.addAction("com.philips.guardian.action.INBOX_RECEIVER_AVAILABLE");

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver,
                filter
        );
    }

    /**
     * Send broadcast that the patient list and messages have been loaded and are ready for viewing
     */
    private void sendPatientMessagesFinishedUpdate() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.philips.guardian.action.LOADING_PATIENT_MESSAGE_FINISHED")
        );
    }

    /**
     * Send broadcast that the inbox list and messages have been loaded and are ready for viewing
     */
    private void sendInboxMessagesFinishedUpdate() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_FINISHED")
        );
    }

    /**
     * Method which handles reconnect state broadcasts
     *
     * @param reconnectTaskIsRunning status of the currently running reconnect task
     */
    private void handleReconnect(boolean reconnectTaskIsRunning) {
        // if a reconnect is running, cancel the current login task
        if (reconnectTaskIsRunning) {
            if (mLoginTask != null && !mLoginTask.isCancelled()) {
                // Cancel without interrupt. The task is flagged as cancelled but not interrupted,
                // and a reconnect then blocks new logins through reconnectTaskIsRunning.
                mLoginTask.cancel(false);
            }

        }
        // remember the reconnect state
        this.reconnectTaskIsRunning = reconnectTaskIsRunning;
    }

    private void handleAutoLogin(String host, String unitId, String institution, String caregiver, char[] password, String pin) {
        IServer server = mServerSelectionAdapter.getServer(host, unitId);
        String selectedUnitId = unitId;

        // auto login only with a known server and a logged in connection state
        if (server == null || !PreferencesParser.isLoggedInConnectionState(mPreferenceManager)) {
            return;
        }

        String selectedUnitName = "";
        Unit selectedUnit = server.getUnitById(selectedUnitId);
        if (selectedUnit == null) {
            return;
        } else {
            selectedUnitName = selectedUnit.getUnitName();
        }

        startLoginTask(new Credentials(caregiver, password, pin),
                new Unit(selectedUnitId, institution, selectedUnitName),
                server,
                getSession());
    }

    /**
     * Method for processing login screen switch cause
     */
    private void handleLogoutCauseIntent() {
        Intent intent = getIntent();
        int errorStringId;

        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equals("com.philips.guardian.action.CLIENT_LOGOUT")
                && intent.hasExtra("com.philips.guardian.extra.CLIENT_LOGOUT_CAUSE")) {

            String cause = intent.getStringExtra("com.philips.guardian.extra.CLIENT_LOGOUT_CAUSE");

            // Only connection loss and server logout show a message. Other causes return without
            // one.
            switch (cause) {
                case "com.philips.guardian.action.CONNECTION_LOST":
                    errorStringId = R.string.logged_out_connection_lost;
                    break;
                case "com.philips.guardian.action.SERVER_LOGOUT":
                    errorStringId = R.string.logged_out_server;
                    break;
                default:
                    return;
            }

            // The message stays until the user confirms it.
            Snackbar snack = Snackbar.make(mUsername, errorStringId, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(R.string.okay, v -> {
                snack.dismiss();

                // handleLogoutCauseIntent runs again on every server list update. Removing the
                // cause extra once the user confirms keeps the same logout message from
                // reappearing.
                if (intent.hasExtra("com.philips.guardian.extra.CLIENT_LOGOUT_CAUSE")) {
                    intent.removeExtra("com.philips.guardian.extra.CLIENT_LOGOUT_CAUSE");
                }
            });
            snack.show();
        }
    }

    /**
     * Start the loginTask
     *
     * @param plainCredentials     Plain {@link Credentials} of the caregiver to login
     * @param selectedUnitCopy     {@link Unit} the caregiver wants to login at
     * @param destinationServerCpy {@link IServer} to which the caregiver wants to connect
     */
    private void startLoginTask(Credentials plainCredentials, Unit selectedUnitCopy, IServer destinationServerCpy, ISessionManager session) {
        // do not start a login while another login or a reconnect is running
        if ((mLoginTask == null || mLoginTask.getStatus() != AsyncTask.Status.RUNNING)
                && !reconnectTaskIsRunning) {
            // This stores the currently requested orientation, which onLoginTaskCompleted restores
            // when the task reports back.
            lockScreenOrientation();
            mPatientMessagesLoaded = false;
            mInboxMessagesLoaded = false;
            // select the server entry matching the login
            if (mServerSelection != null) {
                // If no entry matches this unit and server, the lookup returns 0 and the first
                // entry is selected.
                runOnUiThread(() -> mServerSelection.setSelection(getServerSelectionPositionForUnitAndServer(selectedUnitCopy.getId(), destinationServerCpy.getId())));
            }
            saveUserInput();

            mLoginTask = new AsyncLoginTask(this, destinationServerCpy, plainCredentials, selectedUnitCopy, session);
            // The serial executor runs tasks one at a time, in the order they are submitted.
            mLoginTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Method for locking the screen to the current orientation for login.
     * The previous orientation is restored after login.
     */
    private void lockScreenOrientation() {
        mOrientation = getRequestedOrientation();
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Below API level 8, only plain portrait or landscape can be requested.
                if (android.os.Build.VERSION.SDK_INT < 8) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                    // if the device orientation is in Portrait
                    // we set the fixed orientation to reverse Portrait if necessary
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (android.os.Build.VERSION.SDK_INT < 8) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                    // if the device orientation is in Landscape
                    // we set the fixed orientation to reverse Landscape if necessary
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Initializes the server selection spinner
     */
    private void initServerSelection() {
        // Set up adapter
        ArrayList<ServerSelectionItem> list = new ArrayList<>();
        mServerSelectionAdapter = new ServerSelectionAdapter(this, list);

        mServerSelectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_server);
        mServerSelection.setAdapter(mServerSelectionAdapter);

        mServerSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
                // Selections made while the spinner is disabled are not saved and do not change
                // PIN or button state.
                if (!adapterView.isEnabled()) return;

                saveToPreferences((ServerSelectionItem) adapterView.getSelectedItem());
                updatePinState(((ServerSelectionItem) adapterView.getSelectedItem()).getUnit());
                updateLoginButtonEnabledState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Method for updating the server (unit) selection list
     */
    private void updateServerList() {

        if (getSession() == null) {
            return;
        }

        // Updates come from broadcasts and from the service connection. The refresh is posted to
        // the main looper so that adapter, spinner and snackbar changes happen on the UI thread,
        // in the order written.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mServerSelectionAdapter.updateServerList(getSession().getAllAvailableServers());

            checkAndSetPreviousUnit();
            updateLoginButtonEnabledState();

            // This must run after the adapter has been refilled above, because it looks the server
            // up in the adapter. An empty list would make it return without logging in.
            handleUnitChange();

            handleLogoutCauseIntent();
        });
    }

    /**
     * Method for getting the position for the server (unit) {@link Spinner}
     *
     * @param unitId UnitID to which the caregiver wants to register
     * @return {@link ServerSelectionAdapter} position of the passed unit
     */
    private int getServerSelectionPositionForUnitAndServer(String unitId, String host) {
        // 0 is returned when nothing matches, so callers select the first entry rather than fail.
        // Both the unit id and the server id must match.
        int checkItemPosition = 0;
        for (int i = 0; i < mServerSelectionAdapter.getCount(); i++) {
            if (mServerSelectionAdapter.getItem(i) != null
                    && mServerSelectionAdapter.getItem(i).getUnit() != null
                    && mServerSelectionAdapter.getItem(i).getServer() != null
                    && mServerSelectionAdapter.getItem(i).getServer().getId() != null
                    && mServerSelectionAdapter.getItem(i).getUnit().getId().equals(unitId)
                    && mServerSelectionAdapter.getItem(i).getServer().getId().equals(host)) {
                checkItemPosition = i;
                break;
            }
        }
        return checkItemPosition;
    }

    /**
     * Method for getting the last selected position of the server selection {@link Spinner}
     *
     * @return Position of the preference item
     */
    private int getServerUnitPosition() {
        int selection = 0;
        String preferenceItem = PreferencesParser.getLastUnit(mPreferenceManager);
        if (preferenceItem != null && !preferenceItem.isEmpty()) {
            // A position of -1 from here makes checkAndSetPreviousUnit fall back to the first
            // entry with a unit.
            selection = mServerSelectionAdapter.getPosition(preferenceItem);
        } else {
            Log.d(TAG, "unable to restore unit or server. last item is empty.");
        }

        return selection;
    }

    /**
     * Method for updating the servers (units) spinner depending on the current state and
     * intends being passed to the activity
     */
    private void checkAndSetPreviousUnit() {
        Intent intent = getIntent();
        // -1 means no selection was chosen yet. Unknown actions keep -1 and fall through to the
        // first-unit search below.
        int selection = -1;
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.philips.guardian.action.NOTIFICATION_OTHER_UNIT.INTENT_ACTION":
                    NotificationIntentExtra notificationExtra =
                            (NotificationIntentExtra) intent.getSerializableExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION");
                    selection = getServerSelectionPositionForUnitAndServer(notificationExtra.getUnitId(), notificationExtra.getServerHostName());
                    break;

                case "com.philips.guardian.action.CLIENT_LOGOUT":
                    selection = getServerUnitPosition();
                    break;

                case "com.philips.guardian.action.PATIENT_SELECT_FROM_UNIT":
                    PatientSearchResult patientSearchResult =
                            (PatientSearchResult) intent.getSerializableExtra("com.philips.guardian.extra.PATIENT_SELECT_FROM_UNIT");
                    selection = getServerSelectionPositionForUnitAndServer(patientSearchResult.getClinicalUnit().getId(), patientSearchResult.getServerHostName());
                    break;

                default:
                    break;
            }
        } else {
            selection = getServerUnitPosition();
        }
        // If no selection is possible, try to set first available server with a unit
        if (selection == -1) {
            // This picks the first entry that has a unit. If there is none, position 0 is used.
            for (int i = 0; i < mServerSelectionAdapter.getCount(); i++) {
                if ((mServerSelectionAdapter.getItem(i) != null)
                        && mServerSelectionAdapter.getItem(i).getUnit() != null) {
                    selection = i;
                    break;
                }
            }
            if (selection == -1) selection = 0;
            mServerSelection.setSelection(selection);
        } else {
            mServerSelection.setSelection(selection);
        }

    }

    /**
     * Method for saving input fields
     */
    protected void saveUserInput() {

        PreferencesParser.putLastUsername(mPreferenceManager, mUsername.getText().toString());

        ServerSelectionItem serverSelectionItem = null;
        if (mServerSelection != null) {
            serverSelectionItem = (ServerSelectionItem) mServerSelection.getSelectedItem();
        }

        // Only entries that have an id and a unit with an id are stored as the last unit.
        if (serverSelectionItem != null && serverSelectionItem.getId() != null
                && serverSelectionItem.getUnit() != null && serverSelectionItem.getUnit().getId() != null) {
            PreferencesParser.putLastUsedUnit(mPreferenceManager, serverSelectionItem.getId());
        }
    }

    /**
     * Method for getting plain PIN/PW credentials from input fields
     *
     * @return {@link Credentials} with facility name and plain PIN/PW
     */
    private Credentials getPlainCredentialsFromInput() {

        char[] password = null;
        String pin = null;

        // A checked selector sends the text as a password array and leaves the PIN null.
        // Unchecked, it sends a PIN string and leaves the password null.
        if (mPinPWSelector.isChecked()) {
            password = mPinPWText.getText().toString().toCharArray();
        } else {
            pin = mPinPWText.getText().toString();
        }

        return new Credentials(mUsername.getText().toString(), password, pin);
    }

    /**
     * Save the last unit identifier to the shared preferences
     *
     * @param activeServer Current selected server unit
     */
    protected void saveToPreferences(ServerSelectionItem activeServer) {
        // The first selection after creation is only remembered, never stored. Only a later
        // selection overwrites the saved last unit, so the spinner's own first selection after it
        // is filled leaves the stored unit alone.
        if (previouslySelectedServer != null) {
            SharedPreferences preferenceManager = mPreferenceManager;

            if (activeServer.getUnit() != null
                    && activeServer.getUnit().getId() != null
                    && (activeServer.getId() != null)
                    && !activeServer.getId().isEmpty()
                    ) {

                PreferencesParser.putLastUsedUnit(preferenceManager, activeServer.getId());

                Log.d(TAG, "Setting last unit to: " + activeServer.getId());
            } else {
                Log.v(TAG, "not saving server without unit.");
            }
        }
        previouslySelectedServer = activeServer;
    }

    /**
     * Method that hides the demo indicator and enables the input fields
     */
    private void enableInputFieldsAndHideDemoIndicator() {

        View view = findViewById(R.id.login_demoIndicator);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        mUsername.setEnabled(true);
        // Each resume restores the username from preferences and clears the PIN/password field.
        mUsername.setText(PreferencesParser.getLastUsername(mPreferenceManager));
        mPinPWText.setEnabled(true);
        mPinPWText.setText("");
        mPinPWSelector.setClickable(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.login_options_menu, menu);

        mMenu = menu; // save menu object for later menu entry refresh

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.information:
                Intent informationIntent = new Intent(LoginActivity.this, InformationActivity.class);
                startActivityForResult(informationIntent, 1);
                break;

            case R.id.options_activatevoicenotifications:
                if (mMenu == null) {
                    return true;
                }

                MenuItem optionsVoiceNotifications = mMenu.findItem(R.id.options_activatevoicenotifications);

                // The menu title holds the current state. When it reads "on", voice notifications
                // are turned off and the title changes to "off", and the reverse.
                if (optionsVoiceNotifications.getTitle().equals(getString(R.string.options_activatevoicenotifications_on))) {
                    PreferencesParser.putAreVoiceNotificationsActive(
                            PreferenceManager.getDefaultSharedPreferences(this),
                            false);
                    optionsVoiceNotifications.setTitle(getString(R.string.options_activatevoicenotifications_off));
                } else {
                    PreferencesParser.putAreVoiceNotificationsActive(
                            PreferenceManager.getDefaultSharedPreferences(this),
                            true);
                    optionsVoiceNotifications.setTitle(getString(R.string.options_activatevoicenotifications_on));
                }

                break;

            case R.id.about:
                Intent aboutIntent = new Intent(LoginActivity.this, AboutActivity.class);
                startActivityForResult(aboutIntent, ABOUT_ACTIVITY_REQUEST_CODE);
                break;

            case R.id.exit:
                // finishAndRemoveTask exists from API level 21, and older levels only finish the
                // activity.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
                break;
            case R.id.server_settings:
                Intent serverSettingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(serverSettingsIntent);
                break;
            case R.id.support_collectlogs:

                String fileName = storeLog(this);
                String snackBarMsg = getString(R.string.support_logscollected);

                snackBarMsg += ":\n" + fileName;

                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_login), snackBarMsg, Snackbar.LENGTH_LONG);
                // The message stays visible for 10 seconds (10 * 1000 ms).
                snackbar.setDuration(10 * 1000);
				/*
				 The message may be longer than snackbar layout width, so set maximum text lines to snackbar
				 */
                TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snackbarTextView.setMaxLines(5);
                snackbar.show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /***
     * Store the system log to the external files folder
     *
     * @param context Context from where this function is called
     * @return path of the log file relative to the external storage
     */
    private String storeLog(Context context) {
        String absFileName = context.getExternalFilesDir(null).getPath() + File.separator + "mobile_client.log";
        Log.e(TAG, context.getExternalFilesDir(null).getPath());

        // store logs to the external files folder
        try {
            // logcat writes to the file in a separate process that is not waited for. If it fails
            // to start, only the error is logged and the path is still returned.
            Process process = Runtime.getRuntime().exec("logcat -d -f " + absFileName);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        //Generate relative path
        return absFileName.replace("/storage/emulated/0", "");
    }

    @Override
    public void onLoginTaskCompleted(LoginResult result) {

        switch (result) {
            case SUCCESS: {
                // The server list is cleared before moving on, and this activity stays in the back
                // stack.
                mServerSelectionAdapter.clearServerList();

                Intent startApp = createNavigationDrawerActivityIntent();
                startActivity(startApp);
            }
            break;

            case TIMEOUT:
            case NO_ANSWER: {
                // Every failed or cancelled login logs the session out.
                resetService();
                Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_timeout), Snackbar.LENGTH_SHORT).show();
            }
            break;

            case CANCELED: {
                resetService();
                //The login task was canceled - we don't show a dialog box.
            }
            break;

            case DENIED: {
                // Clearing the logged-in connection state stops handleAutoLogin from starting
                // further automatic logins until the state is set again.
                PreferencesParser.putLoginConnectionState(
                        PreferenceManager.getDefaultSharedPreferences(getSession().getContext()),
                        false);

                resetService();
                Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_denied), Snackbar.LENGTH_SHORT).show();
            }
            break;

            case ERROR: {
                resetService();
                Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_error), Snackbar.LENGTH_SHORT).show();
            }
            break;

            case BLOCKED: {
                resetService();
                // A blocked login is shown as a dialog through the shared holder, not as a
                // snackbar.
                SingleAlertDialogHolder dialogHolder = SingleAlertDialogHolder.getInstance();
                dialogHolder.showLoginBlockedDialog(LoginActivity.this, getResources());
            }
            break;

            case UNSUPPORTED: {
                resetService();
                // The stored connection state is cleared only for this result and DENIED.
                PreferencesParser.putLoginConnectionState(
                        PreferenceManager.getDefaultSharedPreferences(getSession().getContext()),
                        false);

                Snackbar.make(findViewById(R.id.activity_login), getString(R.string.login_unsupported), Snackbar.LENGTH_LONG).show();
            }
            break;
        }

        // An unspecified orientation before the lock is replaced by sensor-based rotation, not
        // left fixed.
        if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(mOrientation);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

    }

    @Override
    public void onPatientMessagesLoadingCompleted() {
        mPatientMessagesLoaded = true;
    }

    @Override
    public void onInboxMessagesLoadingCompleted() {
        mInboxMessagesLoaded = true;
    }

    /**
     * Resetting the guardian service to prevent login errors
     */
    private void resetService() {
        getSession().logout();
    }

    /**
     * Start the application. The new NavigationDrawerActivity receives the action and extras
     * of the intent this activity was started with.
     *
     * @return Intent that can be used to initialize NavigationDrawerActivity
     * with the correct extras.
     */
    private Intent createNavigationDrawerActivityIntent() {
        Intent startApp = new Intent(getApplicationContext(), NavigationDrawerActivity.class);

        Intent intent = getIntent();
        // A notification for another unit is passed on with a changed action, so the navigation
        // screen treats it as a login to a new unit. This changes this activity's own intent as
        // well.
        if (intent.getAction() != null
                && intent.getAction().equals("com.philips.guardian.action.NOTIFICATION_OTHER_UNIT.INTENT_ACTION")
                && intent.hasExtra("com.philips.guardian.extra.BUNDLE_KEY_NOTIFICATION")) {
            // a notification for another unit led to this login, pass it on as login to a new unit
            intent.setAction("com.philips.guardian.action.NOTIFICATION_LOGIN_NEW_UNIT.INTENT_ACTION");
        }
        // The action and data replace those of the target intent, and the extras are merged into
        // it.
        startApp.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);

        return startApp;
    }

    /**
     * Text Change validation listener for the input fields
     */
    class LoginFieldWatcher implements TextWatcher {

        private final EditText mTv;

        // A very simple constructor to save the TextView to be modified later on.
        LoginFieldWatcher(EditText txtView) {
            mTv = txtView;
        }

        // This is a compulsory override.  We don't need to use it.
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        // As soon as you have changed the text, do this,
        // checking for acceptable input and changing the error message appropriately
        @Override
        public void afterTextChanged(Editable ed) {

            // The button state is updated for every change, including text set in code. The error
            // hint appears only on the field that has focus.
            updateLoginButtonEnabledState();
            if (!mTv.hasFocus()) {
                return;
            }

            // An empty field shows the incomplete-credentials error, and any text clears it.
            if (ed == null || ed.length() == 0) {
                mTv.setError(getString(R.string.login_credentials_incomplete));
            } else {
                mTv.setError(null);
            }
        }

    }
}
