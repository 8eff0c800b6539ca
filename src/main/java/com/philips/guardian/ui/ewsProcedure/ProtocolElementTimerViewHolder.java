/*
 * Binds a timer element. The title and time text are each shown only when non-null and non-empty;
 * otherwise they are GONE and take no space. A progress bar is shown when isProgressShown is set
 * and hidden otherwise. The bar is made indeterminate, so it signals activity without showing
 * elapsed time or a fraction.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.infoobjects.ProtocolElementTimer;

/**
 * {@link RecyclerView.ViewHolder} class for Protocol Element Timer.
 */
class ProtocolElementTimerViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTitleView;
    private final TextView mTextView;
    private final ProgressBar mProgress;

    ProtocolElementTimerViewHolder(View view) {
        super(view);
        mTitleView = (TextView) view.findViewById(R.id.pe_time_title);
        mTextView = (TextView) view.findViewById(R.id.pe_time_text);
        mProgress = (ProgressBar) view.findViewById(R.id.pe_time_pb);
    }

    public void onBindView(ProtocolElementTimer timer) {
        if (timer.title != null && !timer.title.isEmpty()) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(timer.title);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        // timeAsString is displayed as given; this holder does no time formatting or counting.
        if (timer.timeAsString != null && !timer.timeAsString.isEmpty()) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(timer.timeAsString);
        } else {
            mTextView.setVisibility(View.GONE);
        }

        if (timer.isProgressShown) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setIndeterminate(true);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }
}
