/*
 * Hosts a SearchFragment and returns the user's choice to the caller as an activity result. On
 * first creation it passes the search filter, defaulting to All, into the fragment's arguments,
 * and for the barcode-result action it also passes the barcode result list. Each selection
 * callback from the fragment puts the chosen barcode message, equipment, patient id or location
 * into an Intent with the SEARCH action, sets RESULT_OK, hides the keyboard and finishes. The
 * activity also serves as the fragment's progress bar handler.
 */
package com.philips.guardian.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.philips.guardian.R;
import com.philips.guardian.comm.messages.BarcodeSearchMessage;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.infoobjects.Location;
import com.philips.guardian.infoobjects.search.SearchFilter;
import com.philips.guardian.ui.navigation.IProgressBarHandler;

public class SearchActivity extends AppCompatActivity implements SearchFragment.Listener, IProgressBarHandler {

    private static final String TAG = SearchActivity.class.getSimpleName();
    public static final int SEARCH_REQUEST_CODE = 29543;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchable);

        // Runs on first creation only. On recreation the fragment manager restores the retained
        // fragment already in the container.
        if (savedInstanceState == null) {

            Intent intent = getIntent();

            // With no intent, no fragment is added and the rest of onCreate, including toolbar and
            // progress bar setup, is skipped.
            if(intent == null){
                return;
            }

            // All is used when the caller passes no filter, so the fragment always receives a
            // filter argument.
            SearchFilter searchFilter = SearchFilter.All;
            if(intent.hasExtra("com.philips.guardian.extra.SEARCH_FILTER")) {
                searchFilter = (SearchFilter)intent.getSerializableExtra("com.philips.guardian.extra.SEARCH_FILTER");
            }
            Bundle args = new Bundle();
            args.putSerializable("com.philips.guardian.extra.SEARCH_FILTER", searchFilter);
            // The barcode list is forwarded only for this action; other launches leave that
            // argument out.
            if (intent.getAction() != null && intent.getAction().equals("com.philips.guardian.action.DISPLAY_BARCODE_RESULT")) {
                args.putSerializable("com.philips.guardian.extra.DISPLAY_BARCODE_RESULT_LIST", intent.getSerializableExtra("com.philips.guardian.extra.DISPLAY_BARCODE_RESULT_LIST"));
            }
            Fragment searchFragment = new SearchFragment();
            searchFragment.setArguments(args);
            // A retained instance survives configuration changes, which the savedInstanceState
            // check above relies on.
            searchFragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, searchFragment)
                    .commit();
        }

        //toolbar stuff
        addToolbar();
        progressBar = (ProgressBar) findViewById(R.id.app_progressbar);
    }

    private void addToolbar() {
        // The toolbar is looked up inside the activity_search root. If it is absent, no action
        // bar, back button or indicator change is set up.
        View root = findViewById(R.id.activity_search);
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The demo-mode indicator is hidden whenever the toolbar exists.
            TextView demoModeIndicator = findViewById(R.id.appbar_demo_indicator);
            demoModeIndicator.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setTitle(null);
            // Add back button
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            // Back navigation finishes without calling setResult, so the caller receives the
            // default RESULT_CANCELED.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftKeyboard();
                    finish();

                }
            });
        }
    }

    @Override
    public void onBarcodeScanned(BarcodeSearchMessage barcodeSearchMessage) {
        // All four selection handlers share this pattern and differ only in the extra key and
        // payload type.
        Intent intent = new Intent();
        intent.putExtra("com.philips.guardian.extra.SEARCH.BARCODE", barcodeSearchMessage);
        intent.setAction("com.philips.guardian.action.SEARCH");
        setResult(RESULT_OK, intent);
        // The keyboard is hidden before finish, while the focused view still has a window token.
        hideSoftKeyboard();
        finish();
    }

    @Override
    public void onEquipmentSelected(Equipment equipment) {
        Intent intent = new Intent();
        intent.putExtra("com.philips.guardian.extra.SEARCH.EQUIPMENT", equipment);
        intent.setAction("com.philips.guardian.action.SEARCH");
        setResult(RESULT_OK, intent);
        hideSoftKeyboard();
        finish();
    }

    @Override
    public void onPatientSelected(String patientId) {
        Intent intent = new Intent();
        intent.putExtra("com.philips.guardian.extra.SEARCH.PATIENT", patientId);
        intent.setAction("com.philips.guardian.action.SEARCH");
        setResult(RESULT_OK, intent);
        hideSoftKeyboard();
        finish();
    }

    @Override
    public void onLocationSelected(Location location) {
        Intent intent = new Intent();
        intent.putExtra("com.philips.guardian.extra.SEARCH.LOCATION", location);
        intent.setAction("com.philips.guardian.action.SEARCH");
        setResult(RESULT_OK, intent);
        hideSoftKeyboard();
        finish();
    }

    /**
     * Does nothing when no view has focus or the focused view has no window token.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = SearchActivity.this.getCurrentFocus();
        if (view != null) {
            IBinder binder = view.getWindowToken();
            if (binder != null) {
                inputManager.hideSoftInputFromWindow(binder, 0);
            }
        }
    }

    @Override
    public void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    @Override
    public void hideProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

}
