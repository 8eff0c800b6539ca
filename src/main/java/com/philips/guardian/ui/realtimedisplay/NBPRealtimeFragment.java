/*
 * Builds the realtime screen that subscribes with RealtimeSubscriptionParameter.NBP. Two
 * TextDisplayView widgets get the same colour, blank names and sensor filters and are registered
 * with the base class. Two buttons are wired to the base class's start and stop listeners. A click
 * sends a start-measuring or stop-measuring message for the displayed device, built from the NBP
 * parameter; readings then arrive as realtime messages, which the base class passes to both views.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.TextDisplayView;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;

public class NBPRealtimeFragment extends RealtimeFragmentBase {

    private static final int DEFAULT_COLOR_RESOURCE = R.color.realtime_data_nbpon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_realtime_nbp, container, false);

        TextDisplayView mTextDisplayViewNbp = (TextDisplayView) rootView.findViewById(R.id.text_display_view_nbp_nbp);
        mTextDisplayViewNbp.setDisplayName("");
        mTextDisplayViewNbp.displayColor(ContextCompat.getColor(getActivity(), R.color.realtime_data_nbpon));
        // Only NOM_PRESS_BLD_NONINV readings without the early-indication flag pass as the main
        // value. NOM_PRESS_CUFF readings come in through the separate cuff filter, and
        // SENSOR_DATA_TYPE_FILTER_NONE is set for SQI.
        mTextDisplayViewNbp.setAcceptedValueSensorDataType(
                DisplayView.createSensorTypeFilter(SensorDataType.NOM_PRESS_BLD_NONINV)
                        .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        mTextDisplayViewNbp.setAcceptedSmallCuffSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PRESS_CUFF));
        mTextDisplayViewNbp.setAcceptedSqiSensorDataFilter(DisplayView.SENSOR_DATA_TYPE_FILTER_NONE);
        addDisplayView(mTextDisplayViewNbp);

        TextDisplayView mTextDisplayViewPulse = (TextDisplayView) rootView.findViewById(R.id.text_display_view_nbp_pulse);
        mTextDisplayViewPulse.setDisplayName("");
        mTextDisplayViewPulse.displayColor(ContextCompat.getColor(getActivity(), R.color.realtime_data_nbpon));
        mTextDisplayViewPulse.setAcceptedValueSensorDataType(
                DisplayView.createSensorTypeFilter(SensorDataType.NOM_PRESS_BLD_NONINV_PULS_RATE)
                        .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        // Early-indication pulse readings go to the small filter. Because this filter and the
        // value filter are complementary, each NOM_PRESS_BLD_NONINV_PULS_RATE message fits exactly
        // one of them.
        mTextDisplayViewPulse.setAcceptedSmallSensorDataFilter(
                DisplayView.createSensorTypeFilter(SensorDataType.NOM_PRESS_BLD_NONINV_PULS_RATE)
                .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        mTextDisplayViewPulse.setAcceptedSqiSensorDataFilter(DisplayView.SENSOR_DATA_TYPE_FILTER_NONE);
        addDisplayView(mTextDisplayViewPulse);

        Button controlMeasurementButton = (Button) rootView.findViewById(R.id.control_measurement_button_start);
        controlMeasurementButton.setOnClickListener(getOnMeasurementStartListener());

        // The same local variable is reused. The start listener is already attached to the first
        // button, so reassigning the variable does not affect that button.
        controlMeasurementButton = (Button) rootView.findViewById(R.id.control_measurement_button_stop);
        controlMeasurementButton.setOnClickListener(getOnMeasurmentStopListener());

        return rootView;
    }

    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {
        return RealtimeSubscriptionParameter.NBP;
    }

}
