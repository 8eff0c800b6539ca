package com.philips.guardian.ui.realtimedisplay.displayviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataType;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;

/**
 * Base class for display views that reacts to received SensorRealtimeMessages
 * to update its state.
 */
public abstract class DisplayView extends RelativeLayout
{
    // public static fields
    public static final PredicateFilter<SensorRealtimeMessage> SENSOR_DATA_TYPE_FILTER_NONE = new PredicateFilter<SensorRealtimeMessage>()
    {
        // Rejects every message. As the default filter, it keeps a view from showing anything
        // until a real filter is set.
        public boolean checkItem(SensorRealtimeMessage message)
        {
            // no sensor data type is false
            return false;
        }

    };

    public static final PredicateFilter<SensorRealtimeMessage> SENSOR_EARLY_INDICATION_MEASUREMENT = new PredicateFilter<SensorRealtimeMessage>()
    {
        public boolean checkItem(SensorRealtimeMessage message)
        {
            // A message without an early indication flag counts as not early.
            return message.isEarlyIndication() != null ? message.isEarlyIndication() : false;
        }

    };

    public static final PredicateFilter<SensorRealtimeMessage> SENSOR_DATA_CONTAINS_WAVEDATA = new PredicateFilter<SensorRealtimeMessage>()
    {
        public boolean checkItem(SensorRealtimeMessage message)
        {
            // Matches whenever a chunk list is present, including an empty one.
            return message.getChunkDataList() != null;
        }
    };

    // private fields
    private PredicateFilter<SensorRealtimeMessage> acceptedValueSensorDataTypeFilter = null;

    /**
     * All three constructors run the same private init, so the filter default holds however the
     * view is created, including from XML.
     */
    public DisplayView(Context context)
    {
        super(context);

        init();
    }

    public DisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Create Sensor Type Filter
     *
     * @param filteredType Sensor Data Type to filter for. Filter returns true
     *                     if the SensorDataType of a SensorRealtimeMessage
     *                     matches this type.
     * @return PredicateFilter<SensorRealtimeMessage> that checks for the given
     * SensorDataType.
     */
    public static PredicateFilter<SensorRealtimeMessage> createSensorTypeFilter(final SensorDataType filteredType)
    {
        return new PredicateFilter<SensorRealtimeMessage>()
        {
            public boolean checkItem(SensorRealtimeMessage message)
            {
                // filteredType must not be null. By the equals contract, a message with no data
                // type never matches.
                return filteredType.equals(message.getSensorDataType());
            }
        };
    }

    /**
     * Starts with the reject-all filter rather than null, since a null filter would accept every
     * message.
     */
    private void init()
    {
        // set initial value
        acceptedValueSensorDataTypeFilter = SENSOR_DATA_TYPE_FILTER_NONE;
    }

    protected LayoutInflater getInflater()
    {
        // The inflater is bound to this view's context.
        return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set Accepted Value SensorDataType
     *
     * @param filter PredicateFilter specifying the sensor types that should be
     *               accepted.
     */
    public void setAcceptedValueSensorDataType(PredicateFilter<SensorRealtimeMessage> filter)
    {
        // Passing null does not disable the view: a null filter accepts every message.
        acceptedValueSensorDataTypeFilter = filter;
    }

    /**
     * Display the given SensorRealtimeMessage if it is accepted by the
     * checkAcceptSensorRealtimeMessage.
     *
     * @param sensorRealtimeMessage Received SensorRealtimeMessage
     */
    public void onReceivedSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // Subclasses get only messages that passed the filter; rejected messages are dropped
        // without effect.
        if (checkAcceptSensorRealtimeMessage(acceptedValueSensorDataTypeFilter, sensorRealtimeMessage))
        {
            displayValueSensorRealtimeMessage(sensorRealtimeMessage);
        }
    }

    /**
     * Check whether the given SensorRealtimeMessage should be accepted.
     *
     * @param filter the filter to apply
     * @param sensorRealtimeMessage the SensorRealtimeMessage to be checked
     *
     * @return true in case of filter is null or if it accepts the given SensorRealtimeMessage,
     *         false otherwise.
     */
    protected boolean checkAcceptSensorRealtimeMessage(PredicateFilter<SensorRealtimeMessage> filter,
                                                       SensorRealtimeMessage sensorRealtimeMessage)
    {
        return filter != null ? filter.checkItem(sensorRealtimeMessage) : true;
    }

    /**
     * Template Method: To be implemented by subclasses to display a received value
     * (already checked for acceptance).
     *
     * @param sensorRealtimeMessage SensorRealtimeMessage to be displayed
     */
    protected abstract void displayValueSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage);

    // ----------Lifecycle Events -------------------------------------------------------------------------------

    /**
     * Hook Method: To be implemented by subclasses to react to 'onPause' Lifecycle Event, if necessary.
     */
    public void onPause()
    {
        // empty
    }

    /**
     * Hook Method: To be implemented by subclasses to react to 'onResume' Lifecycle Event, if necessary.
     */
    public void onResume()
    {
        // default visibility state of Subviews
        displayVisibility(false);
    }

    // ---------- Visibility  -------------------------------------------------------------------------------

    /**
     * Display Visibility
     *
     * @param visible Boolean indicating whether visibility should be enabled
     */
    protected abstract void displayVisibility(Boolean visible);
}
