package com.philips.guardian.ui.realtimedisplay.displayviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Display element that can display realtime measurement data.
 * <p/>
 * Besides the main name and value, it shows an SQI indicator, a blinking
 * cuff label with small data, a crossbell, the measure mode, a timestamp
 * and an animated indication while a measurement is ongoing.
 */
public class TextDisplayView extends DisplayView
{
    // private fields and constants
    private static final int ANIMATION_INTERVAL = 1000;

    private TextView textViewName = null;
    private TextView textViewCuffLabel = null;
    private TextView textViewSmallData = null;
    private ImageView imageViewSqi = null;
    private ImageView imageViewCrossbell = null;
    private TextView textViewMeasureMode = null;
    private TextView textViewTimestamp = null;
    private TextView textViewValue = null;
    private TextView textViewOngoing = null;

    private Handler cuffBlinkHandler = null;
    private InvertCuffLabelColorsRunnable invertCuffLabelColorsRunnable = null;
    private Handler measurementAnimationHandler = null;
    private MeasurementAnimationRunnable measurementOngoingRunnable = null;

    private PredicateFilter<SensorRealtimeMessage> acceptedSqiSensorDataTypeFilter = null;
    private PredicateFilter<SensorRealtimeMessage> acceptedSmallCuffSensorDataTypeFilter = null;
    private PredicateFilter<SensorRealtimeMessage> acceptedSmallSensorDataTypeFilter = null;

    public TextDisplayView(Context context)
    {
        super(context);

        init();
    }

    public TextDisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public TextDisplayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init()
    {
        // A Handler built without arguments posts to the looper of the constructing thread, so
        // both animations run there. Each handler carries only its own runnable, which lets
        // removeCallbacksAndMessages(null) clear just that animation.
        cuffBlinkHandler = new Handler();
        // The runnable must exist before the initial displaySmallLabel call below, which may reset
        // the label colors through it.
        invertCuffLabelColorsRunnable = new InvertCuffLabelColorsRunnable();

        measurementAnimationHandler = new Handler();
        measurementOngoingRunnable = new MeasurementAnimationRunnable();

        // Set DisplayView Defaults
        acceptedSqiSensorDataTypeFilter = SENSOR_DATA_TYPE_FILTER_NONE;
        // The three extra filters start as reject-all, so SQI and small data stay blank until a
        // setter installs a filter.
        acceptedSmallCuffSensorDataTypeFilter = SENSOR_DATA_TYPE_FILTER_NONE;
        acceptedSmallSensorDataTypeFilter = SENSOR_DATA_TYPE_FILTER_NONE;

        // Inflate the right layout xml
        getInflater().inflate(R.layout.realtimeview_display_text, this, true);

        // Get the Ids of each ui element from the inflated layout
        textViewName = (TextView) findViewById(R.id.textview_displayview_text_name);
        textViewCuffLabel = (TextView) findViewById(R.id.textview_displayview_text_cufflabel);
        textViewSmallData = (TextView) findViewById(R.id.textview_displayview_text_smalldata);
        imageViewSqi = (ImageView) findViewById(R.id.imageview_displayview_text_sqi);
        imageViewCrossbell = (ImageView) findViewById(R.id.imageview_displayview_text_crossbell);
        textViewMeasureMode = (TextView) findViewById(R.id.textview_displayview_text_measuremode);
        textViewTimestamp = (TextView) findViewById(R.id.textview_displayview_text_timestamp);
        textViewValue = (TextView) findViewById(R.id.textview_displayview_text_value);
        textViewOngoing = (TextView) findViewById(R.id.textview_displayview_text_ongoing);

        // initial values
        displaySqi("");
        // An empty label never starts the blink, so the view begins without animation.
        displaySmallLabel("");
        displaySmallValue("");
        displayTimeStamp("");
        displayMeasureMode("");
        displayCrossbell(false);
        // Starts with the value shown and the ongoing text hidden.
        displayMeasurementOngoing(false);
        displayVisibility(false);
    }

    // ---------- Sqi -------------------------------------------------------------------------------

    /**
     * Set Accepted SQI SensorDataType
     *
     * @param filter PredicateFilter specifying the SensorType for SQI
     */
    public void setAcceptedSqiSensorDataFilter(PredicateFilter<SensorRealtimeMessage> filter)
    {
        // A null filter accepts every message, as for the main value filter.
        acceptedSqiSensorDataTypeFilter = filter;
    }

    // ---------- Small Cuff --------------------------------------------------------------------------------

    /**
     * Set Accepted Small Cuff SensorDataType
     *
     * @param filter PredicateFilter specifying the SensorType for the small cuff label and value
     */
    public void setAcceptedSmallCuffSensorDataFilter(PredicateFilter<SensorRealtimeMessage> filter)
    {
        // only one set of small values is allowed, so disable "other"
        acceptedSmallSensorDataTypeFilter = SENSOR_DATA_TYPE_FILTER_NONE;
        // Cuff and plain small data share one label and value, so setting one filter turns the
        // other off. The last setter called wins.
        acceptedSmallCuffSensorDataTypeFilter = filter;
    }

    // ---------- Small Sensor  -------------------------------------------------------------------------------

    /**
     * Sets Accepted Small Sensor SensorDataType
     *
     * @param filter SensorDataType for the small label
     */
    public void setAcceptedSmallSensorDataFilter(PredicateFilter<SensorRealtimeMessage> filter)
    {
        // only one set of small values is allowed, so disable "other"
        acceptedSmallCuffSensorDataTypeFilter = SENSOR_DATA_TYPE_FILTER_NONE;
        acceptedSmallSensorDataTypeFilter = filter;
    }

    // ---------- Message Future Methods -------------------------------------------------------------------------------

    /**
     * Implementation of message handling.
     *
     * @param sensorRealtimeMessage Message that was received.
     */
    @Override
    public void onReceivedSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // super implementation
        super.onReceivedSensorRealtimeMessage(sensorRealtimeMessage);

        // Look for Sqi SensorRealtimemessages
        if (checkAcceptSensorRealtimeMessage(acceptedSqiSensorDataTypeFilter, sensorRealtimeMessage))
        {
            // The main value, SQI and small data are checked independently, so one message can
            // update several of them.
            displaySqiSensorRealtimeMessage(sensorRealtimeMessage);
        }

        // Look for Small Cuff/Smalll SensorRealtimeMessage
        if (checkAcceptSensorRealtimeMessage(acceptedSmallCuffSensorDataTypeFilter, sensorRealtimeMessage))
        {
            // The cuff branch takes precedence. A null cuff filter accepts everything, so the
            // plain small branch is then never reached.
            displaySmallCuffSensorRealtimeMessage(sensorRealtimeMessage);
        }
        else if (checkAcceptSensorRealtimeMessage(acceptedSmallSensorDataTypeFilter, sensorRealtimeMessage))
        {
            displaySmallSensorRealtimeMessage(sensorRealtimeMessage);
        }
    }

    /**
     * Implementation of base functionality to display value.
     *
     * @param sensorRealtimeMessage Valid message that will be displayed.
     */
    @Override
    protected void displayValueSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // handle
        if (sensorRealtimeMessage.getLabel() != null)
        {
            displayName(sensorRealtimeMessage.getLabel());
        }
        if (sensorRealtimeMessage.getValue() != null)
        {
            displayValue(sensorRealtimeMessage.getValue());
        }
        if (sensorRealtimeMessage.getCrossbell() != null)
        {
            displayCrossbell(sensorRealtimeMessage.getCrossbell());
        }
        if (sensorRealtimeMessage.getMeasureMode() != null)
        {
            displayMeasureMode(sensorRealtimeMessage.getMeasureMode());
        }
        // A missing or whitespace-only timestamp leaves the previous one shown.
        if (sensorRealtimeMessage.getTimestamp() != null && sensorRealtimeMessage.getTimestamp().trim().length() > 0)
        {
            displayTimeStamp(sensorRealtimeMessage.getTimestamp());
        }
        if (sensorRealtimeMessage.getColor() != null)
        {
            // Color also sets the blink fore color, which the cuff label takes on at its next
            // reset.
            displayColor(sensorRealtimeMessage.getColor());
        }
        if (sensorRealtimeMessage.isVisible() != null)
        {
            displayVisibility(sensorRealtimeMessage.isVisible());
        }
        if (sensorRealtimeMessage.isMeasurementOngoing() != null)
        {
            displayMeasurementOngoing(sensorRealtimeMessage.isMeasurementOngoing());
        }
    }

    /**
     * Handle Sqi SensorRealtime Message
     *
     * @param sensorRealtimeMessage Valid message that will be displayed.
     */
    private void displaySqiSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // handle
        if (sensorRealtimeMessage.getValue() != null)
        {
            // Only the value of an SQI message is used; its label, color and visibility are
            // ignored.
            displaySqi(sensorRealtimeMessage.getValue());
        }
    }

    /**
     * Handle Small Cuff SensorRealtime Message
     *
     * @param sensorRealtimeMessage Valid message that will be displayed.
     */
    private void displaySmallCuffSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // handle
        if (sensorRealtimeMessage.getLabel() != null)
        {
            // A changed label restarts the blink; the same label again leaves it running.
            displaySmallLabel(sensorRealtimeMessage.getLabel());
        }
        if (sensorRealtimeMessage.getValue() != null)
        {
            displaySmallValue(sensorRealtimeMessage.getValue());
        }
    }

    /**
     * Handle Small SensorRealtime Message
     *
     * @param sensorRealtimeMessage Valid message that will be displayed.
     */
    private void displaySmallSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // Plain small data has no label. Clearing it stops any blink left over from cuff data.
        displaySmallLabel("");

        if (sensorRealtimeMessage.getValue() != null)
        {
            displaySmallValue(sensorRealtimeMessage.getValue());
        }
    }

    // ---------- Message Future Methods -------------------------------------------------------------------------------

    /**
     * Parse Integer
     *
     * @param value String to be parsed as Integer
     * @return Parsed value or null in case of invalid format
     */
    private Integer parseInteger(String value)
    {
        Integer result = null;

        try
        {
            // Leading or trailing spaces and decimals are not accepted: " 50" and "50.5" both give
            // null.
            result = value != null ? Integer.parseInt(value) : null;
        }
        catch (NumberFormatException e)
        {
            // do nothing -> return null
        }

        return result;
    }

    // ---------- Display Name -------------------------------------------------------------------------------

    /**
     * Set the display name
     *
     * @param name new name to display
     */
    public void setDisplayName(String name)
    {
        displayName(name);
    }

    /**
     * Display Color
     *
     * @param color Color value to display
     */
    public void displayColor(int color)
    {
        // set the color on all fields that need to change color
        textViewSmallData.setTextColor(color);
        textViewName.setTextColor(color);
        // MULTIPLY tints the SQI icon with the color instead of replacing it.
        imageViewSqi.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        textViewMeasureMode.setTextColor(color);
        textViewTimestamp.setTextColor(color);
        textViewValue.setTextColor(color);
        textViewOngoing.setTextColor(color);

        // also update the fore color used by the cuff label blinker
        invertCuffLabelColorsRunnable.setForeColor(color);
    }

    /**
     * Display Name
     *
     * @param name New name to be displayed
     */
    private void displayName(String name)
    {
        textViewName.setText(name);
    }

    // ---------- Display Value -------------------------------------------------------------------------------

    /**
     * Display Value
     *
     * @param value Value to be displayed
     */
    private void displayValue(String value)
    {
        textViewValue.setText(value);
    }

    // ---------- Display Sqi  -------------------------------------------------------------------------------

    /**
     * Display Sqi
     *
     * @param sqiStr String representing sqi value to be displayed
     */
    private void displaySqi(String sqiStr)
    {
        // sqiStr must not be null. An empty string clears the icon without logging.
        if (!sqiStr.isEmpty())
        {
            Integer sqiValue = parseInteger(sqiStr);

            if (sqiValue != null)
            {
                // Thresholds: below 40 is low, 40 to 84 is medium, 85 and up is high. For example,
                // 39 is low, 40 is medium and 85 is high; negative values count as low.
                if (sqiValue < 40)
                {
                    imageViewSqi.setImageResource(R.drawable.sqi_low);
                }
                else if (sqiValue < 85)
                {
                    imageViewSqi.setImageResource(R.drawable.sqi_med);
                }
                else
                {
                    imageViewSqi.setImageResource(R.drawable.sqi_high);
                }
            }
            else
            {
                // An unparseable value clears the icon rather than keeping the last level.
                imageViewSqi.setImageDrawable(null);
                Log.w("Realtime View", "Received illegal SQI value of " + sqiStr + ".");
            }
        }
        else
        {
            imageViewSqi.setImageDrawable(null);
        }
    }

    // ---------- Display Small Label -------------------------------------------------------------------------------

    /**
     * Display Small Label
     * <p/>
     * In case of change, it will restart and initiate the blinker
     *
     * @param value Value to be displayed
     */
    private void displaySmallLabel(String value)
    {
        // value must not be null. Comparing first keeps a repeated label from restarting the blink
        // cycle.
        if (!textViewCuffLabel.getText().equals(value))
        {
            // Remove any previous updates
            cuffBlinkHandler.removeCallbacksAndMessages(null);
            // Reset the label colors
            invertCuffLabelColorsRunnable.resetCuffLabelTextAndBackColors();
            // Set new text
            textViewCuffLabel.setText(value);

            // only animate the latest new (= last in the chain) if != empty string
            if (!value.trim().isEmpty())
            {
                // The first swap comes one interval after the change. The runnable then re-posts
                // itself, so the label blinks until the callbacks are removed.
                cuffBlinkHandler.postDelayed(invertCuffLabelColorsRunnable, ANIMATION_INTERVAL);
            }
        }
    }

    // ---------- Display Small Data  -------------------------------------------------------------------------------

    /**
     * Display Small Value
     *
     * @param value Value to be display
     */
    private void displaySmallValue(String value)
    {
        textViewSmallData.setText(value);
    }


    // ---------- Display Crossbell -------------------------------------------------------------------------------

    /**
     * Display Crossbell
     *
     * @param value Crossbell-value to be displayed
     */
    private void displayCrossbell(Boolean value)
    {
        // value is unboxed and must not be null; callers check before calling.
        if (value)
        {
            imageViewCrossbell.setImageResource(R.drawable.alarm_new);
        }
        else
        {
            imageViewCrossbell.setImageDrawable(null);
        }
    }

    // ----------Measurement Onging -------------------------------------------------------------------------------

    /**
     * Display Measurement Ongoing
     *
     * @param isOngoing Status of Measurement Ongoing Indication
     */
    private void displayMeasurementOngoing(Boolean isOngoing)
    {
        // Repeated true values leave a running animation untouched; only the step from not shown
        // to shown restarts it.
        if (isOngoing)
        {
            // only start animation if not already started
            if (textViewOngoing.getVisibility() != VISIBLE)
            {
                // need to see ongoing indication
                textViewOngoing.setVisibility(VISIBLE);
                // GONE frees the value's space for the ongoing text.
                textViewValue.setVisibility(GONE);

                // Remove any previous updates
                measurementAnimationHandler.removeCallbacksAndMessages(null);
                // Setup initial callback for later updates
                measurementAnimationHandler.postDelayed(measurementOngoingRunnable, ANIMATION_INTERVAL);
            }
        }
        else
        {
            // animation ended -> reset it
            textViewOngoing.setVisibility(INVISIBLE);
            // Resetting to index 0 makes the next run show "-- " first, then "---", then "-  ".
            measurementOngoingRunnable.resetAnimation();

            // hide ongoing indication and show the value again
            textViewOngoing.setVisibility(GONE);
            // The value text stays as last set and reappears unchanged.
            textViewValue.setVisibility(VISIBLE);

            // Remove any further updates
            measurementAnimationHandler.removeCallbacksAndMessages(null);
        }
    }

    // ---------- Measure Mode  -------------------------------------------------------------------------------

    /**
     * Display Measure Mode
     *
     * @param value Value to be displayed
     */
    private void displayMeasureMode(String value)
    {
        textViewMeasureMode.setText(value);
    }

    // ---------- Timestamp  ---------------------------------------------------------------------------------

    /**
     * Display Timestamp
     *
     * @param timestamp String to display
     */
    private void displayTimeStamp(String timestamp)
    {
        // Parse the timestamp string into Datetime and set the timestamp
        LocalDateTime localDateTime = DateTimeHelper.tryParseFromString(timestamp);
        // When parsing yields null, a single space is shown. mediumTime formats in the medium time
        // style of the default locale.
        String timeStampText = localDateTime != null ? localDateTime.toString(DateTimeFormat.mediumTime()) : " ";
        textViewTimestamp.setText(timeStampText);
    }

    // ---------- Visibility  -------------------------------------------------------------------------------

    /**
     * Display Visibility
     *
     * @param value visibility value to be displayed
     */
    @Override
    protected void displayVisibility(Boolean value)
    {
        // INVISIBLE keeps the layout space; value must not be null.
        setVisibility(value ? VISIBLE : INVISIBLE);
    }

    // ---------- Attach / Detach  -------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Restart the animations that were stopped when the view was detached
        if (!textViewCuffLabel.getText().toString().trim().isEmpty())
        {
            cuffBlinkHandler.removeCallbacksAndMessages(null);
            cuffBlinkHandler.postDelayed(invertCuffLabelColorsRunnable, ANIMATION_INTERVAL);
        }
        if (textViewOngoing.getVisibility() == VISIBLE)
        {
            measurementAnimationHandler.removeCallbacksAndMessages(null);
            measurementAnimationHandler.postDelayed(measurementOngoingRunnable, ANIMATION_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stop the self-reposting animations while the view is not attached
        cuffBlinkHandler.removeCallbacksAndMessages(null);
        measurementAnimationHandler.removeCallbacksAndMessages(null);

        super.onDetachedFromWindow();
    }

    // ---------- InvertCuffLabelColorsRunnable -------------------------------------------------------------------------------

    /**
     * Class to invert the texts colors of the cuff blink animation.
     */
    private class InvertCuffLabelColorsRunnable implements Runnable
    {
        /**
         * Starts with a resource color; displayColor replaces it later.
         */
        private int foreColor = ContextCompat.getColor(getContext(), R.color.realtime_data_nbpon);

        public void run()
        {
            swapCuffLabelTextAndBackColors();
            // Re-posting keeps the blink going every interval until the handler's callbacks are
            // removed.
            cuffBlinkHandler.postDelayed(this, ANIMATION_INTERVAL);
        }

        /**
         * Reset the textcolor and background color in case the animation has been paused.
         */
        private void resetCuffLabelTextAndBackColors()
        {
            // Restores the unswapped state, so a label changed mid-blink starts with text in
            // foreColor on the display background.
            textViewCuffLabel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_realtime_display));
            textViewCuffLabel.setTextColor(foreColor);
        }

        /**
         * Swaps the text- and background color.
         */
        private void swapCuffLabelTextAndBackColors()
        {
            // Reads the colors currently shown and swaps them, so each run toggles between normal
            // and inverted. The cast needs a ColorDrawable background, which the
            // setBackgroundColor call in the reset provides before any run.
            int foreColor = textViewCuffLabel.getTextColors().getDefaultColor();
            int backColor = ((ColorDrawable) textViewCuffLabel.getBackground()).getColor();

            textViewCuffLabel.setTextColor(backColor);
            textViewCuffLabel.setBackgroundColor(foreColor);
        }

        /** Set the color that should be used as forecolor for blinking */
        void setForeColor(int color)
        {
            // Takes effect at the next reset; a blink already running keeps its current colors.
            foreColor = color;
        }
    }

    // ---------- MeasurementAnimationRunnable -------------------------------------------------------------------------------

    /**
     * Class to handle the Measurement Title label animation
     */
    private class MeasurementAnimationRunnable implements Runnable
    {
        // private fields and constants
        private final String[] STATES = {"-  ", "-- ", "---"};
        private int stateIndex;

        MeasurementAnimationRunnable()
        {
            resetAnimation();
        }

        void resetAnimation()
        {
            // set initial state for animation state
            stateIndex = 0;
        }

        public void run()
        {
            stepAnimation();
            // Re-posts itself every interval until displayMeasurementOngoing(false) or
            // onDetachedFromWindow removes the callbacks.
            measurementAnimationHandler.postDelayed(this, ANIMATION_INTERVAL);
        }

        private void stepAnimation()
        {
            // Wraps index 2 back to 0, so the text cycles "-  ", "-- ", "---" endlessly.
            stateIndex = (stateIndex + 1) % STATES.length;
            textViewOngoing.setText(STATES[stateIndex]);
        }
    }
}
