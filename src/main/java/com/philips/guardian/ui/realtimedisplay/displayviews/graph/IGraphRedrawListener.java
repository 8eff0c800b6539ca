/*
 * Callbacks the drawing thread runs just before and after drawing each curve batch.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph;

import android.graphics.Canvas;

public interface IGraphRedrawListener
{
    void beforeDrawingCurve(GraphCurve curve, Canvas canvas);

    void afterDrawingCurve(GraphCurve curve, Canvas canvas);
}
