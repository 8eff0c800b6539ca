// A small stand-in written for this project, standing in for the CarouselLayoutManager library's
// CenterScrollListener (com.azoft.carousellayoutmanager), with only the members the app calls.
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Once a carousel stops scrolling, smoothly scrolls the item nearest the centre to the centre.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(layoutManager instanceof CarouselLayoutManager)) {
            return;
        }
        int dx = ((CarouselLayoutManager) layoutManager).getOffsetToCenterItem();
        if (dx != 0) {
            recyclerView.smoothScrollBy(dx, 0);
        }
    }
}
