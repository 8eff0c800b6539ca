/*
 * Shows the selected patient's vital signs in a fixed-header table, fetched from the session's
 * server and refreshed through local broadcasts. onCreateView builds the table and its adapter.
 * onServiceConnected then sends the first request and registers the receiver, and does neither
 * before the adapter exists. Replies arrive as VITAL_SIGNS_CHANGED broadcasts, which read the
 * vital signs cache and pass the list to updateVitalSigns. Dragging into the first quarter of the
 * scroll range asks for older records until a message reports that all are loaded. mLoading lets
 * only one such request be pending at a time. A patient or configuration change resets the adapter
 * and both flags before it requests again.
 */
package com.philips.guardian.ui.vitalsigns;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.philips.guardian.R;
import com.philips.guardian.cache.EWSMessageCache;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.infoobjects.ParameterListDetailsFilter;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.trend.FocusChangeListener;

import java.util.List;

/**
 * The vitalsigns fragment displays a list of latest vital_signs values. Further (older) vital_signs are
 * retrieved when scrolling near the start of the table.
 */
public class VitalSignsFragment extends SessionFragment implements FocusChangeListener {

    public static final String TAG = "VitalSignsFragment";
    /**
     * Once set by a received message, it stops further load-more requests until a patient or
     * configuration change resets it.
     */
    private boolean mAreAllVitalsLoaded = false;
    /**
     * True while a load-more request is pending; the touch handler swallows all events while it is
     * set.
     */
    private boolean mLoading = false;
    private TableFixHeaders mVitalSignsTable;
    private TextView mEmptyLabel;
    private ProgressBar mProgressBar;
    private View vitalSignsContainer;
    private BroadcastReceiver mBroadcastReceiver;
    private VitalSignsTableAdapter mAdapter;
    /**
     * Mirrors the focus from onIsVitalsFocusChanged and starts false, so no load-more is sent
     * until focus is reported.
     */
    private boolean mIsViewVisible;
    private ParameterListDetailsFilter mFilter;

    @Override
    public void onIsVitalsFocusChanged(boolean isVitalsFocused) {
        // Also shows or hides this fragment's options menu together with the focus.
        super.setMenuVisibility(isVitalsFocused);
        mIsViewVisible = isVitalsFocused;
    }

    /**
     * Needs onCreateView to have run, since mAdapter is used without a null check. Pass true for
     * updateVisibility to re-evaluate the empty label and the table at once.
     */
    public void setParameterListDetailsFilter(ParameterListDetailsFilter filter, boolean updateVisibility) {
        mFilter = filter;
        mAdapter.changeFilterMode(mFilter);

        if (updateVisibility) {
            setVisibility();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        vitalSignsContainer = inflater.inflate(R.layout.fragment_vitalsigns, container, false);
        mVitalSignsTable = (TableFixHeaders) vitalSignsContainer.findViewById(R.id.vs_table);
        mEmptyLabel = (TextView) vitalSignsContainer.findViewById(R.id.label_empty);
        mProgressBar = (ProgressBar) vitalSignsContainer.findViewById(R.id.vs_progress);

        // A new adapter comes with each view; other methods check mAdapter for null to tell
        // whether a view exists yet.
        mAdapter = new VitalSignsTableAdapter(getActivity());
        mVitalSignsTable.setAdapter(mAdapter);
        try {
            // Each event goes to the table itself and the handler then returns true, so the table
            // scrolls but no other listener sees the event. While loading, events are consumed
            // without being passed on, which freezes scrolling.
            mVitalSignsTable.setOnTouchListener((v, event) -> {
                if (mLoading) {
                    return true;
                }
                mVitalSignsTable.onTouchEvent(event);

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int scrollX = mVitalSignsTable.getActualScrollX();
                    int viewWidth = mVitalSignsTable.getWidth();

                    if (!mLoading) {
                        // Load new values if we're scrolling in the section of the first 25%
                        float scrolledFraction = (float) scrollX / viewWidth;
                        if (!mAreAllVitalsLoaded && mIsViewVisible && scrolledFraction < 0.25f) {
                            // Set before the request goes out, so further moves in the same drag
                            // don't send duplicates.
                            mLoading = true;
                            setBusy();
                            loadMoreVitalSigns();
                        }
                    }
                }
                return true;
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return vitalSignsContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onServiceConnected.
        unregisterBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so touch input is not left blocked if a pending reply never arrives.
        mLoading = false;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // Without an adapter there is no view yet, so nothing is requested or registered.
        if (mAdapter != null) {
            if (getSession().getSelectedPatient() != null) {
                requestVitalSigns();
                setBusy();
            }

            registerBroadcastReceiver();
        }
    }

    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored.
                if (intent.getAction() == null || intent.getAction().isEmpty()) {
                    return;
                }

                // Without an activity there is nothing to run UI work on.
                if (getActivity() == null) {
                    return;
                }

                // Read once when the intent is received and used by each case below.
                GenericPatient patient = getSession().getSelectedPatient();
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.VITAL_SIGNS_CHANGED":
                        // The vital_signs have changed
                        if (!intent.hasExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_PATIENT")) {
                            break;
                        }

                        // Not our patient
                        if (patient == null || patient.getPatientId() == null ||
                                !patient.getPatientId().equals(intent.getStringExtra("com.philips.guardian.extra.VITAL_SIGNS_CHANGED_PATIENT"))) {
                            break;
                        }

                        // The list comes from the session cache for the selected patient, not from
                        // the intent.
                        List<VitalSignsMessage> ewsList = getSession().getVitalSignsCache().getAll(
                                EWSMessageCache.getPatientFilter(getSession().getSelectedPatient().getPatientId()));

                        if (ewsList == null || ewsList.isEmpty()) {
                            break;
                        }

                        // Table and view changes are posted to the UI thread.
                        getActivity().runOnUiThread(() -> updateVitalSigns(ewsList));
                        break;
                    case "com.philips.guardian.action.VITAL_SIGNS_UPDATE_FAILED":
                        // A failure releases the loading lock so the user can scroll and trigger a
                        // load again.
                        mLoading = false;

                        getActivity().runOnUiThread(() -> {
                            mProgressBar.setVisibility(View.GONE);
                        });

                        getActivity().runOnUiThread(() -> showVitalsUpdateFailedSnackbar());
                        break;
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        // The cache is cleared on each patient change, including de-selection, so
                        // no data from the previous patient is shown.
                        getSession().getVitalSignsCache().clear();

                        // A patient was selected or de-selected
                        if (patient != null) {
                            // The table and both flags are reset before a fresh request; its reply
                            // later comes back as VITAL_SIGNS_CHANGED.
                            mAdapter.resetAll();
                            getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                            mLoading = false;
                            mAreAllVitalsLoaded = false;

                            // Load vital signs
                            requestVitalSigns();
                        } else {
                            // With no patient, only the "no patient selected" label is shown.
                            setVisibility();
                        }
                        break;
                    case "com.philips.guardian.action.VITAL_SIGNS_CONFIGURATION_CHANGED":
                        // The vital signs configuration has changed for this patient
                        if (!intent.hasExtra("com.philips.guardian.extra.VITAL_SIGNS_CONFIGURATION_CHANGED")) {
                            break;
                        }

                        // Not our patient
                        if (patient == null || patient.getPatientId() == null ||
                                !patient.getPatientId().equals(intent.getStringExtra("com.philips.guardian.extra.VITAL_SIGNS_CONFIGURATION_CHANGED"))) {
                            break;
                        }

                        // start over
                        mAdapter.resetAll();
                        getActivity().runOnUiThread(() -> setBusy());
                        getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                        mLoading = false;
                        mAreAllVitalsLoaded = false;
                        // and load new vital signs
                        requestVitalSigns();
                        break;
                    case "com.philips.guardian.action.VITAL_SIGNS_VALIDATION_UPDATE":
                        // The validation of a vital sign has been updated
                        if (!intent.hasExtra("com.philips.guardian.extra.VitalSignsMessage.VITAL_SIGNS_VALIDATION_UPDATE")) {
                            break;
                        }

                        // The update goes to the adapter without comparing its patient id to the
                        // selected patient.
                        if (patient == null || patient.getPatientId() == null) {
                            break;
                        }

                        VitalSignsMessage update = (VitalSignsMessage) intent.getSerializableExtra(
                                "com.philips.guardian.extra.VitalSignsMessage.VITAL_SIGNS_VALIDATION_UPDATE");
                        mAdapter.updateValidation(update);
                        getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                        break;
                    default:
                        // The filter below admits only the five handled actions, so this is only
                        // logged.
                        Log.e(TAG, "unhandled broadcast intent: " + intent.getAction());
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.VITAL_SIGNS_CONFIGURATION_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.VITAL_SIGNS_VALIDATION_UPDATE");
        intentFilter.addAction("com.philips.guardian.action.VITAL_SIGNS_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.VITAL_SIGNS_UPDATE_FAILED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void showVitalsUpdateFailedSnackbar() {
        // Anchored to this fragment's root view; the text is set from a resource after make.
        Snackbar snackbar = Snackbar.make(vitalSignsContainer, "", Snackbar.LENGTH_LONG);
        snackbar.setText(R.string.ews_empty_error);
        snackbar.show();
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    private void setVisibility() {
        // A null session falls through to the adapter checks. The progress bar is hidden in all
        // three cases.
        if (getSession() != null && getSession().getSelectedPatient() == null) {
            // Nothing displayed if there is no patient selected
            mEmptyLabel.setVisibility(View.VISIBLE);
            mEmptyLabel.setText(getText(R.string.no_patient_selected));
            mVitalSignsTable.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else if (mAdapter.listIsEmpty()) {
            // There are no vital signs values
            mEmptyLabel.setVisibility(View.VISIBLE);
            mEmptyLabel.setText(getText(R.string.no_vital_signs));
            mVitalSignsTable.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mEmptyLabel.setVisibility(View.GONE);
            mVitalSignsTable.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is sent when there is no session, patient or adapter, when the factory returns null,
     * or when no server is connected yet.
     */
    private void requestVitalSigns() {
        if (getSession() == null ||
                getSession().getSelectedPatient() == null) {
            return;
        }

        // Request the vital signs for the selected patient
        VitalSignsMessage vitalSignsRequest = MessageFactory.createVitalSignsMessage(getSession().getSelectedPatient().getPatientId());
        if (vitalSignsRequest == null || mAdapter == null) {
            return;
        }
        // Tells the server how many columns the client already holds.
        vitalSignsRequest.setClientVitalSignsCount(mAdapter.getColumnCount());

        if (getSession().getServer() == null) {
            //request before session is connected
            return;
        }

        // Send the request
        getSession().getServer().sendMessage(vitalSignsRequest);
    }

    /**
     * Unlike requestVitalSigns, each early exit calls setIdle. That clears the mLoading flag set
     * by the touch handler, which would otherwise leave the table frozen.
     */
    private void loadMoreVitalSigns() {
        if (mAdapter == null || getSession() == null || getSession().getSelectedPatient() == null) {
            setIdle();
            return;
        }

        // Request further vital signs for the selected patient
        VitalSignsMessage vitalSignsRequest = MessageFactory.createVitalSignsLoadMoreMessage(
                getSession().getSelectedPatient().getPatientId(),
                mAdapter.getVitalSignsRecordsCount());
        if (vitalSignsRequest == null) {
            setIdle();
            return;
        }

        if (getSession().getServer() == null) {
            //request before session is connected
            setIdle();
            return;
        }

        // Send the request
        getSession().getServer().sendMessage(vitalSignsRequest);
    }

    private void setBusy() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setIdle() {
        mLoading = false;
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Ignores the list when there is no table, it is empty, or no patient is selected. Only the
     * first message's patient id is compared with the selected patient.
     */
    public void updateVitalSigns(List<VitalSignsMessage> vitalSignsMessages) {
        if (mVitalSignsTable == null || vitalSignsMessages == null ||
                vitalSignsMessages.isEmpty() || getSession() == null ||
                getSession().getSelectedPatient() == null) {
            return;
        }

        String patientId = getSession().getSelectedPatient().getPatientId();
        if (!vitalSignsMessages.get(0).getPatientId().contentEquals(patientId)) {
            return;
        }

        // The first message decides where the table scrolls.
        VitalSignsMessage lastReceivedMessage = vitalSignsMessages.get(0);

        mAdapter.updateVitalSigns(vitalSignsMessages);
        mLoading = false;
        mProgressBar.setVisibility(View.GONE);

        // Once any message reports that all are loaded, the flag stays set until a reset.
        if (!mAreAllVitalsLoaded) {
            // See if we've got all vital signs
            for (VitalSignsMessage message : vitalSignsMessages) {
                if (message.areAllVitalSignsLoaded()) {
                    mAreAllVitalsLoaded = true;
                    break;
                }
            }
        }
        UpdateViewPositionBasedOnOperation(lastReceivedMessage.getOperation(), lastReceivedMessage.getVitalSignsRecords().size());
        setVisibility();
    }

    /**
     * Only Response operations move the view; for any other operation positionX stays -1 and no
     * scroll happens. With 5 records received and a header width of 120, the table scrolls to
     * (5+1)*120 = 720. With no columns it asks for Integer.MAX_VALUE, the far end.
     */
    private void UpdateViewPositionBasedOnOperation(Operation operation, int nbReceivedVitalsFromServer) {

        int positionX = -1;

        switch (operation) {
            case Response:
                // Scroll past the received vital signs, or to the end if the table has no columns
                positionX = Integer.MAX_VALUE;
                if (mAdapter.getColumnCount() > 0) {
                    positionX = (nbReceivedVitalsFromServer + 1) * mAdapter.getHeaderWidth();
                }
                break;
        }
        if (positionX >= 0) {
            try {
                // Scroll errors are logged, not rethrown, so the update still finishes with
                // setVisibility.
                mVitalSignsTable.scrollTo(positionX, 0);
            } catch (Exception e) {
                Log.e(TAG, "Exception while scrollTo: " + e.getMessage());
            }
        }
    }
}
