package com.philips.guardian.ui.ewsProcedure;

import android.util.Pair;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

/**
 * Checks a numeric EWS input after every change and shows the result as the field's error. The
 * pattern is checked first (an empty text fails it), then the range [lower, upper]; valid input
 * clears the error.
 */
class TextValidator extends com.philips.guardian.ui.TextValidator {

    private final EditText mEditText;
    private final double mLowerBoundary;
    private final double mUpperBoundary;
    private final String mRangeError;
    private final Pair<Pattern, String> mPatternAndError;

    TextValidator(EditText editText, double lowerBoundary, double upperBoundary, String rangeError,
                  Pair<Pattern, String> patternAndError) {
        super(editText, null);
        mEditText = editText;
        mLowerBoundary = lowerBoundary;
        mUpperBoundary = upperBoundary;
        mRangeError = rangeError;
        mPatternAndError = patternAndError;
    }

    @Override
    public void validate(final String text, final TextInputLayout textInputLayout) {
        if (!mPatternAndError.first.matcher(text).matches()) {
            mEditText.setError(mPatternAndError.second);
            return;
        }

        // The pattern only lets numbers through, so parsing cannot fail here.
        double value = Double.parseDouble(text);
        if (value < mLowerBoundary || value > mUpperBoundary) {
            mEditText.setError(mRangeError);
        } else {
            mEditText.setError(null);
        }
    }
}
