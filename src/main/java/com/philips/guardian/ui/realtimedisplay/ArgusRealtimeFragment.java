/*
 * Realtime screen for one sensor type. It inflates its layout and configures five text display
 * views, each with a label, a white color and a filter choosing the sensor data type it accepts.
 * Each view is then registered with the base class, and the screen subscribes with the ARGUS
 * parameter.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.TextDisplayView;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;

public class ArgusRealtimeFragment extends RealtimeFragmentBase {

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The base result is discarded and replaced by this fragment's own layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_realtime_argus, container, false);

        // Each view follows the same order: label, color, accepted-data filter, then
        // addDisplayView, so that the base class routes incoming data to it.
        TextDisplayView inBed = view.findViewById(R.id.text_display_view_argus_inBed);
        inBed.setDisplayName(getResources().getString(R.string.realtime_inBed));
        inBed.displayColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        inBed.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_BED_OCCUPANCY_CV));
        addDisplayView(inBed);

        TextDisplayView othersNearby = view.findViewById(R.id.text_display_view_argus_othersNear);
        othersNearby.setDisplayName(getResources().getString(R.string.realtime_othersNear));
        othersNearby.displayColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        othersNearby.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_BED_SUBJECTS_IN_VICINITY_CV));
        addDisplayView(othersNearby);

        TextDisplayView bedInPos = view.findViewById(R.id.text_display_view_argus_bedInPos);
        bedInPos.setDisplayName(getResources().getString(R.string.realtime_bedInPos));
        bedInPos.displayColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        bedInPos.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_BED_LOT_OCCUPANCY_CV));
        addDisplayView(bedInPos);

        TextDisplayView patientActivityLevel = view.findViewById(R.id.image_display_view_argus_activity);
        patientActivityLevel.setDisplayName(getResources().getString(R.string.realtime_activity));
        patientActivityLevel.displayColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        patientActivityLevel.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_LEVEL_CV));
        addDisplayView(patientActivityLevel);

        TextDisplayView respRate = view.findViewById(R.id.text_display_view_argus_respRate);
        // No label. Non-early-indication respiration samples go to the main value, and
        // early-indication ones go to the small value, so each sample fits exactly one of the two
        // filters.
        respRate.setDisplayName("");
        respRate.displayColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        respRate.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_CV).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        respRate.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_CV).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        addDisplayView(respRate);

        return view;
    }

    /**
     * Selects which realtime subscription the base class requests.
     */
    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {

        return RealtimeSubscriptionParameter.ARGUS;
    }
}
