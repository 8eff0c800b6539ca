/*
 * Shows the equipment from the session's equipment cache that passes
 * EquipmentCache.withoutNotAssignableDevices, and lets the user assign one to the selected
 * patient. Each refresh goes through updateAdapter, which cancels any running
 * UpdateAvailableEquipmentTask and starts a new one. Refreshes are triggered on resume, on service
 * connection, on selection changes and by local broadcasts. The task reads the cache off the main
 * thread, then fills the adapter and moves the selected equipment to the top. An assignment runs
 * through EquipmentDialogFactory, and its outcome is shown in a snackbar. The result reaches the
 * host activity's Listener only after that snackbar is dismissed.
 */
package com.philips.guardian.ui.equipment;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;
import java.util.List;

/**
 * AvailableEquipmentFragment is a fragment that displays available devices
 * and lets the user assign a device to the current patient
 */

public class AvailableEquipmentFragment extends SessionFragment implements AvailableEquipmentAdapter.Listener, EquipmentAssignmentTaskListener {

    /**
     * Static so the static UpdateAvailableEquipmentTask can log with it.
     */
    private static final String TAG = "AvEquipmentFragment";

    /**
     * Set only when the host activity implements Listener; while null, onEquipmentAssignment still
     * shows the snackbar but reports the result to no one.
     */
    private Listener mListener = null;

    private RecyclerView mRecyclerView;
    private AvailableEquipmentAdapter mEquipmentAdapter;

    private TextView mEmptyLabel;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Holds the most recent refresh so that updateAdapter and onDestroyView can cancel it before a
     * new one starts or the view goes away.
     */
    private AsyncTask<Void, Void, List<Equipment>> mUpdateTask;
    private ProgressBar mProgressBar;
    /**
     * Compared by reference in setSelectedEquipment but matched by device id when the list is
     * reordered; cleared in onDestroyView.
     */
    private Equipment mSelectedEquipment = null;
    // Used for highlighting the first item on selecting an equipment
    private boolean newSelectedEquipment = false;

    /**
     * Bundle key under which the progress bar's visibility survives recreation.
     */
    private static final String mProgressInstanceState = "ProgressInstanceState";

    /**
     * Implemented by the host activity to receive assignment outcomes as the int from
     * AssignmentResult.getValue().
     */
    interface Listener {

        /**
         * Notifies the activity of the result of the assignment.
         *
         * @param assignmentResult the result of the assignment
         */
        void onAssignmentResult(int assignmentResult);
    }

    /**
     * Both onAttach overloads assign the same listener, so it does not matter which one the
     * platform invokes or whether both run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            mListener = (Listener) getActivity();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener) {
            mListener = (Listener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_available_equipment, container, false);

        initView(rootView);

        // Without a session the receiver is not registered here; onServiceConnected registers it
        // once the service connects and the view exists.
        if (getSession() != null) {
            registerBroadcastReceiver();
        }

        // Only VISIBLE and INVISIBLE are restored; a saved GONE, set after an assignment, leaves
        // the bar as the layout defines it.
        if (savedInstanceState != null) {

            int savedVisibility = savedInstanceState.getInt(mProgressInstanceState);

            if (savedVisibility == View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (savedVisibility == View.INVISIBLE) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(mProgressInstanceState, mProgressBar.getVisibility());
    }

    /**
     * Setting a different object marks it as new, so the next list load highlights it at the top.
     * Passing the same reference again clears that flag, so the list refreshes without a
     * highlight.
     */
    public void setSelectedEquipment(Equipment equipment) {

        if (mSelectedEquipment != equipment) {
            newSelectedEquipment = true;
        } else {
            newSelectedEquipment = false;
        }

        mSelectedEquipment = equipment;
        updateAdapter();
    }

    private void initView(final View rootView) {

        mEmptyLabel = (TextView) rootView.findViewById(R.id.label_empty);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.eq_av_RecyclerView);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Centres each row by padding both sides equally. For example, with a 1080 px parent and a
        // 600 px fragment_width, each side gets (1080 - 600) / 2 = 240 px. When the dimension is
        // wider than the parent, the default offsets are kept.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                int parentWidth = parent.getWidth();
                int iconSize = getResources().getDimensionPixelOffset(R.dimen.fragment_width);

                if (iconSize != -1 && iconSize <= parentWidth) {
                    int offset = Math.max(0, (parentWidth - iconSize) / 2);
                    outRect.set(offset, 0, offset, 0);
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
        // The adapter receives the application context, so it does not hold the activity.
        mEquipmentAdapter = new AvailableEquipmentAdapter(getActivity().getApplicationContext(), this);
        mRecyclerView.setAdapter(mEquipmentAdapter);
            // Assigned last; updateAdapter skips its work while this is still null.
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.eq_av_progress);
    }

    @Override
    public void onResume() {
        // Refreshes on each resume, so changes made while the fragment was hidden show up.
        updateAdapter();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSelectedEquipment = null;
        // Unregistering and cancelling here stop broadcasts and a finishing task from touching
        // views that are being destroyed.
        unregisterBroadcastReceiver();
        if (mUpdateTask != null && !mUpdateTask.isCancelled())
            mUpdateTask.cancel(true);
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // A non-null progress bar and view mean onCreateView has run. Unregistering first drops
        // the old receiver before registerBroadcastReceiver replaces the field with a new
        // instance, so only one stays registered.
        if (mProgressBar != null && getView() != null) {
            unregisterBroadcastReceiver();
            registerBroadcastReceiver();
            updateAdapter();
        }
    }

    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps each action string to a small code; actions outside the filter map to -1
                // and are ignored.
                int action;
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        action = 0;
                        break;
                    case "com.philips.guardian.action.EQUIPMENT_LIST_CHANGED":
                        action = 1;
                        break;
                    case "com.philips.guardian.action.EQUIPMENT_UPDATED":
                        action = 2;
                        break;
                    case "com.philips.guardian.action.EQUIPMENT_REMOVED":
                        action = 3;
                        break;
                    case "com.philips.guardian.action.LOADING_EQUIPMENT_MESSAGE_FINISHED":
                        action = 4;
                        break;
                    default:
                        action = -1;
                }

                // Codes 0 to 3 fall through to the same handling, a refresh followed by hiding the
                // bar. The hide is posted to the main looper, so it runs after updateAdapter has
                // made the bar visible.
                switch (action) {
                    case 0:
                        //patient changed
                    case 1:
                        //equipment list updated
                    case 2:
                        //equipment info updated
                    case 3:
                        //equipment removed
                        updateAdapter();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> mProgressBar.setVisibility(View.INVISIBLE));
                        break;
                    // A finished loading message only hides the bar and does not reload the list.
                    case 4:
                        Handler device = new Handler(Looper.getMainLooper());
                        device.post(() -> mProgressBar.setVisibility(View.INVISIBLE));
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.EQUIPMENT_LIST_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.EQUIPMENT_UPDATED");
        intentFilter.addAction("com.philips.guardian.action.EQUIPMENT_REMOVED");
        intentFilter.addAction("com.philips.guardian.action.LOADING_EQUIPMENT_MESSAGE_FINISHED");

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Starts a task to update the adapter contents with those
     * equipment that is ready to be paired with the current patient.
     */
    private void updateAdapter() {
        // Does nothing until both a session and the view exist. The thread-pool executor lets this
        // task run alongside other AsyncTasks instead of queuing behind them on the default serial
        // executor.
        if (getSession() != null) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                if (mUpdateTask != null && !mUpdateTask.isCancelled())
                    mUpdateTask.cancel(true);
                mUpdateTask = new UpdateAvailableEquipmentTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Called every time an item from the list of available equipment
     * is tapped, offering a dialog for user to choose if the equipment
     * should be paired.
     *
     * @param equipment the tapped equipment
     */
    @Override
    public void onEquipmentSelected(Equipment equipment) {
        // The assignment dialog opens only when a patient is selected in the session.
        if (equipment != null && getSession() != null) {
            GenericPatient patient = getSession().getSelectedPatient();
            if (patient != null) {
                EquipmentDialogFactory.showAssignDialog(equipment, patient, getActivity(), this, getSession(), false);
            }
        }
    }

    @Override
    public void onStartEquipmentAssignment() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEquipmentAssignment(final AssignmentResult result, String message) {
        // The listener is told the result only once the snackbar is dismissed, so the message is
        // shown before the host activity reacts.
        Snackbar snackbar = Snackbar.make(mRecyclerView, message, Snackbar.LENGTH_LONG)
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (mListener != null) {
                            mListener.onAssignmentResult(result.getValue());
                        }
                    }
                });

        // 'setSingleLine(false)' allows multiline text
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setSingleLine(false);

        snackbar.show();
        // The progress bar is hidden with GONE here, whereas refreshes hide it with INVISIBLE.
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Implement an AsyncTask to query the equipment cache to fetch all equipment
     * that are free to be assigned to a patient.
     */
    private static class UpdateAvailableEquipmentTask extends AsyncTask<Void, Void, List<Equipment>> {

        /**
         * Held through WeakReferenceFactory; both callbacks treat a null from getWeakReference as
         * the fragment being gone and cancel the task.
         */
        private final WeakReferenceFactory fragmentRef;

        UpdateAvailableEquipmentTask(AvailableEquipmentFragment fragment) {
            this.fragmentRef = new WeakReferenceFactory(fragment);
        }

        @Override
        protected List<Equipment> doInBackground(Void... params) {
            AvailableEquipmentFragment fragment = (AvailableEquipmentFragment) this.fragmentRef.getWeakReference();

            if (fragment == null) {
                cancel(true);
                return null;
            }

            if (isCancelled()) {
                return null;
            }
            // Any failure reading the cache is logged and yields an empty list, so the UI shows
            // the empty label instead of crashing.
            try {
                return fragment.getSession().getEquipmentCache().getAll(EquipmentCache.withoutNotAssignableDevices());
            } catch (Exception e) {
                Log.e(TAG, "error getting equipment", e);
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<Equipment> result) {
            AvailableEquipmentFragment fragment = (AvailableEquipmentFragment) this.fragmentRef.getWeakReference();
            if (fragment == null) {
                cancel(true);
                return;
            }

            // The null returns above happen only in a cancelled task, and AsyncTask then calls
            // onCancelled instead of this method, so result is never one of those nulls here.
            super.onPostExecute(result);
            fragment.mEmptyLabel.setText(fragment.getSession().getContext().getResources().getString(R.string.equipment_empty_home));
            fragment.mEmptyLabel.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
            fragment.mProgressBar.setVisibility(View.INVISIBLE);

            if (fragment.mSelectedEquipment != null) {

                // The loop finds the selected equipment by device id. A location below 1 means it
                // is absent (-1) or already first (0). In both cases the list is shown unchanged,
                // with no scroll or highlight, and newSelectedEquipment stays set.
                int location = -1;
                for (Equipment equipment : result) {
                    if (equipment.getDeviceId().equals(fragment.mSelectedEquipment.getDeviceId())) {
                        location = result.indexOf(equipment);
                        break;
                    }
                }

                if (location < 1) {
                    fragment.mEquipmentAdapter.updateEquipmentList(result);
                } else {
                    // Example: a match at index 3 is removed and the stored selected object is
                    // inserted at 0, so items 0 to 2 move to 1 to 3.
                    result.remove(location);
                    result.add(0, fragment.mSelectedEquipment);
                    fragment.mEquipmentAdapter.updateEquipmentList(result);
                    fragment.mRecyclerView.scrollToPosition(0);

                    // The flag is cleared once the highlight is applied, so later refreshes of the
                    // same selection do not highlight again.
                    if (fragment.newSelectedEquipment) {
                        fragment.mEquipmentAdapter.highlightFirstItem(true);
                        fragment.newSelectedEquipment = false;
                    }
                }

            } else {
                fragment.mEquipmentAdapter.updateEquipmentList(result);
            }
        }
    }
}
