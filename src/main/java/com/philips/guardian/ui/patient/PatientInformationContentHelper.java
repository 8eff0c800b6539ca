/*
 * Builds and manages the patient detail fields of one screen, each pairing a display row with an
 * edit control. The constructor looks up every widget under the given root view and creates 36
 * PatientField entries, each keyed by a PatientInformationFieldType. Their edit controls are text
 * inputs (some with a unit label), date/time pickers, spinners or checkboxes, and the two protocol
 * spinners are linked to each other. Afterwards, callers push PatientInformation lists in with
 * updateFields or updateFieldsAndClear and read edited values back with getCurrentInformation, all
 * through the same field list. Two package-level helpers change PatientInformation lists directly:
 * one sets protocol read-only flags, the other merges location and protocol values at admit time.
 */
package com.philips.guardian.ui.patient;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.philips.guardian.R;
import com.philips.guardian.infoobjects.CheckboxValue;
import com.philips.guardian.infoobjects.GenderSpinnerValue;
import com.philips.guardian.infoobjects.LocationSpinnerValue;
import com.philips.guardian.infoobjects.PatientCategorySpinnerValue;
import com.philips.guardian.infoobjects.ProtocolSpinnerValue;
import com.philips.guardian.infoobjects.SpinnerValue;
import com.philips.guardian.infoobjects.VisicaStateSpinnerValue;

import java.util.ArrayList;

import static com.philips.guardian.ui.patient.PatientInformationFieldType.*;

/**
 * One instance is tied to one root view for its whole life; the field list is built once in the
 * constructor and never rebuilt, so a different layout needs a new helper.
 */
public class PatientInformationContentHelper {
    /**
     * Holds fields in the order initializeControls adds them. It is null when the helper was built
     * with a null view, and the methods that loop over it assume a non-null view was given.
     */
    private ArrayList<PatientField> patientFields;
    /**
     * Root under which every findViewById lookup in this class runs; only the constructor sets it.
     */
    private View view = null;

    /**
     * Returns the live list itself rather than a copy, so the caller and this helper work on the
     * same field objects.
     */
    public ArrayList<PatientField> getPatientFields() {
        return patientFields;
    }

    public PatientInformationContentHelper(View view) {
        this.view = view;
        // The view must be assigned before initializeControls runs, because every lookup helper
        // reads this.view.
        patientFields = initializeControls();
    }

    /**
     * Finds the display row, its caption and its value text under the root view. An id not present
     * in the layout gives a null widget, which is passed into PatientViewField as is.
     */
    private PatientViewField getViewFieldFromIds(int tableId, int labelId, int valueId) {
        TableRow tableRow = view.findViewById(tableId);
        TextView label = view.findViewById(labelId);
        TextView value = view.findViewById(valueId);

        return new PatientViewField(tableRow, label , value);
    }

    /**
     * Edit control for free text: the Material TextInputLayout and its inner TextInputEditText,
     * plus the view's context.
     */
    private PatientEditTextInput getTextEditFieldFromIds(int layoutId, int editTextId) {
        TextInputLayout layout = view.findViewById(layoutId);
        TextInputEditText editText =  view.findViewById(editTextId);

        return new PatientEditTextInput(editText, layout, view.getContext());
    }

    /**
     * Like the plain text variant, but also looks up a unit label next to the entry and uses the
     * four-argument PatientEditTextInput constructor; initializeControls uses it for height, both
     * weights and BSAD.
     */
    private PatientEditTextInput getTextEditFieldWithUnitFromIds(int layoutId, int editTextId, int unitId) {
        TextInputLayout layout = view.findViewById(layoutId);
        TextInputEditText editText =  view.findViewById(editTextId);

        TextView unitText = view.findViewById(unitId);

        return new PatientEditTextInput(editText, layout, unitText, view.getContext());
    }

    /**
     * includeTime and isFutureDate go straight to PatientEditDateTimeControl. In
     * initializeControls, date of birth passes false/false, ward admission time passes true/false
     * and EDD passes false/true.
     */
    private PatientEditDateTimeControl getDateTimeFieldFromIds(int layoutId, int editTextId, boolean includeTime, boolean isFutureDate) {
        TextInputLayout layout = view.findViewById(layoutId);
        TextInputEditText editText =  view.findViewById(editTextId);

        return new PatientEditDateTimeControl(layout, editText, view.getContext(),includeTime, isFutureDate);
    }

    /**
     * Chooses the spinner's value source from the field type. Gender, Location, VisicaState and
     * PatientCategory each get their own SpinnerValue subclass. Both protocol types return early
     * with a ProtocolSpinner, which callers cast back to that type. Any other type reaches the
     * last line with spinnerValue still null.
     */
    public PatientEditSpinner getSpinnerFieldFromId(int editSpinnerId, int viewTextId, int viewLayoutId, PatientInformationFieldType type) {
        Spinner editSpinner = view.findViewById(editSpinnerId);
        TextView viewText = view.findViewById(viewTextId);
        View viewLayout = view.findViewById(viewLayoutId);

        SpinnerValue spinnerValue = null;

        if(type.equals(Gender)) {
            spinnerValue = new GenderSpinnerValue();
        } else if(type.equals(PrimaryProtocol) || type.equals(SecondaryProtocol)) {
            // Each call creates a new ProtocolSpinnerValue, so the primary and secondary spinners
            // never share a value object.
            ProtocolSpinnerValue protocolSpinnerValue = new ProtocolSpinnerValue();
            return new ProtocolSpinner(editSpinner, viewText, viewLayout, protocolSpinnerValue);
        } else if(type.equals(Location)) {
            spinnerValue = new LocationSpinnerValue();
        } else if(type.equals(VisicaState)) {
            spinnerValue = new VisicaStateSpinnerValue();
        } else if(type.equals(PatientCategory)) {
            spinnerValue = new PatientCategorySpinnerValue();
        }

        return new PatientEditSpinner(editSpinner, viewText, viewLayout, spinnerValue);
    }

    /**
     * A checkbox field needs only the checkbox widget and a new CheckboxValue; no layout or text
     * lookup is made.
     */
    private PatientEditCheckBox getCheckboxFieldFromId(int checkboxId) {
        CheckBox checkBox =  view.findViewById(checkboxId);
        CheckboxValue controlValue = new CheckboxValue();

        return new PatientEditCheckBox(checkBox, controlValue);
    }

    /**
     * Builds the field pairs in display order, 36 in all, each bound to one
     * PatientInformationFieldType. No type is used twice, so in getCurrentInformation each type
     * matches at most one field.
     */
    private ArrayList<PatientField> initializeControls() {
        //if there is no view, there are no fields to populate
        if(view == null) {
            return null;
        }
        //otherwise put into the fields array
        else {
            // Filled step by step and returned to the constructor, which stores it in
            // patientFields; the add order is the list order callers later see.
            ArrayList<PatientField> patientFieldsPopulated = new ArrayList<PatientField>();


            //1. first name
            PatientViewField firstNameViewField = getViewFieldFromIds(R.id.table_row_patient_first_name, R.id.label_patient_details_view_firstname, R.id.text_patient_details_view_firstname);
            // Names and alias use plain text inputs without a unit label.
            PatientEditTextInput firstNameEditField = getTextEditFieldFromIds(R.id.text_input_patient_edit_name, R.id.patient_details_edit_firstname );
            patientFieldsPopulated.add(new PatientField(firstNameViewField, firstNameEditField, FirstName));

            //2. Middle name
            PatientViewField middleNameViewField = getViewFieldFromIds(R.id.table_row_patient_middle_name, R.id.label_patient_details_view_middlename, R.id.text_patient_details_view_middlename);
            PatientEditTextInput middleNameEditField = getTextEditFieldFromIds(R.id.text_input_patient_edit_middlename, R.id.patient_details_edit_middlename);
            patientFieldsPopulated.add(new PatientField(middleNameViewField, middleNameEditField, MiddleName));

            //3. Last name
            PatientViewField lastNameViewField = getViewFieldFromIds(R.id.table_row_patient_last_name, R.id.label_patient_details_view_lastname, R.id.text_patient_details_view_lastname);
            PatientEditTextInput lastNameEditField = getTextEditFieldFromIds(R.id.text_input_patient_edit_surname, R.id.patient_details_edit_lastname);
            patientFieldsPopulated.add(new PatientField(lastNameViewField, lastNameEditField, LastName));


            //4. Alias
            PatientViewField aliasViewField = getViewFieldFromIds(R.id.table_row_patient_alias, R.id.label_patient_details_view_alias, R.id.text_patient_details_view_alias);
            PatientEditTextInput aliasEditField = getTextEditFieldFromIds(R.id.text_input_patient_edit_alias, R.id.patient_details_edit_alias);
            patientFieldsPopulated.add(new PatientField(aliasViewField, aliasEditField, Alias));


            //5. Patient Location
            PatientViewField patientLocationViewField = getViewFieldFromIds(R.id.table_row_patient_location, R.id.label_patient_details_view_location, R.id.text_patient_details_view_location);
            // The spinner gets LocationSpinnerValue because getSpinnerFieldFromId selects on the
            // Location type passed here.
            PatientEditSpinner patientLocationEditField =  getSpinnerFieldFromId(R.id.spinner_patient_edit_location, R.id.text_patient_edit_location, R.id.view_patient_edit_location, Location);
            patientFieldsPopulated.add(new PatientField(patientLocationViewField, patientLocationEditField, Location));


            //6. Life time ID
            PatientViewField lifetimeIdViewField = getViewFieldFromIds(R.id.table_row_patient_lifetime_id, R.id.label_patient_details_view_lifetime_id, R.id.text_patient_details_view_lifetime_id);
            PatientEditTextInput lifetimeIdEditField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_lifetime_id, R.id.patient_details_edit_lifetime_id);
            patientFieldsPopulated.add(new PatientField(lifetimeIdViewField, lifetimeIdEditField, LifetimeId));


            //7. Encounter ID
            PatientViewField encounterIdViewField = getViewFieldFromIds(R.id.table_row_patient_encounter_id, R.id.label_patient_details_view_encounter_id, R.id.text_patient_details_view_encounter_id);
            PatientEditTextInput encounterIdEditField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_encounter_id, R.id.patient_details_edit_encounter_id);
            patientFieldsPopulated.add(new PatientField(encounterIdViewField, encounterIdEditField, EncounterId));


            //8. Date of birth
            PatientViewField dateOfBirthViewField = getViewFieldFromIds(R.id.table_row_patient_date_of_birth, R.id.label_patient_details_view_date_of_birth, R.id.text_patient_details_view_date_of_birth);
            PatientEditDateTimeControl dateOfBirthEditField =  getDateTimeFieldFromIds(R.id.text_input_patient_edit_date_of_birth, R.id.patient_details_edit_date_of_birth, false, false);
            patientFieldsPopulated.add(new PatientField(dateOfBirthViewField, dateOfBirthEditField, DateOfBirth));


            //9. Age
            PatientViewField ageViewField = getViewFieldFromIds(R.id.table_row_patient_age, R.id.label_patient_details_view_age, R.id.text_patient_details_view_age);
            // Age uses a plain text input without a unit, unlike height and the weights below.
            PatientEditTextInput ageEditField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_age, R.id.patient_details_edit_age);
            patientFieldsPopulated.add(new PatientField(ageViewField, ageEditField, Age));


            //10. Gender
            PatientViewField genderViewField = getViewFieldFromIds(R.id.table_row_patient_gender, R.id.label_patient_details_view_gender, R.id.text_patient_details_view_gender);
            PatientEditSpinner genderEditField =  getSpinnerFieldFromId(R.id.spinner_patient_edit_gender, R.id.text_patient_edit_gender, R.id.view_patient_edit_gender, Gender);
            patientFieldsPopulated.add(new PatientField(genderViewField, genderEditField, Gender));


            //11. Patient Category
            PatientViewField patientCategoryViewField = getViewFieldFromIds(R.id.table_row_patient_category, R.id.label_patient_details_view_patient_category, R.id.text_patient_details_view_patient_category);
            PatientEditSpinner patientCategoryEditField =  getSpinnerFieldFromId(R.id.spinner_patient_edit_category, R.id.text_patient_edit_category, R.id.view_patient_edit_category, PatientCategory);
            patientFieldsPopulated.add(new PatientField(patientCategoryViewField, patientCategoryEditField, PatientCategory));


            //12. Ward admission time
            PatientViewField wardAdmissionTimeViewField = getViewFieldFromIds(R.id.table_row_patient_admission_time, R.id.label_patient_details_view_admission_time, R.id.text_patient_details_view_admission_time);
            PatientEditDateTimeControl wardAdmissionTimeField =  getDateTimeFieldFromIds(R.id.text_input_patient_edit_admission_time, R.id.patient_admission_edit_time, true, false);
            patientFieldsPopulated.add(new PatientField(wardAdmissionTimeViewField, wardAdmissionTimeField, WardAdmissionTime));


            //13. CLOS
            PatientViewField closViewField = getViewFieldFromIds(R.id.table_row_patient_clos, R.id.label_patient_details_view_clos, R.id.text_patient_details_view_clos);
            PatientEditTextInput closField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_clos, R.id.patient_admission_edit_clos);
            patientFieldsPopulated.add(new PatientField(closViewField, closField, Clos));


            //14. ELOS
            PatientViewField elosViewField = getViewFieldFromIds(R.id.table_row_patient_elos, R.id.label_patient_details_view_elos, R.id.text_patient_details_view_elos);
            PatientEditTextInput elosField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_elos, R.id.patient_admission_edit_elos);
            patientFieldsPopulated.add(new PatientField(elosViewField, elosField, Elos));


            //15. EDD
            PatientViewField eddViewField = getViewFieldFromIds(R.id.table_row_patient_edd, R.id.label_patient_details_view_edd, R.id.text_patient_details_view_edd);
            PatientEditDateTimeControl eddField =  getDateTimeFieldFromIds(R.id.text_input_patient_edit_edd, R.id.patient_admission_edit_edd, false, true);
            patientFieldsPopulated.add(new PatientField(eddViewField, eddField, Edd));


            //16. Vari
            PatientViewField variViewField = getViewFieldFromIds(R.id.table_row_patient_vari, R.id.label_patient_details_view_vari, R.id.text_patient_details_view_vari);
            PatientEditTextInput variField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_vari, R.id.patient_admission_edit_vari);
            patientFieldsPopulated.add(new PatientField(variViewField, variField, Vari));


            //17. Height
            PatientViewField heightViewField = getViewFieldFromIds(R.id.table_row_patient_height, R.id.label_patient_details_view_height, R.id.text_patient_details_view_height);
            // Height, admission weight, weight and BSAD go through the unit-aware builder, which
            // also looks up a unit label id.
            PatientEditTextInput heightField =  getTextEditFieldWithUnitFromIds(R.id.text_input_patient_edit_height, R.id.patient_edit_height, R.id.patient_edit_height_unit);
            patientFieldsPopulated.add(new PatientField(heightViewField, heightField, Height));

            //18. Admission Weight
            PatientViewField admissionWeightViewField = getViewFieldFromIds(R.id.table_row_patient_admission_weight, R.id.label_patient_details_view_admission_weight, R.id.text_patient_details_view_admission_weight);
            PatientEditTextInput admissionWeightField =  getTextEditFieldWithUnitFromIds(R.id.text_input_patient_edit_admission_weight, R.id.patient_edit_admission_weight, R.id.patient_edit_admission_weight_unit);
            patientFieldsPopulated.add(new PatientField(admissionWeightViewField, admissionWeightField, AdmissionWeight));


            //19. Weight
            PatientViewField weightViewField = getViewFieldFromIds(R.id.table_row_patient_weight, R.id.label_patient_details_view_weight, R.id.text_patient_details_view_weight);
            PatientEditTextInput weightField =  getTextEditFieldWithUnitFromIds(R.id.text_input_patient_edit_weight, R.id.patient_edit_weight, R.id.patient_edit_weight_unit);
            patientFieldsPopulated.add(new PatientField(weightViewField, weightField, Weight));


            //20. BMI
            PatientViewField bmiViewField = getViewFieldFromIds(R.id.table_row_patient_bmi, R.id.label_patient_details_view_bmi, R.id.text_patient_details_view_bmi);
            PatientEditTextInput bmiField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_bmi, R.id.patient_edit_bmi);
            patientFieldsPopulated.add(new PatientField(bmiViewField, bmiField, Bmi));


            //21. BSAD
            PatientViewField bsadViewField = getViewFieldFromIds(R.id.table_row_patient_bsad, R.id.label_patient_details_view_bsad, R.id.text_patient_details_view_bsad);
            PatientEditTextInput bsadField =  getTextEditFieldWithUnitFromIds(R.id.text_input_patient_edit_bsad, R.id.patient_edit_bsad, R.id.patient_edit_bsad_unit);
            patientFieldsPopulated.add(new PatientField(bsadViewField, bsadField, Bsad));


            //22. Diagnose and notes
            PatientViewField diagnoseNotesViewField = getViewFieldFromIds(R.id.table_row_patient_diagnose_and_notes, R.id.label_patient_details_view_diagnose_and_notes, R.id.text_patient_details_view_diagnose_and_notes);
            PatientEditTextInput diagnoseNotesField =  getTextEditFieldFromIds(R.id.text_input_patient_edit_diagnose_and_notes, R.id.patient_edit_diagnose_and_notes);
            patientFieldsPopulated.add(new PatientField(diagnoseNotesViewField, diagnoseNotesField, DiagnosesAndNotes));

            //23. ScreenNotes1
            PatientViewField screenNotes1ViewField = getViewFieldFromIds(R.id.table_row_patient_screen_notes, R.id.label_patient_details_view_screen_notes, R.id.text_patient_details_view_screen_notes);
            PatientEditTextInput screenNotes1Field =  getTextEditFieldFromIds(R.id.text_input_patient_edit_screen_notes, R.id.patient_edit_screen_notes);
            patientFieldsPopulated.add(new PatientField(screenNotes1ViewField, screenNotes1Field, ScreenNotes1));

            //24. ScreenNotes2
            PatientViewField screenNotes2ViewField = getViewFieldFromIds(R.id.table_row_patient_screen_notes2, R.id.label_patient_details_view_screen_notes2, R.id.text_patient_details_view_screen_notes2);
            PatientEditTextInput screenNotes2Field =  getTextEditFieldFromIds(R.id.text_input_patient_edit_screen_notes2, R.id.patient_edit_screen_notes2);
            patientFieldsPopulated.add(new PatientField(screenNotes2ViewField, screenNotes2Field, ScreenNotes2));

            //25. Primary Protocol
            PatientViewField primaryProtocolViewField = getViewFieldFromIds(R.id.table_row_patient_primary_protocol, R.id.label_patient_details_view_primary_protocol, R.id.text_patient_details_view_primary_protocol);
            // The cast holds because getSpinnerFieldFromId returns a ProtocolSpinner for
            // PrimaryProtocol. The typed local is needed later by initializeProtocolListener.
            ProtocolSpinner primaryProtocolEditField =  (ProtocolSpinner) getSpinnerFieldFromId(R.id.spinner_patient_edit_primary_protocol, R.id.text_patient_edit_primary_protocol, R.id.view_patient_edit_primary_protocol,PrimaryProtocol);
            patientFieldsPopulated.add(new PatientField(primaryProtocolViewField, primaryProtocolEditField, PrimaryProtocol));

            //26. Secondary Protocol
            PatientViewField secondaryProtocolViewField = getViewFieldFromIds(R.id.table_row_patient_secondary_protocol, R.id.label_patient_details_view_secondary_protocol, R.id.text_patient_details_view_secondary_protocol);
            // Same cast as for the primary protocol, which holds for SecondaryProtocol too; this
            // spinner is the second half of the linked pair.
            ProtocolSpinner secondaryProtocolEditField =  (ProtocolSpinner) getSpinnerFieldFromId(R.id.spinner_patient_edit_secondary_protocol, R.id.text_patient_edit_secondary_protocol, R.id.view_patient_edit_secondary_protocol, SecondaryProtocol);
            patientFieldsPopulated.add(new PatientField(secondaryProtocolViewField, secondaryProtocolEditField, SecondaryProtocol));

            //27. Paced Mode
            PatientViewField pacedModeViewField = getViewFieldFromIds(R.id.table_row_patient_paced_mode, R.id.label_patient_details_view_paced_mode, R.id.text_patient_details_view_paced_mode);
            // PacedMode matches none of the spinner branches, so this spinner is built with a null
            // SpinnerValue.
            PatientEditSpinner pacedModeField =  getSpinnerFieldFromId(R.id.spinner_patient_edit_paced_mode, R.id.text_patient_edit_paced_mode, R.id.view_patient_edit_paced_mode, PacedMode);
            patientFieldsPopulated.add(new PatientField(pacedModeViewField, pacedModeField, PacedMode));


            //28. Isolated
            PatientViewField isolatedViewField = getViewFieldFromIds(R.id.table_row_patient_isolated, R.id.label_patient_details_view_isolated, R.id.text_patient_details_view_isolated);
            // The checkbox fields from Isolated to Lvad look up only the checkbox id for editing;
            // their display rows are built the same way as every other field's.
            PatientEditCheckBox isolatedField =  getCheckboxFieldFromId(R.id.checkbox_patient_edit_isolated);
            patientFieldsPopulated.add(new PatientField(isolatedViewField, isolatedField, Isolated));


            //29. Comfort care
            PatientViewField comfortCareViewField = getViewFieldFromIds(R.id.table_row_patient_comfort_care, R.id.label_patient_details_view_comfort_care, R.id.text_patient_details_view_comfort_care);
            PatientEditCheckBox comfortCareField =  getCheckboxFieldFromId(R.id.checkbox_edit_comfort_care);
            patientFieldsPopulated.add(new PatientField(comfortCareViewField, comfortCareField, ComfortCare));


            //30. Dialysis
            PatientViewField dialysisViewField = getViewFieldFromIds(R.id.table_row_patient_dialysis, R.id.label_patient_details_view_dialysis, R.id.text_patient_details_view_dialysis);
            PatientEditCheckBox dialysisField =  getCheckboxFieldFromId(R.id.checkbox_edit_dialysis);
            patientFieldsPopulated.add(new PatientField(dialysisViewField, dialysisField, Dialysis));


            //31. Prior ICU stay
            PatientViewField priorIcuViewField = getViewFieldFromIds(R.id.table_row_patient_prior_icu, R.id.label_patient_details_view_prior_icu, R.id.text_patient_details_view_prior_icu);
            PatientEditCheckBox priorIcuField =  getCheckboxFieldFromId(R.id.checkbox_edit_prior_icu);
            patientFieldsPopulated.add(new PatientField(priorIcuViewField, priorIcuField, PriorIcuStay));


            //32. Visually Indicated
            PatientViewField visuallyIndicatedViewField = getViewFieldFromIds(R.id.table_row_patient_visually_indicated, R.id.label_patient_details_view_visually_indicated, R.id.text_patient_details_view_visually_indicated);
            PatientEditCheckBox visuallyIndicatedField =  getCheckboxFieldFromId(R.id.checkbox_edit_visually_indicated);
            patientFieldsPopulated.add(new PatientField(visuallyIndicatedViewField, visuallyIndicatedField, VisuallyIndicated));


            //33. Risk of fall
            PatientViewField riskOfFallViewField = getViewFieldFromIds(R.id.table_row_patient_risk_of_fall, R.id.label_patient_details_view_risk_of_fall, R.id.text_patient_details_view_risk_of_fall);
            PatientEditCheckBox riskOfFallField =  getCheckboxFieldFromId(R.id.checkbox_edit_risk_of_fall);
            patientFieldsPopulated.add(new PatientField(riskOfFallViewField, riskOfFallField, RiskOfFall));

            //34. Pal
            PatientViewField palViewField = getViewFieldFromIds(R.id.table_row_patient_palliative, R.id.label_patient_details_view_palliative, R.id.text_patient_details_view_palliative);
            PatientEditCheckBox palField =  getCheckboxFieldFromId(R.id.checkbox_patient_edit_palliative);
            patientFieldsPopulated.add(new PatientField(palViewField, palField, Pal));

            //35. Lvad
            PatientViewField lvadViewField = getViewFieldFromIds(R.id.table_row_patient_lvad, R.id.label_patient_details_view_lvad, R.id.text_patient_details_view_lvad);
            PatientEditCheckBox lvadField =  getCheckboxFieldFromId(R.id.checkbox_patient_edit_lvad);
            patientFieldsPopulated.add(new PatientField(lvadViewField, lvadField, Lvad));

            //36. Contactless biosensing
            PatientViewField contactlessBiosensingViewField = getViewFieldFromIds(R.id.table_row_patient_contactless_biosensing, R.id.label_patient_details_contactless_biosensing, R.id.text_patient_details_view_contactless_biosensing);
            // The contactless biosensing row is stored under the VisicaState type, and that type
            // is also what selects VisicaStateSpinnerValue for its spinner.
            PatientEditSpinner contactlessBiosensingField =  getSpinnerFieldFromId(R.id.spinner_patient_edit_contactless_biosensing, R.id.text_patient_edit_contactless_biosensing, R.id.view_patient_edit_contactless_biosensing, VisicaState);
            patientFieldsPopulated.add(new PatientField(contactlessBiosensingViewField, contactlessBiosensingField, VisicaState));


            // Linking runs last, after both protocol spinners exist, and needs the typed locals
            // from steps 25 and 26.
            initializeProtocolListener(primaryProtocolEditField, secondaryProtocolEditField);

            return patientFieldsPopulated;
        }
    }

    /**
     * Registers each protocol spinner as the other's listener, so a protocol change on either side
     * is reported to the opposite spinner.
     */
    private void initializeProtocolListener(ProtocolSpinner primarySpinner, ProtocolSpinner secondarySpinner) {
        primarySpinner.setProtocolChangedListener(secondarySpinner);
        secondarySpinner.setProtocolChangedListener(primarySpinner);
    }

    /**
     * Returns a new list, walking patientData in its own order and asking the field with the same
     * type for its current value; that field receives the input entry. An entry whose type has no
     * field is left out, and an entry matches at most one field. For example, input [Gender,
     * Height] yields the Gender value and then the Height value, while a repeated input entry
     * produces a repeated result.
     */
    public ArrayList<PatientInformation> getCurrentInformation(ArrayList<PatientInformation> patientData) {
        ArrayList<PatientInformation> returnedPatientData = new ArrayList<>();
        for(PatientInformation patientInformation : patientData) {
            for(PatientField field : patientFields) {
                if(patientInformation.type.equals(field.getType())) {
                    returnedPatientData.add(field.getCurrentValue(patientInformation));
                }
            }
        }

        return returnedPatientData;
    }

    /**
     * Asks every field in the list to clear itself through PatientField.clear.
     */
    private void clearAllFields() {
        for(PatientField field : patientFields) {
            field.clear();
        }
    }

    /**
     * Clears every field before applying the array. Calling updateFields alone skips that reset,
     * so fields keep whatever state they had apart from what update does with the new entries.
     */
    public void updateFieldsAndClear(ArrayList<PatientInformation> patientInformationArray) {
        clearAllFields();
        updateFields(patientInformationArray);
    }

    /**
     * Applies entries one at a time in array order; an empty array changes nothing.
     */
    public void updateFields(ArrayList<PatientInformation> patientInformationArray) {

        for(PatientInformation patientInformation : patientInformationArray) {
            updateField(patientInformation);
        }

    }

    /**
     * Hands one entry to every field, not only the one with a matching type, so any choice of
     * which field reacts is made inside PatientField.update. With 36 fields, an array of n entries
     * makes 36 × n calls.
     */
    private void updateField(PatientInformation patientInformation) {
        for(PatientField field : patientFields) {
            field.update(patientInformation);
        }
    }

    /**
     * Sets the read-only flag of the two protocol entries in place and leaves all other entries as
     * they are. fromConfig true makes them editable (isReadonly false); false makes them
     * read-only. Nothing is returned, so callers see the change through the same list objects.
     */
    void checkProtocolPermission(ArrayList<PatientInformation> patientData, boolean fromConfig){
        for(PatientInformation patientInformation : patientData) {
            if(patientInformation.type == PatientInformationFieldType.PrimaryProtocol ||patientInformation.type == PatientInformationFieldType.SecondaryProtocol ) {
                patientInformation.isReadonly = !fromConfig;
            }
        }
    }


    //Merge the Patient fields during new patient admit. (check the patient field in the update array and change the corresponding field in default array)
    void mergePatientFieldsDuringAdmit(ArrayList<PatientInformation> defaultPatientData, ArrayList<PatientInformation> updatedPatientData){
        // getCurrentInformation is run over the default list before any values are copied into it.
        getCurrentInformation(defaultPatientData);
        for(PatientInformation defaultPatientInformation : defaultPatientData) {
            // Only Location, PrimaryProtocol and SecondaryProtocol are merged; every other default
            // entry keeps its own control value.
            if (defaultPatientInformation.type == Location || defaultPatientInformation.type == PrimaryProtocol || defaultPatientInformation.type == SecondaryProtocol) {
                for(PatientInformation updatedPatientInformation : updatedPatientData) {
                    // The inner loop does not stop at the first match, so if the updated list has
                    // the same type twice, the last entry's control value is the one kept. An
                    // empty updated list leaves every default unchanged.
                    if(updatedPatientInformation.type == defaultPatientInformation.type) {
                        defaultPatientInformation.setControlValue(updatedPatientInformation.controlValue);
                    }
                }
            }
        }
    }

}
