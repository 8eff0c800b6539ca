package com.philips.guardian.ui.inbox;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands or collapses a view by changing its layout height on every frame.
 * Type 0 expands from 0 to the height given with {@link #setHeight(int)} (80dp by default),
 * type 1 collapses from the current height to 0 and hides the view at the end.
 */
class MyCustomAnimation extends Animation {

    static final int EXPAND = 0;
    static final int COLLAPSE = 1;

    private final View mView;
    private final ViewGroup.LayoutParams mLayoutParams;
    private final int mType;
    private int mHeight;

    /**
     * Collapsing records the view's current height, which {@link #getHeight()} returns. Expanding
     * starts at height 0 and makes the view visible at once.
     */
    MyCustomAnimation(View view, int duration, int type) {
        setDuration(duration);
        mView = view;
        mLayoutParams = view.getLayoutParams();
        mType = type;

        if (mType == EXPAND) {
            mHeight = (int) (80 * view.getResources().getDisplayMetrics().density);
            mLayoutParams.height = 0;
            mView.setLayoutParams(mLayoutParams);
            mView.setVisibility(View.VISIBLE);
        } else {
            mHeight = view.getHeight();
        }
    }

    int getHeight() {
        return mHeight;
    }

    /**
     * Target height of an expand. It is read on every frame, so it may be set after construction.
     */
    void setHeight(int height) {
        mHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.0f) {
            if (mType == EXPAND) {
                mLayoutParams.height = (int) (mHeight * interpolatedTime);
            } else {
                mLayoutParams.height = mHeight - (int) (mHeight * interpolatedTime);
            }
            mView.setLayoutParams(mLayoutParams);
        } else {
            // At the end the expanded view wraps its content again; a collapsed view is hidden.
            if (mType == EXPAND) {
                mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mView.setLayoutParams(mLayoutParams);
            } else {
                mView.setVisibility(View.GONE);
                mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mView.setLayoutParams(mLayoutParams);
            }
        }
    }

    /**
     * The framework lays out again on each frame.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
