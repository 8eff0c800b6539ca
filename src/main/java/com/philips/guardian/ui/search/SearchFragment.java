/*
 * Drives a search screen for patients, equipment and locations, fed either by text typed into a
 * search box in the options menu or by a barcode scan, and shows recent searches while the box is
 * empty. Typing is debounced by 500 ms before an AsyncSearchTask sends the search message to the
 * server on a background thread and passes the answer back to handleSearchResult on the UI thread.
 * That method drops failed answers and answers whose search value no longer matches the box.
 * Tapped results are pushed into a history of at most five entries stored in the default shared
 * preferences, then forwarded to the hosting activity's Listener. Patients outside the caregiver's
 * unit instead open a bottom sheet offering select, transfer or admit. The view references are
 * found in onCreateOptionsMenu, so updateLists and setItemVisibility depend on that having run
 * first.
 */
package com.philips.guardian.ui.search;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.philips.guardian.ISessionManager;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.BarcodeSearchMessage;
import com.philips.guardian.comm.messages.BaseSearchMessage;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.resultcodes.SearchResultCode;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.helper.SessionSupportFragment;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.search.PatientSearchResult;
import com.philips.guardian.infoobjects.search.SearchFilter;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.CaptureActivityAnyOrientation;
import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.IProgressBarHandler;
import com.philips.guardian.ui.patient.PatientInformationHciHelper;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both adapters, so result taps, history taps and history deletions all
 * come back here.
 */
public class SearchFragment extends SessionSupportFragment implements SearchAdapter.Listener, SearchHistoryAdapter.Listener {
    /**
     * Upper bound on the history length enforced in addItemToHistory; a sixth entry pushes the
     * oldest one out.
     */
    private static final int MAX_HISTORY_SIZE = 5;
    /**
     * The three locks are static, so they are shared by every instance: searchLock covers building
     * result rows, historyLock covers mHistoryItems and its persistence, and updateLock serialises
     * text-change handling with history deletion.
     */
    private static final Object searchLock = new Object();
    private static final Object historyLock = new Object();
    private static final Object updateLock = new Object();
    /**
     * Stays null when the host does not implement Listener; selections are then still written to
     * history but not forwarded.
     */
    private Listener mListener;
    private RecyclerView mRecyclerView;
    private TextView mEmptyLabel;

    /**
     * Applied to every outgoing search in AsyncSearchTask.doInBackground; starts as All and may be
     * replaced by a fragment argument.
     */
    private SearchFilter mFilter = SearchFilter.All;

    private EditText mSearchText;
    private View mClearButton;
    private View mBarcodeButton;
    private Menu mOptionsMenu;

    /**
     * Created with no Looper argument, so it is bound to the constructing thread's looper; it runs
     * the debounced search runnable.
     */
    private Handler searchHandler = new Handler();
    /**
     * Holds the most recently scheduled search so that the next keystroke, or clearing the box,
     * can cancel it.
     */
    private Runnable searchRunnable;
    /**
     * Last text seen by the watcher, used to detect empty/non-empty transitions and to skip
     * re-sending unchanged text; starting empty makes the first typed character switch to the
     * results list.
     */
    private String previousQueryString = "";

    private SearchAdapter mAdapter;
    private SearchHistoryAdapter mHistoryAdapter;
    /**
     * Stays null until updateLists loads it from preferences; adding and deleting history entries
     * rely on that having happened.
     */
    private List<String> mHistoryItems;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the attaching context implements Listener.
        if (context instanceof SearchFragment.Listener) {
            mListener = (Listener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);

        mRecyclerView = root.findViewById(R.id.search_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mEmptyLabel = root.findViewById(R.id.label_empty);

        mAdapter = new SearchAdapter(getActivity(), this);
        mHistoryAdapter = new SearchHistoryAdapter(this);

        // The search box starts empty, so the history list is shown first.
        mRecyclerView.setAdapter(mHistoryAdapter);

        // Makes onCreateOptionsMenu run, and that is where the search box and its buttons are
        // wired up.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the list once the view is gone; both adapters are created anew
        // in onCreateView.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // Loading history needs the session; if the menu is not built yet updateLists returns, and
        // onCreateOptionsMenu calls it again later.
        updateLists();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.search_options, menu);
        mOptionsMenu = menu;
        // Order matters: the menu must be stored before initializeView searches its action view,
        // and mSearchText must exist before updateLists and setItemVisibility use it.
        initializeView();
        updateLists();
        setItemVisibility(mSearchText.getText().toString());
        Bundle extras = getArguments();
        if(extras != null) {
            if (extras.containsKey("com.philips.guardian.extra.SEARCH_FILTER")) {
                // An argument filter overrides the default All for every later search.
                mFilter = (SearchFilter) extras.getSerializable("com.philips.guardian.extra.SEARCH_FILTER");
            }
            if (extras.containsKey("com.philips.guardian.extra.DISPLAY_BARCODE_RESULT_LIST")) {
                // A barcode result passed in as an argument is shown at once, as if it had just
                // come back from the server.
                handleSearchResult((BaseSearchMessage) extras.getSerializable("com.philips.guardian.extra.DISPLAY_BARCODE_RESULT_LIST"));
            }
        }
    }

    private void initializeView(){
        // The search box, the clear button and the scan button all live inside the action view of
        // the same menu item.
        mSearchText = mOptionsMenu.findItem(R.id.options_search_edit).getActionView().findViewById(R.id.search_edittext);
        mSearchText.requestFocus();

        mClearButton = mOptionsMenu.findItem(R.id.options_search_edit).getActionView().findViewById(R.id.btn_search_clear);
        mClearButton.setOnClickListener(v -> {
            // Focus is restored before clearing because the watcher ignores changes made while the
            // box is unfocused.
            mSearchText.requestFocus();
            mSearchText.setText("");
        });

        mBarcodeButton = mOptionsMenu.findItem(R.id.options_search_edit).getActionView().findViewById(R.id.btn_search_scan);
        mBarcodeButton.setOnClickListener(v -> startScanActivity());

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set while the box lacks focus is ignored, for example the setText in
                // handleSearchResult after clearFocus, so it neither switches lists nor starts a
                // search.
                if(getActivity().getCurrentFocus() != mSearchText) {
                    return;
                }

                synchronized (updateLock) {
                    // Lists are switched only when the text goes between empty and non-empty: ""
                    // to "a" shows results, "a" to "ab" changes nothing, and "ab" to "" shows
                    // history again.
                    if ((previousQueryString.isEmpty() && !s.toString().isEmpty()) ||
                            (!previousQueryString.isEmpty() && s.toString().isEmpty())) {
                        if(!s.toString().isEmpty()){
                            mRecyclerView.setAdapter(mAdapter);
                        } else {
                            mRecyclerView.setAdapter(mHistoryAdapter);
                        }
                        setItemVisibility(s.toString());
                    }
                    // A search starts only for non-empty text that differs from the last text
                    // seen; an empty box instead hides progress, cancels any pending search and
                    // clears the results.
                    if (!s.toString().isEmpty() && !s.toString().equals(previousQueryString)) {
                        search(s.toString());
                    } else if(s.toString().isEmpty()) {
                        // hide progressbar
                        ((IProgressBarHandler)getActivity()).hideProgressBar();
                        // remove pending search operations and clear results
                        searchHandler.removeCallbacks(searchRunnable);
                        mAdapter.updateSearchList(null);
                    }
                    // Stored after both checks so that each check compares against the text from
                    // before this change.
                    previousQueryString = s.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void search(String query){
        // Debounce: every call cancels the pending run and schedules a new one 500 ms later, so
        // typing "abc" quickly sends a single query for "abc".
        searchHandler.removeCallbacks(searchRunnable);
        // The session is read and the manual search message is built only when the runnable fires,
        // not when it is scheduled.
        searchRunnable = () -> new AsyncSearchTask(getSession(), SearchFragment.this).execute(MessageFactory.createManualSearchMessage(query));
        searchHandler.postDelayed(searchRunnable, 500);
    }

    private void updateLists() {
        // Returns early while the session, either adapter or the search box is missing; of the two
        // callers, onServiceConnected and onCreateOptionsMenu, whichever runs last does the load.
        if(getSession() == null){
            return;
        }
        if(mAdapter == null){
            return;
        }
        if(mHistoryAdapter == null){
            return;
        }
        if(mSearchText == null){
            return;
        }
        synchronized (historyLock) {
            // History is read again from preferences each time and replaces the in-memory list.
            mHistoryItems = PreferencesParser.getSearchHistory(PreferenceManager.getDefaultSharedPreferences(getActivity()));
            mHistoryAdapter.updateSearchList(mHistoryItems);
        }
    }

    private void setItemVisibility(String query){
        // With an empty box the scan button shows and the clear button hides, and the no-history
        // label appears only when the history list has no rows; otherwise the clear button shows
        // and the scan button and label hide.
        if(query.isEmpty()) {
            mClearButton.setVisibility(View.GONE);
            mBarcodeButton.setVisibility(View.VISIBLE);
            if(mHistoryAdapter.getItemCount() == 0) {
                mEmptyLabel.setVisibility(View.VISIBLE);
                mEmptyLabel.setText(R.string.search_no_search_items_in_history);
            } else {
                mEmptyLabel.setVisibility(View.GONE);
            }
        } else {
            mClearButton.setVisibility(View.VISIBLE);
            mEmptyLabel.setVisibility(View.GONE);
            mBarcodeButton.setVisibility(View.GONE);
        }
    }

    private void setResultVisibility(){
        // Runs after results are loaded; an empty results list shows the no-matching-items label.
        if(mAdapter.getItemCount() == 0) {
            mEmptyLabel.setVisibility(View.VISIBLE);
            mEmptyLabel.setText(R.string.search_no_matching_items);
        } else {
            mEmptyLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rows come out in a fixed order: patients first (skipping results without patient
     * information), then equipment, then locations, each tagged with the message's search value.
     */
    private List<SearchItem> getSearchItemsFromSearchResult(BaseSearchMessage searchMessage) {
        synchronized (searchLock) {
            List<SearchItem> items = new ArrayList<>();
            if (searchMessage.getPatientSearchResults() != null) {
                for (PatientSearchResult patientSearchResult : searchMessage.getPatientSearchResults()) {
                    if (patientSearchResult.getPatientInformations() != null) {
                        items.add(new PatientSearchItem(searchMessage.getSearchValue(), patientSearchResult));
                    }
                }
            }
            if (searchMessage.getEquipmentSearchResults() != null) {
                for (Equipment equipment : searchMessage.getEquipmentSearchResults()) {
                    // Stays empty unless the equipment names an assigned patient other than the
                    // fixed ID compared below.
                    String assignedToPatientName = "";
                    if (equipment.getAssignedToPatient() != null && !equipment.getAssignedToPatient().equals("00000000-0000-0000-0000-000000000000")) {
                        // Looked up in the session's patient cache: a miss gives the other-unit
                        // text, a hit gives the text formatted with the patient's display name.
                        GenericPatient patient = getSession().getPatientCache().get(equipment.getAssignedToPatient());
                        if(patient == null){
                            assignedToPatientName = getString(R.string.search_assignedEquipment_otherUnit);
                        } else {
                            assignedToPatientName = getString(R.string.search_assignedEquipment, patient.getDisplayName());
                        }
                    }
                    items.add(new EquipmentSearchItem(searchMessage.getSearchValue(), equipment, assignedToPatientName));
                }
            }
            if (searchMessage.getLocationSearchResults() != null) {
                for (Location location : searchMessage.getLocationSearchResults()) {
                    items.add(new LocationSearchItem(searchMessage.getSearchValue(), location));
                }
            }
            return items;
        }
    }

    private void startScanActivity() {
        // Starts a ZXing scan using a capture activity whose orientation is not locked; the result
        // comes back through onActivityResult.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scanner's request code is handled here; every other result goes to the
        // superclass.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // Cancelled scans do nothing; a successful scan sends a barcode search with its
            // content and format straight away, with no debounce.
            if (result != null && resultCode == Activity.RESULT_OK) {
                new AsyncSearchTask(getSession(), SearchFragment.this).execute(MessageFactory.createBarcodeSearchMessage(result.getContents(), result.getFormatName()));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onItemSelected(SearchItem item) {
        // Every selection is added to history before dispatch, even when there is no listener.
        addItemToHistory(item.getTitle().toString());
        if(mListener != null){
            // Dispatch depends on the row type; a row of any other type only affects history.
            if(item instanceof PatientSearchItem){
                handlePatientSelect((PatientSearchItem) item);
            } else if(item instanceof EquipmentSearchItem){
                mListener.onEquipmentSelected(((EquipmentSearchItem)item).getEquipment());
            } else if(item instanceof LocationSearchItem) {
                mListener.onLocationSelected(((LocationSearchItem) item).getLocation());
            }
        }
    }

    @Override
    public void onHistoryItemSelected(String subject) {
        // Moves the subject to the front of history and puts it in the box; the watcher then
        // searches only if the box has focus.
        addItemToHistory(subject);
        if(mListener != null) {
            mSearchText.setText(subject);
        }
    }

    @Override
    public void onHistoryItemDeleted(String subject) {
        // Takes updateLock before historyLock, so deletions cannot run during text-change
        // handling. The removal is stored at once, and deleting the last entry shows the
        // no-history label.
        synchronized (updateLock) {
            synchronized (historyLock) {
                mHistoryItems.remove(subject);
                mHistoryAdapter.updateSearchList(mHistoryItems);
                PreferencesParser.putSearchHistory(PreferenceManager.getDefaultSharedPreferences(getActivity()), mHistoryItems);
                if(mHistoryItems.isEmpty()) {
                    mEmptyLabel.setVisibility(View.VISIBLE);
                    mEmptyLabel.setText(R.string.search_no_search_items_in_history);
                }
            }
        }
    }

    /**
     * Moves the subject to the front without duplicates and trims to MAX_HISTORY_SIZE: [a,b,c,d,e]
     * plus c gives [c,a,b,d,e], while plus f gives [f,a,b,c,d,e], which is trimmed to [f,a,b,c,d].
     */
    private void addItemToHistory(String subject){
        synchronized (historyLock) {
            mHistoryItems.remove(subject);
            mHistoryItems.add(0, subject);
            while (mHistoryItems.size() > MAX_HISTORY_SIZE) {
                mHistoryItems.remove(MAX_HISTORY_SIZE);
            }
            PreferencesParser.putSearchHistory(PreferenceManager.getDefaultSharedPreferences(getActivity()), mHistoryItems);
        }
    }

    private void handlePatientSelect(PatientSearchItem item){
        // A patient already admitted to the caregiver's unit is forwarded directly; any other
        // patient gets the bottom sheet.
        if(item.isAdmittedToUnit(getSession().getCaregiver().getUnit().getId())){
            mListener.onPatientSelected(item.getPatientId());
        } else {
            if(item.getSearchResult() != null && getSession() != null && getSession().getServerId() != null) {
                // Stamps the search result with the session's server ID before the result can be
                // handed to the login flow below.
                item.getSearchResult().setServerHostName(getSession().getServerId());
            }
            final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.search_menu, null);
            Button transferAdmitButton = view.findViewById(R.id.search_action_positive);
            Button admitButton = view.findViewById(R.id.search_action_neutral);

            // A patient admitted to another unit gets "select", which relaunches login for that
            // unit, plus "transfer"; a patient not admitted anywhere gets only "admit".
            if(item.isAdmittedToAnyUnit()) {
                transferAdmitButton.setText(R.string.action_select);
                transferAdmitButton.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setAction("com.philips.guardian.action.PATIENT_SELECT_FROM_UNIT");
                    intent.putExtra("com.philips.guardian.extra.PATIENT_SELECT_FROM_UNIT", item.getSearchResult());
                    // The server, unit, institution and caregiver login extras are added only when
                    // every object they come from is non-null.
                    if (getSession() != null && getSession().getServer() != null && getSession().getCaregiver() != null && getSession().getCaregiver().getLoginCredentials() != null && item.getSearchResult() != null && item.getSearchResult().getClinicalUnit() != null && getSession().getCaregiver().getUnit() != null) {
                        intent.putExtra("com.philips.guardian.extra.SERVER_ID_EXTRA", getSession().getServer().getId());
                        intent.putExtra("com.philips.guardian.extra.UNIT_ID_EXTRA", item.getSearchResult().getClinicalUnit().getId());
                        intent.putExtra("com.philips.guardian.extra.INSTITUTION_NAME_EXTRA", getSession().getCaregiver().getUnit().getInstitutionName());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_NAME_EXTRA", getSession().getCaregiver().getLoginCredentials().getUsername());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_PASS_EXTRA", getSession().getCaregiver().getLoginCredentials().getPassword());
                        intent.putExtra("com.philips.guardian.extra.CAREGIVER_PIN_EXTRA", getSession().getCaregiver().getLoginCredentials().getPin());
                    }
                    // NEW_TASK together with CLEAR_TASK discards the current task, so login starts
                    // from a fresh stack once the session is logged out.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getSession().logout();
                    startActivity(intent);
                    getActivity().finish();
                    dialog.cancel();
                });
                admitButton.setText(R.string.action_transfer);
                admitButton.setOnClickListener(v -> {
                    // Without the AdmitNewPatient permission a snackbar is shown, the sheet closes
                    // and nothing is sent.
                    if (!getSession().getCaregiver().hasPermission(Permission.AdmitNewPatient)) {
                        PatientInformationHciHelper.showPermissionsSnackbar(mRecyclerView, R.string.patient_admit_permissions);
                        dialog.cancel();
                        return;
                    }
                    ((IProgressBarHandler) getActivity()).showProgressBar();
                    // The admit message is sent without waiting for an answer; the activity then
                    // finishes with the WAIT_FOR_PATIENT_ADT action as its result.
                    getSession().getServer().sendMessage(MessageFactory.createPatientAdmitMessage(item.getPatientInformations(), item.getPatientId()));
                    dialog.cancel();
                    finishActivityWithADTAction();
                });
            } else {
                transferAdmitButton.setVisibility(View.GONE);
                admitButton.setText(R.string.action_admit);
                // Same permission check and admit flow as the transfer button, with only the label
                // differing.
                admitButton.setOnClickListener(v -> {
                    if (!getSession().getCaregiver().hasPermission(Permission.AdmitNewPatient)) {
                        PatientInformationHciHelper.showPermissionsSnackbar(mRecyclerView, R.string.patient_admit_permissions);
                        dialog.cancel();
                        return;
                    }
                    ((IProgressBarHandler) getActivity()).showProgressBar();
                    getSession().getServer().sendMessage(MessageFactory.createPatientAdmitMessage(item.getPatientInformations(), item.getPatientId()));
                    dialog.cancel();
                    finishActivityWithADTAction();
                });
            }

            // Cancel just closes the sheet.
            view.findViewById(R.id.search_action_cancel).setOnClickListener(v -> dialog.cancel());

            dialog.setContentView(view);
            dialog.show();
        }
    }

    private void handleSearchResult(BaseSearchMessage result){
        // A null result, which the task returns when inputs are missing or the wait is
        // interrupted, is ignored.
        if (result == null){
            return;
        }
        boolean barcodeSearch = (result instanceof BarcodeSearchMessage);
        if(barcodeSearch) {
            // Total rows across the three lists; exactly one, for example a single patient with no
            // equipment and no locations, goes straight to the listener and no list is shown.
            int resultCount = 0;
            if(result.getPatientSearchResults() != null){
                resultCount += result.getPatientSearchResults().size();
            }
            if(result.getEquipmentSearchResults() != null) {
                resultCount += result.getEquipmentSearchResults().size();
            }
            if(result.getLocationSearchResults() != null){
                resultCount += result.getLocationSearchResults().size();
            }
            if(resultCount == 1){
                mListener.onBarcodeScanned((BarcodeSearchMessage) result);
                return;
            } else {
                // On success the value is recorded as the last query and focus is cleared, so the
                // setText below neither searches again nor switches lists.
                if(result.getSearchResultCode() == SearchResultCode.Success) {
                    previousQueryString = result.getSearchValue();
                    setItemVisibility(result.getSearchValue());
                    mSearchText.clearFocus();
                }
                mSearchText.setText(result.getSearchValue());
            }
        } else {
            // Manual searches drop failures and stale answers, for example an answer for "ab" that
            // arrives after the user has typed "abc".
            if(result.getSearchResultCode() == SearchResultCode.Failure) {
                return;
            }
            if(result.getSearchValue() == null || !result.getSearchValue().equals(mSearchText.getText().toString())){
                return;
            }
            // Too many results still shows whatever list came back, with a snackbar added.
            if(result.getSearchResultCode() == SearchResultCode.TooManyResults) {
                Snackbar.make(mRecyclerView, R.string.search_too_many_items, Snackbar.LENGTH_LONG).show();
            }
        }

        mAdapter.updateSearchList(getSearchItemsFromSearchResult(result));
        if(barcodeSearch) {
            // The barcode path sets the results list itself because the watcher ignored its
            // unfocused text change.
            mRecyclerView.setAdapter(mAdapter);
        }
        setResultVisibility();
        mRecyclerView.scrollToPosition(0);
    }

    private void finishActivityWithADTAction(){
        Intent intent = new Intent();
        intent.setAction("com.philips.guardian.action.WAIT_FOR_PATIENT_ADT");
        // Reports RESULT_OK with the ADT-wait action and finishes the host; nothing happens once
        // the fragment is detached.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Implemented by the hosting activity to receive selections and single-hit barcode scans.
     */
    interface Listener {
        void onPatientSelected(String patientId);
        void onEquipmentSelected(Equipment equipment);
        void onLocationSelected(Location location);
        void onBarcodeScanned(BarcodeSearchMessage barcodeSearchMessage);
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending search does not keep a
     * discarded fragment reachable.
     */
    private static class AsyncSearchTask extends AsyncTask<BaseSearchMessage, Void, BaseSearchMessage> {

        private WeakReference<SearchFragment> parent;
        private ISessionManager session;

        AsyncSearchTask(ISessionManager session, SearchFragment searchFragment) {
            this.session = session;
            this.parent = new WeakReference<>(searchFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work and shows progress only while the
            // fragment is still attached.
            if(parent.get() != null && parent.get().getActivity() != null) {
                ((IProgressBarHandler) parent.get().getActivity()).showProgressBar();
            }
        }

        @Override
        protected BaseSearchMessage doInBackground(BaseSearchMessage... baseSearchMessages) {
            // Returns null when there is no message, session, server or fragment;
            // handleSearchResult treats null as a no-op.
            if(baseSearchMessages.length == 0 || session == null || session.getServer() == null || parent.get() == null) {
                return null;
            }
            // The filter is read from the fragment when the task runs, so a filter taken from the
            // arguments applies.
            baseSearchMessages[0].setSearchFilter(parent.get().mFilter);
            try {
                // Blocks this background thread until the server answers; an interruption yields
                // null.
                return (BaseSearchMessage) session.getServer().sendMessageAndWaitForAnswer(baseSearchMessages[0]);
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(BaseSearchMessage baseSearchMessage) {
            // Progress is hidden and the result delivered only if the fragment is still attached
            // to an activity.
            if(parent.get() != null && parent.get().getActivity() != null) {
                ((IProgressBarHandler) parent.get().getActivity()).hideProgressBar();
                parent.get().handleSearchResult(baseSearchMessage);
            }
        }
    }
}
