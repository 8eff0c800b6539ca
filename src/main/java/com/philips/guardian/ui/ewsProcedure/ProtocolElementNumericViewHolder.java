/*
 * Binds a numeric element into a card with a label, value text and score bubble, with no click
 * handling. The constructor records the card's and the text views' starting colors. onBindView
 * uses those to restore the defaults for elements without a background color, so a recycled holder
 * does not keep an earlier element's colors. The score bubble is sized to 42dp when there is no
 * value text and to 16dp next to a value.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.helper.ColorHelper;
import com.philips.guardian.infoobjects.ProtocolElementNumeric;
import com.philips.guardian.ui.ScoreView;

/**
 * {@link RecyclerView.ViewHolder} class for Protocol Element Numeric (with score bubble).
 */
class ProtocolElementNumericViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "NumericVH";

    private final TextView mLabelView;
    private final TextView mTextView;
    private final ScoreView mScoreView;
    private final CardView mView;
    /**
     * Read once at construction, before any bind has changed the colors, so these are the layout's
     * own defaults.
     */
    private final ColorStateList mDefaultCardColor;
    private final ColorStateList mDefaultLabelColors;
    private final ColorStateList mDefaultTextColors;

    private Context mContext;

    ProtocolElementNumericViewHolder(View view, Context context) {
        super(view);
        mContext = context;
        mLabelView = (TextView) view.findViewById(R.id.pe_num_label);
        mTextView = (TextView) view.findViewById(R.id.pe_num_text);
        mScoreView = (ScoreView) view.findViewById(R.id.pe_num_score);
        mView = (CardView) view;
        mDefaultCardColor = mView.getCardBackgroundColor();
        mDefaultLabelColors = mLabelView.getTextColors();
        mDefaultTextColors = mTextView.getTextColors();
    }

    public void onBindView(ProtocolElementNumeric numeric) {
        int color = ColorHelper.getColorFromString(numeric.background);
        // A parsed color of 0 restores the default colors. Other colors are mixed with the theme
        // primary color at 0.4 before use.
        if (color != 0) {
            color = ColorHelper.mixTwoColors(color, ColorHelper.getColorPrimary(mContext), 0.4f);
            mView.setCardBackgroundColor(color);
            mLabelView.setTextColor(ColorHelper.getMatchingTextColor(color));
            mTextView.setTextColor(ColorHelper.getMatchingTextColor(color));
        } else {
            mView.setCardBackgroundColor(mDefaultCardColor);
            mLabelView.setTextColor(mDefaultLabelColors);
            mTextView.setTextColor(mDefaultTextColors);
        }
        mLabelView.setText(numeric.title);

        LinearLayout.LayoutParams scoreParams = (LinearLayout.LayoutParams) mScoreView.getLayoutParams();
        // A null or empty value hides the text and enlarges the bubble. On a display density of
        // 2.0, 42dp gives 84 px and 16dp gives 32 px. The int cast truncates any fraction.
        if (numeric.value == null || "".equals(numeric.value)) {
            mTextView.setVisibility(View.GONE);
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, mContext.getResources().getDisplayMetrics());
            scoreParams.width = scoreParams.height = pixels;
        } else {
            mTextView.setText(numeric.value);
            mTextView.setVisibility(View.VISIBLE);
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
            scoreParams.width = scoreParams.height = pixels;
        }
        // Setting the params again is what makes the new width and height take effect.
        mScoreView.setLayoutParams(scoreParams);

        int scoreColor = ColorHelper.getColorFromString(numeric.scoreColor);
        // As in the EWS holder, the bubble is hidden only when there is no score color and the
        // score is negative; a negative score with a color shows the bubble with null text.
        if (scoreColor == 0 && numeric.scoreValue < 0) {
            mScoreView.setVisibility(View.GONE);
        } else {
            mScoreView.setVisibility(View.VISIBLE);
            String score = numeric.scoreValue < 0 ? null : Short.toString(numeric.scoreValue);
            mScoreView.init(scoreColor, score);
        }
    }
}
