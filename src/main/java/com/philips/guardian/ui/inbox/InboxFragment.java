/*
 * Shows the caregiver's alarm inbox, filtered by the session's patient scope, and keeps it
 * current. Once a session exists, either when the view is created or when the service connects, it
 * registers a local broadcast receiver, hands the session to InboxAdapter and starts a load. Each
 * load cancels any unfinished one and runs UpdateInboxTask on a serial executor. The task picks
 * all, my-patients or single-patient notifications and passes the result to the adapter on the
 * main thread. A progress bar follows advisory-message loading through mVisibility and is restored
 * from saved state when the fragment is recreated; the empty label stays hidden while the bar
 * shows.
 */
package com.philips.guardian.ui.inbox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.philips.guardian.R;
import com.philips.guardian.cache.PatientCache;
import com.philips.guardian.comm.CustomThreadPoolExecutor;
import com.philips.guardian.comm.messages.AlarmNotification;
import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class InboxFragment extends SessionFragment implements InboxAdapter.AdapterCallback {

    private static final String TAG = "InboxFragment";
    /**
     * Bundle key under which the progress bar's visibility is saved.
     */
    private static final String mProgressInstanceState = "ProgressInstanceState";

    private InboxAdapter mInboxAdapter;
    private BroadcastReceiver mBroadcastReceiver;
    private AsyncTask mAsyncUpdateInboxTask;

    private TextView mEmptyLabel;
    private ProgressBar mProgressBar;
    /**
     * Last progress state requested by the loading broadcasts. It restores the bar when
     * NavigationDrawerActivity shows the fragment without saved state.
     */
    private int mVisibility = ProgressBar.INVISIBLE;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_inbox, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = v.findViewById(R.id.inbox_InboxRecyclerView);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Centers rows horizontally when fragment_width fits. For a 1200 px parent and an
                // 800 px width, each side gets a 200 px inset. A width of -1, or one wider than
                // the parent, keeps the default offsets.
                int parentWidth = parent.getWidth();
                int drawerWidth = getResources().getDimensionPixelOffset(R.dimen.fragment_width);

                if (drawerWidth == -1 || drawerWidth > parentWidth) {
                    super.getItemOffsets(outRect, view, parent, state);
                } else {
                    int inset = Math.max(0, (parentWidth - drawerWidth) / 2);
                    outRect.set(inset, 0, inset, 0);
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // disable animation of changed items
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mEmptyLabel = v.findViewById(R.id.label_empty);
        mEmptyLabel.setText(getString(R.string.inbox_empty));
        mEmptyLabel.setVisibility(View.INVISIBLE);

        InitializeProgressBar(savedInstanceState, v);

        mInboxAdapter = new InboxAdapter(this, getActivity());
        recyclerView.setAdapter(mInboxAdapter);

        // If the session is not bound yet, onServiceConnected performs these same steps later.
        if (getSession() != null) {
            registerBroadcastReceiver();
            mInboxAdapter.setSession(getSession());
            updateAdapter();
        }

        return v;
    }

    private void InitializeProgressBar(Bundle savedInstanceState, View fragment) {
    /* initialize progress bar. Since this  fragment is also shared with the NavigationDrawerActivity
       during orientation change it will construct a new progress bar with INVISIBLE setting
       check whether the parent Activity is NavigationDrawerActivity and if yes put it in the correct state:
       1. if the orientation change happens when UpdateInboxTask is running the fragment parent activity is the navigation drawer
       the task is running so it'll have to restore to a VISIBLE state.
       2. if the orientation change and the task is not running but the parent Activity is NavigationDrawerActivity the
       need to mantain the invisible state to avoid situations of showing a progress bar with no running task.
     */

        Boolean isNavigationDrawerActivity = (getActivity().getIntent().getComponent().
                getClassName().equals(NavigationDrawerActivity.class.getName()));

        mProgressBar = fragment.findViewById(R.id.progress_bar_messages); //bar used no matter the parent activity
        // Saved state takes precedence. A saved value other than VISIBLE or INVISIBLE leaves both
        // the bar and mVisibility unchanged.
        if (savedInstanceState != null) {
            int recoState = savedInstanceState.getInt(mProgressInstanceState);

            if (recoState == ProgressBar.VISIBLE) {
                mVisibility = ProgressBar.VISIBLE;
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
            } else if (recoState == ProgressBar.INVISIBLE) {
                mVisibility = ProgressBar.INVISIBLE;
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }

        } else {
            // Without saved state, only NavigationDrawerActivity uses mVisibility. onCreate sets
            // it to VISIBLE, so the bar shows until a loading-finished broadcast; other hosts
            // start with it hidden.
            if (isNavigationDrawerActivity)
                mProgressBar.setVisibility(mVisibility);
            else
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // INVISIBLE is saved when the view was never created, so restoring from that state hides
        // the bar.
        if (mProgressBar != null) {
            outState.putInt(mProgressInstanceState, mProgressBar.getVisibility());
        } else {
            outState.putInt(mProgressInstanceState, View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so a first view in NavigationDrawerActivity starts with the
        // bar visible.
        mVisibility = ProgressBar.VISIBLE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver and adapter are released with the view; the next onCreateView builds a new
        // adapter.
        unregisterBroadcastReceiver();
        recyclerView.setAdapter(null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // A null adapter means the view is not created yet, and onCreateView will then do this
        // setup itself.
        if (mInboxAdapter != null) {
            registerBroadcastReceiver();
            mInboxAdapter.setSession(getSession());
            updateAdapter();

            // announce that this view's broadcast receiver is ready
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.philips.guardian.action.INBOX_RECEIVER_AVAILABLE"));
        }
    }

    private void registerBroadcastReceiver() {
        // Translates the four registered actions into codes 0 to 3 and dispatches on those codes.
        // List and patient changes only trigger a reload.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int BROADCAST_ACTION_ENUM = -1;
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.MESSAGE_LIST_CHANGED":
                        BROADCAST_ACTION_ENUM = 0;
                        break;
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        BROADCAST_ACTION_ENUM = 1;
                        break;
                    case "com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_STARTED":
                        BROADCAST_ACTION_ENUM = 2;
                        break;
                    case "com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_FINISHED":
                        BROADCAST_ACTION_ENUM = 3;
                        break;
                }


                switch (BROADCAST_ACTION_ENUM) {
                    case 0:
                    case 1:
                        updateAdapter();
                        break;
                    case 2:
                        // mVisibility is updated at once, while the view changes are queued on the
                        // main looper. The empty label is hidden for as long as loading runs.
                        mVisibility = ProgressBar.VISIBLE;
                        new Handler(Looper.getMainLooper()).post(() -> {
                                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                                mEmptyLabel.setVisibility(ProgressBar.INVISIBLE);
                        });
                        break;
                    case 3:
                        // After the bar is hidden the inbox reloads, and onPostExecute then
                        // decides whether the empty label shows.
                        mVisibility = ProgressBar.INVISIBLE;
                        new Handler(Looper.getMainLooper()).post(() -> mProgressBar.setVisibility(ProgressBar.INVISIBLE));
                        updateAdapter();
                        break;
                    default:
                        Log.e(TAG, "received unknown broadcast [" + intent.getAction() + "]");
                }
            }
        };

        // register broadcast receiver for message list changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.MESSAGE_LIST_CHANGED");
        filter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        filter.addAction("com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_STARTED");
        filter.addAction("com.philips.guardian.action.LOADING_ADVISORY_MESSAGE_FINISHED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }


    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    private void updateAdapter() {

        // cancel any running task
        if (mAsyncUpdateInboxTask != null && mAsyncUpdateInboxTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) may interrupt the background thread. A cancelled task skips
            // onPostExecute, so its result is not applied.
            mAsyncUpdateInboxTask.cancel(true);
        }
        try {
            // The serial executor runs loads one at a time, in the order they are submitted.
            mAsyncUpdateInboxTask = new UpdateInboxTask(this).executeOnExecutor(CustomThreadPoolExecutor.getInstance().getSerialExecutor());
        } catch (RejectedExecutionException e) {
            Log.w("PerfLog", "Rejected Execution in Inbox. Queue size: " + CustomThreadPoolExecutor.getInstance().getThreadPoolExecutor().getQueue().size());
            e.printStackTrace();
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. It reaches the fragment only
     * through fragmentRef and stops when that returns null.
     */
    public static class UpdateInboxTask extends AsyncTask<Void,Void,List<AlarmNotification>> {

        private final WeakReferenceFactory fragmentRef;

        UpdateInboxTask (InboxFragment ref) {
            fragmentRef = new WeakReferenceFactory(ref);
        }

        @Override
        protected List<AlarmNotification> doInBackground (Void... params) {
            InboxFragment updateAdapter = (InboxFragment) fragmentRef.getWeakReference();
            if(updateAdapter == null) {
                cancel(true);
                return null;
            }

            // singlePatient reads the selected patient's id. An unknown scope logs an error and
            // yields an empty list.
            switch (updateAdapter.getSession().getSelectedPatientScope()) {
                case allPatients:
                    return updateAdapter.getAllAlarmNotifications();
                case myPatients:
                    return updateAdapter.getMyAlarmNotifications();
                case singlePatient:
                    return updateAdapter.getAlarmNotificationsForPatient(updateAdapter.getSession().getSelectedPatient().getPatientId());
                default:
                    Log.e(TAG, "unknown patient scope: " + updateAdapter.getSession().getSelectedPatientScope());
                    return new ArrayList<>();
            }

        }

        @Override
        protected void onPostExecute (List<AlarmNotification> inbox) {

            // doInBackground returns null only after cancelling, and a cancelled task does not
            // reach this method, so inbox is non-null here.
            InboxFragment updateAdapter = (InboxFragment) fragmentRef.getWeakReference();
            if(updateAdapter == null) {
                cancel(true);
                return;
            }

            super.onPostExecute(inbox);

            // while the progress bar is VISIBLE the EmptyLabel won't show in order to avoid showing it before the inbox is
            // loaded into memory.
            updateAdapter.mEmptyLabel.setVisibility(inbox.isEmpty() && !updateAdapter.mProgressBar.isShown() ? ProgressBar.VISIBLE : ProgressBar.GONE);
            // Hands the list to the adapter and scrolls to the first row after every reload.
            updateAdapter.mInboxAdapter.updateInbox(inbox);
            updateAdapter.recyclerView.scrollToPosition(0);

        }

    }

    /**
     * Unfiltered contents of the session's message cache, used for the allPatients scope.
     */
    public List<AlarmNotification> getAllAlarmNotifications() {
        return getSession().getMessageCache().getAll();
    }

    public List<AlarmNotification> getMyAlarmNotifications() {
        // Collects the ids of the caregiver's own patients, then keeps the messages whose patient
        // id is in that list. A message with no patient id matches only if some collected id is
        // null.
        List<GenericPatient> patients = getSession().getPatientCache().getAll(PatientCache.getMyPatientFilter(getSession().getCaregiver().getCaregiverId()));
        final List<String> ids = new ArrayList<>();
        for (GenericPatient patient : patients)
            ids.add(patient.getPatientId());

        return getSession().getMessageCache().getAll(new PredicateFilter<AlarmNotification>() {
            @Override
            public boolean checkItem(AlarmNotification alarmNotification) {
                return ids.contains(alarmNotification.getPatientId());
            }
        });
    }

    /**
     * Compares ids with equals. A null patientId selects exactly the messages that have no patient
     * id.
     */
    public List<AlarmNotification> getAlarmNotificationsForPatient(String patientId) {
        ArrayList<AlarmNotification> list = new ArrayList<>();
        for (AlarmNotification notification : getSession().getMessageCache().getAll()) {
            if ( (patientId != null && notification.getPatientId() != null && notification.getPatientId().equals(patientId)) ||
                 (patientId == null && notification.getPatientId() == null) ) {
                    list.add(notification);
            }
        }
        return list;
    }

    @Override
    public void onMessageSelected (AlarmNotification alarmNotification) {
        // Acts only when no patient is selected, and selects the tapped message's patient. The
        // adapter calls this only in that state.
        if (getSession().getSelectedPatient() == null) {
            getSession().setSelectedPatientById(alarmNotification.getPatientId(), true);
        }
    }
}
