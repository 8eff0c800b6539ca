// A small stand-in written for this project, standing in for the CarouselLayoutManager library's
// CarouselZoomPostLayoutListener (com.azoft.carousellayoutmanager), with only the members the app
// calls.
package com.azoft.carousellayoutmanager;

import android.view.View;

/**
 * Shows the centred item at full size and shrinks the others with their distance from the centre:
 * to 2/3 one item away, to 1/2 two items away.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff) {
        float scale = 1f / (1f + 0.5f * Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
