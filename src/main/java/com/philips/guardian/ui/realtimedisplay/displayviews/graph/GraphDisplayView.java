/*
 * Shows one real-time sensor channel as a name label above a wrapping Graph. Incoming messages are
 * checked against a server-offset Clock. Their chunk samples become timestamped points that are
 * queued in a RealtimePointBuffer. The buffer hands released points back through
 * onPointsPassedBuffer, which appends them to nextCurvePart, the same GraphCurve the Graph's
 * drawing thread reads. A ReentrantReadWriteLock guards that curve: appends take the write lock,
 * and the Graph's before and after redraw callbacks hold the read lock. setServerTimeOffset must
 * come before any message is displayed, and onResume and onPause start and stop both the buffer
 * thread and the drawing thread.
 */
package com.philips.guardian.ui.realtimedisplay.displayviews.graph;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.philips.guardian.R;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.ui.realtimedisplay.displayviews.DisplayView;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer.Clock;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer.IRealtimePointBufferListener;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer.PointL;
import com.philips.guardian.ui.realtimedisplay.displayviews.graph.realtimebuffer.RealtimePointBuffer;
import com.philips.guardian.ui.realtimedisplay.messages.SensorDataChunk;
import com.philips.guardian.ui.realtimedisplay.messages.SensorRealtimeMessage;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;

/**
 * Graph chart, wraps the x axis to continuously modify the wave
 * without clearing the view
 */
public class GraphDisplayView extends DisplayView implements IGraphRedrawListener, IRealtimePointBufferListener
{
    /**
     * By default 2 s of data spans the width on a 0 to 4000 y range, until setPeriodInMs or
     * setMaxY change them.
     */
    private static final int DEFAULT_PERIOD_IN_MS = 2000;
    private static final int DEFAULT_GRAPH_MAX_Y = 4000;
    /**
     * 15 s without new sample values hides the whole view.
     */
    private static final int DEFAULT_REALTIME_POINT_RECEIVE_TIMEOUT = 15000;

    private TextView textViewDisplayName = null;
    private TextView textViewBuffering = null;

    private RealtimePointBuffer realtimePointBuffer = null;

    private Graph graph = null;

    private Handler realtimePointReceiveTimeOutHandler = null;

    /**
     * Shared with graph through setCurve, so points added here are drawn by its thread.
     */
    private GraphCurve nextCurvePart = null;

    private ReentrantReadWriteLock curveLock = null;

    /**
     * Each batch of values cancels and re-posts this runnable, so it fires only after a full quiet
     * timeout.
     */
    private Runnable setRealTimeViewWaveInvisible = new Runnable()
    {
        @Override
        public void run()
        {
            displayVisibility(false);
        }
    };

    private Clock clock = null;

    public GraphDisplayView(Context context)
    {
        super(context);
        init();
    }

    public GraphDisplayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GraphDisplayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        getInflater().inflate(R.layout.realtimeview_display_graph, this, true);

        textViewDisplayName = (TextView) findViewById(R.id.textview_displayview_graph_name);
        textViewBuffering = (TextView) findViewById(R.id.textview_displayview_graph_buffering);
        graph = (Graph) findViewById(R.id.graph_displayview_graph_graph);

        realtimePointBuffer = new RealtimePointBuffer(this);
        nextCurvePart = new GraphCurve();
        curveLock = new ReentrantReadWriteLock();
        // The Handler binds to the Looper of the constructing thread, where the hide runnable will
        // run.
        realtimePointReceiveTimeOutHandler = new Handler();

        graph.setGraphBounds(DEFAULT_PERIOD_IN_MS, 0, DEFAULT_GRAPH_MAX_Y);
        graph.setGraphRedrawListener(this);
        graph.setCurve(nextCurvePart);

        // The view stays hidden until a message makes it visible.
        displayVisibility(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        realtimePointBuffer.stopThread();
        // Pending points are discarded so they are not shown after a later resume.
        realtimePointBuffer.clear();

        graph.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        realtimePointBuffer.clear();
        // setServerTimeOffset also calls startThreadIfPossible, after giving the buffer its clock.
        realtimePointBuffer.startThreadIfPossible();

        graph.resume();
    }

    public void setDisplayName(String displayName)
    {
        if (displayName != null) {
            displayName(displayName);
        }
    }

    public void setPeriodInMs(int milliseconds)
    {
        this.graph.setGraphMaxX(milliseconds);
    }

    public void setMaxY(int maxY)
    {
        this.graph.setGraphMaxY(maxY);
    }

    @Override
    protected void displayValueSensorRealtimeMessage(SensorRealtimeMessage sensorMessage)
    {
        if (null == clock) {
            // no server time offset yet, wait until a valid time is obtained
            return;
        }
        LocalDateTime sensorValueTimeStamp = DateTimeHelper.tryParseFromString(sensorMessage.getTimestamp());
        // An unparseable timestamp skips the age check, and the message is still shown.
        if (null != sensorValueTimeStamp) {
            DateTime currentTime = clock.now();
            Seconds diff = Seconds.secondsBetween(sensorValueTimeStamp.toDateTime(), currentTime);
            // secondsBetween counts whole seconds, so a message 3.9 s old passes and one 4 s old
            // is dropped; timestamps ahead of the clock give negative values and pass. toDateTime
            // reads the local timestamp in the default time zone.
            if (diff.isGreaterThan(Seconds.THREE)) {
                Log.e("GraphDisplayView", "SensorRealtimeMessage laggs " + diff.getSeconds() + "sec behind server clock. Ignoring it.");
                return;
            }
        }

        List<SensorDataChunk> chunkDataList = sensorMessage.getChunkDataList();

        if (null != chunkDataList && chunkDataList.size() != 0) {

            for (SensorDataChunk sensorDataChunk : chunkDataList) {
                long time = sensorDataChunk.getChunkTimeInMs();
                int periodInMs = sensorDataChunk.getPeriodInMs();
                if (null != sensorDataChunk.getValues()) {
                    for (int i = 0; i < sensorDataChunk.getValues().size(); i++) {
                        // Samples are spaced periodInMs apart from the chunk start: chunk time
                        // 10000, period 8 and three values give x 10000, 10008 and 10016.
                        PointL point = new PointL(i * periodInMs + time, sensorDataChunk.getValues().get(i));
                        realtimePointBuffer.addPoint(point);
                    }
                    // set timeout to hide the real time wave after no more points are coming
                    realtimePointReceiveTimeOutHandler.removeCallbacks(setRealTimeViewWaveInvisible);
                    // The hide timer is reset only for chunks that carry values.
                    realtimePointReceiveTimeOutHandler.postDelayed(setRealTimeViewWaveInvisible, DEFAULT_REALTIME_POINT_RECEIVE_TIMEOUT);
                }
            }
        }

        // display other things not by default

        if (null != sensorMessage.getColor()) {
            // Color, visibility and label are optional per message and override the current
            // display only when present.
            displayColor(sensorMessage.getColor());
        }

        // A null Boolean leaves visibility unchanged.
        if (null != sensorMessage.isVisible()) {
            displayVisibility(sensorMessage.isVisible());
        }

        if (null != sensorMessage.getLabel()) {
            displayName(sensorMessage.getLabel());
        }
    }

    public void setServerTimeOffset(Period periodOffset)
    {
        this.clock = new Clock(periodOffset);
        this.realtimePointBuffer.setClock(clock);
        // Messages are accepted from here on; any that arrived earlier were dropped.
        this.realtimePointBuffer.startThreadIfPossible();
    }

    public void displayColor(int color)
    {
        textViewDisplayName.setTextColor(color);
        textViewBuffering.setTextColor(color);
        // Changes the paint shared with the drawing thread, so later segments use the new color.
        nextCurvePart.setColor(color);
    }

    private void displayName(String newName)
    {
        textViewDisplayName.setText(newName);
    }

    @Override
    protected void displayVisibility(Boolean visible)
    {
        // The Boolean is unboxed, so visible must not be null. GONE also frees the view's layout
        // space.
        if (visible) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onStartBufferDelay(long bufferDelay)
    {
        ((Activity) getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Buffer callbacks move to the UI thread before touching views, which requires the
                // context to be an Activity.
                textViewBuffering.setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void onStopBufferDelay()
    {
        ((Activity) getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // INVISIBLE keeps the label's layout space, unlike GONE.
                textViewBuffering.setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public void onPointsPassedBuffer(List<PointL> pointsToDraw)
    {
        // The write lock waits while the drawing thread holds the read lock to draw and clear the
        // curve.
        curveLock.writeLock().lock();
        for (PointL pointToDraw : pointsToDraw) {
            nextCurvePart.addPoint(pointToDraw);
        }
        curveLock.writeLock().unlock();
    }

    @Override
    public void beforeDrawingCurve(GraphCurve curve, Canvas canvas)
    {
        // Held from before the curve is drawn until afterDrawingCurve, so no points are appended
        // mid-batch.
        curveLock.readLock().lock();
    }

    @Override
    public void afterDrawingCurve(GraphCurve curve, Canvas canvas)
    {
        curveLock.readLock().unlock();
    }

}
