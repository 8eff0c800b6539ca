package com.philips.guardian.ui.ewsProcedure;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid layout for one EWS frame. Every item covers columnSpan x rowSpan cells, taken from the span
 * lookup; items are placed in adapter order into the first free cells, row by row, from the top
 * left. The frame is built by the server for the size of the list, so the grid is fitted into the
 * list: the width is split into the columns and the height into the rows the items occupy.
 * All items of a frame are laid out at once; the grid does not scroll.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Gives the spans of the item at an adapter position.
     */
    public interface GridSpanLookup {
        SpanInfo getSpanInfo(int position);
    }

    /**
     * Number of columns and rows one item covers.
     */
    public static class SpanInfo {
        public int columnSpan;
        public int rowSpan;

        public SpanInfo(int columnSpan, int rowSpan) {
            this.columnSpan = columnSpan;
            this.rowSpan = rowSpan;
        }

        public static final SpanInfo SINGLE_CELL = new SpanInfo(1, 1);
    }

    private GridSpanLookup spanLookup;
    private int columns;

    /**
     * @param spanLookup may be null, then every item covers one cell
     * @param columns    number of columns, at least 1
     */
    public SpannedGridLayoutManager(GridSpanLookup spanLookup, int columns) {
        this.spanLookup = spanLookup;
        this.columns = Math.max(1, columns);
    }

    public void setSpanLookup(@NonNull GridSpanLookup spanLookup) {
        this.spanLookup = spanLookup;
        requestLayout();
    }

    /**
     * Changes the column count and lays the items out again.
     */
    public void setColumns(int columns) {
        this.columns = Math.max(1, columns);
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            return;
        }

        // Cells of every item as {column, row, columnSpan, rowSpan}.
        List<int[]> cells = placeItems(itemCount);
        int rows = 1;
        for (int[] cell : cells) {
            rows = Math.max(rows, cell[1] + cell[3]);
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cellWidth = (float) width / columns;
        float cellHeight = (float) height / rows;

        for (int position = 0; position < itemCount; position++) {
            int[] cell = cells.get(position);
            int left = getPaddingLeft() + Math.round(cell[0] * cellWidth);
            int right = getPaddingLeft() + Math.round((cell[0] + cell[2]) * cellWidth);
            int top = getPaddingTop() + Math.round(cell[1] * cellHeight);
            int bottom = getPaddingTop() + Math.round((cell[1] + cell[3]) * cellHeight);

            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildToCell(view, right - left, bottom - top);
            layoutDecoratedWithMargins(view, left, top, right, bottom);
        }
    }

    /**
     * Measures the child so that, together with its decoration and margins, it fills the cell.
     */
    private void measureChildToCell(View view, int width, int height) {
        Rect insets = new Rect();
        calculateItemDecorationsForChild(view, insets);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

        int childWidth = width - insets.left - insets.right - lp.leftMargin - lp.rightMargin;
        int childHeight = height - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin;
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), View.MeasureSpec.EXACTLY));
    }

    /**
     * Puts every item, in adapter order, at the first free position (row by row, left to right)
     * where all of its cells are free. Spans are clamped to 1..columns and at least 1 row, since
     * the percentage rounding can give 0.
     */
    private List<int[]> placeItems(int itemCount) {
        List<int[]> cells = new ArrayList<>(itemCount);
        List<boolean[]> occupied = new ArrayList<>();

        for (int position = 0; position < itemCount; position++) {
            SpanInfo spanInfo = spanLookup != null ? spanLookup.getSpanInfo(position) : SpanInfo.SINGLE_CELL;
            int columnSpan = Math.max(1, Math.min(columns, spanInfo.columnSpan));
            int rowSpan = Math.max(1, spanInfo.rowSpan);

            int row = 0;
            int column = 0;
            boolean found = false;
            while (!found) {
                for (column = 0; column + columnSpan <= columns; column++) {
                    if (isFree(occupied, row, column, columnSpan, rowSpan)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    row++;
                }
            }

            for (int r = row; r < row + rowSpan; r++) {
                while (occupied.size() <= r) {
                    occupied.add(new boolean[columns]);
                }
                for (int c = column; c < column + columnSpan; c++) {
                    occupied.get(r)[c] = true;
                }
            }
            cells.add(new int[]{column, row, columnSpan, rowSpan});
        }
        return cells;
    }

    private static boolean isFree(List<boolean[]> occupied, int row, int column, int columnSpan, int rowSpan) {
        for (int r = row; r < row + rowSpan && r < occupied.size(); r++) {
            for (int c = column; c < column + columnSpan; c++) {
                if (occupied.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }
}
