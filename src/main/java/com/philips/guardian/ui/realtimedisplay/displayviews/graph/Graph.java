/*
 * Plots a sweeping line graph on a SurfaceView whose x axis wraps around a fixed period, so new
 * samples overwrite the oldest ones instead of scrolling. A background DrawingThread, started by
 * resume and stopped by pause, renders into an offscreen bitmap and copies it to the surface on
 * every loop. Each pass takes the points queued in the shared GraphCurve, erases a band just ahead
 * of them with the background color, links them to the last point drawn, then empties the curve.
 * An optional IGraphRedrawListener is called before and after each batch, so the owner can lock
 * the curve while it is read.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.philips.guardian.R;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer.PointL;

import java.util.Iterator;

/**
 * Graph view, that is independent of any parsing and sensor
 * data. It wraps the x axis around a fixed period to continuously
 * overwrite the values of the line graph
 */
public class Graph extends SurfaceView
{
    /**
     * Consecutive points are joined only if the later one is at most 64 ms after the earlier one;
     * bigger gaps or backwards timestamps leave a break in the line.
     */
    private static final int POINT_LINK_DELTA_X_THRESHOLD_IN_MS = 64;
    /**
     * Fraction of the period, 0.1 or 10%, by which the erased band runs ahead of the newest point,
     * leaving a visible gap before the old trace.
     */
    private static final float OVERRIDE_RATIO_IN_PERCENT = 0.1f;

    private SurfaceHolder surfaceHolder = null;
    private DrawingThread drawingThread = null;
    private Paint overDrawPaint = null;
    private GraphCurve curve = null;
    private IGraphRedrawListener redrawListener = null;
    /**
     * The range from graphMinY to graphMaxY fills the full bitmap height, so the two values must
     * differ.
     */
    private int graphMinY;
    private int graphMaxY;
    /**
     * Width of the x axis in ms before it wraps; it must be nonzero because it is the divisor in
     * wrapXToGraph.
     */
    private int graphXPeriod;

    public Graph(Context context)
    {
        super(context);
        init();
    }

    public Graph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public Graph(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // This background paint clears the whole bitmap when a thread starts and also erases the
        // band ahead of the newest point.
        overDrawPaint = new Paint();
        overDrawPaint.setStrokeWidth(0);
        overDrawPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_realtime_display));
        overDrawPaint.setStyle(Paint.Style.FILL);
        surfaceHolder = getHolder();
    }

    public synchronized void resume()
    {
        // Stopping any running thread first keeps at most one DrawingThread drawing into the
        // surface.
        pause();
        drawingThread = new DrawingThread();
        // The flag is set before start, so the thread's first loop check already sees true.
        drawingThread.running = true;
        drawingThread.start();
    }

    public synchronized void pause()
    {
        // Blocks until the drawing thread finishes its current loop and exits; synchronized with
        // resume so the two cannot interleave.
        if (drawingThread != null) {
            boolean retry = true;

            while (retry) {
                try {
                    drawingThread.running = false;
                    drawingThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // retry joining until the drawing thread has stopped
                }
            }
            drawingThread = null;
        }
    }

    public void setGraphBounds(int xPeriodInMs, int minY, int maxY)
    {
        // New bounds only affect points drawn afterwards; what is already on the bitmap is not
        // rescaled.
        this.graphXPeriod = xPeriodInMs;
        this.graphMinY = minY;
        this.graphMaxY = maxY;
    }

    public void setGraphMaxY(int maxY)
    {
        this.graphMaxY = maxY;
    }

    public void setGraphMaxX(int xPeriodInMs)
    {
        this.graphXPeriod = xPeriodInMs;
    }

    /**
     * The drawing thread clears this curve after each batch it renders, so it holds only points
     * not yet drawn.
     */
    public void setCurve(GraphCurve curve)
    {
        this.curve = curve;
    }

    public void setGraphRedrawListener(IGraphRedrawListener redrawListener)
    {
        this.redrawListener = redrawListener;
    }

    private class DrawingThread extends Thread
    {
        /**
         * volatile so the false written by pause on another thread is seen by the drawing loop.
         */
        volatile boolean running = false;
        private Bitmap bitmap = null;

        /**
         * Kept across batches so each new batch continues the line where the previous one ended; a
         * new thread starts with null.
         */
        private PointL previouslyDrawnPoint = null;

        @Override
        public void run()
        {
            // busy-wait until the surface is ready
            while (!surfaceHolder.getSurface().isValid() && running)
                ;

            // The wait loop also ends when running goes false, so pause can stop a thread whose
            // surface never became valid.
            if (running) {
                initBitmap();
            }

            while (running) {
                drawNextCurvePartOnSurface();
            }
        }

        private void initBitmap()
        {
            // The bitmap keeps the surface frame size from when the thread started; RGB_565 has no
            // alpha channel, which fits the opaque background.
            bitmap = Bitmap.createBitmap(
                    surfaceHolder.getSurfaceFrame().width(),
                    surfaceHolder.getSurfaceFrame().height(),
                    Bitmap.Config.RGB_565);
            // Fills the new bitmap with the background and shows it once before any curve is
            // drawn.
            drawPaintOnSurface();
        }

        private void drawNextCurvePartOnSurface()
        {
            Canvas bitmapCanvas = new Canvas(bitmap);

            if (!curve.isEmpty()) {
                boolean callRedrawListener = (redrawListener != null);
                bitmapCanvas.save();
                // Translating by the height and scaling y by -1 flips the canvas, so larger values
                // are drawn higher and graphMinY sits on the bottom edge.
                bitmapCanvas.translate(0, bitmapCanvas.getHeight());
                bitmapCanvas.scale(1, -1);
                if (callRedrawListener) {
                    // Called before the curve is read; GraphDisplayView takes its read lock here.
                    redrawListener.beforeDrawingCurve(curve, bitmapCanvas);
                }
                // Rechecked after the listener returns, as the curve may have changed while the
                // listener ran.
                if (!curve.isEmpty()) {
                    // make space for appending line
                    PointL latestPoint = curve.getLatestPoint();
                    if (latestPoint != null) {
                        // The band is erased before the new segments so they are drawn over clean
                        // background.
                        drawAppendingOverdrawRectangle(bitmapCanvas, latestPoint.x);
                    }
                    drawAppendingCurve(bitmapCanvas, curve);
                }
                // Emptying the curve marks these points as drawn; the last one lives on in
                // previouslyDrawnPoint.
                curve.clear();
                if (callRedrawListener) {
                    redrawListener.afterDrawingCurve(curve, bitmapCanvas);
                }
                bitmapCanvas.restore();
            }

            // The bitmap is posted on every loop, even when no new points arrived.
            drawBitmapToSurfaceCanvas();
        }

        private void drawPaintOnSurface()
        {
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawPaint(overDrawPaint);
            drawBitmapToSurfaceCanvas();
        }

        private void drawBitmapToSurfaceCanvas()
        {
            // If the surface is gone the frame is skipped; the bitmap still holds everything
            // drawn.
            if (surfaceHolder.getSurface().isValid()) {
                Canvas mainCanvas = surfaceHolder.lockCanvas();
                mainCanvas.drawBitmap(bitmap, 0, 0, null);
                surfaceHolder.unlockCanvasAndPost(mainCanvas);
            }

        }

        private void drawAppendingOverdrawRectangle(Canvas canvas, long fromPointXInMs)
        {
            // Nothing is erased for the first point after a start. Example with period 2000:
            // previous x 5000 and latest x 5100 wrap to 1000 and 1100, shift by 200 to 1200 and
            // 1300, and that band is erased.
            if (previouslyDrawnPoint != null) {
                // the 0.1 make a little space between latest point and appending line
                int fromPointX = wrapXToGraph(previouslyDrawnPoint.x) + (int) (graphXPeriod * OVERRIDE_RATIO_IN_PERCENT);
                int toPointX = wrapXToGraph(fromPointXInMs) + (int) (graphXPeriod * OVERRIDE_RATIO_IN_PERCENT);

                // A negative difference means the latest point wrapped. Example: previous 5900 and
                // latest 6050 give from 2100 and to 250, so the else branch erases from 2100 to
                // the right edge and from the left edge to 250.
                if (toPointX - fromPointX >= 0) {
                    // ---F-------T---
                    Rect rect = new Rect(
                            (int) mapXToCanvas(fromPointX, canvas),
                            -1,
                            (int) mapXToCanvas(toPointX, canvas),
                            canvas.getHeight() + 1);
                    // The -1 and height + 1 bounds overshoot the canvas so no edge row is left
                    // uncleared.
                    canvas.drawRect(rect, overDrawPaint);
                } else {
                    // ---T-------F--- <- wrapped around: clear from F to the right edge
                    // and from the left edge to T
                    Rect rect = new Rect(
                            (int) mapXToCanvas(fromPointX, canvas),
                            -1,
                            canvas.getWidth() + 1,
                            canvas.getHeight() + 1);
                    canvas.drawRect(rect, overDrawPaint);
                    rect = new Rect(
                            -1,
                            -1,
                            (int) mapXToCanvas(toPointX, canvas),
                            canvas.getHeight() + 1);
                    canvas.drawRect(rect, overDrawPaint);
                }
            }
        }

        private void drawAppendingCurve(Canvas canvas, GraphCurve curve)
        {
            if (curve.getPointIterator().hasNext()) {
                drawAppendingLineThroughPoints(canvas, curve.getPointIterator(), curve.getPaint());
            }
        }

        private void drawAppendingLineToPoint(Canvas canvas, PointL point, Paint linePaint)
        {
            // The very first point only becomes the anchor; no line is drawn to it.
            if (previouslyDrawnPoint != null) {
                drawLineThroughPoints(canvas, previouslyDrawnPoint, point, linePaint);
            }
            previouslyDrawnPoint = point;
        }

        private void drawLineThroughPoints(Canvas canvas, PointL p1, PointL p2, Paint linePaint)
        {
            // Example: points at 1000 and 1050 ms are joined, points at 1000 and 1100 are not, and
            // neither is a point earlier than its predecessor.
            if (p2.x > p1.x && p2.x - p1.x <= POINT_LINK_DELTA_X_THRESHOLD_IN_MS) {
                int p1WrappedX = wrapXToGraph(p1.x);
                int p2WrappedX = wrapXToGraph(p2.x);

                // Example with period 2000: p1 at 3990 and p2 at 4010 wrap to 1990 and 10, which
                // takes the else branch.
                if (p1WrappedX < p2WrappedX) {
                    canvas.drawLine(
                            mapXToCanvas(p1WrappedX, canvas),
                            mapYToCanvas(p1.y, canvas),
                            mapXToCanvas(p2WrappedX, canvas),
                            mapYToCanvas(p2.y, canvas),
                            linePaint);
                } else {
                    // the segment wraps around: draw it once running past the right edge
                    // and once coming in from before the left edge to keep the flow
                    int p2WrappedTillEndX = graphXPeriod + wrapXToGraph(p2.x);
                    // This copy runs from 1990 to 2010, past the right edge, where it is clipped.
                    canvas.drawLine(
                            mapXToCanvas(p1WrappedX, canvas),
                            mapYToCanvas(p1.y, canvas),
                            mapXToCanvas(p2WrappedTillEndX, canvas),
                            mapYToCanvas(p2.y, canvas),
                            linePaint);
                    // This copy runs from -10 to 10 and enters from before the left edge, so both
                    // sides of the wrap show the same slope.
                    int p1WrappedTillBeginX = -graphXPeriod + wrapXToGraph(p1.x);
                    canvas.drawLine(
                            mapXToCanvas(p1WrappedTillBeginX, canvas),
                            mapYToCanvas(p1.y, canvas),
                            mapXToCanvas(p2WrappedX, canvas),
                            mapYToCanvas(p2.y, canvas),
                            linePaint);

                }
            }
        }

        private void drawAppendingLineThroughPoints(Canvas canvas, Iterator<PointL> pointIterator, Paint linePaint)
        {
            while (pointIterator.hasNext()) {
                drawAppendingLineToPoint(canvas, pointIterator.next(), linePaint);
            }
        }

        private int wrapXToGraph(long value)
        {
            // Java's remainder keeps the sign of value, so a negative timestamp gives a negative
            // position; a zero period throws ArithmeticException.
            return (int) (value % graphXPeriod);
        }

        private float mapXToCanvas(long graphX, Canvas canvas)
        {
            // Scales ms to pixels: with width 1000 and period 2000, x 500 maps to 250.
            return (graphX * ((float) canvas.getWidth() / graphXPeriod));
        }

        private float mapYToCanvas(long graphY, Canvas canvas)
        {
            float ratioCanvasToGraphY;
            ratioCanvasToGraphY = ((float) canvas.getHeight()) / (graphMaxY - graphMinY);
            // Example: height 400, range 0 to 4000 and y 1000 give 1000 * 0.1 = 100 px above the
            // bottom after the flip.
            return ((graphY - graphMinY) * ratioCanvasToGraphY);
        }

    }

}
