package com.philips.guardian.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.inqbarna.tablefixheaders.TableFixHeaders;

/**
 * Custom ViewPager implementation. Sets offscreenpagelimit to 5
 * and disables swipe if contained view is scrolled horizontally and
 * can still scroll horizontally in desired swipe direction.
 */
public class CustomViewPager extends ViewPager{

    private static final String TAG = "CustomViewPager";

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps up to five pages on each side of the current one alive, so their views and state
        // survive swiping.
        this.setOffscreenPageLimit(5);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Check if this is the table view we want to handle.
        // If true, check if view is scrolled left or right and can still go that way.
        // If the view cannot be scrolled further, pass scrolling to parent to allow
        // intercept logic to turn to viewpager again.
        if (v instanceof TableFixHeaders) {
            TableFixHeaders tableFixHeaders = (TableFixHeaders) v;
            // Probes by really scrolling the table by -dx. A change in scroll position means the
            // table took the gesture, so the pager must not swipe. The probe scroll is kept, not
            // undone.
            int originScroll = tableFixHeaders.getActualScrollX();
            try {
                v.scrollBy(-dx, 0);
            } catch (Exception e) {
                Log.w(TAG, "Exception while canScroll - current state of view cannot handle scroll event: "+ e.getMessage());
                // Reporting true on failure keeps the pager from taking over the swipe.
                return true;
            }
            return tableFixHeaders.getActualScrollX() != originScroll;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
