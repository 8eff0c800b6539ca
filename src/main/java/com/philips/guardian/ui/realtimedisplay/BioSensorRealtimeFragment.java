/*
 * Realtime screen for a biosensor showing pulse, respiration and position in one shared color.
 * Pulse and respiration each get three filters: regular samples for the main value,
 * early-indication samples for the small value, and a quality type for the Sqi slot. Position
 * accepts only non-early samples. The views are registered with the base class, and the screen
 * subscribes with its own subscription parameter.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.ImageDisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.TextDisplayView;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;

public class BioSensorRealtimeFragment extends RealtimeFragmentBase {

    private static final int DEFAULT_COLOR_RESOURCE = R.color.realtime_data_biosensor;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_realtime_biosensor, container, false);

        TextDisplayView pulseRate = view.findViewById(R.id.text_display_view_biosensor_pulse);
        pulseRate.setDisplayName("");
        pulseRate.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        pulseRate.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_ECG_CARD_BEAT_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        pulseRate.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_ECG_CARD_BEAT_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        // The beat-quality data type is routed to this view's Sqi slot, separately from the
        // beat-rate values.
        pulseRate.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_ECG_CARD_BEAT_QUAL_W));
        addDisplayView(pulseRate);

        TextDisplayView respirationRate = view.findViewById(R.id.text_display_view_biosensor_resp);
        respirationRate.setDisplayName("");
        respirationRate.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        respirationRate.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        respirationRate.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        // The respiration-quality data type feeds this view's Sqi slot in the same way.
        respirationRate.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_QUAL_W));
        addDisplayView(respirationRate);

        ImageDisplayView patientPosition = view.findViewById(R.id.image_display_view_biosensor_position);
        patientPosition.setDisplayName("");
        patientPosition.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        // Only the main filter is set, so early-indication position samples are not accepted by
        // this view.
        patientPosition.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_POSITION_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        addDisplayView(patientPosition);

        return view;
    }

    /**
     * The subscription differs from the GX variant even though the data types largely overlap.
     */
    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {

        return RealtimeSubscriptionParameter.PHILIPS_CONNECT;
    }
}
