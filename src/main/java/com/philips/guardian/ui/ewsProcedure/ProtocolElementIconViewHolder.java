/*
 * Holds the row view for an icon element; onBindView does nothing, so the view shows only what its
 * inflated layout defines.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.infoobjects.ProtocolElementIcon;

class ProtocolElementIconViewHolder extends RecyclerView.ViewHolder {
    ProtocolElementIconViewHolder(View view) {
        super(view);
    }

    public void onBindView(ProtocolElementIcon icon) {

    }
}
