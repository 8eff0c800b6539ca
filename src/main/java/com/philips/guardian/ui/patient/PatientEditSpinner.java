/*
 * Binds a SpinnerValue to an Android Spinner through an ArrayAdapter. setContent copies the
 * incoming value, takes its elements as the entries, refills the adapter and selects the value's
 * chosen position. getContent builds a fresh value of the same concrete subclass from the entries
 * and the spinner's current selection. The adapter exists only when a spinner was given, and
 * setElements and invalidateEntries use it without checking.
 */
package com.philips.guardian.ui.patient;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.philips.guardian.R;
import com.philips.guardian.infoobjects.ControlValue;
import com.philips.guardian.infoobjects.GenderSpinnerValue;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.infoobjects.PacedModeSpinnerValue;
import com.philips.guardian.infoobjects.PatientCategorySpinnerValue;
import com.philips.guardian.infoobjects.ProtocolSpinnerValue;
import com.philips.guardian.infoobjects.SpinnerItem;
import com.philips.guardian.infoobjects.SpinnerValue;
import com.philips.guardian.infoobjects.VisicaStateSpinnerValue;

import java.util.ArrayList;

public class PatientEditSpinner extends PatientEditField {
    protected SpinnerValue value;
    /**
     * Handed to the adapter at construction; setSpinnerValues and setElements later point this
     * field at other lists, so the adapter is refilled with clear and addAll rather than relying
     * on this reference.
     */
    ArrayList<SpinnerItem> spinnerEntries = new ArrayList<>();
    private ArrayAdapter<SpinnerItem> spinnerArrayAdapter;
    private Spinner spinner;
    private TextView label;
    private View view;

    PatientEditSpinner(Spinner spinner, TextView label, View view, SpinnerValue value) {
        this.spinner = spinner;
        this.label = label;
        this.view = view;
        this.value = value == null ? null : value.copy();

        // Without a spinner no adapter is made, so setSpinnerValues returns early and clear does
        // nothing.
        if (spinner == null) { return; }

        spinnerArrayAdapter = new ArrayAdapter<>(spinner.getContext(), R.layout.spinner_textview_align , spinnerEntries);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public TextView getLabel() {
        return label;
    }

    public View getView() {
        return view;
    }

    private void setSpinnerValues(SpinnerValue value, String label) {

        // Any missing adapter, value, spinner or label view makes the call a no-op and keeps the
        // previous entries and label.
        if (spinnerArrayAdapter == null || value == null || spinner == null || this.label == null ) { return; }
        this.value = value.copy();
        spinnerEntries = value.getElements();
        invalidateEntries();

        this.label.setText(label);
    }

    /**
     * Writes spinnerEntries back into value, then refills the adapter from value and restores the
     * selection to value's selected position; value and the adapter must be non-null.
     */
    void invalidateEntries() {
        value.setElements(spinnerEntries);

        spinnerArrayAdapter.clear();
        spinnerArrayAdapter.addAll(value.getElements());
        spinnerArrayAdapter.notifyDataSetChanged();

        spinner.setSelection(value.getPositionOfSelectedItem());
    }

    private void setReadonly(boolean isReadonly) {
        if (spinner == null) {

            return;
        }

        spinner.setEnabled(!isReadonly);
        spinner.setAlpha(isReadonly ? 0.5f : 1);
        spinner.setClickable(!isReadonly);
    }

    /**
     * Returns the live list rather than a copy, and getContent hands that same list to the new
     * value.
     */
    public ArrayList<SpinnerItem> getElements() { return spinnerEntries;}

    private SpinnerItem getSelectedItem() {
        // The cast holds because the adapter is typed to SpinnerItem.
        return (SpinnerItem) spinner.getSelectedItem();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;

        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void setContent(PatientInformation patientInformation) {
        if (patientInformation.controlValue instanceof SpinnerValue) {
            setSpinnerValues((SpinnerValue) patientInformation.controlValue, patientInformation.label);
            setReadonly(patientInformation.isReadonly);
        }
    }

    /**
     * Unlike invalidateEntries, this leaves value's own element list unchanged and selects value's
     * position within the new entries; adapter and spinner must exist.
     */
    protected void setElements(SpinnerValue spinnerValue) {
        spinnerEntries = spinnerValue.getElements();
        spinnerArrayAdapter.clear();
        spinnerArrayAdapter.addAll(spinnerEntries);
        spinnerArrayAdapter.notifyDataSetChanged();

        spinner.setSelection(value.getPositionOfSelectedItem());
    }

    @Override
    public ControlValue getContent() {
        SpinnerValue spinnerValue;

        // Tests value against each known subclass in turn; a null value or an unlisted subclass
        // returns null, which PatientField.getCurrentValue stores as the control value and which
        // makes PatientField.clearEditField skip this control.
        if (value instanceof LocationSpinnerValue) {
            spinnerValue = new LocationSpinnerValue();

        } else if (value instanceof GenderSpinnerValue) {
            spinnerValue = new GenderSpinnerValue();

        } else if (value instanceof PatientCategorySpinnerValue) {
            spinnerValue = new PatientCategorySpinnerValue();

        } else if (value instanceof VisicaStateSpinnerValue) {
            spinnerValue = new VisicaStateSpinnerValue();

        } else if (value instanceof ProtocolSpinnerValue) {
            spinnerValue = new ProtocolSpinnerValue();

        } else if (value instanceof PacedModeSpinnerValue) {
            spinnerValue = new PacedModeSpinnerValue();
        } else {
            return null;
        }

        spinnerValue.setElements(getElements());

        // Without a spinner the new value gets its elements but no selected item.
        if (spinner != null) {
            spinnerValue.setSelectedItem(getSelectedItem());
        }

        return spinnerValue;
    }

    @Override
    public void clear() {
        // Only the adapter's items are removed; value is not reset, so its selected item remains.
        if (spinnerArrayAdapter != null) {
            spinnerArrayAdapter.clear();
            spinnerArrayAdapter.notifyDataSetChanged();
        }
    }
}
