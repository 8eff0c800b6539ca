/*
 * Holds the row view for a wave element; onBindView leaves the view as inflated, so the layout
 * alone decides what is shown.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.infoobjects.ProtocolElementWave;

class ProtocolElementWaveViewHolder extends RecyclerView.ViewHolder {
    ProtocolElementWaveViewHolder(View view) {
        super(view);
    }

    public void onBindView(ProtocolElementWave wave) {

    }
}
