/*
 * Renders a text element as an optional title above a vertical list of generated rows, one per
 * TextElementApp. The row kind is chosen by elementType: plain text, a checkbox with a label, a
 * radio button with a label, or a label with a time button. All rows are rebuilt on each bind from
 * the element's text, color, isChecked and isModifiable fields. Color strings go through
 * Color.parseColor, which throws IllegalArgumentException for text it cannot parse. A time button
 * opens a TimePickerDialog that reports back to this holder through onTimeSet.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.infoobjects.ProtocolElementText;
import com.philips.guardian.infoobjects.TextElementApp;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * {@link RecyclerView.ViewHolder} class for Protocol Element Text (info message, Info Bubble).
 */
class ProtocolElementTextViewHolder extends RecyclerView.ViewHolder implements TimePickerDialog.OnTimeSetListener {
    private static final String TAG = "PETextViewHolder";

    private final TextView mTitleView;
    private final LinearLayout mContainer;

    private Context mContext;

    ProtocolElementTextViewHolder(View view, Context context) {
        super(view);
        mContext = context;
        mTitleView = (TextView) view.findViewById(R.id.pet_title);
        mContainer = (LinearLayout) view.findViewById(R.id.pet_container);
    }

    public void onBindView(ProtocolElementText text) {
        if (text.title != null && !text.title.isEmpty()) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(text.title);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        // Clearing first stops rows from a recycled holder's earlier bind from staying above the
        // new ones.
        mContainer.removeAllViews();
        handleTextList(text.textList, mContainer, mContext);
    }

    /**
     * Unknown entries are logged and skipped. Any other type not listed falls to default and is
     * skipped without a log.
     */
    private void handleTextList(ArrayList<TextElementApp> textList, LinearLayout container, Context context) {
        for (TextElementApp tea : textList) {
            switch (tea.elementType) {
                case String:
                    addStringElement(container, tea, context);
                    break;
                case Checkbox:
                    addCheckboxElement(container, tea, context);
                    break;
                case RadioOption:
                    addRadioElement(container, tea, context);
                    break;
                case NamedTime:
                    addTimeElement(container, tea, context);
                    break;
                case Unknown:
                    Log.w(TAG, "unhandled element: " + tea.elementType);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plain text row spanning the full width. Color is applied only when a color string is
     * present.
     */
    private void addStringElement(LinearLayout container, TextElementApp tea, Context context) {
        TextView textElement = new TextView(context);
        textElement.setText(tea.text);
        if (tea.color != null) {
            textElement.setTextColor(Color.parseColor(tea.color));
        }
        textElement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(textElement);
    }

    private void addCheckboxElement(LinearLayout container, final TextElementApp tea, Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Horizontal orientation places the checkbox beside its text.
        line.setOrientation(LinearLayout.HORIZONTAL);

        CheckBox checkBox = new CheckBox(context);
        // The box can be changed only when the entry is modifiable; its starting state comes from
        // isChecked.
        checkBox.setEnabled(tea.isModifiable);
        checkBox.setChecked(tea.isChecked);
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        line.addView(checkBox);

        TextView checkBoxElement = new TextView(context);
        checkBoxElement.setText(tea.text);
        if (tea.color != null) {
            checkBoxElement.setTextColor(Color.parseColor(tea.color));
        }
        // Width 0 with weight 1 lets the label take all width left after the checkbox.
        checkBoxElement.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        line.addView(checkBoxElement);

        container.addView(line);
    }

    /**
     * Each radio button sits in its own LinearLayout rather than a RadioGroup, so checking one
     * does not uncheck the others.
     */
    private void addRadioElement(LinearLayout container, final TextElementApp tea, Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        line.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton checkBox = new RadioButton(context);
        checkBox.setEnabled(tea.isModifiable);
        checkBox.setChecked(tea.isChecked);
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        line.addView(checkBox);

        TextView radioElement = new TextView(context);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spannable buttonText = new SpannableString(tea.text);
        if (tea.color != null) {
            // The color is applied as a span over the whole text, from 0 to its length.
            buttonText.setSpan(new ForegroundColorSpan(Color.parseColor(tea.color)), 0, tea.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(buttonText);
        radioElement.setText(builder);
        radioElement.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        line.addView(radioElement);

        container.addView(line);
    }

    private void addTimeElement(LinearLayout container, TextElementApp tea, Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        line.setOrientation(LinearLayout.HORIZONTAL);

        TextView timeElement = new TextView(context);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spannable buttonText = new SpannableString(tea.text);
        if (tea.color != null) {
            buttonText.setSpan(new ForegroundColorSpan(Color.parseColor(tea.color)), 0, tea.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(buttonText);
        timeElement.setText(builder);
        timeElement.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        line.addView(timeElement);

        // One dialog is created per time row. It starts at 0:00 and uses the system 24-hour
        // setting, with this holder as its time listener.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(context, this, 0, 0, DateFormat.is24HourFormat(context));

        Button time = new Button(context);
        time.setText(tea.text);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap resets the picker to the current hour and minute before showing it, so
                // the preset 0:00 is never what the user sees.
                timePickerDialog.updateTime(DateTime.now().getHourOfDay(), DateTime.now().getMinuteOfHour());
                timePickerDialog.show();
            }
        });
        time.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        line.addView(time);

        container.addView(line);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
    }
}
