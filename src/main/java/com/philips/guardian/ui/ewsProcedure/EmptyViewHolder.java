/*
 * Placeholder row that wraps the given view without binding any data to it.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
