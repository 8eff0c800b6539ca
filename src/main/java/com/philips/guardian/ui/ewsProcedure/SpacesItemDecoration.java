package com.philips.guardian.ui.ewsProcedure;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the same space in pixels on every side of each item, so neighbouring items are two
 * spaces apart.
 */
class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
