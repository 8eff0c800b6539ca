/*
 * Base TextWatcher that runs a validation check after every edit. It hands the watched view's full
 * text and the given TextInputLayout to the subclass's validate, while the other two callbacks are
 * final no-ops.
 */
package com.philips.guardian.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public abstract class TextValidator implements TextWatcher {

    private final TextView textView;
    private final TextInputLayout textInputLayout;


    public TextValidator(final TextView textView, final TextInputLayout textInputLayout) {
        this.textView = textView;
        this.textInputLayout = textInputLayout;
    }

    public abstract void validate(final String text, final TextInputLayout textInputLayout);

    //*** interface implementation
    @Override
    final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    final public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    final public void afterTextChanged(Editable s) {
        // Reads the view's text instead of the Editable, so validate always sees the whole current
        // content.
        final String text = textView.getText().toString();
        validate(text, textInputLayout );
    }
}
