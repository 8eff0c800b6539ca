/*
 * A row view that inflates a two-column layout into itself and fills the left column with a label
 * followed by a colon and the right column with its value.
 */
package com.philips.guardian.ui.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.guardian.R;

public class TwoColumnTextView extends LinearLayout {
    /**
     * Leaves the row empty, because the two-column layout is not inflated.
     */
    public TwoColumnTextView(Context context) {
        super(context);
    }

    public TwoColumnTextView (Context context, String leftText, String rightText) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, this LinearLayout becomes the parent, so v is this row and the
        // lookups search its children.
        View v = layoutInflater.inflate(R.layout.textview_two_columns,this, true);

        TextView left = v.findViewById(R.id.textview_first_col);
        TextView right = v.findViewById(R.id.textview_second_col);

        // A label such as "Build" is shown as "Build:".
        left.setText(leftText +":");
        right.setText(rightText);


    }
}
