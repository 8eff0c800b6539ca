/*
 * Robolectric tests of the patient Information tab, admit, readmit, transfer, barcode scans and
 * discharge. logIn() sets the fields store, main, session and unit, which every helper reads, so
 * each test calls it first. Store objects are read through locked(), which holds the store's
 * monitor. Waits usually check the client's selection and title together with the server's store.
 * The admit screen is built from the intent the main screen started, and closed() passes its
 * result back to the main screen, so the main screen's readmit and transfer dialogs run as they
 * would on a device.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.AdmitState;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.patient.PatientAdmitActivity;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Store;

/**
 * The Information tab (view, edit, save), admit / readmit / transfer from the admit screen and
 * discharge, against the stand-in server (in whichever unit the login picks).
 */
@RunWith(RobolectricTestRunner.class)
public class PatientAdtTest {

    private final AppHost host = new AppHost();
    /**
     * Set by logIn(); the same Store instance is also used as the lock in locked().
     */
    private Store store;
    private NavigationDrawerActivity main;
    private SessionManager session;
    /**
     * The unit the login picked, looked up in the store by the client's unit id.
     */
    private Store.Unit unit;

    @After
    public void stopServer() {
        host.stopServer();
    }

    private void logIn() throws Exception {
        store = host.startServer().getStore();
        main = host.logIn("ahart", "Harbor#1");
        session = host.service.get();
        unit = store.unitById(session.getCaregiver().getUnit().getId());
        // Waits until the unit's first patient appears in the drawer by last name.
        AppHost.waitFor("the patient list", () -> withText(main.findViewById(R.id.patient_list),
                store.patientsOf(unit).get(0).lastName) != null);
    }

    /** The first text view under root whose text contains text. */
    static TextView withText(View root, String text) {
        // Matches on contains, not equality: "Ash" would find "Ashworth". The search is
        // depth-first in child order and returns the first match.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group has no
        // children searched and the method returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private <T> T locked(Supplier<T> read) {
        // The supplier runs while the store's monitor is held, so the reads do not interleave with
        // writes made under that lock.
        synchronized (store) {
            return read.get();
        }
    }

    private void waitForSelected(String patientId, String title) {
        // String.valueOf turns a missing title into "null", so the wait keeps polling instead of
        // throwing.
        AppHost.waitFor(title + " selected", () -> session.getSelectedPatient() != null
                && session.getSelectedPatient().getPatientId().equals(patientId)
                && title.equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }

    /** Whether the main screen shows the text in the view. */
    private boolean shows(int id, String text) {
        View view = main.findViewById(id);
        // isShown is false if the view or any ancestor is hidden. The id must name a TextView, or
        // the cast fails.
        return view != null && view.isShown() && text.equals(((TextView) view).getText().toString());
    }

    private static boolean snackbar(View view, String text) {
        TextView shown = withText(view.getRootView(), text);
        // Only the snackbar's own text view counts, so the same words in a label elsewhere do not
        // match.
        return shown != null && shown.getId() == com.google.android.material.R.id.snackbar_text;
    }

    /**
     * Lets the next snackbar show at once: the one showing would first have to run its exit
     * animation, which the looper-driven clock here makes slow and uncertain.
     */
    private static void dropSnackbarQueue() {
        // Sets the SnackbarManager singleton's static field to null through reflection, dropping
        // the manager together with the snackbar it holds as current.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(PatientAdtTest.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    private AlertDialog latestDialog(String title) {
        // The dialog counts only once it is an AlertDialog, is showing, and has the title
        // somewhere in its window.
        AppHost.waitFor("the dialog " + title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void informationTabShowsEditsAndSavesThePatientAndDischargeRemovesIt() throws Exception {
        logIn();
        Store.Patient patient = locked(() -> store.patientsOf(unit).stream()
                .filter(p -> p.bed != null && !p.info.containsKey("DiagnosesAndNotes")).findFirst().get());
        View row = withText(main.findViewById(R.id.patient_list), patient.lastName);
        // Climbs from the matched text to the ancestor that holds the row's click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        waitForSelected(patient.id, patient.lastName);

        // view mode (the Information tab): the required rows; "show more" adds the others that have a value
        ((ViewPager) main.findViewById(R.id.tabContainer)).setCurrentItem(0, false);
        AppHost.waitFor("the information tab", () -> shows(R.id.text_patient_details_view_lastname, patient.lastName)
                && shows(R.id.text_patient_details_view_lifetime_id, patient.lifetimeId));
        // Before "show more", only the required rows are visible.
        assertEquals(View.GONE, main.findViewById(R.id.table_row_patient_first_name).getVisibility());
        TextView more = main.findViewById(R.id.btn_toggle_patient_information);
        more.performClick();
        assertEquals(main.getString(R.string.show_less), more.getText().toString());
        assertTrue(shows(R.id.text_patient_details_view_firstname, patient.firstName));
        assertTrue(shows(R.id.text_patient_details_view_date_of_birth,
                DateTimeHelper.getReadableDateStringWithoutTime(patient.dateOfBirth)));
        assertTrue(shows(R.id.text_patient_details_view_location, patient.bed.name));
        assertTrue(shows(R.id.text_patient_details_view_encounter_id, patient.encounterId));
        assertEquals(View.GONE, main.findViewById(R.id.table_row_patient_diagnose_and_notes).getVisibility());

        // a row's tooltip tells when its value was set (here: at admission)
        main.findViewById(R.id.table_row_patient_last_name).performClick();
        // The tooltip appears as a toast. The expected time is the admission time formatted the
        // way the screen formats it.
        assertEquals(DateTimeHelper.getReadableDateTimeString(patient.admissionTime.toString(DateTimeHelper.ISO8601Format)),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tooltip_text)).getText().toString());

        // edit: an emptied required field is refused on the phone
        AppHost.tap(main.findViewById(R.id.btn_edit_patient));
        View save = main.findViewById(R.id.btn_save_patient);
        EditText lastName = main.findViewById(R.id.patient_details_edit_lastname);
        // The save button showing means the tab is in edit mode.
        assertTrue(save.isShown());
        assertEquals(patient.lastName, lastName.getText().toString());

        // the date picker's OK and Cancel show in the primary colour on the white dialog
        main.findViewById(R.id.patient_details_edit_date_of_birth).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Both buttons are checked against the same colour.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            assertEquals(main.getColor(R.color.ColorPrimary), picker.getButton(button).getCurrentTextColor());
        }
        // Cancel closes the picker and leaves the date unchanged.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        lastName.setText("");
        save.performClick();
        AppHost.waitFor("the required-fields snackbar", () -> snackbar(save, main.getString(R.string.patient_update_required_fields)));
        // Save is still shown: the refusal kept the tab in edit mode.
        assertTrue(save.isShown());

        // a number outside the server's range is marked and refused
        lastName.setText(patient.lastName);
        EditText height = main.findViewById(R.id.patient_edit_height);
        // 400 lies outside the 0 to 300 range, so the error appears as soon as the text is set,
        // before any save.
        height.setText("400");
        assertEquals(main.getString(R.string.number_between, "0", "300"),
                String.valueOf(((TextInputLayout) main.findViewById(R.id.text_input_patient_edit_height)).getError()));
        // The required-fields snackbar may still be showing and would otherwise hold the next one
        // back.
        dropSnackbarQueue();
        save.performClick();
        AppHost.waitFor("the invalid-fields snackbar", () -> snackbar(save, main.getString(R.string.patient_invalid_fields)));
        // Clearing the height lets later saves pass the range check.
        height.setText("");

        // a change on the server while editing (typed at its console) asks first; Refresh drops
        // the edit and loads the server's values
        lastName.setText("Draft");
        // The server changes another field while "Draft" is an unsaved edit.
        host.type("set " + patient.key + " FirstName Johanna");
        AppHost.waitFor("the refresh question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.patient_information_refresh), shadowOf(question).getMessage().toString());
        // The positive button is Refresh. The draft last name gives way to the server's value, and
        // the tab stays in edit mode.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText firstName = main.findViewById(R.id.patient_details_edit_firstname);
        AppHost.waitFor("the reloaded values", () -> patient.lastName.equals(lastName.getText().toString())
                && "Johanna".equals(firstName.getText().toString()));
        assertTrue(save.isShown());

        // a new last name is saved, the server's answer shown, and the refreshed tab and title show it
        dropSnackbarQueue();
        lastName.setText("Ashworth");
        save.performClick();
        // The exact text comes from the server's answer.
        AppHost.waitFor("the server's answer", () -> snackbar(save, "Patient information saved."));
        AppHost.waitFor("the refreshed tab", () -> shows(R.id.text_patient_details_view_lastname, "Ashworth"));
        waitForSelected(patient.id, "Ashworth");
        // The server's store must hold the new name too.
        assertEquals("Ashworth", locked(() -> patient.lastName));
        assertTrue(main.findViewById(R.id.btn_edit_patient).isShown());

        // discharge from the options menu: the dialog, then the patient leaves the unit and the drawer
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        MenuItem discharge = null;
        // Finds the menu item by its title; if two titles matched, the last one would win.
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(R.string.discharge).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                discharge = menu.getItem(i);
            }
        }
        ((MenuBuilder) menu).performItemAction(discharge, 0);
        latestDialog(main.getString(R.string.discharge_dialog_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Discharged on the server, removed from the client's cache, and the selection cleared.
        AppHost.waitFor("the discharge", () -> locked(() -> !patient.admitState.isAdmitted())
                && session.getPatientCache().get(patient.id) == null && session.getSelectedPatient() == null);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Measures and lays the drawer out at 1080 by 1920 before it is opened.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1080, 1920);
        drawer.openDrawer(GravityCompat.START, false);
        // The list must be rebuilt: the discharged name is gone and the unit's first patient is
        // present.
        AppHost.waitFor("the drawer without the patient", () -> withText(main.findViewById(R.id.patient_list), "Ashworth") == null
                && withText(main.findViewById(R.id.patient_list), store.patientsOf(unit).get(0).lastName) != null);
    }

    /** Presses the admit button on the main screen; the admit screen's form once the server has sent it. */
    private ActivityController<PatientAdmitActivity> openAdmit(Intent[] request) {
        AppHost.tap(main.findViewById(R.id.patient_admit_fab));
        // getNextStartedActivity takes the intent off the queue. It goes back to the caller
        // through request[0] so closed() can pass it back.
        request[0] = shadowOf(main).getNextStartedActivity();
        // setup() runs the admit screen through create, start and resume.
        ActivityController<PatientAdmitActivity> admit = Robolectric.buildActivity(PatientAdmitActivity.class, request[0]).setup();
        // The form counts only once it is shown, after the server's form has arrived.
        AppHost.waitFor("the admit form", () -> admit.get().findViewById(R.id.patient_details_edit_lastname) != null
                && admit.get().findViewById(R.id.patient_details_edit_lastname).isShown());
        return admit;
    }

    private ActivityController<PatientAdmitActivity> admit(String lastName, String mrn, Intent[] request) {
        ActivityController<PatientAdmitActivity> admit = openAdmit(request);
        ((EditText) admit.get().findViewById(R.id.patient_details_edit_lastname)).setText(lastName);
        ((EditText) admit.get().findViewById(R.id.patient_details_edit_lifetime_id)).setText(mrn);
        // Only last name and MRN are filled; the caller adds more and presses save.
        return admit;
    }

    /** The admit screen has closed itself; Android hands its result to the main screen and destroys it. */
    private void closed(ActivityController<PatientAdmitActivity> admit, Intent request) {
        AppHost.waitFor("the admit screen to close", () -> admit.get().isFinishing());
        // Hands the admit screen's result code and intent to the main screen, paired with the
        // original request.
        shadowOf(main).receiveResult(request, shadowOf(admit.get()).getResultCode(), shadowOf(admit.get()).getResultIntent());
        admit.pause().stop().destroy();
    }

    @Test
    public void admitScreenAdmitsReadmitsTransfersAndForwardsScans() throws Exception {
        logIn();
        Intent[] request = new Intent[1];

        // a new patient, put into a free bed: admitted and opened
        ActivityController<PatientAdmitActivity> admit = admit("Okonkwo", "MRN-555001", request);
        // In admit mode the save button reads action_admit.
        assertEquals(admit.get().getString(R.string.action_admit), ((TextView) admit.get().findViewById(R.id.btn_save_patient)).getText().toString());
        Spinner beds = admit.get().findViewById(R.id.spinner_patient_edit_location);
        // More than one entry is needed so that position 1 exists.
        assertTrue(beds.getCount() > 1);
        beds.setSelection(1);
        String bed = beds.getSelectedItem().toString();
        admit.get().findViewById(R.id.btn_save_patient).performClick();
        closed(admit, request[0]);
        // The result code is read from the closed screen and must be RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(admit.get()).getResultCode());
        // The new patient is found in the store by the MRN typed in.
        Store.Patient admitted = locked(() -> store.patients.values().stream()
                .filter(p -> "MRN-555001".equals(p.lifetimeId)).findFirst().get());
        waitForSelected(admitted.id, "Okonkwo");
        assertEquals(unit, admitted.unit);
        assertEquals(bed, admitted.bed.name);

        // a discharged patient: the main screen asks to readmit, then readmits and opens it
        Store.Patient discharged = locked(() -> store.patients.values().stream()
                .filter(p -> p.admitState == AdmitState.Discharged).findFirst().get());
        admit = admit(discharged.lastName, discharged.lifetimeId, request);
        admit.get().findViewById(R.id.btn_save_patient).performClick();
        closed(admit, request[0]);
        // The readmit question comes from the main screen, after the result has been handed over.
        AlertDialog readmit = latestDialog(main.getString(R.string.patient_readmit_confirm_dialog_title));
        assertTrue(readmit.findViewById(R.id.dialog_patient_admit_description).isShown());
        readmit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSelected(discharged.id, discharged.lastName);
        assertTrue(locked(() -> discharged.admitState.isAdmitted() && discharged.unit == unit));

        // one admitted in another unit: the main screen asks to transfer (naming both units), then transfers
        Store.Patient elsewhere = locked(() -> store.patients.values().stream()
                .filter(p -> p.admitState.isAdmitted() && p.unit != unit).findFirst().get());
        // The origin unit is read before the transfer changes it.
        String origin = elsewhere.unit.name;
        admit = admit(elsewhere.lastName, elsewhere.lifetimeId, request);
        admit.get().findViewById(R.id.btn_save_patient).performClick();
        closed(admit, request[0]);
        AlertDialog transfer = latestDialog(main.getString(R.string.patient_transfer_confirm_dialog_title));
        String question = ((TextView) transfer.findViewById(R.id.dialog_patient_admit_description)).getText().toString();
        // The question must name both the origin unit and the current unit.
        assertTrue(question, question.contains(origin) && question.contains(unit.name));
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSelected(elsewhere.id, elsewhere.lastName);
        assertTrue(locked(() -> elsewhere.unit == unit));

        // a patient already in the unit: the server's refusal on the admit screen, which stays open
        Store.Patient scanned = locked(() -> store.patientsOf(unit).stream().filter(p -> p != elsewhere).findFirst().get());
        admit = admit(scanned.lastName, scanned.lifetimeId, request);
        View form = admit.get().findViewById(R.id.patient_details_edit_lastname);
        dropSnackbarQueue();
        // Save is found through the form's root, in the admit screen's window.
        form.getRootView().findViewById(R.id.btn_save_patient).performClick();
        String refusal = scanned.lastName + ", " + scanned.firstName + " is already admitted in this unit.";
        // The refusal counts whether it shows on the admit form or on the main screen.
        AppHost.waitFor("the server's refusal", () -> snackbar(form, refusal) || snackbar(main.findViewById(R.id.drawer_layout), refusal));
        // After the refusal the admit screen stays open.
        assertFalse(admit.get().isFinishing());

        // a barcode scanned on the admit screen is handled by the main screen like its own scan
        shadowOf(admit.get()).clickMenuItem(R.id.options_scan_barcode);
        Intent scan = shadowOf(admit.get()).getNextStartedActivity();
        // The scan result comes back with the scanned MRN and a CODE_128 format.
        shadowOf(admit.get()).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, scanned.lifetimeId).putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));
        // After the scan the admit screen closes, and its result goes to the main screen, which
        // selects the scanned patient.
        closed(admit, request[0]);
        waitForSelected(scanned.id, scanned.lastName);
    }
}
