/*
 * Builds a two-section patient list ("My patients" and "All patients") from the session's patient
 * cache, keeps it current, and passes patient selections on to the hosting activity. Once the
 * session service connects, the fragment creates the adapter and registers a local broadcast
 * receiver. Incoming broadcasts either mark the list dirty or show and hide the adapter's loading
 * progress bar. While polling runs, a main-thread handler checks the dirty flag every 3 s. A
 * rebuild runs in a background AsyncTask that generates the items and gives them to the adapter on
 * the UI thread. Progress-bar visibility is kept in mVisibility and survives recreation through
 * the saved instance state, and discharge callbacks are sent to the server as discharge messages.
 */
package com.philips.guardian.ui.patientOverview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.cache.PatientCache;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.helper.SessionSupportFragment;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.IPatientDischargeListener;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.ui.navigation.ExpandableListItem;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.ArrayList;
import java.util.List;

public class PatientOverviewFragment extends SessionSupportFragment
        implements IPatientDischargeListener {

    /**
     * Bundle key under which mVisibility is saved in onSaveInstanceState and read back in
     * initializeProgressBarVisibility.
     */
    private static final String mProgressInstanceState = "ProgressInstanceState";

    /**
     * A LinearLayout, despite the field name; it is handed to the adapter to fill and is re-laid
     * out when the list expands.
     */
    private LinearLayout mRecyclerView;
    private PatientListAdapter mAdapter;
    private BroadcastReceiver mBroadcastReceiver;
    private PatientOverviewSelectionListener mListener;
    /**
     * The last rebuild task started, kept so that an unfinished one can be cancelled before a new
     * one begins.
     */
    private AsyncTask mAsyncUpdatePatientListTask;

    private ISessionManager mSession;

    /**
     * Holds View.VISIBLE or View.INVISIBLE; it is applied when the adapter is created and saved
     * across recreation.
     */
    private int mVisibility;
    private String mAllPatients;

    /**
     * 3 * 1000 = 3000 ms between polls of the dirty flag.
     */
    private static final int LIST_UPDATE_INTERVAL = 3 * 1000;

    private SharedPreferences mSettings;

    /**
     * Dirty flag. It is set by the list-changed broadcast and cleared when a rebuild starts, so
     * several broadcasts within one 3 s interval cause only one rebuild.
     */
    private boolean patientListUpdated = false;

    private Handler updateHandler = new Handler();
    /**
     * Reposts itself on every run, so once started it repeats every 3 s until
     * stopPatientListUpdate removes it; it rebuilds only when the flag is set.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (patientListUpdated) {
                updatePatientListAdapter();
            }

            updateHandler.postDelayed(this, LIST_UPDATE_INTERVAL);
        }
    };

    /**
     * A listener for notifications on selected patients
     */
    public interface PatientOverviewSelectionListener {

        void onPatientSelected(GenericPatient patient);

        void onPatientScopeSelected(PatientScope scope);

        void onPatientLongPress(GenericPatient patient);

        void onPatientListExpand();
    }

    @Override
    public void onPatientDischarge(GenericPatient patient) {
        // If there is no session or no server yet, the discharge is dropped without any message.
        if (getSession() != null && getSession().getServer() != null) {
            getSession().getServer().sendMessage(MessageFactory
                    .createPatientDischargeMessage(patient.getPatientId()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; a failed cast is rethrown with an
            // explanatory message. The Context overload below does the same cast.
            mListener = (PatientOverviewSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PatientListSelectionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (PatientOverviewSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PatientListSelectionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the visibility lets a recreated fragment restore it instead of deriving it again
        // from the launching intent.
        outState.putInt(mProgressInstanceState, mVisibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_patient_list, container, false);

        mRecyclerView = (LinearLayout) rootView.findViewById(R.id.patient_list);

        // Must come before initializePatientListAdapter, which applies mVisibility to the new
        // adapter.
        initializeProgressBarVisibility(savedInstanceState);

        // Used as the title of the All patients header in generatePatientList.
        mAllPatients = getResources().getString(R.string.all_patients);

        // The session is already connected when the view is recreated. The adapter is reset so
        // that a new one binds to the new mRecyclerView, and the receiver is registered again
        // because onDestroyView removed it. Before the first connection, onServiceConnected does
        // this work.
        if (mSession != null) {
            mAdapter = null;
            initializePatientListAdapter();
            registerBroadcastReceiver();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts only while the navigation drawer is visible. The host is cast to
        // NavigationDrawerActivity, so any other host throws a ClassCastException here.
        if (((NavigationDrawerActivity) getActivity()).isDrawerVisible()) {
            startPatientListUpdate();
        }
    }

    private void initializeProgressBarVisibility(Bundle savedInstanceState) {
        // True when the launching intent's component is NavigationDrawerActivity.
        Boolean fromNavigationDrawer = getActivity().getIntent().getComponent().getClassName()
                .equals(NavigationDrawerActivity.class.getName());

        // Saved state wins over the launch source. For example, a fresh start from
        // NavigationDrawerActivity gives VISIBLE, and a fresh start from any other activity gives
        // INVISIBLE.
        if (savedInstanceState != null) {
            mVisibility = savedInstanceState.getInt(mProgressInstanceState);
        } else if (fromNavigationDrawer) {
            mVisibility = View.VISIBLE;
        } else {
            mVisibility = View.INVISIBLE;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver registered in onCreateView or onServiceConnected.
        unregisterBroadcastReceiver();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Stored because the generate methods dereference mSession.
        mSession = getSession();

        if (getContext() != null) {
            mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // Does nothing if an adapter already exists.
        initializePatientListAdapter();

        registerBroadcastReceiver();

        // Announces over local broadcast that this fragment's receiver is registered; it is sent
        // only after the registration has been made.
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("com.philips.guardian.action.PATIENT_OVERVIEW_RECEIVER_AVAILABLE"));
    }

    /**
     * Creates the adapter only once, and builds the first list synchronously on the calling
     * thread. It needs mSession and mRecyclerView to be set already.
     */
    private void initializePatientListAdapter() {
        if (mAdapter == null) {
            mAdapter = new PatientListAdapter(generatePatientList(), listener, mSession,
                    mRecyclerView);

            mAdapter.setProgressBarVisibility(mVisibility);
        }
    }

    private void registerBroadcastReceiver() {
        // Each call creates a new receiver and overwrites the field, and
        // unregisterBroadcastReceiver removes the one the field holds.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.PATIENT_LIST_CHANGED":
                        // Only marks the list dirty; the rebuild waits for the next poll.
                        patientListUpdated = true;
                        break;
                    case "com.philips.guardian.action.LOADING_PATIENT_MESSAGE_STARTED":
                        // Stored so that later adapter creation and saved state see it; the view
                        // change itself is posted to the main looper.
                        mVisibility = View.VISIBLE;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> mAdapter.setProgressBarVisibility(View.VISIBLE));
                        break;
                    case "com.philips.guardian.action.LOADING_PATIENT_MESSAGE_FINISHED":
                        // Hide the progress bar on the UI thread and refresh the patient list.
                        mVisibility = View.INVISIBLE;

                        Handler handle = new Handler(Looper.getMainLooper());
                        handle.post(() -> mAdapter.setProgressBarVisibility(View.INVISIBLE));

                        // Unlike a list change, the end of loading triggers a rebuild immediately
                        // instead of waiting for the poll.
                        updatePatientListAdapter();
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.PATIENT_LIST_CHANGED");
        filter.addAction("com.philips.guardian.action.LOADING_PATIENT_MESSAGE_STARTED");
        filter.addAction("com.philips.guardian.action.LOADING_PATIENT_MESSAGE_FINISHED");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }

    public void startPatientListUpdate() {
        // Rebuilds at once, then schedules the first poll 3 s later.
        updatePatientListAdapter();
        updateHandler.postDelayed(updateRunnable, LIST_UPDATE_INTERVAL);
    }

    public void stopPatientListUpdate() {
        // Removes only the pending poll; a rebuild task that is already running still completes.
        updateHandler.removeCallbacks(updateRunnable);
    }

    public void updatePatientListAdapter() {
        // Does nothing until an adapter exists.
        if (mAdapter == null) {
            return;
        }

        if (mAsyncUpdatePatientListTask != null
                && mAsyncUpdatePatientListTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled AsyncTask skips onPostExecute, so an older, slower rebuild cannot
            // overwrite the newer one.
            mAsyncUpdatePatientListTask.cancel(true);
        }

        // The flag is cleared before the task starts, so a change that arrives during the rebuild
        // sets it again and is picked up by the next poll.
        patientListUpdated = false;

        // The thread pool executor keeps this task from queuing behind other serial AsyncTasks.
        mAsyncUpdatePatientListTask = new UpdatePatientListTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Static and holding the fragment only through fragmentRef, so a pending task does not keep
     * the fragment alive; both phases check that reference for null.
     */
    private static class UpdatePatientListTask
            extends AsyncTask<Void, Void, List<ExpandableListItem>> {

        private final WeakReferenceFactory fragmentRef;

        UpdatePatientListTask(PatientOverviewFragment fragment) {
            fragmentRef = new WeakReferenceFactory(fragment);
        }

        @Override
        protected List<ExpandableListItem> doInBackground(Void... params) {
            PatientOverviewFragment classRef =
                    (PatientOverviewFragment) fragmentRef.getWeakReference();

            if (classRef == null) {
                cancel(true);
                return null;
            } else {
                // Reads the patient cache on the background thread.
                return classRef.generatePatientList();
            }
        }

        @Override
        protected void onPostExecute(List<ExpandableListItem> patientItems) {
            // Fetched again because the fragment may be gone by the time the result reaches the UI
            // thread.
            PatientOverviewFragment classRef =
                    (PatientOverviewFragment) fragmentRef.getWeakReference();

            if (classRef == null) {
                cancel(true);
                return;
            }

            super.onPostExecute(patientItems);

            // Runs on the UI thread. The dirty flag is cleared when the task is started.
            classRef.mAdapter.updateData(patientItems);
        }
    }

    /**
     * The My patients header is added only when that section has children, while the All patients
     * header is always added, even when empty. For example, with 5 cached patients of which 2 are
     * the caregiver's, there are two headers with 2 and 5 children; with none of the caregiver's,
     * there is only the All patients header. Both collapse states come from preferences.
     */
    private List<ExpandableListItem> generatePatientList() {
        List<ExpandableListItem> fullPatientList = new ArrayList<>();

        // Generate items within the "My patients" category
        List<ExpandableListItem> myPatients = generateMyPatientList();
        // Check if the list has patients before adding and creating a header of it.
        if (!myPatients.isEmpty()) {
            ExpandableListItem myPatientHeader = new ExpandableListItem(
                    getResources().getString(R.string.my_patients),
                    ExpandableListItem.Type.HEADING, ExpandableListItem.SubType.MYPATIENTS);

            myPatientHeader.children.addAll(myPatients);
            myPatientHeader.isCollapsed = PreferencesParser.getLastMyPatientsCollapsedState(mSettings);
            fullPatientList.add(myPatientHeader);
        }

        // Generate All patients header
        ExpandableListItem allPatientsHeader = new ExpandableListItem(mAllPatients,
                ExpandableListItem.Type.HEADING, ExpandableListItem.SubType.ALLPATIENTS);

        // Generate items within the "All patients" category and add
        // all of them to the given parent.
        allPatientsHeader.children.addAll(generateAllPatientList());
        allPatientsHeader.isCollapsed = PreferencesParser.getLastAllPatientsCollapsedState(mSettings);
        fullPatientList.add(allPatientsHeader);

        return fullPatientList;
    }

    private List<ExpandableListItem> generateMyPatientList() {
        // Filters by the caregiver's id, and passes null when the session has no caregiver.
        List<GenericPatient> myPatientList = mSession.getPatientCache().getAll(PatientCache.getMyPatientFilter(
                (mSession.getCaregiver() == null) ? null : mSession.getCaregiver().getCaregiverId()));
        List<ExpandableListItem> itemList = new ArrayList<>();

        for (GenericPatient patient : myPatientList) {
            itemList.add(new ExpandableListItem(patient, ExpandableListItem.Type.CHILD));
        }

        return itemList;
    }

    private List<ExpandableListItem> generateAllPatientList() {
        // Unfiltered: every cached patient appears in this section, including those already listed
        // under My patients.
        List<GenericPatient> allPatientsList = mSession.getPatientCache().getAll();
        List<ExpandableListItem> itemList = new ArrayList<>();

        for (GenericPatient patient : allPatientsList) {
            itemList.add(new ExpandableListItem(patient, ExpandableListItem.Type.CHILD));
        }

        return itemList;
    }

    /**
     * Adapter-facing listener. It forwards selections and scopes to the host, ignores long
     * presses, and re-lays out the container before forwarding an expand.
     */
    private PatientOverviewSelectionListener listener = new PatientOverviewSelectionListener() {
        @Override
        public void onPatientSelected(GenericPatient patient) {
            mListener.onPatientSelected(patient);
        }

        @Override
        public void onPatientScopeSelected(PatientScope scope) {
            mListener.onPatientScopeSelected(scope);
        }

        @Override
        public void onPatientLongPress(GenericPatient patient) {
        }

        @Override
        public void onPatientListExpand() {
            // Lets the container resize after the expanded or collapsed rows change height.
            mRecyclerView.requestLayout();
            mListener.onPatientListExpand();
        }
    };
}
