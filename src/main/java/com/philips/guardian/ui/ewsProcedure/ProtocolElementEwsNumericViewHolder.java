/*
 * Binds one numeric score element from a ProtocolUiAreaApp into a card with a label, a value,
 * secondary text, a unit and a score bubble, and handles taps on that card. onBindView stores the
 * pui, and onClick later reads it back. A tap takes one of three paths. If isAdt is set, it shows
 * a snackbar and opens the patient information tab. If isCheckMark is set, it toggles between the
 * first two enum entries. Otherwise it opens EwsNumericInputDialog with this holder as its
 * listener. The toggle path and the dialog's OK both end in onOk, which forwards the pui to the
 * ProtocolElementListener and hides the score bubble when the value changed.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.app.FragmentManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.helper.ColorHelper;
import com.philips.guardian.infoobjects.EnumItem;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;
import com.philips.guardian.ui.ScoreView;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.ArrayList;

class ProtocolElementEwsNumericViewHolder extends RecyclerView.ViewHolder implements EwsNumericInputDialog.OnClickListener, View.OnClickListener {
    private static final String TAG = "EwsNumericVH";

    private final TextView mLabelView;
    private final TextView mTextView;
    private final TextView mSecondaryTextView;
    private final TextView mUnitView;
    private final ScoreView mScoreView;
    private final CardView mView;

    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * Set by onBindView; onClick and the check-mark toggle dereference it, so a click must come
     * after a bind.
     */
    private ProtocolUiAreaApp mPui;
    private ProtocolElementListener mListener;

    ProtocolElementEwsNumericViewHolder(View view, ProtocolElementListener listener, Context context, FragmentManager fragmentManager) {
        super(view);
        mListener = listener;
        mContext = context;
        mFragmentManager = fragmentManager;
        mLabelView = (TextView) view.findViewById(R.id.pe_ews_label);
        mTextView = (TextView) view.findViewById(R.id.pe_ews_text);
        mSecondaryTextView = (TextView) view.findViewById(R.id.pe_ews_secondary_text);
        mUnitView = (TextView) view.findViewById(R.id.pe_ews_unit);
        mScoreView = (ScoreView) view.findViewById(R.id.pe_ews_score);
        mView = (CardView) view;
    }

    void onBindView(ProtocolUiAreaApp pui) {
        mPui = pui;
        ProtocolElementEwsNumeric ewsNumeric = (ProtocolElementEwsNumeric) pui.data;
        int color = ColorHelper.getColorFromString(ewsNumeric.background);
        // A non-zero background is mixed with the theme primary color at 0.4, and each of the four
        // text views then gets a text color matched to that mix.
        if (color != 0) {
            color = ColorHelper.mixTwoColors(color, ColorHelper.getColorPrimary(mContext), 0.4f);
            mView.setCardBackgroundColor(color);
            mLabelView.setTextColor(ColorHelper.getMatchingTextColor(color));
            mTextView.setTextColor(ColorHelper.getMatchingTextColor(color));
            mSecondaryTextView.setTextColor(ColorHelper.getMatchingTextColor(color));
            mUnitView.setTextColor(ColorHelper.getMatchingTextColor(color));
        }

        mLabelView.setText(ewsNumeric.title);

        // With an annotation, the annotation is put in front of the value and drawn at half size,
        // and dependencyValue fills the secondary line. For example, annotation "~" and value "12"
        // give "~12", with the half-size span covering index 0 to 1.
        if (ewsNumeric.valueAnnotation != null) {
            mSecondaryTextView.setText(ewsNumeric.dependencyValue);
            SpannableString spannableString = new SpannableString(ewsNumeric.valueAnnotation.concat(ewsNumeric.value));
            spannableString.setSpan(new RelativeSizeSpan(0.5f), 0, ewsNumeric.valueAnnotation.length(),0);
            mTextView.setText(spannableString);
        } else {
            mTextView.setText(ewsNumeric.value);
            mSecondaryTextView.setText("");
        }

        int scoreColor = ColorHelper.getColorFromString(ewsNumeric.scoreColor);
        // The score bubble and unit are hidden only when there is neither a color (parsed as 0)
        // nor a score (negative). A negative score with a color still shows the bubble, but with
        // null text.
        if (scoreColor == 0 && ewsNumeric.scoreValue < 0) {
            mScoreView.setVisibility(View.GONE);
            mUnitView.setVisibility(View.GONE);

        } else {
            mScoreView.setVisibility(View.VISIBLE);
            mUnitView.setVisibility(View.VISIBLE);
            String score = ewsNumeric.scoreValue < 0 ? null : Short.toString(ewsNumeric.scoreValue);
            mScoreView.init(scoreColor, score);

            // The unit text is blanked when it is null, equals "0", or the element is a GCS value.
            if (ewsNumeric.unit != null && !ewsNumeric.unit.equals("0") && !ewsNumeric.isGcs) {
                mUnitView.setText(ewsNumeric.unit);
            } else {
                mUnitView.setText("");
            }
        }

        if (!ewsNumeric.isClickable) {
            mView.setClickable(false);
        } else {
            mView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        final ProtocolElementEwsNumeric ewsNumeric = (ProtocolElementEwsNumeric) mPui.data;
        if (ewsNumeric.isAdt) {
            Snackbar snackbar = Snackbar.make(mView, R.string.ews_adt_error, Snackbar.LENGTH_LONG);
            Snackbar.Callback callback = new Snackbar.Callback() {};
            snackbar.setCallback(callback);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setMaxLines(2);
            snackbar.show();

            ((NavigationDrawerActivity)mContext).openPatientInformationTab();

        } else if (ewsNumeric.isCheckMark) {
            // Toggle: if the current value differs from the first entry's label, the first entry
            // is chosen; otherwise the second is. With labels A and B, a value of B picks A and a
            // value of A picks B, so at least two entries are needed when the value equals A.
            final EnumItem ewsSelected;
            if (!ewsNumeric.value.contentEquals(ewsNumeric.enumList.get(0).label.toString())) {
                ewsSelected = ewsNumeric.enumList.get(0);
            } else {
                ewsSelected = ewsNumeric.enumList.get(1);
            }

            // oldValue is captured before onOk so the change can be detected. enumList is then
            // replaced by a one-item list, so the element carries only the chosen entry to the
            // listener.
            String oldValue = ((ProtocolElementEwsNumeric) mPui.data).value;
            ArrayList<EnumItem> ewsEnumList = new ArrayList<>();
            ewsEnumList.add(ewsSelected);
            ewsNumeric.enumList = ewsEnumList;
            onOk(mPui, ewsSelected.label.toString(), oldValue);
        } else {
            // This holder is passed as the dialog's listener, so the dialog's OK and dismiss come
            // back to onOk and onDismiss.
            EwsNumericInputDialog.newInstance(mPui, this).show(mFragmentManager, "EwsNumericInputDialog");
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onOk(ProtocolUiAreaApp pui, String value, String oldValue) {
        // The listener is told first. The score is then set to INVISIBLE rather than GONE, which
        // keeps its space in the card, when there was no old value or it differs from the new one.
        mListener.onItemSelected(pui);
        if (pui.data instanceof ProtocolElementEwsNumeric) {
            if (oldValue == null || !oldValue.contentEquals(value)) {
                mScoreView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
