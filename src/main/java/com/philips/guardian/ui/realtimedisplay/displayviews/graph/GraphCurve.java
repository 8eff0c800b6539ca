/*
 * Holds the points waiting to be drawn, in the order they were added, plus the Paint that strokes
 * them. Nothing here synchronizes, so concurrent users must lock around it, as GraphDisplayView
 * does.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph;

import android.graphics.Color;
import android.graphics.Paint;

import com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer.PointL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphCurve
{
    private List<PointL> data = null;

    private Paint paint = null;

    public GraphCurve()
    {
        data = new ArrayList<>();
        // Defaults to a white, 3 px, round-capped, antialiased stroke; setColor changes only the
        // color.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
    }

    public void setColor(int color)
    {
        paint.setColor(color);
    }

    public Iterator<PointL> getPointIterator()
    {
        // Iterates the live list, so adding or clearing during iteration can make ArrayList's
        // iterator throw ConcurrentModificationException.
        return data.iterator();
    }

    public PointL getLatestPoint()
    {
        PointL returnvalue;
        if (!isEmpty()) {
            returnvalue = data.get(data.size() - 1);
        } else {
            returnvalue = null;
        }

        return returnvalue;
    }

    public void addPoint(PointL point)
    {
        data.add(point);
    }

    public void clear()
    {
        data.clear();
    }

    public Paint getPaint()
    {
        return paint;
    }

    public boolean isEmpty()
    {
        return (data.size() == 0);
    }

}
