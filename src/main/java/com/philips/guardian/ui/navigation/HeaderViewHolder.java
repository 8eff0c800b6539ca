package com.philips.guardian.ui.navigation;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;

/**
 * View holder for the header view with name, hospital, unit
 * and the demo indicator.
 */
class HeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Name shown in the header
     */
    public TextView name;

    /**
     * Hospital
     */
    public TextView hospital;

    /**
     * Unit
     */
    public TextView unit;

    /**
     * Demo indicator view
     */
    public View demoIndicator;

    /**
     * Constructor
     *
     * @param view View of the ViewHolder
     */
    public HeaderViewHolder(View view) {
        super(view);

        // Looked up once per holder, so binding needn't repeat findViewById. hospital comes from
        // header_line1, unit from header_line2.
        name = (TextView) view.findViewById(R.id.header_name);
        hospital = (TextView) view.findViewById(R.id.header_line1);
        unit = (TextView) view.findViewById(R.id.header_line2);
        demoIndicator = view.findViewById(R.id.header_demo_indicator);
    }
}
