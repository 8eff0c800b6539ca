/*
 * Drives a patient date or date-time field through platform picker dialogs rather than typing. A
 * click on the field opens a DatePickerDialog, and its callback either stores the chosen day in
 * the shared date Calendar or resets to today and raises an error flag when a future day is not
 * allowed. With withTime set, that callback then opens a TimePickerDialog, which applies the same
 * rule to hour and minute before writing readable text into the field. setContent loads an ISO
 * value into date and the picker, getContent turns the displayed readable text back into ISO 8601,
 * and getErrorText picks the message from the shared flags.
 */
package com.philips.guardian.ui.patient;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.philips.guardian.R;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.ControlValue;
import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.ui.TextValidator;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class PatientEditDateTimeControl extends PatientEditField {

    private String label;
    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;
    /**
     * The value being edited; it stays null until handleTha, a picker callback or setContent fills
     * it, and getContent returns an empty DateTimeValue while it is null.
     */
    private Calendar date;
    private Calendar minValue;
    private Calendar maxValue;
    /**
     * Snapshots of now that future selections are compared against; a date pick refreshes both,
     * and each isSelectedTimeFutureTime call refreshes currentTime.
     */
    private Calendar currentDate;
    private Date currentTime;
    private boolean isRequired = false;
    private boolean isValid = true;
    private boolean withTime;
    private boolean futureDate;
    /**
     * Set by a rejected future pick and cleared right after getErrorText has reported it, so the
     * range message appears once per rejection.
     */
    private boolean dateIsInFutureButNotAllowed = false;
    private Context context;
    private TextInputEditText textInputEditText;
    private TextInputLayout textInputLayout;

    PatientEditDateTimeControl(TextInputLayout textInputLayout, TextInputEditText textInputEditText, Context context, boolean withTime, boolean futureDate) {
        this.textInputLayout = textInputLayout;
        this.textInputEditText = textInputEditText;
        this.context = context;
        this.withTime = withTime;
        currentDate = Calendar.getInstance();
        currentTime = Calendar.getInstance().getTime();
        this.futureDate = futureDate;

        if (context != null && textInputEditText != null) {
            // handleTha runs before the picker exists and gives date a value up front.
            if (isLanguageTha()) {
                handleTha();
            }

            createDatePickerDialog();
            // Limits are applied to the dialog's DatePicker, so they must come after
            // createDatePickerDialog.
            setMinMaxConstraints();
            this.textInputEditText.setOnClickListener((v) -> datePicker.show());
            // Turning off focus in touch mode sends taps to the click listener that shows the
            // picker instead of opening the keyboard; with a null context or edit text none of
            // this is set up and datePicker stays null.
            this.textInputEditText.setFocusableInTouchMode(false);
        }
    }

    private void createDatePickerDialog() {
        // The dialog opens on today's date; the callback reads the day back from the picker widget
        // into selectedDate, which keeps the current time of day because only year, month and day
        // are set on it.
        datePicker = new DatePickerDialog(context, R.style.DatePickerDialogTheme, (v, year, month, day) -> {
            if (date == null) {
                date = Calendar.getInstance();
            }
            currentDate = Calendar.getInstance();
            currentTime = Calendar.getInstance().getTime();
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(datePicker.getDatePicker().getYear(), datePicker.getDatePicker().getMonth(),
                    datePicker.getDatePicker().getDayOfMonth());

            // Example with today 10 March 2024 and futureDate false: picking 11 March moves date
            // and the picker back to 10 March and raises the flag, while picking 9 March stores 9
            // March.
            if (!futureDate && isSelectedDateFutureDate(selectedDate)) {
                setDateToNow();
                dateIsInFutureButNotAllowed = true;
            } else {
                date.set(year, month, day);
            }

            // In date-time mode the text and error are written by the time callback, so the flag
            // raised above lasts until then.
            if (withTime) {
                createAndShowTimeDialog(selectedDate);
            } else {
                // A rejected future day leaves the field blank instead of showing today, and the
                // error text is computed before the flag is cleared.
                setDate((!futureDate && isSelectedDateFutureDate(selectedDate)) ? "" :
                        DateTimeHelper.parseFromDateTimeToReadable(new DateTime(date), withTime), label);
                textInputLayout.setError(getErrorText());
                dateIsInFutureButNotAllowed = false;
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
    }

    private void setDateToNow() {
        // Only year, month and day are copied from currentDate, so date keeps whatever time of day
        // it already had.
        date.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
    }

    private void createAndShowTimeDialog(Calendar selectedDate) {
        // The dialog starts on the hour and minute already held in date, shown in 12-hour form
        // because the last argument is false.
        timePicker = new TimePickerDialog(context, R.style.DatePickerDialogTheme, (timePickerView, hour, minute) -> {
                    // A time is rejected when the day is after today, or when the day is today and
                    // the time is after now; at 14:00 today, 15:30 today is rejected and 13:30 is
                    // kept.
                    if (!futureDate && (isSelectedDateFutureDate(selectedDate) ||
                            (isSelectedDateFutureOrCurrentDate(selectedDate) && isSelectedTimeFutureTime(hour, minute)))) {
                        Calendar selectedTime = Calendar.getInstance();
                        selectedTime.set(Calendar.HOUR_OF_DAY, hour);
                        selectedTime.set(Calendar.MINUTE, minute);
                        // Relies on currentTime having just been refreshed by
                        // isSelectedTimeFutureTime in the condition above, and replaces the whole
                        // of date, day included, with that instant.
                        setTimeToNow();
                        dateIsInFutureButNotAllowed = true;
                    } else {
                        date.set(Calendar.HOUR_OF_DAY, hour);
                        date.set(Calendar.MINUTE, minute);
                    }
                    // The same test is run again to choose between blank text and the readable
                    // date-time, refreshing currentTime once more as a side effect.
                    setDate((!futureDate && (isSelectedDateFutureDate(selectedDate) ||
                            (isSelectedDateFutureOrCurrentDate(selectedDate) && isSelectedTimeFutureTime(hour, minute)))) ? "" :
                            DateTimeHelper.parseFromDateTimeToReadable(new DateTime(date), withTime), label);
                    textInputLayout.setError(getErrorText());
                    dateIsInFutureButNotAllowed = false;
                }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);

        timePicker.show();
    }

    private void setTimeToNow() {
        date.setTime(currentTime);
        timePicker.updateTime(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
    }

    private void setMinMaxConstraints() {
        // Past-only fields span 1 January 1850 to now; maxValue keeps the constructor's
        // currentDate object, which later picks replace rather than change. Future-allowed fields
        // only get today as the lower limit and leave minValue and maxValue null, which
        // getErrorText never reads in that mode.
        if (!futureDate) {
            minValue = Calendar.getInstance();
            minValue.set(1850, 0, 1);
            datePicker.getDatePicker().setMinDate(minValue.getTimeInMillis());
            maxValue = currentDate;
            datePicker.getDatePicker().setMaxDate(maxValue.getTimeInMillis());
        } else {
            datePicker.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        }
    }

    private boolean isLanguageTha() {
        // Reads the default locale's three-letter ISO 639 code; it is checked once, at
        // construction.
        return Locale.getDefault().getISO3Language().contentEquals("tha");
    }

    // Thai locale: validate the entered text against the supported year range
    private void handleTha() {
        date = Calendar.getInstance();
        textInputEditText.addTextChangedListener(new TextValidator(textInputEditText, textInputLayout) {
            @Override
            public void validate(String text, TextInputLayout textInputLayout) {
                DateTime date;
                date = DateTimeHelper.fromReadableDateStringToISODateTime(text, withTime);
                // Text is valid when it parses to a year from 1850 on, capped at 2099 only for
                // past-only fields, or when it is empty; a null parse result counts as invalid,
                // and a year of 2100 passes only with futureDate true.
                isValid = ((date != null && date.getYear() >= 1850) && (futureDate || date.getYear() <= 2099))
                        || text.isEmpty();

                textInputLayout.setError(getErrorText());
            }
        });
    }

    /**
     * Checks in priority order: a rejected future pick shows the allowed range, then required plus
     * invalid, required alone, and invalid alone; otherwise it returns an empty string, which
     * clears the error. A required field keeps the required message whatever its content.
     */
    private String getErrorText() {
        String minText;
        String maxText;
        if (!futureDate && dateIsInFutureButNotAllowed) {
            minText = DateTimeHelper.parseFromDateTimeToReadable(new DateTime(minValue), withTime);
            maxText = DateTimeHelper.parseFromDateTimeToReadable(new DateTime(maxValue), withTime);
            return context.getResources().getString(R.string.number_between, minText, maxText);

        } else if (isRequired && !isValid) {
            return context.getResources().getString(R.string.required_invalid_date_format, withTime ?
                    DateTimeHelper.getShortDateTimeFormat() : DateTimeHelper.getShortDateFormat());

        } else if (isRequired) {
            return context.getResources().getString(R.string.required);

        } else if (!isValid) {
            return context.getResources().getString(R.string.invalid_date_format, withTime ?
                    DateTimeHelper.getShortDateTimeFormat() : DateTimeHelper.getShortDateFormat());
        }

        return "";
    }

    /**
     * Compares calendar fields rather than instants, so any time of day on today's date is not
     * counted as future.
     */
    private boolean isSelectedDateFutureDate(Calendar selectedDate) {
        return selectedDate.get(Calendar.YEAR) > currentDate.get(Calendar.YEAR) ||
                (selectedDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
                        selectedDate.get(Calendar.MONTH) > currentDate.get(Calendar.MONTH)) ||
                (selectedDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
                        selectedDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) &&
                        selectedDate.get(Calendar.DAY_OF_MONTH) > currentDate.get(Calendar.DATE));
    }

    private boolean isSelectedDateFutureOrCurrentDate(Calendar selectedDate) {
        // Adds equality with today, which decides whether hour and minute must also be checked.
        return isSelectedDateFutureDate(selectedDate) ||
                (selectedDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
                        selectedDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) &&
                        selectedDate.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DATE));
    }

    private boolean isSelectedTimeFutureTime(int hour, int minute) {
        // Builds today's date with the given hour and minute, keeping the seconds of the moment it
        // is built, and compares it with a now read just after. Choosing the current minute is
        // therefore not future.
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.set(Calendar.HOUR_OF_DAY, hour);
        selectedTime.set(Calendar.MINUTE, minute);
        currentTime = Calendar.getInstance().getTime();
        return selectedTime.getTime().after(currentTime);
    }

    /**
     * Writes the text and the floating hint together; callbacks pass the label saved by
     * setContent.
     */
    private void setDate(String date, String hint) {
        if (textInputLayout != null && textInputEditText != null) {
            textInputEditText.setText(date);
            textInputLayout.setHint(hint);
        }
    }

    /**
     * Shows the required error at once without looking at the current text.
     */
    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
        setRequiredText();
    }

    private void setRequiredText() {
        if (textInputLayout != null && isRequired) {
            textInputLayout.setError(context.getResources().getString(R.string.required));
        }
    }

    /**
     * Half alpha marks the field as read-only alongside the disabled and non-clickable state.
     */
    private void setReadonly(boolean isReadonly) {
        if (textInputLayout != null && textInputEditText != null) {
            textInputLayout.setEnabled(!isReadonly);
            textInputEditText.setEnabled(!isReadonly);
            textInputLayout.setClickable(!isReadonly);
            textInputEditText.setClickable(!isReadonly);
            textInputEditText.setAlpha(isReadonly ? 0.5f : 1);
        }
    }

    /**
     * Converts the displayed readable text back to ISO 8601 in the same withTime mode used to
     * format it; returns an empty string when the view or its text is null.
     */
    public String getText() {
        return (textInputEditText != null && textInputEditText.getText() != null) ?
                DateTimeHelper.fromReadableDateStringToIso8601(textInputEditText.getText().toString(), withTime) : "";
    }

    @Override
    public void setVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        if (textInputLayout != null) {
            textInputLayout.setVisibility(visibility);
        }
    }

    @Override
    public void setContent(PatientInformation patientInformation) {
        // The cast expects a DateTimeValue; any other control value throws ClassCastException.
        DateTimeValue dateTimeValue = (DateTimeValue) patientInformation.controlValue;
        DateTime date = DateTimeHelper.parseFromISOToDateTime(dateTimeValue.toString(), withTime);

        if (date != null) {
            if (datePicker != null) {
                // Joda months are 1-based, the picker's are 0-based
                datePicker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
            }
            // date is replaced only when parsing succeeds, so an unparseable or empty value keeps
            // the previous date.
            this.date = date.toCalendar(Locale.getDefault());
        }

        // The display format follows the field type, not withTime: WardAdmissionTime shows date
        // and time and every other type shows only the date, and an empty value leaves the field
        // blank.
        String value = !patientInformation.controlValue.toString().equals("") ?
                patientInformation.type.equals(PatientInformationFieldType.WardAdmissionTime) ?
                        DateTimeHelper.getReadableDateTimeString(dateTimeValue.toString()) :
                        DateTimeHelper.getReadableDateStringWithoutTime(dateTimeValue.toString()) : "";

        // Saved so that picker callbacks restore the same hint when they rewrite the text.
        label = patientInformation.label;
        setDate(value, patientInformation.label);
        setRequired(patientInformation.required);
        setReadonly(patientInformation.isReadonly);
    }

    @Override
    public ControlValue getContent() {
        DateTimeValue dateTimeValue = new DateTimeValue();
        // With date still null, setDatetime is never called and the value is returned unset.
        if (date != null) {
            dateTimeValue.setDatetime(getText());
        }

        return dateTimeValue;
    }

    @Override
    public void clear() {
        // Clears text and hint but keeps date, so a later getContent still converts the now empty
        // text.
        setDate("", "");
    }

    @Override
    public boolean isValid() {
        // Only the Thai text validator changes isValid; picker selections leave it as it is.
        return isValid;
    }
}
