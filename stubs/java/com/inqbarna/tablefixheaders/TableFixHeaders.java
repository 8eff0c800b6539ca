// A small stand-in written for this project, standing in for the TableFixHeaders library's
// TableFixHeaders view (com.inqbarna.tablefixheaders), with only the members the app calls.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A table with a fixed header row (row -1) and a fixed first column (column -1), filled from a
 * {@link BaseTableAdapter} and scrolled both ways by dragging or flinging. Only the cells in view
 * are children; a cell that scrolls out is kept per view type and handed back to the adapter as
 * convertView.
 * <p>
 * The scroll position is kept here rather than in View's own scroll fields, because the cells are
 * placed by hand. {@link #getActualScrollX()} reports it, and {@link #scrollTo}/{@link #scrollBy}
 * clamp it to the table's extent.
 */
public class TableFixHeaders extends ViewGroup {

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final OverScroller mScroller;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    private final Runnable mFlinger = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                }
            }
        }
    };

    /**
     * The cells in view, keyed by row and column.
     */
    private final Map<Long, View> mCells = new HashMap<>();

    /**
     * Cells that scrolled out, one queue per view type.
     */
    private final List<ArrayDeque<View>> mScrap = new ArrayList<>();

    private BaseTableAdapter mAdapter;

    /**
     * Index 0 holds the size of column -1 / row -1, index i + 1 that of column / row i.
     */
    private int[] mWidths = {0};
    private int[] mHeights = {0};

    /**
     * Offset of each body column / row from the first one; the last entry is the total body size.
     */
    private int[] mColumnStarts = {0};
    private int[] mRowStarts = {0};

    private int mScrollX;
    private int mScrollY;

    private VelocityTracker mVelocityTracker;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mScrollX = 0;
        mScrollY = 0;
        mScrap.clear();
        reload();
    }

    /**
     * The horizontal scroll of the body in px, from 0 (first column in view) to the maximum.
     */
    public int getActualScrollX() {
        return mScrollX;
    }

    /**
     * Moves the body to the given scroll position, clamped to the table's extent.
     */
    @Override
    public void scrollTo(int x, int y) {
        int oldX = mScrollX;
        int oldY = mScrollY;
        mScrollX = x;
        mScrollY = y;
        clampScroll();
        if (mScrollX != oldX || mScrollY != oldY) {
            layoutCells(false);
            invalidate();
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(mScrollX + x, mScrollY + y);
    }

    /**
     * Takes a gesture from the cells once it has moved further than the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(event);
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(event);
                break;
            case MotionEvent.ACTION_UP:
                dragTo(event);
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > mMinFlingVelocity || Math.abs(velocityY) > mMinFlingVelocity) {
                        mScroller.fling(mScrollX, mScrollY, -velocityX, -velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
                        postOnAnimation(mFlinger);
                    }
                }
                // An up ends the gesture like a cancel.
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    private void startGesture(MotionEvent event) {
        mScroller.forceFinished(true);
        mLastX = event.getX();
        mLastY = event.getY();
        mDragging = false;
    }

    private void dragTo(MotionEvent event) {
        startDragIfMoved(event);
        if (mDragging) {
            // The fractions left over are kept in mLastX/mLastY for the next move.
            int dx = (int) (mLastX - event.getX());
            int dy = (int) (mLastY - event.getY());
            mLastX -= dx;
            mLastY -= dy;
            scrollBy(dx, dy);
        }
    }

    private void startDragIfMoved(MotionEvent event) {
        if (!mDragging && (Math.abs(event.getX() - mLastX) > mTouchSlop || Math.abs(event.getY() - mLastY) > mTouchSlop)) {
            mDragging = true;
            mLastX = event.getX();
            mLastY = event.getY();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                measureSide(widthMeasureSpec, mWidths[0] + mColumnStarts[mColumnStarts.length - 1]),
                measureSide(heightMeasureSpec, mHeights[0] + mRowStarts[mRowStarts.length - 1]));
    }

    private static int measureSide(int measureSpec, int contentSize) {
        int size = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                return contentSize;
            case MeasureSpec.AT_MOST:
                return Math.min(size, contentSize);
            default:
                return size;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A new size may change how far the table can scroll.
        clampScroll();
        layoutCells(true);
    }

    /**
     * Clips each cell to its part of the table, so body cells scroll out of sight under the fixed
     * header row and first column, and header cells under the corner.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        CellParams params = (CellParams) child.getLayoutParams();
        canvas.save();
        canvas.clipRect(params.column == -1 ? 0 : mWidths[0], params.row == -1 ? 0 : mHeights[0], getWidth(), getHeight());
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    /**
     * Adapters may notify from any thread; the table is only changed on the UI thread.
     */
    private void onDataChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reload();
        } else {
            post(this::reload);
        }
    }

    /**
     * Reads counts and sizes from the adapter again and drops all cells, so the next layout asks
     * the adapter for every cell in view.
     */
    private void reload() {
        int typeCount = mAdapter == null ? 0 : mAdapter.getViewTypeCount();
        if (mScrap.size() != typeCount) {
            mScrap.clear();
            for (int i = 0; i < typeCount; i++) {
                mScrap.add(new ArrayDeque<>());
            }
        }
        for (View cell : mCells.values()) {
            recycle(cell);
        }
        mCells.clear();
        removeAllViewsInLayout();

        int columns = mAdapter == null ? 0 : mAdapter.getColumnCount();
        int rows = mAdapter == null ? 0 : mAdapter.getRowCount();
        mWidths = new int[columns + 1];
        mHeights = new int[rows + 1];
        if (mAdapter != null) {
            for (int column = -1; column < columns; column++) {
                mWidths[column + 1] = mAdapter.getWidth(column);
            }
            for (int row = -1; row < rows; row++) {
                mHeights[row + 1] = mAdapter.getHeight(row);
            }
        }
        mColumnStarts = starts(mWidths);
        mRowStarts = starts(mHeights);

        clampScroll();
        requestLayout();
        invalidate();
    }

    private static int[] starts(int[] sizes) {
        int[] starts = new int[sizes.length];
        for (int i = 1; i < sizes.length; i++) {
            starts[i] = starts[i - 1] + sizes[i];
        }
        return starts;
    }

    private int getMaxScrollX() {
        return Math.max(0, mColumnStarts[mColumnStarts.length - 1] - (getWidth() - mWidths[0]));
    }

    private int getMaxScrollY() {
        return Math.max(0, mRowStarts[mRowStarts.length - 1] - (getHeight() - mHeights[0]));
    }

    private void clampScroll() {
        mScrollX = Math.max(0, Math.min(mScrollX, getMaxScrollX()));
        mScrollY = Math.max(0, Math.min(mScrollY, getMaxScrollY()));
    }

    /**
     * Brings the children in line with the scroll position: cells that left the view are
     * recycled, cells that came into view are fetched from the adapter, and the rest are moved.
     * With measureAll every cell is measured and laid out again.
     */
    private void layoutCells(boolean measureAll) {
        if (mAdapter == null) {
            return;
        }
        int firstColumn = firstInView(mColumnStarts, mScrollX);
        int lastColumn = lastInView(mColumnStarts, mScrollX + getWidth() - mWidths[0]);
        int firstRow = firstInView(mRowStarts, mScrollY);
        int lastRow = lastInView(mRowStarts, mScrollY + getHeight() - mHeights[0]);

        Iterator<View> cells = mCells.values().iterator();
        while (cells.hasNext()) {
            View cell = cells.next();
            CellParams params = (CellParams) cell.getLayoutParams();
            if (isOutside(params.row, firstRow, lastRow) || isOutside(params.column, firstColumn, lastColumn)) {
                cells.remove();
                removeViewInLayout(cell);
                recycle(cell);
            }
        }

        placeCell(-1, -1, measureAll);
        for (int column = firstColumn; column <= lastColumn; column++) {
            placeCell(-1, column, measureAll);
        }
        for (int row = firstRow; row <= lastRow; row++) {
            placeCell(row, -1, measureAll);
            for (int column = firstColumn; column <= lastColumn; column++) {
                placeCell(row, column, measureAll);
            }
        }
    }

    /**
     * The first body index whose end lies after from.
     */
    private static int firstInView(int[] starts, int from) {
        int i = 0;
        while (i < starts.length - 1 && starts[i + 1] <= from) {
            i++;
        }
        return i;
    }

    /**
     * The last body index that starts before to, or -1 if none does.
     */
    private static int lastInView(int[] starts, int to) {
        int i = starts.length - 2;
        while (i >= 0 && starts[i] >= to) {
            i--;
        }
        return i;
    }

    private static boolean isOutside(int index, int first, int last) {
        return index != -1 && (index < first || index > last);
    }

    private void placeCell(int row, int column, boolean measure) {
        long key = ((long) row << 32) | (column & 0xffffffffL);
        int left = column == -1 ? 0 : mWidths[0] + mColumnStarts[column] - mScrollX;
        int top = row == -1 ? 0 : mHeights[0] + mRowStarts[row] - mScrollY;
        int width = mWidths[column + 1];
        int height = mHeights[row + 1];

        View cell = mCells.get(key);
        if (cell == null) {
            cell = obtainCell(row, column);
            if (cell == null) {
                return;
            }
            mCells.put(key, cell);
            measure = true;
        }
        if (measure) {
            cell.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            cell.layout(left, top, left + width, top + height);
        } else {
            cell.offsetLeftAndRight(left - cell.getLeft());
            cell.offsetTopAndBottom(top - cell.getTop());
        }
    }

    /**
     * Asks the adapter for a cell, offering a recycled one of the same type, and adds it. Returns
     * null when the adapter gives no view.
     */
    private View obtainCell(int row, int column) {
        int type = mAdapter.getItemViewType(row, column);
        View convertView = type >= 0 && type < mScrap.size() ? mScrap.get(type).poll() : null;
        View cell = mAdapter.getView(row, column, convertView, this);
        if (cell == null) {
            return null;
        }
        CellParams params = checkLayoutParams(cell.getLayoutParams())
                ? (CellParams) cell.getLayoutParams() : generateDefaultLayoutParams();
        params.row = row;
        params.column = column;
        params.viewType = type;
        addViewInLayout(cell, -1, params, true);
        return cell;
    }

    private void recycle(View cell) {
        int type = ((CellParams) cell.getLayoutParams()).viewType;
        if (type >= 0 && type < mScrap.size()) {
            mScrap.get(type).push(cell);
        }
    }

    // Cell sizes come from the adapter, so any size a cell's layout declares is ignored.

    @Override
    protected CellParams generateDefaultLayoutParams() {
        return new CellParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new CellParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CellParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof CellParams;
    }

    /**
     * Where a child sits in the table, and the view type it was made for.
     */
    private static class CellParams extends ViewGroup.LayoutParams {
        int row;
        int column;
        int viewType;

        CellParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }
}
