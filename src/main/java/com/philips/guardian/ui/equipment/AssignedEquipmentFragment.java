/*
 * Shows the equipment assigned to the session's selected patient and rebuilds that list on a
 * background task. A rebuild runs when the view is created, on resume, when the service connects,
 * when a selection is pushed in, and when a local broadcast about patients, equipment or
 * bio-sensor calibration arrives. Each rebuild cancels the previous task, reads the patient and
 * matching cache entries, and hands them to the adapter. Equipment chosen on the real-time screen
 * is moved to the top and highlighted once. Adapter callbacks open the real-time screen, the
 * calibration screen or assignment dialogs; a calibration result opens a dialog that later
 * calibration broadcasts dismiss. The attaching context must implement VisicaRealtimeViewListener,
 * because onResume casts it.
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
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.cache.EquipmentCache;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.SureSigns;
import com.philips.guardian.equipment.Visica;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.patient.VisicaState;
import com.philips.guardian.ui.realtimedisplay.RealTimeViewActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class AssignedEquipmentFragment extends SessionFragment {

    /**
     * Its text is reset on every refresh, and it is visible only while the refreshed list is
     * empty.
     */
    private TextView mEmptyLabel;


    // UI Components
    private RecyclerView mRecyclerView;
    /**
     * Toggled by mAssignmentTaskListener: visible when an assignment starts and gone when its
     * result arrives.
     */
    private ProgressBar mProgess;

    // The adapter that provides the views to the recyclerview
    //
    private AssignedEquipmentAdapter mEquipmentAdapter;

    /**
     * A new receiver is created on each registerBroadcastReceiver call, and
     * unregisterBroadcastReceiver removes only the current instance, so registering twice without
     * unregistering leaves the older one active and unreachable.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private FloatingActionButton fab;

    /**
     * The refresh in flight. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
     * cancelling the previous task before starting a new one keeps its result out of the adapter.
     */
    private AsyncTask<Void, Void, HashMap<GenericPatient, List<Equipment>>> mUpdateTask;
    // Keep track of selected equipment from Real-Time screen to persist across recyclerview
    // updates
    private Equipment mSelectedEquipment = null;
    /**
     * Set when setSelectedEquipment gets a different object. It is cleared only by the refresh
     * that finds that equipment in the list and highlights it.
     */
    private boolean newSelectedEquipment = false;
    /**
     * Created in onActivityResult. The receiver checks isShowing on it to decide whether a
     * calibration result also gets a snackbar.
     */
    private AlertDialog mCalibrationDialog;
    /**
     * Recorded in onAttach and cast to VisicaRealtimeViewListener in onResume.
     */
    private Context mContext;
    private VisicaRealtimeViewListener mVisicaRealtimeViewListener;

    /**
     * Called only for Visica equipment when the patient's Visica state is All or NoVideoAudio.
     */
    public static interface VisicaRealtimeViewListener {
        public void onRealtimeViewVisciaSelected();
    }

    public void setSelectedEquipment(Equipment equip) {
        // This compares references, not equals, so an equal but distinct object still counts as
        // new and will be highlighted.
        newSelectedEquipment = (mSelectedEquipment != equip);
        mSelectedEquipment = equip;
        updateAdapter();
    }

    // Implement the listener in the adapter
    private AssignedEquipmentAdapter.EquipmentAdapterListener mAssignedEquipmentListener = new AssignedEquipmentAdapter.EquipmentAdapterListener() {
        @Override
        public void onPatientVideoRequested(Equipment equip) {
            GenericPatient patient = getSession().getSelectedPatient();

            // Any other equipment type or Visica state makes the request a no-op.
            if (equip instanceof Visica && (patient.VisicaState() == VisicaState.All || patient.VisicaState() == VisicaState.NoVideoAudio)) {
                mVisicaRealtimeViewListener.onRealtimeViewVisciaSelected();
            }
        }

        @Override
        public void onRealTimeViewSelected(Equipment equip) {
            Intent intent =
                    new Intent(getActivity(), RealTimeViewActivity.class);
            // putExtra only accepts Serializable or Parcelable objects, so Equipment must be one
            // of them for this to compile.
            intent.putExtra("com.philips.guardian.extra.REAL_TIME_VIEW_EQUIPMENT", equip);
            startActivity(intent);
        }

        @Override
        public void onEquipmentSelected(Equipment equip) {
            if ((equip != null) && (getSession() != null)) {
                // These checks are not exclusive: a SureSigns device gets its own dialog and may
                // then also get the locked or unassign dialog.
                if (equip instanceof SureSigns) {
                    EquipmentDialogFactory.showSureSignsDialog(equip, getActivity(), false);
                }
                // A device locked to a bed gets the locked dialog instead. Unassigning is offered
                // only when the owning patient is found in the session's patient cache.
                if (equip.isLockedToBed()) {
                    EquipmentDialogFactory.showDeviceLockedDialog(equip, getActivity());
                } else if (getSession().getPatientCache() != null && getSession().getPatientCache().get(equip.getAssignedToPatient()) != null) {
                    EquipmentDialogFactory.showUnassignDialog(equip,
                            getSession().getPatientCache().get(equip.getAssignedToPatient()),
                            getActivity(), mAssignmentTaskListener, getSession());
                }
            }
        }

        @Override
        public void onCalibrationRequested(Equipment equip) {
            Intent intent =
                    new Intent(getActivity(), CalibrateBioSensorActivity.class);
            // Only the device id is passed. When the calibration screen returns RESULT_OK,
            // onActivityResult opens the calibration dialog.
            intent.putExtra("com.philips.guardian.action.BIO_SENSOR_CAL_EQUIP", equip.getDeviceId());
            startActivityForResult(intent, 1); // request code is not used
        }
    };

    /**
     * Passed to unassign dialogs and returned by getProgressbarListener, so the dialogs and the
     * parent activity drive the same progress bar.
     */
    private EquipmentAssignmentTaskListener mAssignmentTaskListener = new EquipmentAssignmentTaskListener() {
        @Override
        public void onStartEquipmentAssignment() {
            mProgess.setVisibility(View.VISIBLE);
        }
        @Override
        public void onEquipmentAssignment(AssignmentResult result, String errorMessage) {
            // The snackbar shows errorMessage whatever the result value is.
            Snackbar.make(getActivity().findViewById(R.id.coordinator_layout_assigned_equipment),
                    errorMessage, Snackbar.LENGTH_SHORT).show();
            mProgess.setVisibility(View.GONE);
        }
    };

    public AssignedEquipmentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assigned_equipment, container, false);
        // initView must run before updateAdapter, because onPostExecute uses the label, FAB,
        // adapter and RecyclerView that it sets up.
        initView(view);

        // Without a session, receiver registration and the first load wait for onServiceConnected,
        // which performs them once the view exists.
        if (getSession() != null) {
            registerBroadcastReceiver();
            updateAdapter();
        }

        return view;
    }

    private void initView(View view) {
        fab = view.findViewById(R.id.eq_as_fab);
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(getSession().getContext(), AvailableEquipmentActivity.class);
            startActivityForResult(intent, AvailableEquipmentActivity.REQUEST_CODE);
        });

        mEmptyLabel = (TextView) view.findViewById(R.id.label_empty);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = view.findViewById(R.id.eq_as_RecyclerView);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int parentWidth = parent.getWidth();
                int recyclerItemWidth = getResources().getDimensionPixelOffset(R.dimen.fragment_width);
                // Each row is centred by padding both sides equally. For example, a 1000 px parent
                // with a 600 px fragment_width gives an offset of 200 px on each side. If the
                // dimension is wider than the parent, the default offsets are kept.
                if (recyclerItemWidth != -1 && recyclerItemWidth <= parentWidth) {
                    int offset = Math.max(0 , (parentWidth - recyclerItemWidth) / 2);
                    outRect.set(offset, 0, offset, 0);
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });

        // The adapter gets the application context rather than the activity.
        mEquipmentAdapter = new AssignedEquipmentAdapter(getActivity().getApplicationContext(), mAssignedEquipmentListener);
        mRecyclerView.setAdapter(mEquipmentAdapter);
        mProgess = view.findViewById(R.id.eq_progress);
    }

    @Override
    public void onResume() {
        // A refresh runs on every resume. The listener is reassigned here because onDestroyView
        // sets it to null.
        updateAdapter();
        super.onResume();
        // Throws ClassCastException if the host context does not implement
        // VisicaRealtimeViewListener.
        mVisicaRealtimeViewListener = (VisicaRealtimeViewListener)mContext;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterBroadcastReceiver();
        // The pending refresh is cancelled and the selection cleared, so a recreated view starts
        // with nothing highlighted.
        if ((mUpdateTask != null) && (!mUpdateTask.isCancelled()))
            mUpdateTask.cancel(true);
        mSelectedEquipment = null;
        mVisicaRealtimeViewListener = null;
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both onAttach overloads record the host, so the cast in onResume has a context whichever
        // one the platform calls.
        mContext = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
    }

    @Override
    public void onServiceConnected(ComponentName service, IBinder binder) {
        super.onServiceConnected(service, binder);

        // The old receiver is removed before a new one is created; without this step the old one
        // would stay registered and could no longer be removed.
        if (getView() != null) {
            unregisterBroadcastReceiver();
            registerBroadcastReceiver();
            updateAdapter();
        }
    }

    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every matching action refreshes the list. Only the two calibration actions go on
                // to the extra handling below.
                updateAdapter();
                switch (Objects.requireNonNull(intent.getAction())) {
                    case ("com.philips.guardian.action.BIO_SENSOR_CAL_SUCCEEDED"):
                    case ("com.philips.guardian.action.BIO_SENSOR_CAL_FAILED"):
                        // The outcome is derived from which of the two actions arrived.
                        Boolean success = intent.getAction().equals("com.philips.guardian.action.BIO_SENSOR_CAL_SUCCEEDED");
                        // A snackbar appears only while the calibration dialog is still open. If
                        // the user already hid it, the broadcast just refreshes the list.
                        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
                            mCalibrationDialog.dismiss();
                            if (intent.hasExtra("com.philips.guardian.extra.BIO_SENSOR_EQUIPMENT_ID")) {
                                showSnackbarForPatientWithAssignedBiosensor(context, intent, success);
                            }
                        }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.EQUIPMENT_LIST_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.EQUIPMENT_UPDATED");
        intentFilter.addAction("com.philips.guardian.action.EQUIPMENT_REMOVED");
        intentFilter.addAction("com.philips.guardian.action.BIO_SENSOR_CAL_SUCCEEDED");
        intentFilter.addAction("com.philips.guardian.action.BIO_SENSOR_CAL_FAILED");
        // This requires a session; every caller checks getSession first.
        LocalBroadcastManager.getInstance(getSession().getContext()).
                registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void showSnackbarForPatientWithAssignedBiosensor(Context context,
                                                             Intent intent,
                                                             Boolean success) {
        String biomedId = intent.getStringExtra("com.philips.guardian.extra.BIO_SENSOR_EQUIPMENT_ID");
        if (getSession() != null) {
            GenericPatient patient = getSession().getSelectedPatient();
            // The broadcast's equipment id is looked up in the session cache to learn which
            // patient the biosensor belongs to now.
            Equipment equipment = getSession().getEquipmentCache().get(biomedId);
            // Check we are still showing the same patient we assigned biosensor to when the
            // calibration result comes back
            if (patient != null
                    && equipment != null
                    && equipment.getAssignedToPatient().equals(patient.getPatientId())
                    && getActivity() != null) {
                // Display new snackbar for the patient with prominent calibration result
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout)
                        getActivity().findViewById(R.id.coordinator_layout_assigned_equipment);
                // The bs_calib string is filled with "succeeded." or "failed." and shown as a long
                // snackbar.
                Snackbar snackbar = Snackbar.make(coordinatorLayout,
                        getString(R.string.bs_calib, success ? getString(R.string.succeeded) + "." :
                                getString(R.string.failed) + "."),
                        Snackbar.LENGTH_LONG);
                // The snackbar's own text view is found by the snackbar_text id so its colour can
                // follow the outcome: the green resource on success, the red one on failure.
                TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                snackbarTextView.setTextColor(ContextCompat.getColor(context, success ?
                        R.color.philips_signal_green_light :
                        R.color.philips_signal_red_light));
                snackbar.show();
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        // Without a session, nothing is unregistered and the receiver stays as it was.
        if (getSession() != null) {
            LocalBroadcastManager.getInstance(getSession().getContext()).
                    unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void updateAdapter() {
        if (getSession() == null) {
            return;
        }

        if ((mUpdateTask != null) && (!mUpdateTask.isCancelled())) {
            mUpdateTask.cancel(true);
        }

        (mUpdateTask = new UpdateAssignedEquipmentTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the fragment through a weak reference. Its result map has at most one entry, which
     * maps the selected patient to that patient's equipment list.
     */
    private static class UpdateAssignedEquipmentTask extends AsyncTask<Void, Void, HashMap<GenericPatient, List<Equipment>>> {
        private final WeakReferenceFactory fragmentRef;

        UpdateAssignedEquipmentTask(AssignedEquipmentFragment reference) {
            fragmentRef = new WeakReferenceFactory(reference);
        }


        @Override
        protected HashMap<GenericPatient, List<Equipment>> doInBackground(Void... args) {
            AssignedEquipmentFragment reference = (AssignedEquipmentFragment) fragmentRef.getWeakReference();
            if (reference == null) {
                // Cancelling here means onPostExecute is never called for this run.
                cancel(true);
                return null;
            }

            HashMap<GenericPatient, List<Equipment>> hashmap = new HashMap<>();
            if (isCancelled()) {
                return null;
            }

            try {
                GenericPatient patient = reference.getSession().getSelectedPatient();
                // With no selected patient the task cancels itself, so onCancelled runs instead of
                // onPostExecute and the current list stays as shown.
                if (patient == null) {
                    cancel(true);
                    return new HashMap<GenericPatient, List<Equipment>>();
                }
                // Assemble list of equipment assigned to patient

                List<Equipment> list = reference.getSession().
                        getEquipmentCache().getAll(EquipmentCache.withPatientId(patient.getPatientId()));

                hashmap.put(patient, list);
            } catch (NullPointerException e) {
                Log.w("UpdateEquipmentTask", "error", e);
                cancel(true);
                return new HashMap<GenericPatient, List<Equipment>>();
            }
            return hashmap;
        }

        @Override
        protected void onPostExecute(HashMap<GenericPatient, List<Equipment>> hashmap) {
            AssignedEquipmentFragment reference = (AssignedEquipmentFragment) fragmentRef.getWeakReference();
            if (reference == null) {
                cancel(true);
                return;
            }

            // An empty or null result returns early and leaves the adapter unchanged.
            if (hashmap == null || hashmap.isEmpty() || hashmap.keySet().toArray()[0] == null
                    || !(hashmap.keySet().toArray()[0] instanceof GenericPatient)) {
                return;
            }

            GenericPatient equipmentPatient = (GenericPatient) hashmap.keySet().toArray()[0];
            List<Equipment> equipmentList = hashmap.get(equipmentPatient);
            super.onPostExecute(hashmap);

            if (reference.fab != null) {
                reference.fab.show();
            }
            // The view is hidden when the empty message isn't being shown
            if (reference.mEmptyLabel != null) {
                // The empty text is read from the session context's resources on every refresh.
                reference.mEmptyLabel.setText(reference.getSession()
                        .getContext().getResources().getString(R.string.equipment_empty_assigned));
                reference.mEmptyLabel.setVisibility(equipmentList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            if (reference.mEquipmentAdapter != null) {
                // The patient is given to the adapter before its list is replaced.
                reference.mEquipmentAdapter.SetSelectedPatient(equipmentPatient);
                // Save row position of selected equipment from Real-Time screen
                int selectedEquipIndex = -1;
                if (reference.mSelectedEquipment != null) {
                    for (Equipment equipment : equipmentList) {
                        // Matching is by device id, so the cached entry, not the object stored in
                        // mSelectedEquipment, is the one moved and shown.
                        if (equipment.getDeviceId().equals(reference.mSelectedEquipment.getDeviceId())) {
                            selectedEquipIndex = equipmentList.indexOf(equipment);
                            break;
                        }
                    }

                    // Refresh equipment list unchanged if selected equipment is not found
                    if (selectedEquipIndex < 0) {
                        // newSelectedEquipment stays set on this path, so the highlight happens on
                        // a later refresh that finds the device.
                        reference.mEquipmentAdapter.updateEquipmentList(equipmentList);
                        return;
                    }

                    // Move selected equipment to front of list
                    Equipment selectedCached = equipmentList.remove(selectedEquipIndex);
                    // The front entry is the cached entry, so its current state is shown.
                    equipmentList.add(0, selectedCached);

                    reference.mEquipmentAdapter.updateEquipmentList(equipmentList);

                    // When the selected device was already first, no scroll is needed.
                    if (selectedEquipIndex > 0) {
                        reference.mRecyclerView.scrollToPosition(0);
                    }

                    // The first row is highlighted once per new selection; later refreshes of the
                    // same selection leave the highlight flag alone.
                    if (reference.newSelectedEquipment) {
                        reference.mEquipmentAdapter.highlightFirstItem(true);
                        reference.newSelectedEquipment = false;
                    }
                } else {
                    reference.mEquipmentAdapter.updateEquipmentList(equipmentList);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK opens the dialog; requestCode and data are not read.
        if (resultCode == Activity.RESULT_OK) {
            // Show a non-cancelable calibration dialog that the user can hide
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // With cancelable off, back and outside touches do nothing, so the Hide button or a
            // calibration broadcast are the only ways to close the dialog.
            dialogBuilder.setTitle(R.string.bs_calibration)
                    .setView(R.layout.dialog_biosensor_calibration)
                    .setCancelable(false)
                    .setNegativeButton(R.string.hide, (dialog, which) -> {});
            mCalibrationDialog = dialogBuilder.create();
            mCalibrationDialog.show();
        }
    }

    // This method can be used by the parent activity to update the progress of the loading bar
    public EquipmentAssignmentTaskListener getProgressbarListener() {
        return mAssignmentTaskListener;
    }
}
