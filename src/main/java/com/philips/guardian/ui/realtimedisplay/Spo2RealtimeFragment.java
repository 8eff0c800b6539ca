/*
 * Builds the SpO2 realtime screen, which subscribes with the SPO2 operations. onCreateView
 * inflates the layout and sets up a pleth waveform graph. It also sets up two text views, one for
 * oxygen saturation and one for pleth pulse rate, registers each through addDisplayView and wires
 * the start button. Once the service connects, the graph receives the server time offset, so
 * onCreateView has to have run first.
 */
package com.philips.guardian.ui.realtimedisplay;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.TextDisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.GraphDisplayView;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;

import org.joda.time.Period;

public class Spo2RealtimeFragment extends RealtimeFragmentBase {

    /**
     * The graph shows a 3000 ms window, shorter than the respiration graph's 8000 ms.
     */
    private static final int GRAPH_PERIOD_IN_MS = 3000;
    /**
     * Upper y bound for the pleth graph, passed to setMaxY.
     */
    private static final int GRAPH_MAX_Y = 4200;

    private static final int DEFAULT_COLOR_RESOURCE = R.color.realtime_data_spo2on;

    /**
     * Held as a field so onServiceConnected can set the time offset on the graph later.
     */
    private GraphDisplayView gdv;

    public Spo2RealtimeFragment() {

    }

    @Override
    protected RealtimeSubscriptionParameter getSubscribtionParameter() {
        return RealtimeSubscriptionParameter.SPO2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is discarded; the view inflated below is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_realtime_spo2, container, false);

        gdv = (GraphDisplayView) v.findViewById(R.id.graph_display_view_spo2_pleth);

        gdv.setDisplayName("");

        gdv.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
        // The graph takes any data that carries wave data, rather than filtering on one sensor
        // type.
        gdv.setAcceptedValueSensorDataType(DisplayView.SENSOR_DATA_CONTAINS_WAVEDATA);

        gdv.setPeriodInMs(GRAPH_PERIOD_IN_MS);
        gdv.setMaxY(GRAPH_MAX_Y);

        addDisplayView(gdv);

        {
            TextDisplayView tdvSpo = (TextDisplayView) v.findViewById(R.id.text_display_view_spo2_spo2);

            tdvSpo.setDisplayName("");

            tdvSpo.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
            // A NOM_PULS_OXIM_SAT_O2 reading without the early indication flag fills the main
            // value, and a flagged reading fills the small value. Each reading lands in exactly
            // one of them.
            tdvSpo.setAcceptedValueSensorDataType(
                    DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_OXIM_SAT_O2)
                    .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
            tdvSpo.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_OXIM_SAT_O2)
                    .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
            // Quality for saturation comes from its own sensor type, NOM_PULS_OXIM_SAT_O2_QUAL.
            tdvSpo.setAcceptedSqiSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PULS_OXIM_SAT_O2_QUAL));
            addDisplayView(tdvSpo);
        }

        {
            TextDisplayView tdvPulse = (TextDisplayView) v.findViewById(R.id.text_display_view_spo2_pulse);

            tdvPulse.setDisplayName("");

            tdvPulse.displayColor(ContextCompat.getColor(getActivity(), DEFAULT_COLOR_RESOURCE));
            tdvPulse.setAcceptedValueSensorDataType(
                    DisplayView.createSensorTypeFilter(SensorDataType.NOM_PLETH_PULS_RATE)
                    .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT.not()));
            // The pulse view uses the same early and non-early split but sets no quality filter.
            tdvPulse.setAcceptedSmallSensorDataFilter(DisplayView.createSensorTypeFilter(SensorDataType.NOM_PLETH_PULS_RATE)
                    .and(DisplayView.SENSOR_EARLY_INDICATION_MEASUREMENT));
            addDisplayView(tdvPulse);
        }

        // Starting a measurement is handled by the base class listener.
        v.findViewById(R.id.control_measurement_button_start).setOnClickListener(getOnMeasurementStartListener());

        return v;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // This requires gdv to be set already, which happens in onCreateView.
        Period offset = getSession().getServer().getTimeOffset();

        gdv.setServerTimeOffset(offset);
    }
}
