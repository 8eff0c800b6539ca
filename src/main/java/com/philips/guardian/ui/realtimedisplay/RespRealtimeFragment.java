/*
 * Builds the respiration realtime screen. onCreateView inflates the layout and sets up a waveform
 * graph, breathing rate and pulse rate text views, a posture image view and an activity level text
 * view. Each view is registered through addDisplayView, and the start button is wired to the base
 * class listener. The fragment subscribes with the RESP operations. When the service connects, the
 * server time offset is handed to the graph, which relies on onCreateView having already assigned
 * the graph field.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.ImageDisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.TextDisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.GraphDisplayView;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;

import org.joda.time.Period;

public class RespRealtimeFragment extends RealtimeFragmentBase {

    /**
     * Width of the graph's time window in milliseconds, passed to setPeriodInMs; the SpO2 graph
     * uses 3000 instead.
     */
    private static final int GRAPH_PERIOD_IN_MS = 8000;
    /**
     * Top of the graph's y range, passed to setMaxY.
     */
    private static final int GRAPH_MAX_Y = 4500;

    private static final int DEFAULT_COLOR_RESOURCE = R.color.realtime_data_respon;

    /**
     * Kept in a field, unlike the other views, because onServiceConnected has to reach it after
     * the view is built.
     */
    private GraphDisplayView graphDisplayView;

    public RespRealtimeFragment() {

    }

    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {
        return RealtimeSubscriptionParameter.RESP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the superclass is ignored; the layout inflated below is what this
        // method returns.
        super.onCreateView(inflater, container, savedInstanceState);

        // Passing false means the container only supplies layout parameters and the view is not
        // attached here.
        View v = inflater.inflate(R.layout.fragment_realtime_resp, container, false);

        graphDisplayView = (GraphDisplayView) v.findViewById(R.id.graph_display_view_resp_pleth);

        graphDisplayView.setDisplayName("");

        graphDisplayView.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        graphDisplayView.setPeriodInMs(GRAPH_PERIOD_IN_MS);
        graphDisplayView.setMaxY(GRAPH_MAX_Y);
        // The graph accepts any sensor data that carries wave data, not one particular sensor
        // type.
        graphDisplayView.setAcceptedValueSensorDataType(DisplayView.SENSOR_DATA_CONTAINS_WAVEDATA);

        addDisplayView(graphDisplayView);

        {
            TextDisplayView breathingRateDisplayView = (TextDisplayView) v.findViewById(R.id.text_display_view_resp_cmrr);

            breathingRateDisplayView.setDisplayName("");

            breathingRateDisplayView.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
            // These two filters split one sensor type. A NOM_RESP_RATE_CM reading without the
            // early indication flag goes to the main value, and one with the flag goes to the
            // small value. Each reading therefore matches exactly one of the two.
            breathingRateDisplayView.setAcceptedValueSensorDataType(
                    DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_CM)
                            .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not())
            );
            breathingRateDisplayView.setAcceptedSmallSensorDataFilter(
                    DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_RATE_CM)
                    .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
            // The signal quality value comes from a separate sensor type, NOM_RESP_QUAL_CM.
            breathingRateDisplayView.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_RESP_QUAL_CM));

            addDisplayView(breathingRateDisplayView);
        }

        {
            TextDisplayView pulseRateDisplayView = (TextDisplayView) v.findViewById(R.id.text_display_view_resp_pulse);

            pulseRateDisplayView.setDisplayName("");

            pulseRateDisplayView.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
            // Uses the same early and non-early split as breathing rate, applied to
            // NOM_PULS_RATE_CM, with quality taken from NOM_PULS_QUAL_CM.
            pulseRateDisplayView.setAcceptedValueSensorDataType(
                    DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_RATE_CM)
                            .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not())
            );
            pulseRateDisplayView.setAcceptedSmallSensorDataFilter(
                    DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_RATE_CM)
                            .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
            pulseRateDisplayView.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_QUAL_CM));

            addDisplayView(pulseRateDisplayView);
        }

        {
            ImageDisplayView postureDisplayView = (ImageDisplayView) v.findViewById(R.id.posture_display_view_resp_posture);
            postureDisplayView.setDisplayName("");

            postureDisplayView.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
            // Posture and activity each accept a single sensor type, with no small value or
            // quality filter.
            postureDisplayView.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_POSITION_FAST));

            addDisplayView(postureDisplayView);
        }

        {
            TextDisplayView activityDisplayView = (TextDisplayView) v.findViewById(R.id.activity_display_view_resp_activity);
            activityDisplayView.setDisplayName("");

            activityDisplayView.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
            activityDisplayView.setAcceptedValueSensorDataType(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PATIENT_ACTIVITY_LEVEL_FAST));

            addDisplayView(activityDisplayView);
        }

        ((Button)v.findViewById(R.id.control_measurement_button_start)).setOnClickListener(getOnMeasurementStartListener());

        // The returned view holds every display view registered above.
        return v;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // This dereferences graphDisplayView, which is only set in onCreateView. The view must
        // therefore exist before the service connects.
        Period offset = getSession().getServer().getTimeOffset();

        // The offset is passed as a joda Period, without conversion.
        graphDisplayView.setServerTimeOffset(offset);
    }
}
