/*
 * Shows a modal editor for one early-warning-score numeric protocol element and delivers the
 * entered or chosen value. newInstance writes the ProtocolUiAreaApp as XML into the fragment
 * arguments and stores the listener. onCreate parses it back and remembers the old value.
 * onCreateDialog then builds either a pick list for enumerated elements or one or two validated
 * number fields, two for blood pressure. A list click or onOkWithText copies the element's
 * metadata with prepareForTransfer, wraps it with getHandoverData, and then either calls the
 * listener's onOk or, with no listener, passes a serialized Intent to the target fragment's
 * onActivityResult.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.guardian.R;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.EnumItem;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class EwsNumericInputDialog extends DialogFragment
{
    private static final String TAG = "EwsNumericInputDialog";

    /**
     * Key under which newInstance stores the serialized element and onCreate reads it back.
     */
    private static String bundleKey = "pew";
    /**
     * Static, so each newInstance call sets the listener seen by every instance of this dialog;
     * when it is null, results go to the target fragment instead.
     */
    private static OnClickListener mListener;
    private EditText mInput;
    /**
     * Stays null unless the element is blood pressure; onOkWithText uses that to choose between
     * single-value and two-value submission.
     */
    private EditText mDiastolicInput = null;
    /**
     * Value before editing, captured in onCreate and passed as oldValue to onOk alongside the new
     * display text.
     */
    private String mOldValue;
    private ProtocolElementEwsNumeric mPew;
    private ProtocolUiAreaApp mData;

    public interface OnClickListener {
        void onOk(ProtocolUiAreaApp pua, String newValue, String oldValue);

        void onDismiss();
    }

    /**
     * Create dialog associated with a [Procedure / Patient] protocol app
     * ewsNumeric object
     *
     * @param pua      {@link ProtocolUiAreaApp} of type ewsNumeric
     * @return Returns new instance of this dialog
     */
    public static EwsNumericInputDialog newInstance(ProtocolUiAreaApp pua,
            OnClickListener listener) {
        EwsNumericInputDialog dialog = new EwsNumericInputDialog();
        Bundle args = new Bundle();

        // The Simple XML Persister writes the container into a string; on failure the error is
        // logged and whatever text the writer holds is still put into the arguments.
        StringWriter stringWriter = new StringWriter();
        try {
            Serializer serializer = new Persister();
            serializer.write(pua, stringWriter);
        }
        catch (Exception e) {
            Log.e(TAG, "error during serialization", e);
        }

        args.putString(bundleKey, stringWriter.toString());
        dialog.setArguments(args);
        mListener = listener;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        String container = bundle.getString(bundleKey);
        try {
            Serializer serializer = new Persister();
            // Parses a new ProtocolUiAreaApp from the argument XML; its data is cast to
            // ProtocolElementEwsNumeric, and mData, mPew and mOldValue are only set when parsing
            // and the cast both succeed.
            mData = serializer.read(ProtocolUiAreaApp.class, container);
            mPew = (ProtocolElementEwsNumeric) mData.data;
            mOldValue = mPew.value;
        } catch (Exception e) {
            Log.e(TAG, "error during deserialization", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog;

        // Enumerated elements become a tappable list; GCS is excluded here, so a GCS element
        // always gets the numeric field even when it has an enum list.
        if(mPew.enumList != null &&
           mPew.enumList.size() > 0 &&
           !mPew.isGcs) {
            //enumeration
            builder.setTitle(mPew.title);
            int enumItems = mPew.enumList.size();
            String[] enumStrings = new String[enumItems];
            // Labels are kept in list order, so the clicked index maps straight back into
            // mPew.enumList.
            for (int i = 0; i < mPew.enumList.size(); i++) {
                enumStrings[i] = mPew.enumList.get(i).label;
            }
            builder.setItems(enumStrings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The answer carries only the chosen item in enumList; the listener receives
                    // that item's label as the display text, and AlertDialog closes itself after a
                    // list click.
                    ProtocolElementEwsNumeric response = new ProtocolElementEwsNumeric();
                    ArrayList<EnumItem> list = new ArrayList<>();
                    list.add(mPew.enumList.get(which));
                    response.enumList = list;
                    response = prepareForTransfer(response,
                                                  mPew);
                    ProtocolUiAreaApp handover = getHandoverData(mData,
                                                                  response);

                    if(mListener != null) {
                        mListener.onOk(handover,
                                       mPew.enumList.get(which).label,
                                       mOldValue);
                    }
                    else {
                        // With no listener, the result goes to the target fragment under its
                        // request code; if serialization fails the dialog just closes and nothing
                        // is reported.
                        Intent intent = createIntent(handover);

                        if (intent == null) {
                            dismiss();
                            return;
                        }

                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_OK,
                                intent);
                    }
                }
            });
            // Dismissing only notifies a listener; on the target-fragment path nothing is sent
            // back.
            builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(mListener != null) {
                        mListener.onDismiss();
                    }
                }
            });
            dialog = builder.create();
        } else {
            // A unit is appended in brackets, e.g. title "T" with unit "U" gives "T [U]"; GCS
            // titles never show a unit.
            if(!mPew.isGcs &&
               mPew.unit != null &&
               !mPew.unit.isEmpty())
                builder.setTitle(mPew.title + " [" + mPew.unit + "]");
            else
                builder.setTitle(mPew.title);

            final LinearLayout container = new LinearLayout(getActivity());
            container.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Ten dp of padding on each side, converted to pixels for the current screen density.
            container.setPadding(getPxForDp(10),
                                 getPxForDp(10),
                                 getPxForDp(10),
                                 getPxForDp(10));
            container.setOrientation(LinearLayout.HORIZONTAL);
            // Width 0 with weight 1 makes a field fill the row's free width; when the diastolic
            // field uses the same params, the two fields split the row equally.
            LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            inputLayoutParams.weight = 1;
            mInput = new EditText(getActivity());

            InputFilter[] input = new InputFilter[1];
            // Caps the typed length at six characters for every field that uses this filter array.
            input[0] = new InputFilter.LengthFilter(6);

            mInput.setFilters(input);
            mInput.setLayoutParams(inputLayoutParams);

            if(mPew.isBp) {
                mInput.setHint(R.string.ews_bp_sys);
            }

            // GCS accepts plain unsigned integers; all other elements also allow a minus sign and
            // a decimal point.
            if (mPew.isGcs)
                mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            else
                mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            mInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // By default the element's own boundaries are used; they feed both the validator and
            // the range message shown on error.
            double userLowerBoundary = mPew.lowerBoundary;
            double userUpperBoundary = mPew.upperBoundary;
            // GCS scores range from 3 to 15
            if (mPew.isGcs) {
                userLowerBoundary = 3;
                userUpperBoundary = 15;
            }

            // a text validator will be attached to every lower and upper text field
            // that will evaluate if the final input is in the input range for that field
            mInput.addTextChangedListener(new TextValidator(mInput,
                                                            userLowerBoundary,
                                                            userUpperBoundary,
                                                            getActivity().getString(
                                                                    R.string.invalid_range,
                                                                    userLowerBoundary,
                                                                    userUpperBoundary),
                                                            new Pair<>(
                                                                    Pattern.compile("(^-?\\d{1,6}$|(^(?=.{3,7}$)^-?\\d+\\.\\d+$))"),
                                                                    getActivity().getString(
                                                                            R.string.invalid_input))));
            // The keyboard's Done action submits the same way as the OK button; other actions
            // return false so the system handles them.
            mInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v,
                                              int actionId,
                                              KeyEvent event)
                {
                    if (actionId != EditorInfo.IME_ACTION_DONE)
                    {
                        return false;
                    } else
                    {
                        onOkWithText();
                    }
                    return true;
                }
            });

            container.addView(mInput);

            // Blood pressure adds a diastolic field beside the systolic one.
            if(mPew.isBp) {
                mDiastolicInput = new EditText(getActivity());
                // Reuses the same filter array and layout params, so both fields get the
                // six-character cap and equal widths.
                mDiastolicInput.setFilters(input);
                mDiastolicInput.setLayoutParams(inputLayoutParams);
                mDiastolicInput.setHint(R.string.ews_bp_dia);

                mDiastolicInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // Same pattern as the systolic field: it accepts an optional minus and one to six
                // digits, such as -123, or a decimal with digits on both sides of the point and
                // three to seven characters in total, such as 37.5, while "5." and ".5" fail; the
                // range check uses the element's boundaries, never the GCS ones.
                mDiastolicInput.addTextChangedListener(new TextValidator(mDiastolicInput,
                                                                 mPew.lowerBoundary,
                                                                 mPew.upperBoundary,
                                                                 getActivity().getString(
                                                                         R.string.invalid_range,
                                                                         mPew.lowerBoundary,
                                                                         mPew.upperBoundary),
                                                                 new Pair<>(
                                                                         Pattern.compile("(^-?\\d{1,6}$|(^(?=.{3,7}$)^-?\\d+\\.\\d+$))"),
                                                                         getActivity().getString(
                                                                                 R.string.invalid_input))));
                mDiastolicInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,
                                                  int actionId,
                                                  KeyEvent event) {
                        if (actionId != EditorInfo.IME_ACTION_DONE) {
                            return false;
                        } else {
                            onOkWithText();
                        }
                        return true;
                    }
                });
                // Overrides the Done action set earlier, so the keyboard moves from the systolic
                // to the diastolic field; then only the diastolic field's Done submits.
                mInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                container.addView(mDiastolicInput);
            }

            builder.setView(container);
            // Left empty on purpose; onStart installs the real click handler on this button.
            builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Hides the soft keyboard, which was forced visible when the dialog opened,
                    // before the dialog closes.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if(mListener != null) {
                        mListener.onDismiss();
                    }
                }
            });
            dialog = builder.create();

            // Opens the soft keyboard as soon as the dialog is shown.
            if(dialog.getWindow() != null)
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Replacing the button's View listener after the dialog exists bypasses AlertDialog's
        // automatic dismiss, so onOkWithText alone decides whether the dialog closes.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
        {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onOkWithText();
                }
            });
        }
    }

    /**
     * Converts dp to pixel based upon the current resource metrics.
     * @param dp to be converted to px
     * @return px
     */
    private int getPxForDp(int dp){
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Empty or invalid input (a field that shows its validator's error) leaves the dialog open.
     * Setting the same text again fires the attached TextWatcher, so the validator re-evaluates the
     * field.
     */
    private void onOkWithText() {

        // In the enumeration branch mInput is never created, so there is nothing to submit.
        if(mInput == null)
            return;

        String response = mInput.getText().toString();
        if(response.isEmpty() || mInput.getError() != null) {
            mInput.setText(response);

            // When only the systolic value is rejected, an empty diastolic field that shows no
            // error is also re-set, so its validator flags it in the same pass.
            if(mDiastolicInput != null &&
               mDiastolicInput.getError() == null &&
               mDiastolicInput.getText().toString().isEmpty())
                mDiastolicInput.setText("");
        }
        else {
            ProtocolElementEwsNumeric answer = new ProtocolElementEwsNumeric();
            String answerText = response;
            // Blood pressure sends both parts in valueSys and valueDia and shows them as, for
            // example, "120 / 80"; a single field goes into value.
            if(mDiastolicInput != null) {
                String diastolicText = mDiastolicInput.getText().toString();
                // An empty or invalid diastolic value stops submission after re-validating that
                // field, so the dialog stays open.
                if (diastolicText.isEmpty() || mDiastolicInput.getError() != null) {
                    mDiastolicInput.setText(diastolicText);
                    return;
                }
                else {
                    answer.valueSys = response;
                    answer.valueDia = diastolicText;

                    answerText += " / " + diastolicText;
                }
            }
            else
                answer.value = response;

            // Adds the element's identity and type fields plus a timestamp before handing the
            // answer over.
            answer = prepareForTransfer(answer, mPew);
            ProtocolUiAreaApp handover = getHandoverData(mData, answer);

            if(mListener != null) {
                mListener.onOk(handover, answerText, mOldValue);
            }
            else {
                // Same fallback as the list click: a null intent closes the dialog without
                // reporting.
                Intent intent = createIntent(handover);
                if (intent == null) {
                    dismiss();
                    return;
                }

                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        Activity.RESULT_OK,
                        intent);
            }

            // Reached only after a successful hand-off on either the listener path or the
            // target-fragment path.
            Dialog dialog = getDialog();
            if(dialog != null)
            dialog.dismiss();
        }
    }

    /**
     * Packs the serialized answer into an Intent extra under a fixed action; returns null when
     * serialization fails, so callers close the dialog without reporting.
     */
    private Intent createIntent(ProtocolUiAreaApp answer)
    {
        Intent intent = new Intent();
        intent.setAction("com.philips.guardian.action.DATA_INPUT");

        StringWriter stringWriter = new StringWriter();
        try
        {
            Serializer serializer = new Persister();
            serializer.write(answer, stringWriter);
        } catch (Exception e)
        {
            Log.e(TAG, "error during serialization", e);
            return null;
        }

        intent.putExtra("com.philips.guardian.extra.DATA_INPUT_DATA", stringWriter.toString());
        return intent;
    }

    /**
     * Copies the identity, type flags, unit and boundaries from the source element onto answer,
     * leaves the value fields the caller set, and stamps measurementTime from DateTimeHelper;
     * answer is modified in place and then returned.
     */
    public static ProtocolElementEwsNumeric prepareForTransfer(ProtocolElementEwsNumeric answer,
            ProtocolElementEwsNumeric originalData) {
        answer.id = originalData.id;
        answer.title = originalData.title;
        answer.isCheckMark = originalData.isCheckMark;
        answer.isClickable = originalData.isClickable;
        answer.isEnumeration = originalData.isEnumeration;
        answer.isConcern = originalData.isConcern;
        answer.isGcs = originalData.isGcs;
        answer.isAdt = originalData.isAdt;
        answer.isBp = originalData.isBp;
        answer.isRunning = originalData.isRunning;
        answer.isConcerned = originalData.isConcerned;
        answer.metricId = originalData.metricId;
        answer.physioId = originalData.physioId;
        answer.labelTextId = originalData.labelTextId;
        answer.unitId = originalData.unitId;
        answer.unit = originalData.unit;
        answer.enumDataType = originalData.enumDataType;
        answer.lowerBoundary = originalData.lowerBoundary;
        answer.upperBoundary = originalData.upperBoundary;

        answer.measurementTime = DateTimeHelper.getDateTimeNowInIso8601();

        return answer;
    }

    /**
     * Builds a new container around the new data, carrying over only the original id and
     * elementType; other container fields, such as the width and height percentages, are not
     * copied.
     */
    public static ProtocolUiAreaApp getHandoverData(ProtocolUiAreaApp origProtocolUiAreaApp,
            ProtocolElementEwsNumeric newData) {
        ProtocolUiAreaApp returnObject = new ProtocolUiAreaApp();
        returnObject.id = origProtocolUiAreaApp.id;
        returnObject.elementType = origProtocolUiAreaApp.elementType;
        returnObject.data = newData;

        return returnObject;
    }
}
