/*
 * Hosts the equipment assignment screen: a toolbar with up navigation and a title, a
 * patient-details fragment asked to show the patient name, and the AvailableEquipmentFragment
 * list. When that fragment reports an assignment result, the activity passes the code back to its
 * caller and closes.
 */
package com.philips.guardian.ui.equipment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.philips.guardian.R;
import com.philips.guardian.patient.PatientDetailsFragment;

public class AvailableEquipmentActivity extends AppCompatActivity implements AvailableEquipmentFragment.Listener {

    public static final int REQUEST_CODE = 28276;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_equipment);
        TextView tv = (TextView) findViewById(R.id.appbar_demo_indicator);
        tv.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.equipment_assignment_title));

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.philips.guardian.extra.PATIENT_DETAILS_SHOW_NAME", true);

            final PatientDetailsFragment details = new PatientDetailsFragment();
            details.setArguments(bundle);
            getFragmentManager().beginTransaction()
                .add(R.id.patient_details, details)
                .commit();
            final AvailableEquipmentFragment overview = new AvailableEquipmentFragment();
            getFragmentManager().beginTransaction()
                .add(R.id.eq_container, overview)
                .commit();
        }
    }

    @Override
    public void onAssignmentResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
