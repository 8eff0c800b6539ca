/*
 * Shows patient details for one fixed patient, named by an argument key and looked up in the
 * session's patient cache. When no such patient is given, it shows the session's currently
 * selected patient instead. Setup runs from onCreateView if a session exists, and again from
 * onServiceConnected. Each run parses the arguments first, since whether mPatient is set decides
 * if a broadcast receiver follows patient changes. displaySelectedPatient then fills the view and
 * shows or hides the fragment through a fragment transaction.
 */
package com.philips.guardian.patient;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.philips.guardian.R;
import com.philips.guardian.helper.SessionFragment;
import com.philips.guardian.ui.PatientDetailsView;

public class PatientDetailsFragment extends SessionFragment {
    private PatientDetailsView patientDetailsView;
    private TextView name;
    private GenericPatient mPatient = null;
    private BroadcastReceiver mBroadcastReceiver;
    private boolean mShowName = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.fragment_patient_details, container, false);

        name = root.findViewById(R.id.patient_name);
        patientDetailsView = root.findViewById(R.id.patient_details_view);

        // Uses mShowName as it stood before this call's parseArguments, which is false on first
        // creation. displaySelectedPatient sets the visibility again once a patient is found.
        if (mShowName) {
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }

        if (getSession() != null) {
            parseArguments();

            if (mPatient == null) {
                registerBroadcastReceiver();
            }
            displaySelectedPatient(true);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration rule: a receiver exists only when no fixed patient was given.
        if (mPatient == null) {
            unregisterBroadcastReceiver();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        parseArguments();

        if (mPatient == null) {
            registerBroadcastReceiver();
        }
        displaySelectedPatient(true);
    }

    private void parseArguments() {
        if (getArguments() != null) {
            if (getArguments().containsKey("com.philips.guardian.extra.PATIENT_DETAILS_PATIENT") &&
                    getArguments().getString("com.philips.guardian.extra.PATIENT_DETAILS_PATIENT") != null) {
                String extraPatient = getArguments().getString("com.philips.guardian.extra.PATIENT_DETAILS_PATIENT");
                mPatient = (GenericPatient) getSession().getPatientCache().get(extraPatient);
                // Removing the key means the lookup happens only once; a later parseArguments call
                // keeps the mPatient already found instead of fetching it again.
                getArguments().remove("com.philips.guardian.extra.PATIENT_DETAILS_PATIENT");
            }
            if (getArguments().containsKey("com.philips.guardian.extra.PATIENT_DETAILS_SHOW_NAME")) {
                mShowName = getArguments().getBoolean("com.philips.guardian.extra.PATIENT_DETAILS_SHOW_NAME");
            }
        }
    }

    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posting to the main looper runs the view update on the UI thread, and passing
                // false asks for the fade animation.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        displaySelectedPatient(false);
                    }
                });
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // Either action leads to the same refresh of the displayed patient.
        intentFilter.addAction("com.philips.guardian.action.PATIENT_CHANGED");
        intentFilter.addAction("com.philips.guardian.action.PATIENT_LIST_CHANGED");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    private void displaySelectedPatient(boolean tryDirectApply) {
        FragmentManager fm = getFragmentManager();
        // With no fragment manager the fragment is not attached, so there is nothing to show or
        // hide.
        if (fm == null) {
            return;
        }
        FragmentTransaction f = fm.beginTransaction();
        if (!tryDirectApply) {
            f.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        }
        GenericPatient currentPatient = mPatient;
        // With no fixed patient, this falls back to whatever the session has selected at this
        // moment.
        if (currentPatient == null) {
            currentPatient = getSession().getSelectedPatient();
        }
        if (currentPatient != null) {
            f.show(this);
            patientDetailsView.setPatient(currentPatient);
            if (mShowName) {
                name.setVisibility(View.VISIBLE);
                name.setText(currentPatient.getDisplayName());
                name.setOnClickListener(view -> {
                    patientDetailsView.onClick(view);
                });
            } else {
                name.setVisibility(View.GONE);
            }
        } else {
            // With no patient at all, the fragment hides itself instead of showing an empty view.
            f.hide(this);
        }
        try {
            // commit throws IllegalStateException once the host's state has been saved, and the
            // catch below absorbs that case.
            f.commit();
        } catch (IllegalStateException e) {
            // ignore this - no ui to update anyway
        }
    }
}
