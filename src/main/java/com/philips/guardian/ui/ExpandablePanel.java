package com.philips.guardian.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.philips.guardian.R;

public class ExpandablePanel extends LinearLayout {
    /**
     * The content view of the widget.
     */
    private View mContent;

    /**
     * The handle whose click will toggle the expansion of the widget.
     */
    private View mHandle;

    /**
     * Flag showing whether the widget is expanded.
     */
    private boolean mExpanded = false;

    /**
     * The collapsed height of the content.
     */
    private int mCollapsedHeight = 0;

    /**
     * The full, expanded height of the content.
     */
    private int mContentHeight = 0;

    /**
     * The duration of the expand/collapse animation.
     */
    private int mAnimationDuration = 0;

    /**
     * The id of the handle view.
     */
    private final int mHandleId;

    /**
     * The id of the content view.
     */
    private final int mContentId;

    /**
     * The listener that receives expand/collapse events.
     */
    private OnExpandListener mListener = new DefaultOnExpandListener();

    /**
     * Constructor used when inflating views from XML.
     *
     * @param context
     *            The context in which this View is being created.
     * @param attrs
     *            The AttributeSet from which we will retrieve the View's properties.
     */
    public ExpandablePanel (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain the XML attributes (indices into R.styleable.ExpandablePanel).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);

        // The indices are positions within R.styleable.ExpandablePanel, so they must follow its
        // attribute order. The collapsed height defaults to 0 and the duration to 500 ms.
        mCollapsedHeight = (int) a.getDimension(1, 0.0f);
        mAnimationDuration = a.getInteger(0, 500);
        mExpanded = a.getBoolean(4, false);

        // Get the content and handle IDs.
        mHandleId = a.getResourceId(3, 0);
        // A resource id of 0 means the attribute is absent. Failing here surfaces a layout error
        // before onFinishInflate looks up children.
        if (mHandleId == 0) {
            throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
        }

        mContentId = a.getResourceId(2, 0);
        if (mContentId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        }

        // Clean up the TypedArray we obtained from the attrs.
        a.recycle();
    }

    /**
     * Constructor without an attribute set.
     *
     * @param context
     *            The context in which this View is being created.
     */
    public ExpandablePanel (Context context) {
        this(context, null);
    }

    /**
     * Sets the listener to fire when expand/collapse events occur.
     *
     * @param listener
     *            the listener to set
     */
    public void setOnExpandListener (OnExpandListener listener) {
        mListener = listener;
    }

    /**
     * Sets the height of the widget when it is in the collapsed state.
     *
     * @param dp the collapsed height in pixels
     */
    public void setCollapsedHeight (int dp) {
        mCollapsedHeight = dp;
    }

    /**
     * Sets the duration of the expand/collapse animation.
     *
     * @param duration the duration in milliseconds
     */
    public void setAnimationDuration (int duration) {
        mAnimationDuration = duration;
    }

    /**
     * Children can be found only after inflation. The start height follows the expanded attribute:
     * the collapsed height when collapsed, wrap content when expanded.
     */
    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();

        // Get the handle from its ID and set the click listener.
        mHandle = findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException("The handle attribute is must refer to an existing child.");
        }

        // Get the content from its ID and hide it.
        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException("The content attribute must refer to an existing child.");
        }

        if (!mExpanded) {
            ViewGroup.LayoutParams params = mContent.getLayoutParams();
            params.height = mCollapsedHeight;
            mContent.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = mContent.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mContent.setLayoutParams(params);
        }

        mHandle.setOnClickListener(new PanelToggler());
    }

    /**
     * This relies on onFinishInflate having set mContent and mHandle. A height spec of 0 is
     * UNSPECIFIED, so the measured height is the content's full natural height, which becomes the
     * expand target.
     */
    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        mContent.measure(widthMeasureSpec, 0);
        mContentHeight = mContent.getMeasuredHeight();

        // When the content is shorter than the collapsed height there is nothing to reveal, so the
        // handle is hidden. Equal heights keep it visible.
        if (mContentHeight < mCollapsedHeight) {
            mHandle.setVisibility(View.GONE);
        }
        else {
            mHandle.setVisibility(View.VISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class PanelToggler implements OnClickListener {
        @Override
        public void onClick(View v) {
            toggleView();
        }
    }

    /**
     * Animates the content View to expand/collapse and notifies the listener
     * of expand/collapse events. Called when the widget's handle is clicked
     * or the state is set explicitly.
     */
    private void toggleView () {
        // The listener fires when the animation starts, not when it ends. mExpanded flips at once,
        // and each animation starts from a fixed height, not the current one, so a click during an
        // animation jumps to that start height.
        Animation a = null;

        if (mExpanded) {
            a = new ExpandAnimation(mContentHeight, mCollapsedHeight, mContent);
            mListener.onCollapse(mHandle, mContent);
        } else {
            a = new ExpandAnimation(mCollapsedHeight, mContentHeight, mContent);
            mListener.onExpand(mHandle, mContent);
        }

        a.setDuration(mAnimationDuration);
        mContent.startAnimation(a);
        mExpanded = !mExpanded;
    }

    /**
     * Sets the expanded state of the widget.
     */
    public void setExpanded() {
        if (!mExpanded) {
            toggleView();
        }
    }

    /**
     * Sets the collapsed state of the widget.
     */
    public void setCollapsed() {
        if (mExpanded) {
            toggleView();
        }
    }

    /**
     * This is where the logic for the expand/collapse animation is put.
     * We're basically just changing the content view's height and forcing
     * a relayout.
     */
    private class ExpandAnimation extends Animation
    {
        private final int mStartHeight;
        private final int mDeltaHeight;

        private final View mView;
        private final ViewGroup.LayoutParams mLayoutParams;

        /**
         * The delta is negative when collapsing, for example 300 to 100 gives -200.
         */
        ExpandAnimation (int startHeight, int endHeight, View view)
        {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;

            mLayoutParams = view.getLayoutParams();
            mView = view;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The height moves linearly with interpolated time: a start of 100 and a delta of 200
            // give 200 at 0.5. The cast truncates toward zero. requestLayout on the panel lets it
            // resize along with its content.
            mLayoutParams.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            mView.setLayoutParams(mLayoutParams);
            requestLayout();
        }

        /**
         * Reporting that bounds change makes the framework lay out again on each frame of the
         * animation.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Simple OnExpandListener so we don't have to check for null.
     */
    private static class DefaultOnExpandListener implements OnExpandListener {
        @Override
        public void onCollapse (View handle, View content) {}

        @Override
        public void onExpand (View handle, View content) {}
    }

    /**
     * This is the contract that must be fulfilled by any class wishing to receive expand/collapse events.
     */
    public interface OnExpandListener {
        public void onCollapse (View handle, View content);
        public void onExpand (View handle, View content);
    }
}
