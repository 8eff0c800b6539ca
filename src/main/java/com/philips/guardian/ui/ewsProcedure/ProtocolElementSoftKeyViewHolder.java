/*
 * Renders a soft-key element as an optional title above one row of equally weighted buttons, one
 * button per SoftKeyApp. Disabled keys produce disabled buttons. A tap builds a new
 * ProtocolUiAreaApp with the same ids and element type, whose data holds only the tapped key, and
 * passes it to the listener. The bound pui is left unchanged.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.infoobjects.ProtocolElementSoftKeys;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;
import com.philips.guardian.infoobjects.SoftKeyApp;

import java.util.ArrayList;

/**
 * {@link RecyclerView.ViewHolder} class for Protocol Element SoftKeys (Button Bar).
 */
class ProtocolElementSoftKeyViewHolder extends RecyclerView.ViewHolder {

    private final Context mContext;
    private final TextView mTitleView;
    private final LinearLayout mContainer;
    private ProtocolElementListener mListener;

    ProtocolElementSoftKeyViewHolder(View view, Context context, ProtocolElementListener listener) {
        super(view);
        mContext = context;
        mListener = listener;
        mTitleView = (TextView) view.findViewById(R.id.pes_title);
        mContainer = (LinearLayout) view.findViewById(R.id.pes_container);
    }

    public void onBindView(final ProtocolUiAreaApp pui) {
        ProtocolElementSoftKeys softKeyList = (ProtocolElementSoftKeys) pui.data;
        if (softKeyList.title != null && !softKeyList.title.isEmpty()) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(softKeyList.title);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        // Holders are recycled, so the old buttons must be cleared first; otherwise buttons from
        // earlier binds would pile up in the row.
        mContainer.removeAllViews();
        for (final SoftKeyApp sk : softKeyList.softKeys) {
            Button button = new Button(mContext);
            button.setEnabled(sk.enabled);
            // Disabled buttons get the primary text color set explicitly instead of the button's
            // default disabled color.
            if (!sk.enabled) {
                button.setTextColor(mContext.getResources().getColor(R.color.TextColorPrimary));

            }
            button.setText(sk.label);
            // A width of 0 with weight 1 splits the row evenly; three keys each get one third.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh element and wrapper are built so the listener receives only the
                    // tapped key, while the bound element keeps its full key list.
                    ProtocolElementSoftKeys newPesk = new ProtocolElementSoftKeys();
                    ArrayList<SoftKeyApp> skaList = new ArrayList<>();
                    skaList.add(sk);
                    newPesk.softKeys = skaList;
                    newPesk.id = pui.data.id;
                    ProtocolUiAreaApp newPui = new ProtocolUiAreaApp();
                    newPui.id = pui.id;
                    newPui.elementType = pui.elementType;
                    newPui.data = newPesk;

                    mListener.onItemSelected(newPui);
                }
            });
            mContainer.addView(button);
        }
    }
}
