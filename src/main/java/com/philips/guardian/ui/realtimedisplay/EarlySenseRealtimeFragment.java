/*
 * Builds the realtime screen that subscribes with RealtimeSubscriptionParameter.EARLY_SENSE. It
 * inflates a layout holding four TextDisplayView widgets and gives each the same colour, an empty
 * display name and a set of sensor-type filters. Each widget is then registered with the base
 * class through addDisplayView. The base class subscribes using the parameter returned here and
 * hands every incoming realtime message to the registered views, whose filters decide what each
 * one shows.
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

public class EarlySenseRealtimeFragment extends RealtimeFragmentBase {

    private static final int DEFAULT_COLOR_RESOURCE = R.color.realtime_data_biosensor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base call's return value is ignored; the view this method returns is the one
        // inflated below.
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_realtime_early_sense, container, false);

        TextDisplayView mTextDisplayViewRespiration = (TextDisplayView) rootView.findViewById(R.id.text_display_view_ealy_sense_resp);
        mTextDisplayViewRespiration.setDisplayName("");
        mTextDisplayViewRespiration.displayColor(ContextCompat.getColor(getActivity(), R.color.realtime_data_biosensor));
        // The value filter and the small filter join the same sensor type with
        // SENSOR_EARLY_INDICATION_MEASUREMENT and with its negation. A NOM_RESP_RATE_BM_PE message
        // therefore matches exactly one of them: an early-indication reading passes only the small
        // filter, and any other reading passes only the value filter.
        mTextDisplayViewRespiration.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        mTextDisplayViewRespiration.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        // The SQI filter follows a different type, NOM_RESP_QUAL_BM_PE, so messages of that type
        // also reach this view.
        mTextDisplayViewRespiration.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_QUAL_BM_PE));
        // addDisplayView appends to the base class's list, which the base creates in onCreate;
        // onCreate runs before onCreateView, so the list exists here. From now on, every message
        // and every onResume and onPause call reaches this view.
        addDisplayView(mTextDisplayViewRespiration);

        TextDisplayView mTextDisplayViewPulse = (TextDisplayView) rootView.findViewById(R.id.text_display_view_ealy_sense_pulse);
        mTextDisplayViewPulse.setDisplayName("");
        mTextDisplayViewPulse.displayColor(ContextCompat.getColor(getActivity(), R.color.realtime_data_biosensor));
        mTextDisplayViewPulse.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_RATE_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        mTextDisplayViewPulse.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_RATE_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
        mTextDisplayViewPulse.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_QUAL_BM_PE));
        addDisplayView(mTextDisplayViewPulse);

        // The activity-level view and the occupancy view below get value and small filters but no
        // SQI filter call, unlike the two views above.
        TextDisplayView mTextDisplayViewActLevel = (TextDisplayView) rootView.findViewById(R.id.img_display_view_ealy_sense_act);
        mTextDisplayViewActLevel.setDisplayName("");
        mTextDisplayViewActLevel.displayColor(ContextCompat.getColor(getActivity(), R.color.realtime_data_biosensor));
        mTextDisplayViewActLevel.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_LEVEL_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        mTextDisplayViewActLevel.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_LEVEL_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));

        addDisplayView(mTextDisplayViewActLevel);

        TextDisplayView mTextDisplayViewOccupancy = (TextDisplayView) rootView.findViewById(R.id.text_display_view_ealy_sense_bed_occ);
        mTextDisplayViewOccupancy.setDisplayName("");
        mTextDisplayViewOccupancy.displayColor(ContextCompat.getColor(getActivity(), R.color.realtime_data_biosensor));
        mTextDisplayViewOccupancy.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_BED_OCCUPANCY_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
        mTextDisplayViewOccupancy.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_BED_OCCUPANCY_BM_PE).and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));

        addDisplayView(mTextDisplayViewOccupancy);

        return rootView;
    }

    /**
     * The base class reads this parameter to build the subscribe, start, stop and unsubscribe
     * operations it sends for the displayed device.
     */
    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {
        return RealtimeSubscriptionParameter.EARLY_SENSE;
    }

}
