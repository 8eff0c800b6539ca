package com.philips.guardian.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.philips.guardian.helper.ColorHelper;

/*
Text view drawing its text centred in a filled circle, with an optional border
and a text size adapted to the available space.
If no color is given, the fill color is taken from the closest parent with a color background.
*/

public class ScoreView extends AppCompatTextView {

    private String mScore;
    private Paint mCirclePaint;
    private Paint mStrokePaint;

    public ScoreView(Context context) {
        super(context);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Call this before drawing, because until then no circle is drawn. A color of 0 means the fill
     * comes from the nearest ancestor with a ColorDrawable background, drawn without the black
     * border. If no ancestor has one, no circle is drawn.
     */
    public void init(int color, String score) {
        mScore = score;
        setText(score);

        if (color == 0) {
            color = tryFindParentColor(this);
            if (mScore != null) {
                setTextColor(ColorHelper.getMatchingTextColor(color));
            }
            if (color != 0) {
                mCirclePaint = new Paint();
                mCirclePaint.setColor(color);
                mCirclePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            }
        } else {
            if (mScore != null) {
                setTextColor(ColorHelper.getMatchingTextColor(color));
            }
            mCirclePaint = new Paint();
            mCirclePaint.setColor(color);
            mCirclePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mStrokePaint = new Paint();
            mStrokePaint.setColor(Color.BLACK);
            mStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }
    }

    /**
     * This walks up ViewGroup parents and takes the first ColorDrawable background found. It
     * returns 0 at the top of the hierarchy.
     */
    private static int tryFindParentColor(View view) {
        if ((view.getParent() instanceof ViewGroup) && (((ViewGroup) view.getParent()).getBackground()) instanceof ColorDrawable)  {
            return ((ColorDrawable)((ViewGroup) view.getParent()).getBackground()).getColor();
        }
        if (view.getParent() instanceof ViewGroup) {
            return tryFindParentColor((ViewGroup)view.getParent());
        }
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getHeight() > getWidth() ? getHeight() : getWidth(); // the larger of height and width is used as the circle's diameter
        int radius = width/2; // our circle has to be drawn on a middle to make it the same distance in every direction
        if( mScore != null) {
            setTextSize (getTextSize(mScore, width, getTypeface())); // provide an available max size where font can be drawn in
        }
        if(mStrokePaint != null) {
            // The border fills the whole circle. The fill is drawn over it with a radius 0.5dp
            // smaller, leaving a thin ring, for example 1 px at density 2.
            canvas.drawCircle(radius, radius, radius, mStrokePaint);
        }
        if(mCirclePaint != null) {
            canvas.drawCircle(radius, radius, (radius-getStrokeWidth(0.5f)), mCirclePaint);
        }
        // The super call comes last so the text is painted over both circles.
        super.draw(canvas);
    }

    private float getStrokeWidth(float strokeWidthInDP) {
        return strokeWidthInDP * getContext().getResources().getDisplayMetrics().density;
    }

    // needed to have an auto text size, no need to fill the whole circle with one large character
    private float getTextSize(String text, int max, Typeface typeFace) {
        // The starting size is diameter / density / 1.5, so 96 px at density 2 gives 32.
        float textSize = max / getContext().getResources().getDisplayMetrics().density / 1.5f;
        Paint mTextPaint = new Paint();
        Rect bounds = new Rect();
        Typeface tf = (typeFace == null) ? Typeface.DEFAULT : typeFace;
        mTextPaint.setTypeface(tf);
        mTextPaint.setTextSize(textSize); // Set a default typeface, with not too big font size so that it would fit
        mTextPaint.getTextBounds(text, 0, text.length(), bounds); // getting the text size on screen
        // The size shrinks by 1 until the text bounds fit inside the diameter. Empty text has zero
        // bounds and skips the loop.
        while (bounds.width() > max || bounds.height() > max) { // bounds.width() shows width, bounds.height() shows height of the text, based on the typeface we've set
            textSize -= 1;
            mTextPaint.setTextSize(textSize);
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        }
        // This reads mScore, not the text parameter. Three characters scale the size by 2/3 and
        // four by 1/2, so 30 becomes 20 for "100".
        int len = mScore.length();
        if (len > 2) {
            textSize *= 2f / len; // To have a proper padding for the text, based on the radius of the circle and the font size and if it would be more than 2 characters - the text would be smaller not to get close to the borders
        }
        return textSize;
    }
}
