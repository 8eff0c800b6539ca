// A small stand-in written for this project, standing in for the CarouselLayoutManager library's
// CarouselLayoutManager (com.azoft.carousellayoutmanager), with only the members the app calls.
package com.azoft.carousellayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lays out a RecyclerView's items in one horizontal row with the item at the scroll position in
 * the centre, so the first and the last item can both be centred. All items are given the size
 * of the first one. The scroll position is kept in px: item i is centred when it is i item widths.
 * <p>
 * Only HORIZONTAL is supported. The circleLayout flag is accepted but not acted on: the row ends
 * at the first and the last item instead of wrapping round.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;

    private PostLayoutListener mPostLayoutListener;
    private int mItemWidth = 1;
    private int mItemHeight;
    private int mScrollOffset;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        if (orientation != HORIZONTAL) {
            throw new IllegalArgumentException("only HORIZONTAL is supported");
        }
    }

    /**
     * The listener is called for every child after each layout and scroll, e.g. to scale it.
     */
    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        mPostLayoutListener = postLayoutListener;
        requestLayout();
    }

    /**
     * The adapter position of the item nearest the centre, or RecyclerView.NO_POSITION when there
     * are no items.
     */
    public int getCenterItemPosition() {
        if (getItemCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return Math.min(Math.round(mScrollOffset / (float) mItemWidth), getItemCount() - 1);
    }

    /**
     * The scroll in px that brings the item nearest the centre exactly to the centre.
     */
    int getOffsetToCenterItem() {
        int position = getCenterItemPosition();
        return position == RecyclerView.NO_POSITION ? 0 : position * mItemWidth - mScrollOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mScrollOffset = 0;
            return;
        }
        detachAndScrapAttachedViews(recycler);

        // The first item gives the size of all of them.
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChild(first, 0, 0);
        mItemWidth = Math.max(1, getDecoratedMeasuredWidth(first));
        mItemHeight = getDecoratedMeasuredHeight(first);
        detachAndScrapView(first, recycler);

        mScrollOffset = Math.max(0, Math.min(mScrollOffset, getMaxScrollOffset(state)));
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int offset = Math.max(0, Math.min(mScrollOffset + dx, getMaxScrollOffset(state)));
        int consumed = offset - mScrollOffset;
        mScrollOffset = offset;
        fill(recycler, state);
        return consumed;
    }

    private int getMaxScrollOffset(RecyclerView.State state) {
        return (state.getItemCount() - 1) * mItemWidth;
    }

    /**
     * Lays out the items in view around the centre and recycles the ones that scrolled out.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        int width = getWidth();
        int centerX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mItemHeight) / 2;
        int position = Math.max(0, Math.floorDiv(mScrollOffset - centerX, mItemWidth));
        for (; position < state.getItemCount(); position++) {
            int offsetFromCenter = position * mItemWidth - mScrollOffset;
            int left = centerX + offsetFromCenter - mItemWidth / 2;
            if (left >= width) {
                break;
            }
            if (left + mItemWidth <= 0) {
                continue;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChild(child, 0, 0);
            layoutDecorated(child, left, top, left + mItemWidth, top + mItemHeight);
            if (mPostLayoutListener != null) {
                mPostLayoutListener.transformChild(child, offsetFromCenter / (float) mItemWidth);
            }
        }

        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    /**
     * Adjusts a child after it has been laid out.
     */
    public interface PostLayoutListener {
        /**
         * @param child The laid out child.
         * @param itemPositionToCenterDiff The child's distance from the centre in item widths: 0
         *                                 when centred, negative to the left, positive to the right.
         */
        void transformChild(View child, float itemPositionToCenterDiff);
    }
}
