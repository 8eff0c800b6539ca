/*
 * Shows one patient's information and lets the user edit it, or collects a new patient's
 * information for admission when the admit-mode argument is set. Requests go out through the
 * session's server as messages built by MessageFactory. Answers come back as local broadcasts to
 * the receiver made in registerBroadcastReceiver, which passes them to
 * handleGetPatientInformation, handlePatientInformationUpdate or handlePatientADT. The content
 * helper holds the field values and builds the outgoing information. The layout helper shows,
 * hides and checks the fields and switches the buttons between the view layout and the edit
 * layout. The flags admitMode, isEditMode, isServiceConnected and isDestroyed are shared by all
 * these paths and decide what each path does.
 */
package com.philips.guardian.ui.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.PatientAdmitMessage;
import com.philips.guardian.comm.resultcodes.PatientActionResultCode;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.patient.PatientActionResult;
import com.philips.guardian.patient.PatientScope;
import com.philips.guardian.ui.navigation.IProgressBarHandler;

import java.util.ArrayList;

/**
 * Session-bound fragment; the session and server come from SessionFragment, and getSession() is
 * checked before almost every use because it can be null.
 */
public class PatientInformationFragment extends SessionFragment {

    private static final String TAG = "PatientInfoFragment";


    PatientInformationContentHelper patientInformationContentHelper;
    PatientInformationLayoutHelper patientInformationLayoutHelper;

    /**
     * Fields last read back from the content helper by updatePatientFields; handleEditMode does
     * nothing while this is still null.
     */
    private ArrayList<PatientField> patientFields;
    /**
     * Latest information list received from the server. Cancel restores the fields from it, and in
     * admit mode incoming updates are merged into it.
     */
    ArrayList<PatientInformation> patientInformations;

    private RelativeLayout patientInformationContainer;

    private FloatingActionButton btnEditPatient;
    private Button btnSavePatient;
    private Button btnCancelEdit;
    private Button patientInformationRequiredFieldsToggleBtn;

    private boolean isEditMode = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; handleEditMode waits for it.
     */
    private boolean isServiceConnected = false;
    /**
     * Prevents a second registration, since both onCreateView and onServiceConnected try to
     * register.
     */
    private boolean isBroadcastReceiverConnected = false;

    /**
     * Read once from the fragment arguments in onCreate, before the view is built. The button
     * labels and which request message is sent depend on it.
     */
    boolean admitMode = false;
    /**
     * Set in onDestroyView and cleared in onCreateView; every send method drops its message while
     * it is true.
     */
    private boolean isDestroyed = false;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Kept so that showManualRefresh can avoid stacking a second dialog on one that is still
     * showing.
     */
    private AlertDialog refreshDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Admit mode starts in edit mode and asks for admit information at once, because onResume
        // skips the request in that mode.
        if (getArguments() != null) {
            admitMode = getArguments().getBoolean("com.philips.guardian.extra.PATIENT_INFORMATION_VIEW_EDIT_MODE",
                    false);
            if(admitMode) {
                isEditMode = true;
                requestPatientInformation();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enable onCreateOptionsMenu
        setHasOptionsMenu(true);

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_patient_information, container, false);

        // Helpers are rebuilt with every new view, so any field state they held for an earlier
        // view is not carried over.
        patientInformationContentHelper = new PatientInformationContentHelper(view);
        patientInformationLayoutHelper = new PatientInformationLayoutHelper(getResources());

        patientInformationContainer = view.findViewById(R.id.patient_sections_container);

        // On first creation patientInformations is still null, so only the empty fields of the new
        // helper are read. On a recreated view, the last list received is shown again.
        updatePatientFields(patientInformations);

        initializeButtons(view);


        // Registers here as well because onDestroyView unregisters, while the service may still be
        // connected when the view is recreated.
        if (getSession() != null && !isBroadcastReceiverConnected) {
            registerBroadcastReceiver();
        }
        // Cleared so that the send methods work again for this new view.
        isDestroyed = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Outside admit mode each resume drops unsaved edits and reloads from the server. Admit
        // mode skips this so the user's entries survive a pause.
        if (!admitMode) {
            isEditMode = false;
            requestPatientInformation();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Hides the keyboard when the fragment stops being visible to the user, so it does not
        // stay open over another page.
        if (!isVisibleToUser) {
            hideSoftKeyboard();
        }
    }

    /**
     * Verifies patient information and sends update request to server (if the information entered is valid).
     */
    private void updatePatient() {
        // Without a caregiver no permission can be checked, so saving silently does nothing.
        if (getSession() == null || getSession().getCaregiver() == null) {
            return;
        }

        // Admitting needs its own permission. Permission to edit an existing patient is checked in
        // setEditMode instead.
        if (admitMode && !getSession().getCaregiver().hasPermission(Permission.AdmitNewPatient)) {
            PatientInformationHciHelper.showPermissionsSnackbar(patientInformationContainer, R.string.patient_admit_permissions);
            return;
        }

        // Verify fields
        if (patientInformationLayoutHelper.hasEmptyRequiredFields()) {
            PatientInformationHciHelper.showEmtpyFieldsSnackbar(patientInformationContainer);
            return;
        }

        if (patientInformationLayoutHelper.hasInvalidFields()) {
            PatientInformationHciHelper.showInvalidFieldsSnackbar(patientInformationContainer);
            return;
        }

        // If the connection is not stable nothing is sent and the fragment stays in edit mode
        // without any message to the user.
        if (getSession() != null && getSession().getConnectionStable()) {
            // The progress bar is hidden again by the receiver when a PATIENT_INFORMATION_UPDATE
            // or PATIENT_UPDATE_RESULT broadcast arrives.
            if (getActivity()!= null) {
                ((IProgressBarHandler) getActivity()).showProgressBar();
            }
            if(admitMode) {
                // Refresh patient fields before sending a patient admit message, in case the merge caused
                // additional fields to become empty.
                updatePatientFields(patientInformationContentHelper.getCurrentInformation(patientInformations));
                sendPatientAdmitMessage();
            }
            else {
                sendPatientUpdateMessage();
            }
            // Leaves edit mode right after sending. handlePatientInformationUpdate goes back into
            // edit mode when the result is not Updated.
            setEditMode(false);
        }
    }

    /**
     * Confirmation Patient ADT message from the server. In admit mode, this method
     * handles the response by updating the GUI. It handles the results of admit,
     * readmit and transfer actions.
     *
     * @param patientAdmitMessage Patient ADT message that triggered this action.
     */
    private void handlePatientADT(PatientAdmitMessage patientAdmitMessage) {
        // Outside admit mode the admit, readmit and transfer results are ignored. Result codes not
        // listed in the switch also do nothing.
        if (admitMode) {
            switch (patientAdmitMessage.getResult().getPatientActionResultCode()) {
                case Admitted:
                    handlePatientAdmitted(patientAdmitMessage);
                    break;

                // Rejections show the server's answer, drop the edit flag and request fresh admit
                // information. The PATIENT_INFORMATION_UPDATE case then puts admit mode back into
                // edit mode.
                case ConcurrentPatientMaximumReached:
                case AlreadyAdmitted:
                case IdentifiersNotUnique:
                case IdentifiersTooLong:
                case IdenfifiersNotSufficient:
                case LocationAssignmentFailed:
                    PatientInformationHciHelper.showPatientActionResultSnackbar(
                            patientAdmitMessage.getResult().getPatientActionResultAnswer(),
                            patientInformationContainer);
                    isEditMode = false;
                    requestPatientInformation();
                    break;

                // These results close the hosting activity without setting a result.
                case AlreadyAdmittedInOtherUnit:
                case Discharged:
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
            }
        }
    }

    /**
     * Returns the admit result to the calling activity and finishes it.
     *
     * @param patientAdmitMessage Patient admit message (ADT) from server, with details on the newly admitted
     *                            patient.
     */
    private void handlePatientAdmitted(PatientAdmitMessage patientAdmitMessage){
        // The whole PatientActionResult is returned to the caller under the
        // PATIENT_ACTION_RESULT_CODE extra.
        Intent destinationActivityIntent = new Intent();
        destinationActivityIntent.putExtra("com.philips.guardian.extra.PATIENT_ACTION_RESULT_CODE",
            patientAdmitMessage.getResult());
        // Unregisters before finishing so no further broadcasts reach a fragment that is going
        // away.
        unregisterBroadcastReceiver();
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, destinationActivityIntent);
            getActivity().finish();
        }
    }

    /**
     * Handles the result of a patient information update.
     * @param result Result information from the last performed result action.
     */
    public void handlePatientInformationUpdate(PatientActionResult result){
        // The helper skips the snackbar when the answer text is null.
        PatientInformationHciHelper.showPatientActionResultSnackbar(result.getPatientActionResultAnswer(), patientInformationContainer);

        // Except in the case of a succesful update, stay in edit mode.
        if(result.getPatientActionResultCode() != PatientActionResultCode.Updated){
            setEditMode(true);
        }
    }

    /**
     * Updates the data in this fragment and checks if the user has protocol permissions;
     * and therefore whether he is allowed to edit these fields.
     * @param patientInformationsToUpdating The arraylist of patient objects to update the fields with.
     */
    public void handleGetPatientInformation(ArrayList<PatientInformation> patientInformationsToUpdating){
        // Passes the list, and whether the caregiver has the ChangeProtocol permission, to the
        // content helper before the list is stored and shown.
        patientInformationContentHelper.checkProtocolPermission(patientInformationsToUpdating, getSession().getCaregiver().hasPermission(Permission.ChangeProtocol));
        patientInformations = patientInformationsToUpdating;
        updatePatientFields(patientInformations);
        // Admit mode always shows the edit layout. Otherwise the layout follows isEditMode.
        if(admitMode){
            handleAdmitMode();
        }
        else {
            handleEditMode();
        }
    }

    /**
     * Sends an update information message to the server.
     */
    private void sendPatientUpdateMessage() {
        // If any of these is missing, or the view is destroyed, the update is dropped silently and
        // the progress bar stays shown.
        if (getSession() != null && getSession().getServer() != null && getSession().getSelectedPatient() != null && patientInformationContentHelper !=null && !isDestroyed) {
            getSession().getServer().sendMessage(MessageFactory.createPatientUpdateMessage(getSession().getSelectedPatient().getPatientId(),
                    patientInformationContentHelper.getCurrentInformation(patientInformations)));
        }
    }

    /**
     * Sends a create patient message to the server.
     */
    private void sendPatientAdmitMessage() {
        // No selected patient is needed, because the information describes a patient that does not
        // exist yet.
        if (getSession() != null && getSession().getServer() != null && patientInformationContentHelper !=null && !isDestroyed) {
            getSession().getServer().sendMessage(MessageFactory.createPatientAdmitMessage(
                patientInformationContentHelper.getCurrentInformation(patientInformations)));
        }
    }

    /**
     * Send a GetPatientInformation message to the server.
     */
    private void sendGetPatientInformationMessage() {
        if (getSession() != null && getSession().getServer() != null && getSession().getSelectedPatient() != null && !isDestroyed) {
            getSession().getServer().sendMessage(MessageFactory.createPatientInformationMessage(getSession().getSelectedPatient().getPatientId()));
        }
    }

    /**
     * Create a GetPatientInformation message without a patientId to the server.
     */
    private void sendGetPatientInformationAdmitMessage() {
        // This request carries no patient id. Its answer is accepted in admit mode by the
        // patient-id check in the PATIENT_INFORMATION_UPDATE case.
        if (getSession() != null && getSession().getServer() != null && !isDestroyed) {
            getSession().getServer().sendMessage(MessageFactory.createPatientInformationMessage());
        }
    }

    /**
     * Wires the four buttons. It must run after admitMode is known, because the save label and the
     * toggle's visibility depend on it.
     */
    private void initializeButtons(View view) {
        btnEditPatient = view.findViewById(R.id.btn_edit_patient);
        // Edit is requested through setEditMode, so a caregiver without edit permission only gets
        // a snackbar.
        btnEditPatient.setOnClickListener(clickedView -> setEditMode(true));

        btnSavePatient = view.findViewById(R.id.btn_save_patient);
        btnSavePatient.setOnClickListener(clickedView -> {
            hideSoftKeyboard();
            updatePatient();
        });
        btnSavePatient.setText(admitMode ? R.string.action_admit : R.string.save);

        patientInformationRequiredFieldsToggleBtn = view.findViewById(R.id.btn_toggle_patient_information);
        // The required-fields toggle is offered only when viewing or editing an existing patient.
        if(!admitMode) {
            patientInformationRequiredFieldsToggleBtn.setVisibility(View.VISIBLE);
        }
        else {
            patientInformationRequiredFieldsToggleBtn.setVisibility(View.GONE);
        }
        patientInformationRequiredFieldsToggleBtn.setOnClickListener(clickedView -> {
            if(getSession() == null || getSession().getCaregiver() == null){
                return;
            }
            patientInformationLayoutHelper.toggleRequiredFieldsVisibility(patientInformationRequiredFieldsToggleBtn, isEditMode, false);
        });

        btnCancelEdit = view.findViewById(R.id.btn_cancel_edit_patient);
        btnCancelEdit.setOnClickListener(clickedView -> {
            hideSoftKeyboard();

            // In admit mode, cancel closes the whole activity. Otherwise it leaves edit mode and
            // restores the fields from the last list received.
            if (admitMode) {
                getActivity().finish();
            } else {
                PatientInformationFragment.this.setEditMode(false);

                // Place the old patient values in the patient fields (overwrite changes made by user).
                updatePatientFields(patientInformations);
            }
        });
    }

    /**
     * Unlike handleEditMode, this does not look at isEditMode or isServiceConnected. It always
     * shows the controls the fields need and the edit layout.
     */
    void handleAdmitMode() {
        if(patientInformationLayoutHelper == null || getSession() == null || getSession().getCaregiver() == null){
            return;
        }

        patientInformationLayoutHelper.showEditControlsIfRequired();

        patientInformationLayoutHelper.adjustLayoutForEditMode(btnEditPatient, btnSavePatient,
                btnCancelEdit, patientInformationContainer);
    }

    /**
     * Returns silently until the service is connected and the views and fields exist. A later call
     * from handleGetPatientInformation or setEditMode applies the layout once they do.
     */
    void handleEditMode(){
        // Make sure we are ready to use the views
        if (!isServiceConnected || patientInformationLayoutHelper == null || patientFields == null // No field information
                || btnSavePatient == null || btnCancelEdit == null || btnEditPatient == null // No button information
                || getSession() == null || getSession().getCaregiver() == null) {
            return;
        }

        patientInformationLayoutHelper.updateControlVisibilityBasedOnEditModeAndRequired(isEditMode, false, patientInformationRequiredFieldsToggleBtn);

        // View mode hides fields that have no value. Edit mode keeps them so they can be filled
        // in.
        if (!isEditMode) {
            patientInformationLayoutHelper.hideEmptyViewFields(patientFields);
            patientInformationLayoutHelper.adjustLayoutForViewMode(btnEditPatient, btnSavePatient,
                    btnCancelEdit, patientInformationContainer);
        }
        else {
            patientInformationLayoutHelper.adjustLayoutForEditMode(btnEditPatient, btnSavePatient,
                    btnCancelEdit, patientInformationContainer);
        }
    }

    /**
     * Turning edit mode on without the edit permission shows a snackbar and leaves the mode
     * unchanged. Turning it off is always applied when a caregiver is present.
     */
    private void setEditMode(boolean isEditMode){
        if(getSession() == null || getSession().getCaregiver() == null){
            return;
        }

        if (isEditMode && !getSession().getCaregiver().hasPermission(Permission.PatientWorkbook_EditPatient)) {
            PatientInformationHciHelper.showPermissionsSnackbar(patientInformationContainer, R.string.patient_edit_permission);
        }
        else {
            this.isEditMode = isEditMode;
            handleEditMode();
        }
    }

    /**
     * Called when the android framework connects to the CommunicationService
     *
     * @param name    The name of the component that was connected
     * @param service The service object that was given by the component
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // The receiver may have been removed by onServiceDisconnected or onDestroyView, so it is
        // registered again if needed.
        if (getSession() != null && !isBroadcastReceiverConnected) {
            registerBroadcastReceiver();
        }

        // Only the single-patient scope or admit mode loads information on connect. Other scopes
        // leave the fields as they are.
        if (getSession() != null && getSession().getSelectedPatientScope() != null
                && (getSession().getSelectedPatientScope().equals(PatientScope.singlePatient)
                || admitMode)) {
            requestPatientInformation();
        }
        // Set after the request, so a handleEditMode call made before this point still returns
        // early.
        isServiceConnected = true;
    }


    /**
     * Admit mode uses updateFields and other modes use updateFieldsAndClear. A null list skips the
     * content update but still reads the fields back and hands them to the layout helper.
     */
    void updatePatientFields(ArrayList<PatientInformation> patientInformationsToUpdating) {
        if(patientInformationContentHelper == null){
            return;
        }

        if(patientInformationsToUpdating != null){
            if(admitMode){
                patientInformationContentHelper.updateFields(patientInformationsToUpdating);
            }
            else{
                patientInformationContentHelper.updateFieldsAndClear(patientInformationsToUpdating);
            }
        }

        this.patientFields = patientInformationContentHelper.getPatientFields();

        patientInformationLayoutHelper.updatePatientFields(patientFields);
    }

    /**
     * Called when the android framework disconnects to the CommunicationService
     *
     * @param name The name of the component that was disconnected
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Stops listening before the connection state is cleared, so no broadcast is handled while
        // disconnected.
        unregisterBroadcastReceiver();
        super.onServiceDisconnected(name);
        isServiceConnected = false;
    }

    /**
     * Unregisters from receiving broadcasts.
     */
    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        isBroadcastReceiverConnected = false;
    }

    /**
     * Register for broadcast intents.
     */
    private void registerBroadcastReceiver() {
        // LocalBroadcastManager runs onReceive on the main thread. The code still wraps its UI
        // work in runOnUiThread.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null || intent.getAction().isEmpty()) {
                    return;
                }

                switch (intent.getAction()) {
                    case "com.philips.guardian.action.CONNECTION_OKAY":
                        // Reloads only when the reconnected server id matches this session's
                        // server. Admit mode ignores reconnection so the entries are not replaced.
                        if (!admitMode && intent.hasExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID") &&
                                intent.getStringExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID").equals(getSession().getServerId())) {
                            requestPatientInformation();
                        }
                        break;
                    case "com.philips.guardian.action.PATIENT_CHANGED":
                        // When the selected patient changes, edit mode is dropped, the fields are
                        // emptied on the UI thread and the new patient's information is requested.
                        if (!admitMode && getSession() != null && getSession().getSelectedPatient() != null) {
                            isEditMode = false;


                            if (getActivity() != null) {
                                getActivity().runOnUiThread(PatientInformationFragment.this::clearPatientInformation);
                            }
                            requestPatientInformation();
                        }
                        break;
                    case "com.philips.guardian.action.PATIENT_REFRESH": {
                        if (intent.hasExtra("com.philips.guardian.extra.PATIENT_REFRESH")) {
                            String patientId = intent.getStringExtra("com.philips.guardian.extra.PATIENT_REFRESH");
                            // An id other than this fixed id that does not match the selected
                            // patient means the refresh concerns another patient, so it is
                            // ignored.
                            if (!patientId.equals("00000000-0000-0000-0000-000000000000") &&
                                    (getSession().getSelectedPatient() == null || !getSession().getSelectedPatient().getPatientId().equals(patientId))) {
                                break; // Update was not for us.
                            }
                            // When the user is not editing, the reload happens at once. While
                            // editing an existing patient, the user is asked first so unsaved
                            // edits are not overwritten.
                            if (admitMode || !isEditMode) {
                                requestPatientInformation();
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(PatientInformationFragment.this::showManualRefresh);
                                }
                            }
                        }
                        break;
                    }

                    case "com.philips.guardian.action.PATIENT_INFORMATION_UPDATE": {
                        if (getActivity() != null) {
                            try {
                                // A ClassCastException from the cast inside the lambda is thrown
                                // later on the UI thread, not inside this try block.
                                getActivity().runOnUiThread(() -> ((IProgressBarHandler) getActivity()).hideProgressBar());
                            } catch (ClassCastException e) {
                                Log.e(TAG, getActivity().getClass().getSimpleName() + " does not implement IProgressBarHandler.");
                            }
                        }
                        if(intent.hasExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_ID_EXTRA")){
                            String patientId = intent.getStringExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_ID_EXTRA");
                            // In admit mode, only answers carrying this fixed id belong to the
                            // admit request and are handled. Answers with any other id are
                            // ignored.
                            if (admitMode && !patientId.equals("00000000-0000-0000-0000-000000000000")) {
                                break; // Update was not for us.
                            }
                        }
                        if (intent.hasExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA")) {
                            @SuppressWarnings("unchecked")
                            ArrayList<PatientInformation> patientList = (ArrayList<PatientInformation>) intent.getSerializableExtra(
                                "com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA");



                            if (patientInformationLayoutHelper != null && patientList != null) {
                                // While admitting with a list already shown, the incoming list is
                                // merged into patientInformations by the content helper, and a
                                // snackbar tells the user the information was refreshed.
                                if (admitMode && isEditMode && patientInformations != null) {
                                    if (getActivity() != null && patientInformationContainer != null) {
                                        getActivity().runOnUiThread(() -> Snackbar.make(
                                                patientInformationContainer,
                                                R.string.patient_information_refresh_admit,
                                                Snackbar.LENGTH_LONG
                                        ).show());
                                    }
                                    patientInformationContentHelper.mergePatientFieldsDuringAdmit(patientInformations, patientList);
                                    patientInformationLayoutHelper.updatePatientInformation(patientInformations);
                                } else {
                                    patientInformationLayoutHelper.updatePatientInformation(patientList);
                                }
                                // Admit mode always ends up in edit mode once information arrives,
                                // including after a rejected admit cleared the flag.
                                if (admitMode && !isEditMode) {
                                    isEditMode = true;
                                }

                                // handleGetPatientInformation replaces patientInformations with
                                // the received list and reapplies the layout on the UI thread.
                                if(getActivity() != null){
                                    getActivity().runOnUiThread(() ->
                                            PatientInformationFragment.this.handleGetPatientInformation(patientList)
                                    );

                                }
                            }


                        }
                        break;
                    }

                    // Admit, readmit and transfer results share one extra and one handler;
                    // handlePatientADT ignores them outside admit mode.
                    case "com.philips.guardian.action.PATIENT_ADMIT_RESULT":
                    case "com.philips.guardian.action.PATIENT_READMIT_RESULT":
                    case "com.philips.guardian.action.PATIENT_TRANSFER_RESULT":
                        PatientAdmitMessage patientAdmitMessage =
                                (PatientAdmitMessage) intent.getSerializableExtra(
                                "com.philips.guardian.extra.PATIENT_ADMIT_RESULT_EXTRA");
                        handlePatientADT(patientAdmitMessage);
                        break;

                    case "com.philips.guardian.action.PATIENT_UPDATE_RESULT":
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> ((IProgressBarHandler) getActivity()).hideProgressBar());
                        }
                        PatientActionResult patientActionResult =
                            (PatientActionResult) intent.getSerializableExtra("com.philips.guardian.extra.PATIENT_ACTION_RESULT_CODE");
                        handlePatientInformationUpdate(patientActionResult);
                        break;

                    // Any other action is ignored, including PATIENT_LIST_CHANGED, which the
                    // filter lets through.
                    default: // Ignore other intents
                        break;
                }
            }
        };

        // Register to receive messages. We are registering an observer (broadcastReceiver) to receive
        // the Intents with the actions below.
        IntentFilter intentFilter = new IntentFilter();

        // Broadcasts intents it listens to.
        intentFilter.addAction("com.philips.guardian.action.CONNECTION_OKAY");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_REFRESH");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_INFORMATION_UPDATE");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_ADMIT_RESULT");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_READMIT_RESULT");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_TRANSFER_RESULT");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_UPDATE_RESULT");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_LIST_CHANGED");

        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
            intentFilter);
        isBroadcastReceiverConnected = true;
    }

    /**
     * At most one refresh dialog shows at a time. Choosing refresh requests the information, and
     * its answer replaces the user's unsaved edits.
     */
    private void showManualRefresh() {
        if (getActivity() != null) {
            if (refreshDialog != null && refreshDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.patient_information_refresh)
                    .setPositiveButton(R.string.refresh, (dialog, id) -> PatientInformationFragment.this.requestPatientInformation())
                    .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            refreshDialog = builder.create();
            refreshDialog.show();
        }
    }

    /**
     * Shows the progress bar, then sends the request that matches the mode. If the activity does
     * not implement IProgressBarHandler, only an error is logged.
     */
    private void requestPatientInformation() {
        if (getActivity() != null) {
            try {
                ((IProgressBarHandler) getActivity()).showProgressBar();
            } catch (ClassCastException e) {
                Log.e(TAG, getActivity().getClass().getSimpleName() + " does not implement IProgressBarHandler.");
            }
        }
        if(admitMode) {
            sendGetPatientInformationAdmitMessage();
        }
        else {
            sendGetPatientInformationMessage();
        }
    }

    /**
     * Outside admit mode an empty list goes through updateFieldsAndClear, which empties the shown
     * fields.
     */
    private void clearPatientInformation() {
        updatePatientFields(new ArrayList<>());
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is gone, and sets isDestroyed so no message is sent for a
        // view that no longer exists.
        unregisterBroadcastReceiver();
        super.onDestroyView();
        isDestroyed = true;
    }

    /**
     * Hides the software keyboard.
     */
    private void hideSoftKeyboard() {
        // Does nothing when nothing has focus or there is no window token, since then there is no
        // keyboard to close.
        if (getActivity() == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
            Activity.INPUT_METHOD_SERVICE);

        View view = getActivity().getCurrentFocus();

        if (view == null) {
            return;
        }

        IBinder windowToken = view.getWindowToken();
        if (windowToken != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
