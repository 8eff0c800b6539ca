/*
 * Hosts a screen that shows the patient details and a calibration fragment for one piece of
 * equipment. The equipment is named by an intent extra, which is required. It closes with
 * RESULT_OK once the calibration fragment calls onResult.
 */
package com.philips.guardian.ui.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.philips.guardian.R;
import com.philips.guardian.patient.PatientDetailsFragment;

public class CalibrateBioSensorActivity extends AppCompatActivity implements CalibrateBioSensorFragment.Listener {

    public static final int REQUEST_CODE = 222404;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_bio_sensor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView demoIndicator = (TextView) findViewById(R.id.appbar_demo_indicator);
        // The demo indicator in the app bar is always hidden on this screen.
        demoIndicator.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_calibrate_biosensor));
        // Up navigation simply finishes the activity without setting a result, so the caller gets
        // the default RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The flag asks the patient details fragment to show the patient's name.
        Bundle args = new Bundle();
        args.putBoolean("com.philips.guardian.extra.PATIENT_DETAILS_SHOW_NAME", true);
        PatientDetailsFragment fragment = new PatientDetailsFragment();

        fragment.setArguments(args);
        // Added only on first creation, because the fragment manager restores it after recreation;
        // this one goes through the platform fragment manager, not the support one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.patient_details, fragment).commit();
        }

        Intent i = getIntent();
        // The extra is copied under the same key into the calibration fragment's arguments.
        // Without it, onCreate throws and the activity cannot start.
        if (i != null && i.hasExtra("com.philips.guardian.action.BIO_SENSOR_CAL_EQUIP")) {

            CalibrateBioSensorFragment calibrationFragment = new CalibrateBioSensorFragment();
            Bundle bundle = new Bundle();

            bundle.putString("com.philips.guardian.action.BIO_SENSOR_CAL_EQUIP",
                    i.getStringExtra("com.philips.guardian.action.BIO_SENSOR_CAL_EQUIP"));

            calibrationFragment.setArguments(bundle);

            // The support fragment manager restores this fragment after recreation, so it is added
            // only the first time.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.frag_bs_calibrate, calibrationFragment).commit();
            }
        } else {
            throw new RuntimeException("Equipment ID has to be set!");
        }
    }

    @Override
    public void onResult() {
        setResult(RESULT_OK);
        finish();
    }
}
