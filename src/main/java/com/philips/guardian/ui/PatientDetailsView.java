/*
 * Shows a patient summary bar with location, gender icon, readable date of birth and caregiver
 * colour; the bar is hidden until a patient is set. Clicking the bar shows a Snackbar that lists
 * the patient's names, date of birth and one identifier, using only fields that are non-null.
 * setPatient must come first, because onClick returns early while no patient is held or the bar is
 * hidden.
 */
package com.philips.guardian.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.patient.GenericPatient;

import java.util.ArrayList;

public class PatientDetailsView extends LinearLayout implements View.OnClickListener {
    private View container;
    private TextView mLocation;
    private ImageView mGender;
    private TextView mBirthday;
    private View mCaregroup;
    private GenericPatient mPatient;

    public PatientDetailsView(Context context) {
        this(context, null);
    }

    public PatientDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatientDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so container is this widget
        // and hiding it hides everything.
        container=inflater.inflate(R.layout.layout_patient_bar, this, true);
        container.setVisibility(GONE);
        // The listener sits on the whole bar, so tapping anywhere on it opens the details.
        container.setOnClickListener(this);

        mLocation = (TextView) findViewById(R.id.patient_location);
        mGender = (ImageView) findViewById(R.id.patient_gender_icon);
        mBirthday = (TextView) findViewById(R.id.patient_DoB);
        mCaregroup = findViewById(R.id.patient_caregroup);
    }

    /**
     * defStyleRes is ignored; this only delegates to the three-argument constructor.
     */
    public PatientDetailsView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this(context, attrs, defStyle);
    }

    public void setPatient(GenericPatient patient) {
        mPatient = patient;
        // A null patient just hides the bar; the child views keep their last texts and icon.
        if (mPatient == null) {
            container.setVisibility(GONE);
        } else {
            container.setVisibility(VISIBLE);
            mLocation.setText(mPatient.getLocation() == null ? "" : mPatient.getLocation().getName());
            // Only Male and Female get an icon; any other value uses GONE so no blank gap is left.
            switch (mPatient.getGender().getPatientSex()) {
                case Male:
                    mGender.setImageResource(R.drawable.ic_gender_male);
                    mGender.setVisibility(VISIBLE);
                    break;
                case Female:
                    mGender.setImageResource(R.drawable.ic_gender_female);
                    mGender.setVisibility(VISIBLE);
                    break;
                default:
                    mGender.setImageDrawable(null);
                    mGender.setVisibility(GONE);
                    break;
            }
            mBirthday.setText(mPatient.getReadableDateOfBirth());
            mCaregroup.setBackgroundColor(mPatient.getCaregiverColor());
        }
    }

    @Override
    public void onClick(View v) {
        // No patient, or a hidden bar, means there is nothing to show.
        if (mPatient == null || container == null || container.getVisibility() == GONE) {
            return;
        }
        ArrayList<String> list = new ArrayList();
        if (mPatient.getLastName() != null) {
            list.add(getResources().getString(R.string.discharge_dialog_last_name) + " " + mPatient.getLastName());
        }
        if (mPatient.getFirstName() != null) {
            list.add(getResources().getString(R.string.discharge_dialog_first_name) + " " + mPatient.getFirstName());
        }
        if (mPatient.getMiddleName() != null) {
            list.add(getResources().getString(R.string.discharge_dialog_middle_name) + " " + mPatient.getMiddleName());
        }
        if (mPatient.getDateOfBirth() != null) {
            list.add(getResources().getString(R.string.discharge_dialog_date_of_birth) + " " + mPatient.getDateOfBirth());
        }
        // The lifetime id is preferred over the encounter id, and both use the MRN label, so at
        // most one identifier line appears.
        if (mPatient.getLifetimeId() != null) {
            list.add(getResources().getString(R.string.discharge_dialog_mrn) + " " + mPatient.getLifetimeId());
        } else if (mPatient.getEncounterId() != null) {
            list.add(getResources().getString(R.string.discharge_dialog_mrn) + " " + mPatient.getEncounterId());
        }
        // Each entry becomes its own line; with every field null the message is empty.
        String message = TextUtils.join("\n", list.toArray());
        Snackbar snackbar = Snackbar.make(container, message, Snackbar.LENGTH_LONG);
        // The explicit 5000 ms replaces the LENGTH_LONG passed to make.
        snackbar.setDuration(5000);
        TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // Max lines equals the entry count, so five entries allow five lines and none are cut off.
        snackbarTextView.setMaxLines(list.size());
        snackbar.show();
    }
}
