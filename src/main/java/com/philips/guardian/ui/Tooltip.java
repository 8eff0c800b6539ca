/*
 * Attaches click or long-click listeners that show text in a custom-layout Toast positioned next
 * to the tapped view. The Toast goes above the view unless the view sits too close to the top of
 * the screen. The resource-id overloads resolve the string only when the listener fires, using the
 * view's context. remove clears both listeners, including ones set by other code.
 */
package com.philips.guardian.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.philips.guardian.R;

public class Tooltip {
    /**
     * Estimated tooltip height in dp, scaled by display density; it decides above or below
     * placement and is the upward offset when shown above.
     */
    private static final int ESTIMATED_TOOLTIP_HEIGHT_DIPS = 32;

    public static void showOnLongClick(View view, CharSequence text) {
        view.setOnLongClickListener(tooltipView -> showTooltip(tooltipView, text));
    }

    public static void showOnLongClick(View view, @StringRes int resourceId)     {
        view.setOnLongClickListener(tooltipView -> showTooltip(tooltipView, tooltipView.getContext().getString(resourceId)));
    }
    public static void showOnClick(View view, CharSequence text) {
        view.setOnClickListener(tooltipView -> showTooltip(tooltipView, text));
    }

    public static void showOnClick(View view, @StringRes int resourceId)     {
        view.setOnClickListener(tooltipView -> showTooltip(tooltipView, tooltipView.getContext().getString(resourceId)));
    }

    public static void remove(View view) {
        view.setOnLongClickListener(null);
        view.setOnClickListener(null);
    }

    /**
     * Returns true when shown, which consumes a long click; empty text or a missing inflater
     * return false.
     */
    private static boolean showTooltip(View tooltipView, CharSequence tooltipText) {
        if (TextUtils.isEmpty(tooltipText)) {
            return false;
        }
        int[] screenPos = new int[2]; // origin is device display
        Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
        tooltipView.getLocationOnScreen(screenPos);
        tooltipView.getWindowVisibleDisplayFrame(displayFrame);
        final Context context = tooltipView.getContext();
        final int width = tooltipView.getWidth();
        final int height = tooltipView.getHeight();
        // Screen x of the view's centre; minus half the screen width it becomes the offset from
        // the centred gravity, e.g. x 100, width 200, screen 1080 gives 200 - 540 = -340.
        final int midx = screenPos[0] + width / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedTooltipHeight = (int) (ESTIMATED_TOOLTIP_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater  == null) {
            return false;
        }
        View tooltipContentView = inflater.inflate(R.layout.tooltip,  (ViewGroup) tooltipView.findViewById(R.id.tooltip_container));

        final TextView tv = (TextView) tooltipContentView.findViewById(R.id.tooltip_text);
        tv.setText(tooltipText);

        final Toast tooltip = new Toast(context);
        tooltip.setView(tooltipContentView);
        tooltip.setDuration(Toast.LENGTH_LONG);
        // At density 2 the threshold is 64 px, so a view whose top is less than 64 px from the
        // screen top gets the tooltip below.
        boolean showBelow = screenPos[1] < estimatedTooltipHeight;

        // Subtracting displayFrame.top measures y from the visible frame; below starts at the
        // view's bottom edge, above ends at its top edge.
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Show above
            tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedTooltipHeight);
        }
        tooltip.show();
        return true;
    }
}
