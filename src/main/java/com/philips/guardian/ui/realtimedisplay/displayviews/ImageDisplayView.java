package com.philips.guardian.ui.realtimedisplay.displayviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.philips.guardian.R;

/**
 * Display View for a value that is displayed as an image.
 *
 */
public class ImageDisplayView extends ChildViewDisplayView
{
    // private fields
    private ImageView childView = null;

    /**
     * The superclass constructors have already built the container that this init fills.
     */
    public ImageDisplayView(Context context)
    {
        super(context);

        init();
    }

    public ImageDisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public ImageDisplayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init()
    {
        // Inflating with the container as parent, but without attaching, gives the ImageView the
        // container's layout parameters; setChildView then adds it. The layout root must be an
        // ImageView or the cast fails.
        childView = (ImageView)getInflater().inflate(R.layout.realtimeview_imageview_childview, this.getChildViewContainer(), false);
        setChildView(childView);
    }

    // ---------- ChildViewDisplayView  -------------------------------------------------------------------------------

    /**
     * React to Empty Implementation of superclass
     *
     * @param value New Value
     */
    @Override
    protected void onValueChanged(String value)
    {
        // do nothing
    }

    /**
     * Implementation of superclass to display value
     *
     * @param value New Bitmap Value
     */
    @Override
    protected void onValueBitmapChanged(Bitmap value)
    {
        // set value
        childView.setImageBitmap(value);
    }

    /**
     * React to Empty Implementation of superclass
     *
     * @param color New Color
     */
    @Override
    protected void onColorChanged(int color)
    {
        // do nothing
    }
}
