package com.philips.guardian.ui.realtimedisplay.displayviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;

/**
 * Base class for display views with name, value and a place for a child view that is
 * filled by subclasses.
 */
public abstract class ChildViewDisplayView extends DisplayView
{
    // private fields
    private TextView textViewDisplayName = null;
    private TextView textViewValue = null;
    private RelativeLayout childViewContainer = null;

    /**
     * Each constructor runs the base setup in DisplayView first and then this class's own private
     * init. The container therefore exists before a subclass constructor fills it.
     */
    public ChildViewDisplayView(Context context)
    {
        super(context);

        init();
    }

    public ChildViewDisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public ChildViewDisplayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init()
    {
        // Attaches the inflated layout to this view. The lookups below only find their views after
        // this call.
        getInflater().inflate(R.layout.realtimeview_display_childview, this, true);

        textViewDisplayName = (TextView)findViewById(R.id.textview_displayview_childview_name);
        textViewValue = (TextView)findViewById(R.id.textview_displayview_childview_value);
        childViewContainer = (RelativeLayout)findViewById(R.id.relative_layout_displayview_childview_childviewcontainer);

        // we want to initially be invisible as state is unknown
        displayVisibility(false);
    }

    /**
     * Retrieve Child View Container
     *
     * @return RelativeLayout Child View Container
     */
    protected RelativeLayout getChildViewContainer()
    {
        // The container is filled through setChildView, which replaces its content rather than
        // appending to it.
        return childViewContainer;
    }

    /**
     * Set Child View
     *
     * @param view View to be set as Child View
     */
    protected void setChildView(View view)
    {
        // remove all previous child views
        childViewContainer.removeAllViews();
        // add new child view
        childViewContainer.addView(view);
    }

    // ---------- Message Future Methods -------------------------------------------------------------------------------

    /**
     * Display Value
     *
     * @param sensorRealtimeMessage SensorRealtimeMessage to be displayed
     */
    @Override
    protected void displayValueSensorRealtimeMessage(SensorRealtimeMessage sensorRealtimeMessage)
    {
        // Only fields present in the message are applied, so a partial message leaves the other
        // fields as they were.
        if (sensorRealtimeMessage.getColor() != null)
        {
            displayColor(sensorRealtimeMessage.getColor());
        }
        if (sensorRealtimeMessage.getValue() != null)
        {
            displayValue(sensorRealtimeMessage.getValue());
        }
        if (sensorRealtimeMessage.getValueImage() != null)
        {
            // The bitmap goes only to the subclass hook; no view of this class shows it.
            onValueBitmapChanged(sensorRealtimeMessage.getValueImage());
        }
        if (sensorRealtimeMessage.isVisible() != null)
        {
            displayVisibility(sensorRealtimeMessage.isVisible());
        }
        if (sensorRealtimeMessage.getLabel() != null)
        {
            // A label from a message replaces any name set earlier through setDisplayName.
            setDisplayName(sensorRealtimeMessage.getLabel());
        }
    }

    // ---------- Message Future Methods -------------------------------------------------------------------------------

    /**
     * Implements base mechanism to display a value.
     * Not overridden by subclasses!
     */
    private void displayValue(String value)
    {
        // The text is set before the hook runs, so a subclass sees the new value already
        // displayed.
        textViewValue.setText(value);
        onValueChanged(value);
    }

    /**
     * Implements base mechanism to display visibility.
     */
    @Override
    protected void displayVisibility(Boolean visible)
    {
        // INVISIBLE keeps the layout space, unlike GONE. A null argument would fail on unboxing,
        // which is why callers check for null first.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Set the color for the currently displayed measurement.
     *
     * @param color The color to be set.
     */
    public void displayColor(int color)
    {
        // Both texts take the color before the subclass hook runs, so a subclass can match its
        // child view to it.
        textViewDisplayName.setTextColor(color);
        textViewValue.setTextColor(color);
        onColorChanged(color);
    }

	/**
	 * Set the text of the textViewDisplayName.
	 *
	 * @param name The new name to be displayed.
	 */
	public void setDisplayName(String name)
	{
		textViewDisplayName.setText(name);
	}

    /**
     * Template Method: To be implemented by subclasses that require notifications when the current value changes.
     *
     * @param value New Value
     */
    protected abstract void onValueChanged(String value);

    /**
     * Template Method: To be implemented by subclasses that require notifications when the current bitmap value changes.
     *
     * @param value New Bitmap Value
     */
    protected abstract void onValueBitmapChanged(Bitmap value);

    /**
     * Template Method: To be implemented by subclasses that require notifications when the current color changes.
     *
     * @param color New Color
     */
    protected abstract void onColorChanged(int color);
}
