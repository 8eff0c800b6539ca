/*
 * Hosts the patient information fragment in edit mode for admitting a patient, with toolbar
 * actions for patient search and barcode scanning. Search and scan results are handed back
 * unchanged to the calling activity, which then finishes. While the session service is not
 * connected, forwarding is retried every second. Once the service connects, a local broadcast
 * receiver shows or hides a connection warning bar, or closes the activity, for events whose id
 * matches the session's server id.
 */
package com.philips.guardian.ui.patient;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.philips.guardian.R;
import com.philips.guardian.helper.AppCompatSessionActivity;
import com.philips.guardian.infoobjects.search.SearchFilter;
import com.philips.guardian.ui.CaptureActivityAnyOrientation;
import com.philips.guardian.ui.navigation.IProgressBarHandler;
import com.philips.guardian.ui.search.SearchActivity;

/**
 * This Activity shows the patient information view in edit mode
 * for admitting a patient, and a progressbar that can be shown
 * and hidden on request.
 */
public class PatientAdmitActivity extends AppCompatSessionActivity implements IProgressBarHandler {
    /**
     * Request code for admitting a patient.
     */
    public static final int ADMIT_REQUEST_CODE = 35886;

    /**
     * Looked up in onCreate, so showProgressBar and hideProgressBar work only after onCreate has
     * run.
     */
    private ProgressBar progressbar;

    /**
     * The warning bar views. The show and hide helpers skip their work when the layout has no
     * warning bar.
     */
    private LinearLayout connectionStatusLayout;
    private TextView connectionStatusText;
    /**
     * Created on each service connection in registerBroadcastReceiver and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set by the service callbacks. onActivityResult forwards results only while this is true.
     */
    private boolean serviceConnected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patient_admit);

        View layout = findViewById(R.id.layout_activity_patient_admit);

        // Hide "Demo" indicator unconditionally
        TextView demoIndicator = (TextView) findViewById(R.id.appbar_demo_indicator);
        demoIndicator.setVisibility(View.GONE);

        // The toolbar is looked up inside the root layout rather than on the whole activity.
        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Admit Patient");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Let view know we are in editing mode.
        Bundle args = new Bundle();
        args.putBoolean("com.philips.guardian.extra.PATIENT_INFORMATION_VIEW_EDIT_MODE", true);

        // After a recreation the FragmentManager restores the fragment by itself, so adding it
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            PatientInformationFragment fragment = new PatientInformationFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container_patient_information_edit, fragment).commit();
        }

        progressbar = findViewById(R.id.app_progressbar);

        connectionStatusLayout = findViewById(R.id.warningbar);
        connectionStatusText = findViewById(R.id.warningbar_text);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Shows an indefinite progressbar within the action bar
     */
    @Override
    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        // Indeterminate mode shows ongoing work without any progress value.
        progressbar.setIndeterminate(true);
    }

    /**
     * Hides the progressbar from the action bar
     */
    @Override
    public void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        progressbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch reports the item as handled. Any id other than search or scan, including
        // the home/up button, finishes the activity.
        switch (item.getItemId()) {
            case R.id.start_search: {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("com.philips.guardian.extra.SEARCH_FILTER", SearchFilter.Patients);
                // onActivityResult matches the search request code to forward the result.
                startActivityForResult(intent, SearchActivity.SEARCH_REQUEST_CODE);
                break;
            }
            case R.id.options_scan_barcode:
                // The scan opens CaptureActivityAnyOrientation with rotation allowed, and its
                // result returns through onActivityResult under IntentIntegrator.REQUEST_CODE.
                IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                intentIntegrator.setOrientationLocked(false);
                intentIntegrator.initiateScan();
                break;
            default:
                finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        serviceConnected = true;

        registerBroadcastReceiver();

        if (!getSession().getConnectionStable()) {
            showConnectionUnstable();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        serviceConnected = false;
    }

    //Show the unstable connection warning bar.
    private void showConnectionUnstable() {
        if (connectionStatusLayout != null) {
            // Posting to the main looper keeps the view changes on the UI thread, whichever thread
            // calls this.
            new Handler(getMainLooper()).post(() -> {
                connectionStatusText.setText(getString(R.string.warning_unstable_connection));
                connectionStatusLayout.setVisibility(View.VISIBLE);
            });
        }
    }

    //Hide the unstable connection warning bar.
    public void hideConnectionUnstable() {
        if (connectionStatusLayout != null) {
            new Handler(getMainLooper()).post(() -> {
                connectionStatusLayout.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Passes search and barcode scan results on to the calling
     * activity and finishes this one.
     *
     * @param requestCode referenced activity
     * @param resultCode  resulting status
     * @param data        result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search or scan sets no result here, so the activity stays open for another
        // attempt.
        if (resultCode == RESULT_CANCELED) {
            //User backed out during the operation, nothing to process
            return;
        }

        // Bound to the looper of the calling thread, so both the forward and any retry run on that
        // thread.
        final Handler handler = new Handler();

        //Retry later until the service is connected
        if (serviceConnected) {
            handler.post(() -> {
                switch (requestCode) {
                    case SearchActivity.SEARCH_REQUEST_CODE: {
                        // Both search and scan pass their intent through unchanged with RESULT_OK,
                        // so the caller must interpret the data itself.
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    }
                    case IntentIntegrator.REQUEST_CODE: {
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    }
                    default: {
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                }
            });
        } else {
            // Re-enters this method after one second with the same arguments. For example, if the
            // service connects after 2.5 seconds, the call at about 3 seconds forwards the result.
            // Retries continue for as long as the service stays disconnected.
            handler.postDelayed(() -> onActivityResult(requestCode, resultCode, data), 1000);
        }
    }

    //Register a receiver on the local broadcast manager to intercept specific broadcast events.
    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The filter matches only these three actions, so getAction returns one of them.
                switch (intent.getAction()) {
                    case "com.philips.guardian.action.CONNECTION_LOST": {
                        //Session has been lost, close activity
                        if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_LOST_ID")
                                && intent.getStringExtra("com.philips.guardian.extra.CONNECTION_LOST_ID")
                                .equals(getSession().getServerId())) {
                            finish();
                        }
                        break;
                    }
                    case "com.philips.guardian.action.CONNECTION_OKAY": {
                        // Connection has been restored, hide warning bar
                        if (intent.hasExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID")
                                && intent.getStringExtra("com.philips.guardian.extra.CONNECTION_OKAY_ID")
                                .equals(getSession().getServerId())) {
                            hideConnectionUnstable();
                        }
                        break;
                    }
                    case "com.philips.guardian.action.NETWORK_IO_ERROR": {
                        // A network error occurred on our connection, show warning bar
                        if (intent.hasExtra("com.philips.guardian.extra.NETWORK_IO_ERROR")
                                && intent.getStringExtra("com.philips.guardian.extra.NETWORK_IO_ERROR")
                                .equals(getSession().getServerId())) {
                            showConnectionUnstable();
                        }
                        break;
                    }
                }
            }
        };

        // The same three actions handled in onReceive. An action added there must also be added
        // here to be delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.CONNECTION_LOST");
        filter.addAction("com.philips.guardian.action.NETWORK_IO_ERROR");
        filter.addAction("com.philips.guardian.action.CONNECTION_OKAY");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mBroadcastReceiver, filter);
    }
}
