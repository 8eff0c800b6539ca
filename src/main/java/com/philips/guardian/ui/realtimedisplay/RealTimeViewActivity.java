/*
 * Hosts a realtime display for one piece of equipment, which it requires as a serializable intent
 * extra. It sets up the toolbar, then adds a patient-details fragment and a realtime fragment that
 * RealtimeFragmentFactory picks for the equipment. The equipment is copied into the realtime
 * fragment's arguments; the fragment reads it there on resume in order to subscribe.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.philips.guardian.R;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.patient.PatientDetailsFragment;

public class RealTimeViewActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra stops creation with an IllegalArgumentException whose message is the
        // extra key. This happens before any layout is set.
        if (getIntent() == null || !getIntent().hasExtra("com.philips.guardian.extra.REAL_TIME_VIEW_EQUIPMENT")) {
            throw new IllegalArgumentException("com.philips.guardian.extra.REAL_TIME_VIEW_EQUIPMENT");
        }

        setContentView(R.layout.activity_realtime_view);
        View root = findViewById(R.id.rt_layout);

        TextView indicator  = findViewById(R.id.appbar_demo_indicator);
        indicator.setVisibility(View.GONE);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above, so it is non-null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Realtime View");

        Bundle arguments = new Bundle();
        arguments.putBoolean("com.philips.guardian.extra.PATIENT_DETAILS_SHOW_NAME", true);
        PatientDetailsFragment patientDetailsFragment = new PatientDetailsFragment();
        patientDetailsFragment.setArguments(arguments);
        // Fragments are added only on first creation. After a recreation the fragment manager
        // restores the earlier fragments, and adding them again would stack duplicates in the same
        // container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.patient_details, patientDetailsFragment).commit();
        }

        final Equipment equipmentToDisplay = (Equipment) getIntent().getSerializableExtra("com.philips.guardian.extra.REAL_TIME_VIEW_EQUIPMENT");

        Bundle realtimeViewArguments = new Bundle();
        realtimeViewArguments.putSerializable("com.philips.guardian.extra.REAL_TIME_VIEW_EQUIPMENT", equipmentToDisplay);
        RealtimeFragmentBase realtimeFragment = RealtimeFragmentFactory.createRealtimeFragmentForDevice(equipmentToDisplay);
        realtimeFragment.setArguments(realtimeViewArguments);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container_realtime_view, realtimeFragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it. onCreate does not run
        // again, so the equipment shown does not change here.
        setIntent(intent);
    }
}
