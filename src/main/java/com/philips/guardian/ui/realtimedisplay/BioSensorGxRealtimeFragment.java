/*
 * Realtime screen for a wearable biosensor. It inflates its layout and sets up five unlabelled
 * views in one shared color: four text views and one image view for position. It registers them
 * with the base class and subscribes with the BIOSENSOR_GX parameter. Early-indication
 * measurements are kept out of every main value; three of the views show them in a small slot
 * instead.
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

public class BioSensorGxRealtimeFragment extends RealtimeFragmentBase {

    /**
     * A color resource id, resolved to an actual color for each view through ContextCompat.
     */
    private static final int DEFAULT_COLOR_RESOURCE = R.color.realtime_data_biosensor;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_realtime_biosensor_gx, container, false);

        // Respiration, pulse and activity type each use a complementary pair of filters. Regular
        // samples feed the main value and early-indication samples feed the small value.
        TextDisplayView respirationRate = view.findViewById(R.id.text_display_view_biosensor_gx_resp);
        respirationRate.setDisplayName("");
        respirationRate.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        respirationRate.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        respirationRate.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        addDisplayView(respirationRate);

        TextDisplayView pulseRate = view.findViewById(R.id.text_display_view_biosensor_gx_pulse);
        pulseRate.setDisplayName("");
        pulseRate.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        pulseRate.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_ECG_CARD_BEAT_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        pulseRate.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_ECG_CARD_BEAT_RATE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        addDisplayView(pulseRate);

        // Position is drawn as an image, and only non-early samples reach it because no small
        // filter is set.
        ImageDisplayView patientPosition = view.findViewById(R.id.image_display_view_biosensor_gx_position);
        patientPosition.setDisplayName("");
        patientPosition.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        patientPosition.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_POSITION_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        addDisplayView(patientPosition);

        TextDisplayView patientActivityType = view.findViewById(R.id.text_display_view_biosensor_gx_activity_type);
        patientActivityType.setDisplayName("");
        patientActivityType.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        patientActivityType.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_TYPE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        patientActivityType.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_TYPE_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        addDisplayView(patientActivityType);

        TextDisplayView patientActivityLevel = view.findViewById(R.id.text_display_view_biosensor_gx_activity_level);
        patientActivityLevel.setDisplayName("");
        patientActivityLevel.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        // Only the main filter is set, and it excludes early-indication samples, so activity level
        // has no small value.
        patientActivityLevel.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_LEVEL_W).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        addDisplayView(patientActivityLevel);

        return view;
    }

    /**
     * Selects which realtime subscription the base class requests.
     */
    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {

        return RealtimeSubscriptionParameter.BIOSENSOR_GX;
    }
}
