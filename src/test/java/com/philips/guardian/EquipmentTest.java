/*
 * Exercises the Equipment tab against the test server. It covers listing a patient's devices,
 * unassigning by long press, assigning from the available list and adding a scanned patch. It also
 * covers calibrating a biosensor and opening realtime views. Each test calls equipmentTab first;
 * it starts the server, logs in to the patient's unit, selects the patient and fills store and
 * main. The static helpers find views by the text they show, and several of them are also used by
 * the A/V and EWS tests. Each assertion pairs what a screen shows with the server's Store, read
 * while holding the store's monitor.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.philips.guardian.ui.equipment.AvailableEquipmentActivity;
import com.philips.guardian.ui.equipment.BiosensorEnums;
import com.philips.guardian.ui.equipment.CalibrateBioSensorActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.realtimedisplay.RealTimeViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RealtimeJob;
import standin.Store;

/** Equipment tab, assignment, biosensor calibration and the realtime view (J6.6, J7.3-J7.5, J8.2). */
@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {

    private final AppHost host = new AppHost();
    private Store store;
    private NavigationDrawerActivity main;

    @After
    public void stopServer() {
        host.stopServer();
    }

    /** Logs ahart in to the patient's unit, selects the patient from the drawer and opens the Equipment tab. */
    private RecyclerView equipmentTab(String patientKey) throws Exception {
        // store.patients is keyed by the given patient key. The patient's unit name picks the unit
        // at login, and the bed name is the text of the patient's row in the drawer.
        store = host.startServer().getStore();
        Store.Patient patient = store.patients.get(patientKey);
        main = host.logIn("ahart", "Harbor#1", patient.unit.name);
        AppHost.waitFor("the patient list", () -> row(main, patient.bed.name) != null);
        // The row is looked up again after the wait, because it stays null until the list has
        // filled.
        row(main, patient.bed.name).performClick();
        AppHost.waitFor("the patient selected", () -> host.service.get().getSelectedPatient() != null);
        ((ViewPager) main.findViewById(R.id.tabContainer)).setCurrentItem(3, false);
        AppHost.idle();
        return main.findViewById(R.id.eq_as_RecyclerView);
    }

    /** The drawer row showing the text, or null. */
    static View row(Activity main, String text) {
        // Only the list's attached children are scanned. LoginTest.texts collects every text under
        // a row, so a row matches when any one of its texts equals the given text exactly.
        ViewGroup list = main.findViewById(R.id.patient_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LoginTest.texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Runs read with the store's monitor held; store is null until equipmentTab has run.
     */
    private <T> T locked(Callable<T> read) throws Exception {
        synchronized (store) {
            return read.call();
        }
    }

    /**
     * Reads the label of each attached child in order, so only rows the RecyclerView has laid out
     * are seen; this is why the tests wait on a child count before comparing labels.
     */
    static List<String> labels(RecyclerView list, int labelId) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(labelId)).getText().toString());
        }
        return labels;
    }

    static View item(RecyclerView list, int labelId, String label) {
        // Returns the first child whose label equals the text exactly. When none matches, the
        // error lists the labels present, for example "X not in [A, B]".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(labelId)).getText().toString().equals(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not in " + labels(list, labelId));
    }

    /** Whether a snackbar with the text shows (earlier ones may still be attached). */
    static boolean snackbar(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively and by substring, so each hit is checked
        // again for the snackbar text id and the exact text. The double cast only adapts the list
        // to the ArrayList parameter.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(view -> view.getId() == com.google.android.material.R.id.snackbar_text
                && ((TextView) view).getText().toString().equals(text));
    }

    /** Presses the dialog's positive button. */
    static void confirm() {
        // Takes the last dialog Robolectric tracked; the cast fails if that dialog is not an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the click's handlers run before the caller goes on.
        AppHost.idle();
    }

    /** Taps the item of the popup menu showing in its own window (the last window added). */
    static void popupItem(String title) {
        // The popup menu is shown in its own window, so the newest root view is searched for its
        // list; this relies on the popup being the last window added.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        AdapterView<?> menu = adapterView(windows.getRootView(roots[roots.length - 1]));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                // performItemClick with a null view and an id of 0 still passes the position to
                // the menu's item listener.
                menu.performItemClick(null, i, 0);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the popup menu");
    }

    private static AdapterView<?> adapterView(View view) {
        // Depth-first search that returns the first AdapterView, counting the view itself; the
        // loop condition ends at once for views that are not groups, and null means none was
        // found.
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the activity the main screen started last, as Android would. */
    private <T extends Activity> T started(Class<T> type) throws Exception {
        // The intent is only peeked, so follow can still take the same intent after the target
        // class has been checked.
        assertEquals(type.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        return host.follow(main);
    }

    @Test
    public void equipmentTabListsThePatientsDevicesAndALongPressUnassigns() throws Exception {
        RecyclerView list = equipmentTab("lindqvist");
        AppHost.waitFor("the devices", () -> list.getChildCount() == 3);
        assertEquals(List.of("SpO2 4B-13", "Biosensor 7740", "Camera 4B-13"), labels(list, R.id.equipment_label));
        View spo2 = item(list, R.id.equipment_label, "SpO2 4B-13");
        // Icons are compared by the drawable resource they were created from, as recorded by
        // Robolectric's drawable shadow.
        assertEquals(R.drawable.batt6, shadowOf(((ImageView) spo2.findViewById(R.id.equipment_battery_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.connection_wireless_5_24,
                shadowOf(((ImageView) spo2.findViewById(R.id.equipment_connection_icon)).getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) spo2.findViewById(R.id.equipment_device_icon)).getDrawable());
        // The empty label sits beside the list and stays hidden while there are devices.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.label_empty).getVisibility());

        // long press, confirm: the server releases the device and the tab drops it
        spo2.performLongClick();
        confirm();
        String done = main.getString(R.string.equipment_unassignment_success, "SpO2 4B-13", "Lindqvist, Ingrid");
        AppHost.waitFor("the unassignment", () -> snackbar(main, done) && list.getChildCount() == 2);
        // On the server the device no longer has a patient.
        assertEquals(null, locked(() -> store.equipment.get("spo2-4b13").patient));

        // a device locked to its bed is not released: the app says so and sends nothing
        item(list, R.id.equipment_label, "Camera 4B-13").performLongClick();
        // No confirmation is given for the locked device; the latest dialog is an information
        // dialog whose title says the assignment is locked.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.equipment_assignment_locked_title), shadowOf(info).getTitle().toString());
    }

    @Test
    public void assigningFromTheAvailableListAndTheServersRefusal() throws Exception {
        RecyclerView tab = equipmentTab("lindqvist");
        AppHost.waitFor("the devices", () -> tab.getChildCount() == 3);

        AppHost.tap(main.findViewById(R.id.eq_as_fab));
        AvailableEquipmentActivity screen = started(AvailableEquipmentActivity.class);
        RecyclerView available = screen.findViewById(R.id.eq_av_RecyclerView);
        AppHost.waitFor("the available devices", () -> available.getChildCount() == 2);
        assertEquals(List.of("MX40 1043", "Gecko 5521"), labels(available, R.id.equipment_label_assignment));

        item(available, R.id.equipment_label_assignment, "MX40 1043").performClick();
        confirm();
        String assigned = main.getString(R.string.equipment_assignment_success, "MX40 1043", "Lindqvist, Ingrid");
        // The new device must show both in the snackbar on the available screen and as a fourth
        // row on the tab underneath it.
        AppHost.waitFor("the assignment", () -> snackbar(screen, assigned) && tab.getChildCount() == 4);
        assertEquals("lindqvist", locked(() -> store.equipment.get("mx40-1043").patient.key));
        // The screen finishes on its own once the snackbar is shown, and only then is it closed
        // through the host.
        AppHost.waitFor("the screen closed with the snackbar", () -> screen.isFinishing());
        host.close(screen);

        // a patch used by another patient before: the server refuses, the app shows why
        main.findViewById(R.id.eq_as_fab).performClick();
        AvailableEquipmentActivity again = started(AvailableEquipmentActivity.class);
        RecyclerView rest = again.findViewById(R.id.eq_av_RecyclerView);
        // Waits until the device assigned above is gone and only the one device is left.
        AppHost.waitFor("the available devices", () -> labels(rest, R.id.equipment_label_assignment).equals(List.of("Gecko 5521")));
        item(rest, R.id.equipment_label_assignment, "Gecko 5521").performClick();
        confirm();
        String refused = main.getString(R.string.equipment_assignment_error_previously_assigned);
        AppHost.waitFor("the refusal", () -> snackbar(again, refused));
        assertEquals(null, locked(() -> store.equipment.get("gecko-5521").patient));
        // The tab still has four rows, because nothing was added when the server refused.
        assertEquals(4, tab.getChildCount());
    }

    @Test
    public void scannedPatchIsAddedToTheUnitAndAssigned() throws Exception {
        RecyclerView tab = equipmentTab("lindqvist");
        AppHost.waitFor("the devices", () -> tab.getChildCount() == 3);
        // the hardware scanner reads the patch of another unit, not assigned to anybody
        main.sendBroadcast(new Intent("df.scanservice.result").putExtra("result", "BX10007755"));
        AppHost.waitFor("the assign dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // the patient has a biosensor: this one replaces it
        assertEquals(String.format(main.getString(R.string.equipment_assignment_replace), "Lindqvist, Ingrid", "Biosensor 7740",
                "Biosensor 7755"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Confirming shows a progress dialog while the patch is added to the unit and assigned.
        confirm();
        assertEquals(main.getString(R.string.patch_will_be_added_and_assigned),
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        String added = main.getString(R.string.equipment_create_success, "Biosensor 7755");
        AppHost.waitFor("the patch added and assigned", () -> snackbar(main, added));
        // The count stays at three because the new biosensor took the place of the old one.
        AppHost.waitFor("the patch on the tab", () -> labels(tab, R.id.equipment_label).contains("Biosensor 7755")
                && tab.getChildCount() == 3);
        // A single locked read returns three facts from the store: the new patch's unit, the new
        // patch's patient and the previous patient of the replaced sensor.
        assertEquals(List.of("card", "lindqvist", "lindqvist"), locked(() -> List.of(store.equipment.get("bio-7755").unit.key,
                store.equipment.get("bio-7755").patient.key, store.equipment.get("bio-7740").previousPatient.key)));
    }

    @Test
    public void calibratingTheBiosensorShowsTheWaitAndTheResult() throws Exception {
        RecyclerView tab = equipmentTab("lindqvist");
        AppHost.waitFor("the devices", () -> tab.getChildCount() == 3);
        item(tab, R.id.equipment_label, "Biosensor 7740").performClick();
        popupItem(main.getString(R.string.title_activity_calibrate_biosensor));

        // The request intent is kept before started takes it, so the calibration result can later
        // be delivered back to main.
        Intent request = shadowOf(main).peekNextStartedActivity();
        CalibrateBioSensorActivity screen = started(CalibrateBioSensorActivity.class);
        View button = screen.findViewById(R.id.bs_cal_Button);
        AppHost.waitFor("the calibration items", () -> button.isEnabled()
                && ((RecyclerView) screen.findViewById(R.id.bs_cal_list1)).getChildCount() > 0);
        button.performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not pass activity results back on its own, so the finishing screen's
        // result code is delivered to main as the answer to the kept request.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), null);
        host.close(screen);

        // After the result, the latest dialog is the waiting dialog, which is identified by its
        // appcompat alert title.
        android.app.Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.bs_calibration),
                ((TextView) waiting.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The expected text fills bs_calib with the succeeded text followed by a full stop.
        String done = main.getString(R.string.bs_calib, main.getString(R.string.succeeded) + ".");
        AppHost.waitFor("the calibration result", () -> !waiting.isShowing() && snackbar(main, done));
        Store.Equipment sensor = store.equipment.get("bio-7740");
        // On the server, the sensor's stored position and posture must be the Upper and Supine
        // enum values.
        assertEquals(List.of(BiosensorEnums.SensorPosition.Upper.value(), BiosensorEnums.PatientPosture.Supine.value()),
                locked(() -> List.of(sensor.sensorPosition, sensor.patientPosture)));

        // Waits for this snackbar to disappear, so the check further down cannot match the old
        // one.
        AppHost.waitFor("the result read", () -> !snackbar(main, done));

        // the sensor released on the server while its calibration screen is open: the screen says so
        item(tab, R.id.equipment_label, "Biosensor 7740").performClick();
        popupItem(main.getString(R.string.title_activity_calibrate_biosensor));
        CalibrateBioSensorActivity other = started(CalibrateBioSensorActivity.class);
        // The command sent to the test server clears this sensor's assignment while its
        // calibration screen is still open.
        host.type("assign bio-7740 -");
        AppHost.waitFor("the not-assigned message", () -> snackbar(other, other.getString(R.string.bs_calib_not_assigned)));
        assertFalse(other.findViewById(R.id.bs_cal_Button).isEnabled());
    }

    @Test
    public void cameraOfAPatientWithoutVideoOpensTheRealtimeView() throws Exception {
        RecyclerView tab = equipmentTab("okafor");
        AppHost.waitFor("the camera", () -> labels(tab, R.id.equipment_label).contains("Camera ICU-04"));
        item(tab, R.id.equipment_label, "Camera ICU-04").performClick();
        RealTimeViewActivity view = started(RealTimeViewActivity.class);
        TextView rate = view.findViewById(R.id.text_display_view_argus_respRate).findViewById(R.id.textview_displayview_text_value);
        // The respiration rate shown here comes from the camera's realtime data.
        AppHost.waitFor("the camera's respiration rate", () -> rate.getText().toString().equals("18"));
    }

    @Test
    public void spo2RealtimeViewShowsTheStreamAndStopsItWhenClosed() throws Exception {
        RecyclerView tab = equipmentTab("lindqvist");
        AppHost.waitFor("the devices", () -> tab.getChildCount() == 3);
        item(tab, R.id.equipment_label, "SpO2 4B-13").performClick();
        RealTimeViewActivity view = started(RealTimeViewActivity.class);
        View spo2 = view.findViewById(R.id.text_display_view_spo2_spo2);
        TextView value = spo2.findViewById(R.id.textview_displayview_text_value);
        TextView pulse = view.findViewById(R.id.text_display_view_spo2_pulse).findViewById(R.id.textview_displayview_text_value);
        ImageView quality = spo2.findViewById(R.id.imageview_displayview_text_sqi);
        AppHost.waitFor("the streamed values", () -> value.getText().toString().equals("96") && pulse.getText().toString().equals("74")
                && quality.getDrawable() != null && shadowOf(quality.getDrawable()).getCreatedFromResId() == R.drawable.sqi_high);
        assertEquals("SpO₂", ((TextView) spo2.findViewById(R.id.textview_displayview_text_name)).getText().toString());
        View pleth = view.findViewById(R.id.graph_display_view_spo2_pleth);
        AppHost.waitFor("the pleth wave", () -> pleth.getVisibility() == View.VISIBLE);
        // While the view is open, exactly one realtime stream runs on the server.
        assertEquals(1, (int) locked(() -> RealtimeJob.of(host.server).streams().size()));

        // Back closes the view: it unsubscribes and the server stops the stream
        view.onBackPressed();
        host.close(view);
        // Polls with the store's monitor held, as locked does, until the server has no streams
        // left.
        AppHost.waitFor("the stream stopped", () -> {
            synchronized (store) {
                return RealtimeJob.of(host.server).streams().isEmpty();
            }
        });

        // the device goes away while its view is open: the view closes
        item(tab, R.id.equipment_label, "SpO2 4B-13").performClick();
        RealTimeViewActivity again = started(RealTimeViewActivity.class);
        TextView shown = again.findViewById(R.id.text_display_view_spo2_spo2).findViewById(R.id.textview_displayview_text_value);
        AppHost.waitFor("the streamed SpO2", () -> shown.getText().toString().equals("96"));
        // The device is switched off on the server while its view is still open.
        host.type("device spo2-4b13 off");
        AppHost.waitFor("the view closed", () -> again.isFinishing());
        host.close(again);

        // a device that is not connected cannot be subscribed: the server refuses, the view says so and closes
        item(tab, R.id.equipment_label, "SpO2 4B-13").performClick();
        RealTimeViewActivity refused = started(RealTimeViewActivity.class);
        AppHost.waitFor("the refusal", () -> refused.isFinishing());
        assertEquals(main.getString(R.string.realtime_subscribe_failed_no_success), ShadowToast.getTextOfLatestToast());
    }
}
