/*
 * Fills a view-mode table row with a patient value: it sets the label and the formatted content
 * text, and adds a tap tooltip when the value carries a time stamp.
 */
package com.philips.guardian.ui.patient;

import android.widget.TableRow;
import android.widget.TextView;

import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.DateTimeValue;
import com.philips.guardian.ui.Tooltip;

/**
 * This class represents a single patient field in view mode (e.g. MRN).
 * It contains layout (the container) and associated TextViews.
 */

public class PatientViewField {

    private TableRow row;
    private TextView label;
    private TextView content;

    PatientViewField(TableRow row, TextView label, TextView content) {
        this.row = row;
        this.label = label;
        this.content = content;
    }

    public TableRow getRow() {
        return row;
    }

    public TextView getLabel() {
        return label;
    }

    public TextView getContent() {
        return content;
    }

    public void setText(PatientInformation patientInformation) {
        // Does nothing unless all three views exist and a control value is present, so otherwise
        // the row keeps its previous text.
        if ((row != null)
                && (content != null)
                && (label != null)
                && (patientInformation.controlValue != null)) {

            String value = patientInformation.controlValue.toString();

            // Date values are shortened for display: ward admission time keeps date and time, and
            // every other date field shows only the date. Empty strings are left unchanged.
            if ((patientInformation.controlValue instanceof DateTimeValue)
                    && (value != null) && (!value.equals(""))) {
                if (patientInformation.type.equals(PatientInformationFieldType.WardAdmissionTime)) {
                    value = DateTimeHelper.getReadableDateTimeString(value);
                } else {
                    // DateTimeHelper offers a representation without time
                    value = DateTimeHelper.getReadableDateStringWithoutTime(value);
                }
            }

            if ((patientInformation.unitLabel != null)
                    && (value != null) && (!value.equals(""))) {

                // For example, value "72" with unit label "kg" becomes "72 kg"; no unit is
                // appended to an empty value.
                value += " " + patientInformation.unitLabel;
            }

            if (patientInformation.timeStamp != null) {
                // Tapping the row then shows the readable time stamp of the value.
                Tooltip.showOnClick(row, DateTimeHelper.getReadableDateTimeString(
                        patientInformation.timeStamp));
            }

            content.setText(value);
            label.setText(patientInformation.label);
        }
    }

    public void setLabel(String value) {
        label.setText(value);
    }
}
