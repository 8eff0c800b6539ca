/*
 * Wraps a Material text field for a patient TextValue, optionally paired with a unit label.
 * setContent fills text, hint and unit, and when the value carries a maximum it attaches a
 * validator that range-checks each edit and stores the outcome in valid. isValid reports that flag
 * and moves focus to the field when it is false. getContent returns a new TextValue holding the
 * current text.
 */
package com.philips.guardian.ui.patient;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.philips.guardian.R;
import com.philips.guardian.infoobjects.ControlValue;
import com.philips.guardian.infoobjects.TextValue;
import com.philips.guardian.ui.TextValidator;

public class PatientEditTextInput extends PatientEditField {

    private TextInputEditText textInputEditText;
    private TextInputLayout textInputLayout;
    private TextView textViewUnit;
    private Context context;
    /**
     * Starts true and stays true for fields without a range; the validator resets it on every
     * edit.
     */
    private boolean valid = true;

    /**
     * This form leaves textViewUnit null, so it suits only values whose unitLabel is null.
     */
    PatientEditTextInput(TextInputEditText textInputEditText, TextInputLayout textInputLayout, Context context) {
        this.textInputEditText = textInputEditText;
        this.textInputLayout = textInputLayout;
        this.context = context;
    }

    PatientEditTextInput(TextInputEditText textInputEditText, TextInputLayout textInputLayout, TextView textViewUnit, Context context) {
        this.textInputEditText = textInputEditText;
        this.textInputLayout = textInputLayout;
        this.textViewUnit = textViewUnit;
        this.context = context;
    }

    /**
     * Only sets the error; passing false does not remove a required message already shown.
     */
    public void setRequired(boolean isRequired) {
        if (textInputLayout != null && isRequired) {
            textInputLayout.setError(context.getResources().getString(R.string.required));
        }
    }

    private void setReadonly(boolean isReadonly) {
        if (textInputLayout != null && textInputEditText != null) {
            textInputLayout.setEnabled(!isReadonly);
            textInputEditText.setEnabled(!isReadonly);
            textInputLayout.setClickable(!isReadonly);
            textInputEditText.setClickable(!isReadonly);
            textInputEditText.setAlpha(isReadonly ? 0.5f : 1);
        }
    }

    private void setText(TextValue value, String label, String unitLabel) {
        if (textInputLayout == null || textInputEditText == null) {
            return;
        }
        // An empty value leaves whatever text is already in the field.
        if (!value.toString().equals("")) {
            textInputEditText.setText(value.toString());
        }
        textInputLayout.setHint(label);

        if (unitLabel != null) {
            textViewUnit.setText(unitLabel);
        }

        if (value.getMaxValue() != null) {
            // A missing minimum defaults to 0, and both bounds must be integer strings or parseInt
            // throws NumberFormatException. With min 30 and max 250, the values 30, 120.5 and 250
            // pass while 29.9 and 251 fail.
            int minValue = value.getMinValue() == null ? 0 : Integer.parseInt(value.getMinValue());
            int maxValue = Integer.parseInt(value.getMaxValue());

            // Each call adds one more listener alongside any added before.
            textInputEditText.addTextChangedListener(new TextValidator(textInputEditText, textInputLayout) {
                @Override
                public void validate(String text, TextInputLayout textInputLayout) {
                    // Error and flag are reset first, so a corrected or cleared value drops the
                    // old message; empty text counts as valid.
                    textInputLayout.setError(null);
                    valid = true;

                    if (text.isEmpty()) {
                        return;
                    }

                    try {
                        double textValue = Double.parseDouble(text);
                        valid = !(textValue < minValue) && !(textValue > maxValue);

                        if (!valid) {
                            textInputLayout.setError(context.getResources().getString(R.string.number_between, String.valueOf(minValue), String.valueOf(maxValue)));
                        }
                    } catch (NumberFormatException e) {
                        // Text that is not a number, such as a lone minus sign, leaves valid true
                        // and shows no error.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public String getText() {
        // Needs a non-null edit text whose Editable is non-null.
        return textInputEditText.getText().toString();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;

        if (textViewUnit != null) {
            textViewUnit.setVisibility(visibility);
        }

        if (textInputLayout != null) {
            textInputLayout.setVisibility(visibility);
        }
    }

    @Override
    public void setContent(PatientInformation patientInformation) {
        setText((TextValue) patientInformation.controlValue, patientInformation.label, patientInformation.unitLabel);
        setRequired(patientInformation.required);
        setReadonly(patientInformation.isReadonly);
    }

    @Override
    public ControlValue getContent() {
        TextValue textValue = new TextValue();
        if (textInputEditText != null) {
            textValue.setText(getText());
        }

        return textValue;
    }

    @Override
    public void clear() {
        if (textInputEditText != null) {
            textInputEditText.setText("");
        }
    }

    @Override
    public boolean isValid() {
        // Moves focus to the field as a side effect of the check; textInputEditText must be
        // non-null here.
        if (!valid) {
            textInputEditText.requestFocus();
        }

        return valid;
    }
}
