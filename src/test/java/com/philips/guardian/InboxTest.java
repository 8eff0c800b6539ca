/*
 * Drives the Inbox screen under Robolectric against an in-process server whose Store supplies the
 * expected alarms. Each test starts the server, logs a caregiver in through AppHost and waits for
 * the patient list. It then compares the texts the inbox shows with the open alarms the Store
 * lists for the caregiver's unit, filtered by patient. Store state is read while holding the
 * Store's monitor. select picks a drawer entry, and expand narrows the inbox to one patient and
 * opens an alarm's row. The @After method stops the server after every test.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.definitions.Permission;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private final AppHost host = new AppHost();

    @After
    public void stopServer() {
        // Stops the server the test started, so the next test can start its own.
        host.stopServer();
    }

    private Store store() {
        return host.server.getStore();
    }

    private Store.Unit unit() {
        // Finds the Store's copy of the unit the app's service reports for the logged-in
        // caregiver, so expected alarms come from the unit the app shows; it only works after a
        // login.
        return store().unitById(host.service.get().getCaregiver().getUnit().getId());
    }

    /** The unit's open alarm texts of the patients that pass the filter, in store order. */
    private List<String> alarms(Predicate<Store.Patient> patients) {
        // Holds the Store's monitor for the whole pass, so the list is read in one piece.
        synchronized (store()) {
            List<String> texts = new ArrayList<>();
            for (Store.Alarm alarm : store().openAlarmsOf(unit())) {
                // Patients are compared by the filter, and callers compare by object identity.
                if (patients.test(alarm.patient)) {
                    texts.add(alarm.text);
                }
            }
            return texts;
        }
    }

    private static RecyclerView inbox(NavigationDrawerActivity main) {
        return main.findViewById(R.id.inbox_InboxRecyclerView);
    }

    /** The message texts the inbox shows: two-line rows in a scope, one-line rows for a patient. */
    private static List<String> shown(NavigationDrawerActivity main) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = inbox(main);
        // A missing recycler gives an empty list instead of throwing, so showsExactly keeps
        // polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Each row carries both a two-line and a one-line message view, and only a view whose
            // parent is visible is taken.
            for (int id : new int[] {R.id.inbox_message_two_lines, R.id.inbox_message_one_line}) {
                TextView text = list.getChildAt(i).findViewById(id);
                // The parent container's visibility decides which of the two layouts the row is
                // using.
                if (((View) text.getParent()).getVisibility() == View.VISIBLE) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    private static void showsExactly(NavigationDrawerActivity main, List<String> expected) {
        // Polls until the shown list equals expected in both order and count; expected [A, B] with
        // shown [B, A] keeps waiting.
        AppHost.waitFor("the inbox " + expected, () -> shown(main).equals(expected));
    }

    private static View rowOf(NavigationDrawerActivity main, String text) {
        RecyclerView list = inbox(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a row when any visible text in its subtree equals the given text exactly.
            if (LoginTest.texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The message includes what is shown, to make a mismatch easy to read.
        throw new AssertionError(text + " not in " + shown(main));
    }

    private static void select(NavigationDrawerActivity main, String drawerText) {
        View row = EquipmentTest.row(main, drawerText);
        // EquipmentTest.row returns null when no drawer row carries the text.
        if (row == null) {
            throw new AssertionError(drawerText + " not in the drawer");
        }
        View heading = row.findViewById(R.id.expandablelist_heading);
        (heading != null ? heading : row).performClick();
        // Runs the main looper so the selection has taken effect before the next check.
        AppHost.idle();
    }

    private Store.Alarm firstNotification() {
        // Takes the unit's first open Notification-kind alarm in store order; get() throws when
        // there is none, which fails the test.
        return store().openAlarmsOf(unit()).stream()
                .filter(a -> a.kind == com.philips.guardian.definitions.AlertKinds.Notification).findFirst().get();
    }

    /** Selects the alarm's patient, checks the patient's Inbox and expands the alarm's row: its Acknowledge button. */
    private TextView expand(NavigationDrawerActivity main, Store.Alarm alarm) {
        // The drawer labels a patient by bed name.
        select(main, alarm.patient.bed.name);
        // Waiting here makes sure the patient's rows are on screen before rowOf searches them.
        showsExactly(main, alarms(p -> p == alarm.patient));
        View row = rowOf(main, alarm.text);
        // In the one-patient view this tap expands the row in place instead of navigating.
        row.performClick();
        return row.findViewById(R.id.inbox_confirmButton);
    }

    private NavigationDrawerActivity logIn(String user, String password) throws Exception {
        NavigationDrawerActivity main = host.logIn(user, password);
        AppHost.waitFor("the patient list", () -> LoginTest.texts(main.findViewById(R.id.patient_list), new ArrayList<>()).size() > 2);
        return main;
    }

    @Test
    public void inboxListsTheAlarmsOfTheScopeAndOfOnePatient() throws Exception {
        host.startServer();
        NavigationDrawerActivity main = logIn("ahart", "Harbor#1");
        Store.Caregiver ahart = store().caregiverByUsername("ahart");

        // Straight after login the inbox holds every open alarm of the unit.
        showsExactly(main, alarms(patient -> true));
        select(main, main.getString(R.string.my_patients));
        // The "my patients" scope keeps only patients assigned to the logged-in caregiver,
        // compared by identity.
        showsExactly(main, alarms(patient -> patient.caregiver == ahart));

        // in a scope a tap opens the alarm's patient
        Store.Patient patient = store().patientsOf(unit()).stream().filter(p -> p.caregiver == ahart).findFirst().get();
        // get(0) assumes the chosen patient has at least one open alarm.
        String first = alarms(p -> p == patient).get(0);
        rowOf(main, first).performClick();
        AppHost.idle();
        // A tap in a scope makes that row's patient the service's selected patient.
        assertEquals(patient.id, host.service.get().getSelectedPatient().getPatientId());
        showsExactly(main, alarms(p -> p == patient));

        // for one patient a tap expands the row
        View row = rowOf(main, first);
        assertEquals(View.GONE, row.findViewById(R.id.inbox_expanding_layout).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.inbox_expanding_layout).getVisibility());

        // an alarm raised on the server arrives
        host.type("alarm " + patient.key + " Technical 145 Leads off");
        // The typed command makes the server raise a Technical alarm for the patient; after it
        // shows, the whole list must again match the Store.
        AppHost.waitFor("the new alarm", () -> shown(main).contains("Leads off"));
        showsExactly(main, alarms(p -> p == patient));
    }

    @Test
    public void acknowledgedNotificationLeavesTheInbox() throws Exception {
        host.startServer();
        NavigationDrawerActivity main = logIn("ahart", "Harbor#1");
        Store.Alarm alarm = firstNotification();
        TextView acknowledge = expand(main, alarm);
        // This caregiver holds the acknowledge permission, so the button is enabled and labelled.
        assertTrue(acknowledge.isEnabled());
        assertEquals(main.getString(R.string.acknowledge), acknowledge.getText().toString());
        acknowledge.performClick();

        // Reads the flag under the Store's monitor until the server records the acknowledgement.
        AppHost.waitFor("the acknowledgement", () -> {
            synchronized (store()) {
                return alarm.acknowledged;
            }
        });
        // The expected list is read after the acknowledgement, so it reflects the Store's current
        // open alarms.
        List<String> left = alarms(p -> p == alarm.patient);
        showsExactly(main, left);
        // The empty label is checked only when no alarm is left for this patient.
        if (left.isEmpty()) {
            AppHost.waitFor("the empty label", () -> main.findViewById(R.id.label_empty).getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.inbox_empty), ((TextView) main.findViewById(R.id.label_empty)).getText().toString());
        }
    }

    @Test
    public void acknowledgeNeedsThePermission() throws Exception {
        host.startServer();
        Store.Caregiver bkeller = store().caregiverByUsername("bkeller");
        // The permission is removed before logging in, so the login happens with the reduced set.
        synchronized (store()) {
            bkeller.permissions.remove(Permission.AcknowledgeNotif);
        }
        NavigationDrawerActivity main = logIn("bkeller", "Keller#2");
        Store.Alarm alarm = firstNotification();
        TextView acknowledge = expand(main, alarm);
        // performClick still runs the click handler of a disabled view; the handler is expected to
        // explain the refusal in a snackbar.
        assertFalse(acknowledge.isEnabled());
        acknowledge.performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.missing_permission), LoginTest.snackbarText(acknowledge));
        // An absence can't be polled for, so a fixed pause gives any acknowledgement time to
        // arrive before asserting that none did.
        Thread.sleep(500);
        synchronized (store()) {
            assertFalse(alarm.acknowledged);
        }
    }
}
