package com.philips.guardian;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.client.android.Intents;
import com.philips.guardian.ui.CaptureActivityAnyOrientation;
import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/**
 * Search screen, camera barcode, hardware scanner and NFC tag, in the unit a fresh login picks; the
 * codes are the seed's (bed barcodes, device tag ids, patients' MRNs).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final AppHost host = new AppHost();
    private Store store;
    private NavigationDrawerActivity main;
    private SessionManager session;
    private List<Store.Patient> ownPatients;

    @After
    public void stopServer() {
        host.stopServer();
    }

    private Store.Unit logIn() throws Exception {
        store = host.startServer().getStore();
        main = host.logIn("ahart", "Harbor#1");
        session = host.service.get();
        Store.Unit unit = store.unitById(session.getCaregiver().getUnit().getId());
        ownPatients = store.patientsOf(unit);
        AppHost.waitFor("the patient list", () -> ownPatients.stream().allMatch(p -> session.getPatientCache().get(p.id) != null));
        return unit;
    }

    private void waitForSelected(Store.Patient patient) {
        AppHost.waitFor(patient.lastName + " selected", () -> session.getSelectedPatient() != null
                && session.getSelectedPatient().getPatientId().equals(patient.id));
        AppHost.waitFor("the title", () -> patient.lastName.equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }

    /** The rows the list shows, laid out as the screen would. */
    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Types the patient's last name and returns the patient's row once the answer lists it. */
    private static View patientRow(SearchActivity search, Store.Patient patient) {
        ((EditText) search.findViewById(R.id.search_edittext)).setText(patient.lastName);
        RecyclerView list = search.findViewById(R.id.search_recyclerView);
        String name = patient.lastName + ", " + patient.firstName;
        AppHost.waitFor("the patient's row", () -> rows(list).stream().anyMatch(row -> text(row, R.id.search_name).equals(name)));
        return rows(list).stream().filter(r -> text(r, R.id.search_name).equals(name)).findFirst().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the capture screen returns. */
    private static Intent scanned(String contents, String format) {
        return new Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, format);
    }

    /** Whether a snackbar with the text shows; an older one may still be leaving. */
    private boolean snackbar(String text) {
        ArrayList<View> shown = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
        return shown.stream().anyMatch(view -> view.getId() == com.google.android.material.R.id.snackbar_text);
    }

    private SearchActivity openSearch(Intent[] request) throws Exception {
        shadowOf(main).clickMenuItem(R.id.start_search);
        request[0] = shadowOf(main).getNextStartedActivity();
        SearchActivity search = host.launch(SearchActivity.class, request[0]);
        AppHost.waitFor("the search field", () -> search.findViewById(R.id.search_edittext) != null);
        // the field has taken the focus; Robolectric's activity only reports it when told
        View field = search.findViewById(R.id.search_edittext);
        assertTrue(field.isFocused());
        shadowOf(search).setCurrentFocus(field);
        return search;
    }

    @Test
    public void typedTextFindsPatientsAndPickingOneSelectsIt() throws Exception {
        logIn();
        Store.Patient patient = ownPatients.get(ownPatients.size() - 1);
        Intent[] request = new Intent[1];
        SearchActivity search = openSearch(request);
        EditText field = search.findViewById(R.id.search_edittext);
        TextView empty = search.findViewById(R.id.label_empty);
        assertEquals(search.getString(R.string.search_no_search_items_in_history), empty.getText().toString());

        // unknown text: the empty label after the debounce and the server's answer
        field.setText("zzqx");
        AppHost.waitFor("no matches", () -> empty.getVisibility() == View.VISIBLE
                && search.getString(R.string.search_no_matching_items).equals(empty.getText().toString()));

        // a last name: the seeded patient with that name (unit and bed below it) among the rows
        String name = patient.lastName + ", " + patient.firstName;
        View row = patientRow(search, patient);
        assertTrue(text(row, R.id.search_details), text(row, R.id.search_details).startsWith(patient.unit.name + " - " + patient.bed.name));

        // picking it hands the patient back to the main screen, which selects it
        row.performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request[0], shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitForSelected(patient);

        // the pick is the newest history entry; deleting it empties the history
        SearchActivity again = openSearch(request);
        RecyclerView history = again.findViewById(R.id.search_recyclerView);
        AppHost.waitFor("the history", () -> history.getAdapter().getItemCount() == 1);
        View entry = rows(history).get(0);
        assertEquals(name, text(entry, R.id.search_name_history));
        entry.findViewById(R.id.search_delete_history).performClick();
        TextView againEmpty = again.findViewById(R.id.label_empty);
        assertEquals(again.getString(R.string.search_no_search_items_in_history), againEmpty.getText().toString());
        assertEquals(View.VISIBLE, againEmpty.getVisibility());

        // the scan button: a bed's barcode, found once, goes back to the main screen, which selects
        // the patient in that bed
        Store.Patient inBed = ownPatients.stream().filter(p -> p != patient && p.bed != null && p.bed.barcode != null).findFirst().get();
        again.findViewById(R.id.btn_search_scan).performClick();
        Intent scan = shadowOf(again).getNextStartedActivity();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        shadowOf(again).receiveResult(scan, Activity.RESULT_OK, scanned(inBed.bed.barcode, "QR_CODE"));
        AppHost.waitFor("the search screen to close", again::isFinishing);
        shadowOf(main).receiveResult(request[0], shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        waitForSelected(inBed);
    }

    @Test
    public void selectingAnotherUnitsPatientLogsInThereOnce() throws Exception {
        Store.Unit unit = logIn();
        Store.Patient elsewhere = store.patients.values().stream()
                .filter(p -> p.unit != null && p.unit != unit).findFirst().get();
        SearchActivity search = openSearch(new Intent[1]);
        patientRow(search, elsewhere).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.search_action_positive).performClick();

        // the old screens close with the task, the login opens the patient in its unit
        LoginActivity login = host.follow(search);
        assertTrue(main.isDestroyed());
        AppHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        main = host.follow(login);
        waitForSelected(elsewhere);
        assertEquals(elsewhere.unit.id, session.getCaregiver().getUnit().getId());

        // a later refresh of the server list does not log in again
        LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent("com.philips.guardian.action.SERVER_LIST_CHANGED"));
        AppHost.drainSerialTasks();
        AppHost.idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void barcodesAndTagsOpenWhatTheyIdentify() throws Exception {
        Store.Unit unit = logIn();

        // hardware scanner, a code nothing has (the scanner gives no barcode type)
        main.sendBroadcast(new Intent("df.scanservice.result").putExtra("result", "NO-SUCH-CODE"));
        AppHost.waitFor("no matches", () -> snackbar(main.getString(R.string.search_no_matching_items)));

        // camera (ZXing): a wristband in the IGS form opens that patient
        Store.Patient wristband = ownPatients.get(ownPatients.size() - 1);
        shadowOf(main).clickMenuItem(R.id.options_scan_barcode);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                scanned("@" + wristband.firstName + ":&" + wristband.lastName + ":!" + wristband.lifetimeId + ":", "CODE_128"));
        waitForSelected(wristband);

        // NFC: a device's tag selects the device's patient
        Store.Equipment device = store.equipmentOf(unit).stream()
                .filter(d -> d.rfid != null && d.patient != null && d.patient != wristband).findFirst().get();
        byte[] tagId = new byte[device.rfid.length() / 2];
        for (int i = 0; i < tagId.length; i++) {
            tagId[i] = (byte) Integer.parseInt(device.rfid.substring(2 * i, 2 * i + 2), 16);
        }
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
                        new NdefMessage(NdefRecord.createMime("text/plain", device.label.getBytes(UTF_8)))})
                .putExtra(NfcAdapter.EXTRA_ID, tagId);
        // the manifest's filter sends it to the main screen, which is on top (singleTop)
        ActivityInfo target = main.getPackageManager().resolveActivity(tag, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(NavigationDrawerActivity.class.getName(), target.name);
        host.newIntent(main, tag.setClassName(target.packageName, target.name));
        waitForSelected(device.patient);

        // hardware scanner: a bed's barcode selects the one patient in that bed
        Store.Patient inBed = ownPatients.stream()
                .filter(p -> p != device.patient && p.bed != null && p.bed.barcode != null).findFirst().get();
        main.sendBroadcast(new Intent("df.scanservice.result").putExtra("result", inBed.bed.barcode));
        waitForSelected(inBed);

        // a patient admitted to another unit: the sheet with Select and Transfer
        Store.Patient elsewhere = store.patients.values().stream()
                .filter(p -> p.unit != unit && p.admitState.isAdmitted()).findFirst().get();
        main.sendBroadcast(new Intent("df.scanservice.result").putExtra("result", elsewhere.lifetimeId));
        AppHost.waitFor("the bottom sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.action_select), ((Button) sheet.findViewById(R.id.search_action_positive)).getText().toString());
        assertEquals(main.getString(R.string.action_transfer), ((Button) sheet.findViewById(R.id.search_action_neutral)).getText().toString());
        assertEquals(inBed.id, session.getSelectedPatient().getPatientId());
    }
}
