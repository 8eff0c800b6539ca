/*
 * Shows a server-supplied data-entry area for the selected patient in a RecyclerView, as either a
 * list or a spanned grid, and stores the chosen layout in shared preferences. When the fragment
 * becomes visible or its view is first measured, requestArea sends a request sized to the
 * RecyclerView. An area-changed broadcast then starts EwsProcedureTask, which reads the cached
 * message for the patient, fills the adapter, sets mAreaId and computes the grid's columns and
 * rows. mAreaId links later area-data updates, add messages and close messages to the area on
 * screen. Hiding or pausing sends a close message for that id and removes its cache entry.
 * Patient-information broadcasts drive a primary-protocol spinner, and a new selection there sends
 * a patient update.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.Operation;
import com.philips.guardian.comm.server.IServer;
import com.philips.guardian.definitions.Permission;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.helper.WeakReferenceFactory;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;
import com.philips.guardian.infoobjects.ProtocolUiAreaDataApp;
import com.philips.guardian.infoobjects.SpinnerItem;
import com.philips.guardian.infoobjects.SpinnerValue;
import com.philips.guardian.patient.GenericPatient;
import com.philips.guardian.ui.patient.PatientField;
import com.philips.guardian.ui.patient.PatientInformation;
import com.philips.guardian.ui.patient.PatientInformationContentHelper;
import com.philips.guardian.ui.patient.PatientInformationFieldType;
import com.philips.guardian.ui.patient.PatientInformationLayoutHelper;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class EwsProcedureFragment extends SessionFragment
        implements ProtocolAreaAdapter.Listener {
    /**
     * Matched in onActivityResult; a result is handled only with this code, RESULT_OK, non-null
     * data and the data-input action.
     */
    public static final int REQUEST_CODE = 25958;

    /**
     * Id given to the view-toggle menu item and compared in onOptionsItemSelected; any other id is
     * left unhandled here.
     */
    private static final int sOptionsId = -1208211871;

    private static final String TAG = "EwsProcedureFrag";

    /**
     * Both layout managers are created once per view in onCreateView, and setViewToList and
     * setViewToGrid swap them on the RecyclerView.
     */
    LinearLayoutManager mLinearLayoutManager;
    SpannedGridLayoutManager mGridLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * The small decoration is used in grid mode and the large one in list mode; each switch
     * removes one before adding the other, so only one applies at a time.
     */
    private RecyclerView.ItemDecoration mSmallItemDecoration;
    private RecyclerView.ItemDecoration mLargeItemDecoration;
    private ProtocolAreaAdapter mAdapter;
    /**
     * Id of the area on screen, or null when none is; it is set only on a successful load in
     * onPostExecute and cleared on view destruction, on patient or protocol change and on every
     * failed load.
     */
    private String mAreaId;
    /**
     * Last value given to setUserVisibleHint; onResume and onPause start or stop only while it is
     * true.
     */
    private boolean isVisible;
    private MenuItem mMenuItem;
    /**
     * Measured RecyclerView size in pixels, recorded by the pre-draw listener; both stay zero
     * until then, and requestArea does nothing while either is zero.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Column and row counts from the last displayed message, read by the span lookup for every
     * position; both start at 1.
     */
    private int mSpanCount = 1;
    private int mRowSpanCount = 1;
    /**
     * Stays Unknown until a setViewTo call gets past its null checks; those methods return early
     * when the mode already matches, so onDestroyView resets it to force the next view to receive
     * its layout manager.
     */
    private ViewMode mViewMode = ViewMode.Unknown;
    private SharedPreferences mPreferenceManager;
    private TextView mEmptyLabel;
    private float mDensity = 1;
    private ProgressBar mProgress;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Checked before every call to registerBroadcastReceiver, so the several start paths register
     * only one receiver at a time.
     */
    private boolean isBroadcastReceiverRegistered = false;
    private boolean isServiceConnected;
    PatientInformationContentHelper patientInformationContentHelper;
    private Spinner mPrimaryProtocolSpinner;
    private PatientInformationLayoutHelper patientInformationLayoutHelper;
    /**
     * True when the latest patient information holds a primary-protocol entry; an empty area then
     * hides the empty label instead of showing the empty text.
     */
    private boolean hasConfiguredProtocols;

    /**
     * Last list received from a patient-information broadcast, replaced as a whole; null until the
     * first one arrives.
     */
    private ArrayList<PatientInformation> patientInformations;
    private ArrayList<PatientField> patientFields;

    public EwsProcedureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the view-toggle item gets added.
        setHasOptionsMenu(true);
        // Density is kept fractional, and the pixel sizes derived from it are rounded.
        mDensity = getActivity().getResources().getDisplayMetrics().density;
        mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // No area counts as open until a successful load sets this.
        mAreaId = null;
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);

        if (menuVisible) {
            startEWS();
        } else if (isVisible)
            stopEWS();

        isVisible = menuVisible;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The placeholder title "View" is replaced below once the mode is known; if the preference
        // is neither 0 nor 1, the placeholder remains.
        mMenuItem = menu.add(Menu.NONE, sOptionsId, Menu.NONE, "View");
        mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The setViewTo methods need mRecyclerView, mAdapter and mMenuItem to be non-null, so
        // whichever of this method and onCreateView runs second is the one that applies the stored
        // mode.
        setViewToPrefs();

        // The icon and title offer the other mode: grid mode shows the list action and list mode
        // shows the grid action.
        if (mViewMode.equals(ViewMode.Grid)) {
            mMenuItem.setIcon(R.drawable.ic_view_list_white_24dp);
            mMenuItem.setTitle(R.string.action_list_layout);
        }

        if (mViewMode.equals(ViewMode.List)) {
            mMenuItem.setIcon(R.drawable.ic_view_quilt_white_24dp);
            mMenuItem.setTitle(R.string.action_grid_layout);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == sOptionsId) {
            toggleView();
            return true;
        }
        // Returning false lets other handlers process menu items this fragment did not add.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_ews_procedure, container, false);
        mEmptyLabel = view.findViewById(R.id.label_empty);
        mRecyclerView = view.findViewById(R.id.data_recycler_view);
        mPrimaryProtocolSpinner = view.findViewById(R.id.spinner_patient_edit_primary_protocol);
        patientInformationContentHelper = new PatientInformationContentHelper(view);
        patientInformationLayoutHelper = new PatientInformationLayoutHelper(getResources());

        // The area request must carry the real pixel size, so the listener waits until the
        // RecyclerView has been measured before sending it.
        mRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int width = mRecyclerView.getMeasuredWidth();
                int height = mRecyclerView.getMeasuredHeight();

                // A width of zero means layout has not happened yet; the listener stays attached
                // and checks again on the next pre-draw.
                if (width != 0) {
                    // Ensure this handler runs only once
                    mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Only a changed width sends a request, and the height is stored with it. The
                    // size fields survive onDestroyView, so a recreated view of the same width
                    // sends nothing from here.
                    if (width != mViewWidth) {
                        Log.d(TAG, "requesting CDS layout: size changed from [" + mViewWidth + "] to [" + width + "].");
                        mViewWidth = width;
                        mViewHeight = height;

                        // Without a session, onServiceConnected sends the request later using the
                        // size stored here.
                        if (getSession() != null) {
                            setVisibility(true);
                            if (!isBroadcastReceiverRegistered)
                                registerBroadcastReceiver();
                            requestArea(getSession().getServer(), mViewWidth, mViewHeight, getSession().getSelectedPatient());
                        }
                    }
                }
                // Returning true lets this draw pass go ahead.
                return true;
            }
        });

        // Spacing is given in dp and converted to pixels; at density 1.5 the small gap is 3 px and
        // the large one 7.5, which rounds to 8 px.
        mSmallItemDecoration = new SpacesItemDecoration(Math.round(2 * mDensity));
        mLargeItemDecoration = new SpacesItemDecoration(Math.round(5 * mDensity));
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Starts with mSpanCount columns (1 before any load); onPostExecute calls setColumns after
        // each successful message.
        mGridLayoutManager = new SpannedGridLayoutManager(null, mSpanCount);
        // The lambda reads mAdapter and the span counts at layout time, so it uses the adapter
        // assigned below and any counts changed later.
        mGridLayoutManager.setSpanLookup(position -> new SpannedGridLayoutManager.SpanInfo(
                mAdapter.getSpanSize(position, mSpanCount),
                mAdapter.getRowSpanSize(position, mRowSpanCount))
        );

        // The fragment is the adapter's listener, so element selections reach onItemSelected.
        mAdapter = new ProtocolAreaAdapter(getActivity(), this, getFragmentManager());
        mRecyclerView.setAdapter(mAdapter);

        setViewToPrefs();

        mProgress = view.findViewById(R.id.data_progress);

        // Only shows the progress bar and starts listening; the request itself waits for the
        // pre-draw listener, which knows the size.
        if (getSession() != null) {
            setVisibility(true);
            if (!isBroadcastReceiverRegistered)
                registerBroadcastReceiver();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, so a visible fragment reopens its area after every pause.
        if (isVisible)
            startEWS();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isVisible)
            stopEWS();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver's callbacks touch this view's widgets, so it is removed together with the
        // view.
        if (isBroadcastReceiverRegistered)
            unregisterBroadcastReceiver();
        // Resetting the mode makes setViewToPrefs apply a layout manager again on the next view;
        // the adapter is detached from the old RecyclerView.
        mViewMode = ViewMode.Unknown;
        mAreaId = null;
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // A non-null RecyclerView means the view exists. The request is sent only while visible;
        // if the size is still zero, requestArea returns and the pre-draw listener sends it
        // instead.
        if (mRecyclerView != null) {
            setVisibility(true);
            if (!isBroadcastReceiverRegistered)
                registerBroadcastReceiver();

            if (isVisible) {
                requestArea(getSession().getServer(), mViewWidth, mViewHeight, getSession().getSelectedPatient());
            }
        }
        isServiceConnected = true;
    }

    /**
     * Shows the progress bar, makes sure the receiver is registered and requests the area; without
     * a session it does nothing.
     */
    private void startEWS() {
        if (getSession() != null) {
            setVisibility(true);
            if (!isBroadcastReceiverRegistered)
                registerBroadcastReceiver();
            requestArea(getSession().getServer(), mViewWidth, mViewHeight, getSession().getSelectedPatient());
        }
    }

    /**
     * Sends a close message for mAreaId, then removes the cache entry stored under mAreaId.
     * mAreaId itself is not cleared here.
     */
    private void stopEWS() {
        if (getSession() != null) {
            if (getSession().getServer() != null) {
                getSession().getServer().sendMessage(MessageFactory.createDataEntryCloseMessage(mAreaId));
                Log.v(TAG, "sent close message.");
            }
            getSession().getEwsProcedureCache().remove(mAreaId);
        }
    }

    /**
     * Runs on the UI thread after a patient-information broadcast. It pushes the stored list into
     * the content helper, passes the resulting fields to the layout helper, and enables editing
     * only when the caregiver has permission.
     */
    private void updatePatientFields() {
        if (this.patientInformations != null)
            this.patientInformationContentHelper.updateFieldsAndClear(this.patientInformations);

        this.patientFields = this.patientInformationContentHelper.getPatientFields();
        this.patientInformationLayoutHelper.updatePatientFields(this.patientFields);

        // Edit mode requires both ChangeProtocol and PatientWorkbook_EditPatient; without both,
        // the controls are shown with edit mode off and no spinner listener is set here.
        if (getSession().getCaregiver() != null && getSession().getCaregiver().hasPermission(Permission.ChangeProtocol)
                && getSession().getCaregiver().hasPermission(Permission.PatientWorkbook_EditPatient)) {
            this.patientInformationLayoutHelper.updateControlVisibilityBasedOnEditMode(true);
            // Each update sets a new listener, replacing the one set by the previous update.
            this.mPrimaryProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    for (PatientInformation patientInformation : patientInformations) {
                        if (patientInformation.type.equals(PatientInformationFieldType.PrimaryProtocol)) {
                            SpinnerValue value = (SpinnerValue) patientInformation.controlValue;

                            // Selecting the position already stored sends nothing, so only a real
                            // change produces a patient update.
                            if (value.getPositionOfSelectedItem() == position) {
                                return;
                            }

                            // Stores the chosen SpinnerItem in the entry's value so the update
                            // message carries it; only the first primary-protocol entry is
                            // changed.
                            value.setSelectedItem((SpinnerItem) parent.getItemAtPosition(position));
                            break;
                        }
                    }

                    // Sends the whole patient-information list, not just the changed entry; if no
                    // primary-protocol entry exists, the list is sent unchanged.
                    getSession().getServer().sendMessage(
                            MessageFactory.createPatientUpdateMessage(getSession().getSelectedPatient().getPatientId(), patientInformations)
                    );
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            this.patientInformationLayoutHelper.updateControlVisibilityBasedOnEditMode(false);
        }

        // Recomputed from scratch on each update, and it stays false when no list has arrived yet.
        hasConfiguredProtocols = false;

        if (this.patientInformations == null) return;

        for (PatientInformation patientInformation : patientInformations) {
            // Each primary-protocol entry sets the flag and hides the progress bar; with mAreaId
            // null, setVisibility then hides the empty label instead of showing the empty text.
            if (patientInformation.type.equals(PatientInformationFieldType.PrimaryProtocol)) {
                hasConfiguredProtocols = true;
                setVisibility(false);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);

        // The flag is cleared and the receiver removed; unregisterBroadcastReceiver keeps the
        // registration flag accurate.
        isServiceConnected = false;
        unregisterBroadcastReceiver();
    }

    @Override
    public void onItemSelected(ProtocolUiAreaApp area) {
        // Only EwsNumeric and SoftKeys elements send an add message right away, using the current
        // area id and patient id; other element types are ignored here.
        switch (area.elementType) {
            case EwsNumeric:
            case SoftKeys:
                getSession().getServer().sendMessage(MessageFactory.createEwsProcedureAddMessage(mAreaId, getSession().getSelectedPatient().getPatientId(), area));
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The XML extra is read with Simple XML into a ProtocolUiAreaApp and sent in the same add
        // message that onItemSelected builds. Any exception, whether from parsing or sending, is
        // logged and the input is dropped.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.getAction().equals("com.philips.guardian.action.DATA_INPUT")) {
            if (data.hasExtra("com.philips.guardian.extra.DATA_INPUT_DATA")) {
                String xml = data.getStringExtra("com.philips.guardian.extra.DATA_INPUT_DATA");
                ProtocolUiAreaApp area;

                try {
                    Serializer serializer = new Persister();
                    area = serializer.read(ProtocolUiAreaApp.class, xml);
                    EwsProcedureMessage message = MessageFactory.createEwsProcedureAddMessage(mAreaId, getSession().getSelectedPatient().getPatientId(), area);

                    getSession().getServer().sendMessage(message);
                } catch (Exception e) {
                    Log.e(TAG, "error during deserialization", e);
                }
            }
        }
    }

    private void toggleView() {
        if (mRecyclerView == null || mAdapter == null || mMenuItem == null)
            return;

        // Unknown applies the stored preference instead of switching; only List and Grid toggle to
        // each other.
        if (mViewMode.equals(ViewMode.Unknown))
            setViewToPrefs();
        else if (mViewMode.equals(ViewMode.Grid))
            setViewToList();
        else if (mViewMode.equals(ViewMode.List))
            setViewToGrid();

    }

    private void setViewToPrefs() {
        int viewPrefs = PreferencesParser.getLastEwsProcedureViewSelection(mPreferenceManager);

        // 0 means list and 1 means grid; any other stored value leaves the mode unchanged.
        switch (viewPrefs) {
            case 0:
                setViewToList();
                break;
            case 1:
                setViewToGrid();
                break;
        }
    }

    private void setViewToList() {
        // Does nothing until the RecyclerView, adapter and menu item all exist, or when list mode
        // is already active.
        if (mRecyclerView == null || mAdapter == null || mMenuItem == null)
            return;

        if (mViewMode.equals(ViewMode.List))
            return;

        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.removeItemDecoration(mSmallItemDecoration);
        mRecyclerView.addItemDecoration(mLargeItemDecoration);
        final int PAD = 10;
        // Padding scales with the density: at density 2, start and end are 40 px and top and
        // bottom are 20 px.
        mRecyclerView.setPaddingRelative(Math.round(PAD * mDensity * 2), Math.round(PAD * mDensity), Math.round(PAD * mDensity * 2), Math.round(PAD * mDensity));
        mAdapter.setListMode(true);
        mMenuItem.setIcon(R.drawable.ic_view_quilt_white_24dp);
        mMenuItem.setTitle(R.string.action_grid_layout);

        // Saves 0 so the next setViewToPrefs reopens in list mode; the mode is set last, after
        // every view change has been made.
        PreferencesParser.putLastEwsProcedureViewSelection(mPreferenceManager, 0);
        mViewMode = ViewMode.List;
    }

    private void setViewToGrid() {
        if (mRecyclerView == null || mAdapter == null || mMenuItem == null)
            return;

        if (mViewMode.equals(ViewMode.Grid))
            return;

        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.removeItemDecoration(mLargeItemDecoration);
        mRecyclerView.addItemDecoration(mSmallItemDecoration);
        // Grid mode uses no padding and relies on the small decoration for spacing; 1 is saved as
        // its preference value.
        mRecyclerView.setPaddingRelative(0, 0, 0, 0);
        mAdapter.setListMode(false);
        mMenuItem.setIcon(R.drawable.ic_view_list_white_24dp);
        mMenuItem.setTitle(R.string.action_list_layout);

        PreferencesParser.putLastEwsProcedureViewSelection(mPreferenceManager, 1);
        mViewMode = ViewMode.Grid;
    }

    private void requestArea(IServer server, int width, int height, GenericPatient currentPatient) {
        // Does nothing for a zero dimension or for a missing or empty patient id, so the progress
        // bar only appears when a request is actually sent.
        if (width == 0 || height == 0)
            return;

        if (currentPatient == null || currentPatient.getPatientId().isEmpty())
            return;

        final Activity activity = getActivity();

        if (activity != null) {
            // Callers include lifecycle callbacks and the broadcast receiver, so the progress
            // change is posted through runOnUiThread.
            activity.runOnUiThread(() -> mProgress.setVisibility(View.VISIBLE));
        }

        server.sendMessage(MessageFactory.createDataEntryRequest(width, height, getSession().getSelectedPatient().getPatientId()));
    }

    private void updateArea() {
        // Called for an area-changed broadcast; it shows the progress bar and reads the cached
        // message off the main thread, and does nothing when no patient is selected.
        if (getSession() != null && getSession().getSelectedPatient() != null) {
            setVisibility(true);
            // Runs on the thread pool instead of AsyncTask's default serial executor, so it does
            // not wait behind other queued tasks.
            new EwsProcedureTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
     * Iterate through a single EWS frame to get the number of elements in the list with the
     * same Y value. This is to determine the number of columns so the GridLayout looks correct.
     */
    private int getSpanCount(EwsProcedureMessage message) {
        int x = -1;
        int y = -1;
        int spanCount = 0;
        int prevY = -1;
        int prevX = -1;
        int maxSpanCount = 0;

        // Handle early return condition
        if (message.getAreaData() == null)
            return 1;

        // Counts consecutive entries that share a Y value. A new Y resets the count to 1 and prevX
        // to -1. Within a row, each X different from the previous one adds one. For
        // (0,0),(50,0),(0,40) the counts are 1, 2, then 1 again, which gives 2. The same Y
        // appearing again later starts a new row.
        for (ProtocolUiAreaApp curArea : message.getAreaData().areaList) {
            x = curArea.percentX;
            y = curArea.percentY;

            if (y != prevY) {
                prevX = -1;
                spanCount = 1;
            } else if (x != prevX) {
                prevX = x;
                spanCount++;
                if (spanCount > maxSpanCount)
                    maxSpanCount = spanCount;
            }
            prevY = y;
        }

        // The maximum only changes from the second entry of a row onward, so rows of one entry, or
        // an empty list, leave it at 0; this raises it to 1.
        if (maxSpanCount < 1)
            maxSpanCount = 1;

        return maxSpanCount;
    }

    /*
     * Iterate through a single EWS frame to get the minimum not-zero height percentage of all the
     * elements and use it to calculate the row count.
     */
    private int getRowSpanCount(EwsProcedureMessage message) {
        int rowCount = 1;
        int percentHeight;
        int minPercentHeight = Integer.MAX_VALUE;

        // Handle early return condition
        if (message.getAreaData() == null)
            return 1;

        for (ProtocolUiAreaApp curArea : message.getAreaData().areaList) {
            percentHeight = curArea.percentHeight;

            // A height of zero is skipped, so an all-zero or empty list leaves the sentinel in
            // place and returns 1.
            if (percentHeight != 0 && percentHeight < minPercentHeight)
                minPercentHeight = percentHeight;
        }

        if (minPercentHeight == Integer.MAX_VALUE)
            return 1;

        // The smallest height decides how many rows fit: a minimum of 30 gives 100/30 = 3.33,
        // rounded to 3, and 40 gives 2.5, rounded to 3.
        rowCount = Math.round((100.0f / minPercentHeight));
        return rowCount;
    }

    private void registerBroadcastReceiver() {
        // A new receiver object is made on each call, so unregisterBroadcastReceiver only removes
        // the one made most recently.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.PATIENT_INFORMATION_UPDATE":
                        if (intent.hasExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA")) {
                            ArrayList<PatientInformation> updatePatientInformations = (ArrayList<PatientInformation>)
                                    intent.getSerializableExtra("com.philips.guardian.extra.PATIENT_INFORMATION_UPDATE_PATIENT_LIST_EXTRA");
                            // The stored list is replaced only when both the helper and the
                            // received list are non-null; the field update is posted to the UI
                            // thread.
                            if (patientInformationLayoutHelper != null && updatePatientInformations != null) {
                                patientInformations = updatePatientInformations;

                                patientInformationLayoutHelper.updatePatientInformation(patientInformations);
                                final Activity activity = getActivity();
                                if( activity != null ) {
                                    activity.runOnUiThread(() -> updatePatientFields());
                                }
                            }
                        }
                        break;

                    case "com.philips.guardian.action.PROTOCOL_AREA_CHANGED":
                        // The new area is not in the intent; updateArea reads it from the session
                        // cache.
                        updateArea();
                        break;

                    case "com.philips.guardian.action.PROTOCOL_AREA_DATA_CHANGED":
                        // Data is applied only when its area id equals mAreaId, so updates for any
                        // other area are dropped, including every update while mAreaId is null.
                        if (intent.hasExtra("com.philips.guardian.extra.PROTOCOL_AREA_ID") &&
                                intent.getStringExtra("com.philips.guardian.extra.PROTOCOL_AREA_ID").equals(mAreaId)) {
                            if (intent.hasExtra("com.philips.guardian.extra.PROTOCOL_AREA_DATA")) {
                                ProtocolUiAreaDataApp area;

                                try {
                                    Serializer serializer = new Persister();
                                    // The payload XML is parsed into a ProtocolUiAreaDataApp and
                                    // merged into the adapter; a parse failure is logged together
                                    // with the payload.
                                    area = serializer.read(ProtocolUiAreaDataApp.class, intent.getStringExtra("com.philips.guardian.extra.PROTOCOL_AREA_DATA"));
                                    mAdapter.updateSpecificArea(area);
                                } catch (Exception e) {
                                    Log.e(TAG, "error during deserialization of [" + intent.getStringExtra("com.philips.guardian.extra.PROTOCOL_AREA_DATA") + "]", e);
                                }

                            }
                        }
                        break;

                    case "com.philips.guardian.action.PATIENT_CHANGED":
                    case "com.philips.guardian.action.PROTOCOL_CHANGED":
                        // Closes the current area on the server, clears the adapter and mAreaId on
                        // the UI thread, and then requests an area for the newly selected patient
                        // using the stored size.
                        getSession().getServer().sendMessage(MessageFactory.createDataEntryCloseMessage(mAreaId));
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                mAdapter.updateAdapter(null);
                                mAreaId = null;
                            });
                        }
                        setVisibility(true);
                        requestArea(getSession().getServer(), mViewWidth, mViewHeight, getSession().getSelectedPatient());
                        break;

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        filter.addAction("com.philips.guardian.action.PATIENT_REFRESH");
        filter.addAction("com.philips.guardian.action.PROTOCOL_AREA_CHANGED");
        filter.addAction("com.philips.guardian.action.PROTOCOL_AREA_DATA_CHANGED");
        filter.addAction("com.philips.guardian.action.PATIENT_INFORMATION_UPDATE");
        filter.addAction("com.philips.guardian.action.PROTOCOL_CHANGED");

        // An IllegalArgumentException is logged and leaves the flag false, so the next start path
        // tries to register again.
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
            isBroadcastReceiverRegistered = true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            isBroadcastReceiverRegistered = false;
        }

    }

    private void unregisterBroadcastReceiver() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            // If unregistering throws, the flag stays true, so onDestroyView will try again.
            isBroadcastReceiverRegistered = false;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            isBroadcastReceiverRegistered = true;
        }
    }

    private void setVisibility(final boolean isLoading) {
        // Does nothing when the fragment is detached from its activity; otherwise every view
        // change runs on the UI thread.
        final Activity activity = getActivity();
        if( activity == null ) return;
        activity.runOnUiThread(() -> {
            if (isLoading)
                mProgress.setVisibility(View.VISIBLE);
            else
                mProgress.setVisibility(View.GONE);

            // The list is hidden and the empty label used only when no area is loaded and the
            // progress bar is hidden. The label then shows the empty text when no protocols are
            // configured and is hidden when they are.
            if (mAreaId == null && mProgress.getVisibility() == View.GONE) {
                setEmptyLabel(!hasConfiguredProtocols ? getSession().getContext().getResources().getString(R.string.ews_empty) : null);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                mEmptyLabel.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setEmptyLabel(String emptyString) {
        if (mEmptyLabel != null) {
            // A null string hides the label; if the label view does not exist yet, nothing
            // happens.
            if (emptyString == null) {
                mEmptyLabel.setVisibility(View.GONE);
            } else {
                mEmptyLabel.setText(emptyString);
                mEmptyLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    enum ViewMode {Unknown, List, Grid}

    /**
     * Holds the fragment through WeakReferenceFactory and cancels itself whenever getWeakReference
     * returns null.
     */
    private static class EwsProcedureTask extends AsyncTask<Void, Void, EwsProcedureMessage> {
        private final WeakReferenceFactory fragmentRef;

        EwsProcedureTask(EwsProcedureFragment fragment) {
            fragmentRef = new WeakReferenceFactory(fragment);
        }

        @Override
        protected EwsProcedureMessage doInBackground(Void... params) {
            // A null in the chain of session, patient or cache throws a NullPointerException,
            // which is caught and cancels the task; a cancelled AsyncTask calls onCancelled
            // instead of onPostExecute.
            EwsProcedureFragment fragment = (EwsProcedureFragment) fragmentRef.getWeakReference();
            if (fragment == null) {
                cancel(true);
                return null;
            }

            if (isCancelled())
                return null;

            EwsProcedureMessage message = null;
            try {
                message = (EwsProcedureMessage) fragment.getSession().getEwsProcedureCache().get(fragment.getSession().getSelectedPatient().getPatientId());
            } catch (NullPointerException e) {
                Log.e("UpdateCDSProtocolTask", "error", e);
                this.cancel(true);
            }

            return message;
        }

        @Override
        protected void onPostExecute(EwsProcedureMessage message) {
            EwsProcedureFragment fragment = (EwsProcedureFragment) fragmentRef.getWeakReference();
            if (fragment == null) {
                cancel(true);
                return;
            }

            super.onPostExecute(message);
            // Hides the progress bar before checking the message, so every outcome ends the
            // loading state.
            fragment.setVisibility(false);

            // A message for a patient other than the one now selected is treated like no message,
            // so a result that arrives after a patient change is discarded.
            if (message == null ||
                    fragment.getSession() == null ||
                    fragment.getSession().getSelectedPatient() == null ||
                    !message.getPatientId().equals(fragment.getSession().getSelectedPatient().getPatientId())) {
                fragment.mAreaId = null;
                fragment.mAdapter.updateAdapter(null);

                // The empty text is shown only when no protocols are configured; otherwise the
                // label is left as it was.
                if (!fragment.hasConfiguredProtocols && fragment.getSession() != null)
                    fragment.setEmptyLabel(fragment.getSession().getContext().getResources().getString(R.string.ews_empty));

                return;
            }

            if (message.getAreaData() == null) {
                fragment.mAreaId = null;
                fragment.mAdapter.updateAdapter(null);
                if (!fragment.hasConfiguredProtocols)
                    fragment.setEmptyLabel(fragment.getSession().getContext().getResources().getString(R.string.ews_empty));
                return;
            }

            // A Failure operation shows the error text, whether or not protocols are configured.
            if (Operation.fromString(message.getOperation()).equals(Operation.Failure)) {
                fragment.mAreaId = null;
                fragment.mAdapter.updateAdapter(null);
                fragment.setEmptyLabel(fragment.getSession().getContext().getResources().getString(R.string.ews_empty_error));
                return;
            }

            fragment.setEmptyLabel(null);
            fragment.mAreaId = message.getAreaId();
            // The span counts and the column count are updated before updateAdapter, so the layout
            // triggered by the new data uses them.
            fragment.mSpanCount = fragment.getSpanCount(message);
            fragment.mRowSpanCount = fragment.getRowSpanCount(message);
            fragment.mGridLayoutManager.setColumns(fragment.mSpanCount);
            fragment.mAdapter.updateAdapter(message);
            // The second call runs after mAreaId has been set, so it hides the empty label and
            // shows the list.
            fragment.setVisibility(false);
        }
    }
}
