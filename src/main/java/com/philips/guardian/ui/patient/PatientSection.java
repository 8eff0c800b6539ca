package com.philips.guardian.ui.patient;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * This class is used to group and manage title, drop down button and the view and edit layout of
 * a section of the patient fragment.
 */
public class PatientSection {

    private TextView sectionHeading;
    private ImageView toggleButton;
    private RelativeLayout editLayout;
    private TableLayout viewLayout;

    /**
     * All four views are stored as given, and none is checked for null. The drop-down button is
     * returned by getToggleButton.
     */
    public PatientSection(TextView sectionHeading, ImageView dropDownButton,
                          RelativeLayout editLayout, TableLayout viewLayout) {
        this.sectionHeading = sectionHeading;
        this.toggleButton = dropDownButton;
        this.editLayout = editLayout;
        this.viewLayout = viewLayout;
    }

    public TextView getSectionHeading() {
        return sectionHeading;
    }

    public ImageView getToggleButton() {
        return toggleButton;
    }

    public RelativeLayout getEditLayout() {
        return editLayout;
    }

    public TableLayout getViewLayout() {
        return viewLayout;
    }
}
