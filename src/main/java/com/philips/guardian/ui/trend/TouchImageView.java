package com.philips.guardian.ui.trend;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView for the trend image that can be zoomed by pinching or double tapping and panned while
 * zoomed. The image is fitted into the view at zoom 1; zoom is limited to 1..{@link #setMaxZoom}.
 * The drawable is kept as set, so getDrawable() returns it unchanged.
 * Taps and long presses for paging are handled by the fragment's own gesture listener; touches it
 * does not consume arrive in {@link #onTouchEvent}.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mImageRect = new RectF();
    private float mMaxZoom = 3f;
    private float mZoom = MIN_ZOOM;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDoubleTapDetector;
    private float mLastX, mLastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mDoubleTapDetector = new GestureDetector(context, new DoubleTapListener());
    }

    /**
     * Largest zoom factor relative to the fitted image, e.g. 2 shows the image at twice its fitted
     * size.
     */
    public void setMaxZoom(float maxZoom) {
        mMaxZoom = Math.max(MIN_ZOOM, maxZoom);
        if (mZoom > mMaxZoom) {
            zoomBy(mMaxZoom / mZoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /**
     * A new image is shown fitted, at zoom 1. The ImageView constructor may call this before the
     * fields of this class exist.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mScaleDetector != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mDoubleTapDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // While zoomed, drags pan the image instead of moving the pager or refresh layout.
                if (mZoom > MIN_ZOOM && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue panning with the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(0);
                float y = event.getY(0);
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mZoom > MIN_ZOOM) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return true;
    }

    /**
     * Lets a parent pager scroll only once the zoomed image has reached its edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mZoom <= MIN_ZOOM || !updateImageRect()) {
            return false;
        }
        if (direction < 0) {
            return mImageRect.left < 0;
        }
        return mImageRect.right > getWidth();
    }

    /**
     * Scales the image to fit into the view, centred, and resets the zoom to 1. Drawables without
     * an intrinsic size (the transparent placeholder) are stretched by ImageView and need no matrix.
     */
    private void fitImage() {
        mZoom = MIN_ZOOM;
        mMatrix.reset();

        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float drawableWidth = drawable.getIntrinsicWidth();
            float drawableHeight = drawable.getIntrinsicHeight();
            float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((viewWidth - scale * drawableWidth) / 2f,
                    (viewHeight - scale * drawableHeight) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Zooms around the given focus point, keeping the zoom within 1..max.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (!updateImageRect()) {
            return;
        }
        float newZoom = Math.max(MIN_ZOOM, Math.min(mMaxZoom, mZoom * factor));
        float appliedFactor = newZoom / mZoom;
        mZoom = newZoom;
        mMatrix.postScale(appliedFactor, appliedFactor, focusX, focusY);
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image inside the view: a side smaller than the view is centred, a larger one may
     * not leave a gap at either edge.
     */
    private void fixTranslation() {
        if (!updateImageRect()) {
            return;
        }
        float dx = getCorrection(mImageRect.left, mImageRect.right, getWidth());
        float dy = getCorrection(mImageRect.top, mImageRect.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
    }

    private static float getCorrection(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    /**
     * Maps the drawable bounds through the current matrix. False if there is no sized drawable.
     */
    private boolean updateImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mImageRect);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * A double tap zooms in to the maximum at the tapped point, or back to the fitted image.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mZoom > MIN_ZOOM) {
                fitImage();
            } else {
                zoomBy(mMaxZoom, e.getX(), e.getY());
            }
            return true;
        }
    }
}
