/*
 * Robolectric tests of the main screen after ahart has logged in. They cover the drawer header and
 * patient list, scope selection, selecting a patient, pushed notifications, a logout from the
 * server and a dropped connection. Each test begins with logIn(), which starts the server and
 * waits until patient rows appear. Tests then compare what the views show with the Store that
 * host.server exposes, and look up the unit by the id the client holds, not by a fixed name.
 * Server-side changes are commands given through host.type, and their effects arrive
 * asynchronously, so each one is awaited with AppHost.waitFor.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.settings.PreferencesParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final AppHost host = new AppHost();

    @After
    public void stopServer() {
        host.stopServer();
    }

    /** Logs ahart in to the unit the login screen offers and waits for the drawer list. */
    private NavigationDrawerActivity logIn() throws Exception {
        host.startServer();
        NavigationDrawerActivity main = host.logIn("ahart", "Harbor#1");
        // The list always holds two headings, so more than two texts means at least one patient
        // row has loaded.
        AppHost.waitFor("the patient list", () -> rows(main).size() > 2);
        return main;
    }

    private Store store() {
        return host.server.getStore();
    }

    private Store.Unit unit() {
        // The login screen picks the unit, so it is read back from the client's caregiver and
        // looked up in the store by that id.
        return store().unitById(host.service.get().getCaregiver().getUnit().getId());
    }

    private static List<String> rows(NavigationDrawerActivity main) {
        return LoginTest.texts(main.findViewById(R.id.patient_list), new ArrayList<>());
    }

    /** The drawer row (heading or patient) that shows the given text. */
    private static View row(NavigationDrawerActivity main, String text) {
        // Failing here, with the current row texts in the message, makes a missing row show up
        // clearly instead of as a null pointer later.
        View row = EquipmentTest.row(main, text);
        if (row == null) {
            throw new AssertionError(text + " not in " + rows(main));
        }
        return row;
    }

    /**
     * Each patient contributes two texts in drawer order: the bed name, then "Last, First". Two
     * patients therefore give four entries.
     */
    private static List<String> expectedRows(List<Store.Patient> patients) {
        List<String> texts = new ArrayList<>();
        for (Store.Patient patient : patients) {
            texts.add(patient.bed.name);
            texts.add(patient.lastName + ", " + patient.firstName);
        }
        return texts;
    }

    @Test
    public void drawerShowsTheCaregiverAndTheUnitsPatientsByScope() throws Exception {
        NavigationDrawerActivity main = logIn();
        Store.Caregiver ahart = store().caregiverByUsername("ahart");
        // The header shows three texts in order: full name, institution, unit name.
        assertEquals(List.of(ahart.fullName, unit().institution, unit().name),
                LoginTest.texts(main.findViewById(R.id.drawer_header), new ArrayList<>()));

        List<Store.Patient> all = store().patientsOf(unit());
        List<Store.Patient> mine = new ArrayList<>(all);
        // The filter compares by reference against the Caregiver object that caregiverByUsername
        // returned.
        mine.removeIf(patient -> patient.caregiver != ahart);
        List<String> expected = new ArrayList<>();
        expected.add(main.getString(R.string.my_patients));
        expected.addAll(expectedRows(mine));
        expected.add(main.getString(R.string.all_patients));
        expected.addAll(expectedRows(all));
        // ahart's patients appear twice: under "My patients" and again under "All patients".
        assertEquals(expected, rows(main));
        // The colour bar of ahart's patient's row must match ahart's colour.
        View mineRow = row(main, mine.get(0).bed.name);
        assertEquals(Color.parseColor(ahart.color),
                ((ColorDrawable) mineRow.findViewById(R.id.patient_menu_care_group_image).getBackground()).getColor());
        // Scope after login is "All patients".
        assertEquals(main.getString(R.string.all_patients), main.getSupportActionBar().getTitle().toString());

        // collapsing "My patients" hides its rows and is remembered
        row(main, main.getString(R.string.my_patients)).findViewById(R.id.btn_expand_toggle).performClick();
        // Each collapsed patient removes two texts and the heading stays. With three patients of
        // ahart's, the list is six texts shorter.
        assertEquals(expected.size() - 2 * mine.size(), rows(main).size());
        assertTrue(PreferencesParser.getLastMyPatientsCollapsedState(PreferenceManager.getDefaultSharedPreferences(main)));

        // the heading selects the scope: title, one tab (the inbox)
        row(main, main.getString(R.string.my_patients)).findViewById(R.id.expandablelist_heading).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.my_patients), main.getSupportActionBar().getTitle().toString());
        // A scope view without a selected patient has only the inbox tab.
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());

        // a changed caregiver reaches the header and the colour bar of the caregiver's patients
        host.type("caregiver ahart #8E24AA Anna Hart-Lee");
        TextView name = main.findViewById(R.id.header_name);
        // The waitFor condition tracks only the name; the colour is checked further down.
        AppHost.waitFor("the new name", () -> name.getText().toString().equals("Anna Hart-Lee"));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // "My patients" is still collapsed from earlier, so it is expanded again to make ahart's
        // rows findable.
        row(main, main.getString(R.string.my_patients)).findViewById(R.id.btn_expand_toggle).performClick();
        AppHost.waitFor("the new colour", () -> ((ColorDrawable) row(main, mine.get(0).bed.name)
                .findViewById(R.id.patient_menu_care_group_image).getBackground()).getColor() == Color.parseColor("#8E24AA"));

        // a patient given to ahart joins "My patients"
        Store.Patient other = all.stream().filter(patient -> patient.caregiver != ahart).findFirst().get();
        host.type("care " + other.key + " ahart");
        // The reassigned patient adds its two texts under "My patients".
        AppHost.waitFor("the longer list", () -> rows(main).size() == expected.size() + 2);
        // The "My patients" section runs from index 1 (after its heading) up to the "All patients"
        // heading.
        List<String> myRows = rows(main).subList(1, rows(main).indexOf(main.getString(R.string.all_patients)));
        assertTrue(myRows.toString(), myRows.contains(other.bed.name) && myRows.contains(other.lastName + ", " + other.firstName));
    }

    @Test
    public void selectingAPatientShowsItsTabsAndIsAudited() throws Exception {
        NavigationDrawerActivity main = logIn();
        Store.Patient patient = store().patientsOf(unit()).get(0);
        row(main, patient.bed.name).performClick();
        AppHost.idle();

        assertEquals(patient.lastName, main.getSupportActionBar().getTitle().toString());
        assertEquals(patient.firstName, main.getSupportActionBar().getSubtitle().toString());
        // information, inbox, vitals, equipment, audio/video for a patient with Visica state All,
        // and EWS for ahart's capability
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tab count is 6 when the patient's Visica state is All, otherwise 5.
        assertEquals(patient.visicaState == com.philips.guardian.patient.VisicaState.All ? 6 : 5, tabs.getTabCount());
        AppHost.waitFor("the audit entry", () -> {
            // The audit list is read while holding the store's monitor, the lock the tests take
            // for store reads.
            synchronized (store()) {
                return !store().audit.isEmpty();
            }
        });
        // The first audit entry must be the workbook opening caused by this selection.
        Store.AuditEntry audit = store().audit.get(0);
        assertEquals(List.of("WorkbookOpenedAuditLog", "Success", "ahart", unit().name, patient.id),
                List.of(audit.target, audit.operation, audit.user, audit.unit, audit.patientId));

        // the equipment tab subscribes to the patient's equipment, leaving it unsubscribes
        ViewPager pager = main.findViewById(R.id.tabContainer);
        // Index 3 is the equipment tab in the order information, inbox, vitals, equipment.
        pager.setCurrentItem(3);
        // The subscription is checked on the server side, through the logged-in session.
        AppHost.waitFor("the subscription", () -> patient.id.equals(session().getSubscribedPatientId()));
        pager.setCurrentItem(1);
        AppHost.waitFor("the unsubscription", () -> session().getSubscribedPatientId() == null);

        // the demographics bar: tap shows names and MRN
        main.findViewById(R.id.toolbar).performClick();
        AppHost.idle();
        String details = LoginTest.snackbarText(main.findViewById(R.id.drawer_main));
        assertTrue(details, details.contains(patient.lastName) && details.contains(patient.lifetimeId));

        // Back leaves the patient for the scope it belongs to
        main.onBackPressed();
        AppHost.idle();
        // Back returns to "My patients" only if the patient is ahart's.
        assertEquals(main.getString(patient.caregiver == store().caregiverByUsername("ahart") ? R.string.my_patients : R.string.all_patients),
                main.getSupportActionBar().getTitle().toString());
        assertEquals(1, tabs.getTabCount());
    }

    private standin.Session session() {
        // get() throws NoSuchElementException if no session is logged in.
        return host.server.getSessions().stream().filter(standin.Session::isLoggedIn).findFirst().get();
    }

    @Test
    public void pushedNotificationIsShownAcknowledgedAndOpensTheInbox() throws Exception {
        NavigationDrawerActivity main = logIn();
        Store.Patient patient = store().patientsOf(unit()).get(0);
        host.type("notify " + patient.key + " 200 Patient wants help");

        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // More than one, because the service's status notification is already posted.
        AppHost.waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() > 1);
        Notification shown = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "priority".equals(n.getChannelId())).findFirst().get();
        assertEquals("Patient wants help", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is "Last, First - bed - unit".
        assertEquals(patient.lastName + ", " + patient.firstName + " - " + patient.bed.name + " - " + unit().name,
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Store.Notification sent = store().notifications.values().stream()
                .filter(n -> n.text.equals("Patient wants help")).findFirst().get();
        // The server records that the notification was shown to ahart.
        AppHost.waitFor("the acknowledge", () -> {
            synchronized (store()) {
                return sent.shownTo.contains("ahart");
            }
        });

        // tapping it selects the patient and opens the Inbox tab
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        host.newIntent(main, tap);
        assertEquals(patient.id, host.service.get().getSelectedPatient().getPatientId());
        // Tab 1 is the inbox.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.tabContainer)).getCurrentItem());

        // cleared on the server: the notification goes away
        host.type("clear " + sent.key);
        // The status notification stays; only the priority one must go.
        AppHost.waitFor("the cancel", () -> shadowOf(manager).getAllNotifications().stream()
                .noneMatch(n -> "priority".equals(n.getChannelId())));
    }

    @Test
    public void notificationOfAnotherUnitsPatientLogsInToThatUnit() throws Exception {
        NavigationDrawerActivity main = logIn();
        Store.Caregiver ahart = store().caregiverByUsername("ahart");
        // Assumes one of ahart's patients lies in another unit.
        Store.Patient elsewhere = store().patients.values().stream()
                .filter(p -> p.caregiver == ahart && p.unit != unit()).findFirst().get();
        host.type("notify " + elsewhere.key + " 200 Fall detected");
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        AppHost.waitFor("the notification", () -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "priority".equals(n.getChannelId())));
        Notification shown = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "priority".equals(n.getChannelId())).findFirst().get();

        // the tap logs out and logs in to the patient's unit, where the patient opens in the Inbox
        host.newIntent(main, shadowOf(shown.contentIntent).getSavedIntent());
        LoginActivity login = host.follow(main);
        AppHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The chain of started activities is followed: main screen, then login screen, then the
        // new main screen.
        NavigationDrawerActivity other = host.follow(login);
        AppHost.waitFor("the patient", () -> host.service.get().getSelectedPatient() != null);
        assertEquals(elsewhere.unit.id, host.service.get().getCaregiver().getUnit().getId());
        assertEquals(elsewhere.id, host.service.get().getSelectedPatient().getPatientId());
        // The new main screen opens the patient in the inbox tab.
        assertEquals(1, ((ViewPager) other.findViewById(R.id.tabContainer)).getCurrentItem());
    }

    @Test
    public void serverLogoutReturnsToLoginWithItsMessage() throws Exception {
        NavigationDrawerActivity main = logIn();
        host.type("logout ahart");
        AppHost.waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity login = host.follow(main);
        AppHost.waitFor("the message", () -> login.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(login.getString(R.string.logged_out_server), LoginTest.snackbarText(login.findViewById(R.id.activity_login)));
        assertNull(host.service.get().getCaregiver());
        // The logged-in connection flag is cleared, so a server logout is not treated as a lost
        // session.
        assertFalse(PreferencesParser.isLoggedInConnectionState(PreferenceManager.getDefaultSharedPreferences(login)));
    }

    @Test
    public void droppedConnectionWarnsAndLogsInAgainWhenTheServerIsBack() throws Exception {
        NavigationDrawerActivity main = logIn();
        // The port is kept so the restarted server listens where the app reconnects.
        int port = host.server.getPort();
        host.server.stop();

        View warning = main.findViewById(R.id.warningbar);
        AppHost.waitFor("the warning bar", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.warning_unstable_connection),
                ((TextView) main.findViewById(R.id.warningbar_text)).getText().toString());
        // The status notification shows the same warning.
        assertEquals(main.getString(R.string.warning_unstable_connection), statusText());

        host.server.start(port);
        AppHost.waitFor("the new login", () -> host.server.getSessions().stream().anyMatch(standin.Session::isLoggedIn));
        AppHost.waitFor("the warning bar to go", () -> warning.getVisibility() == View.GONE);
        // The status notification names ahart's full name again.
        assertEquals(main.getString(R.string.logged_in_as, "Anna Hart"), statusText());
        assertFalse(main.isFinishing());

        // a reconnect that cannot log in again ends on the login screen with the cause; first the
        // app's own serial tasks (the reconnect runs among them) must have their answers
        java.util.concurrent.CountDownLatch serialTasksDone = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every task queued before it has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(serialTasksDone::countDown);
        AppHost.waitFor("the app's serial tasks", () -> serialTasksDone.getCount() == 0);
        host.type("block ahart");
        // Blocking ahart first makes the re-login after the drop fail.
        host.type("drop");
        AppHost.waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity login = host.follow(main);
        AppHost.waitFor("the message", () -> login.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(login.getString(R.string.logged_out_connection_lost), LoginTest.snackbarText(login.findViewById(R.id.activity_login)));
        // The caregiver is cleared as with a server logout, but the message differs.
        assertNull(host.service.get().getCaregiver());
    }

    /** Text of the service's status notification. */
    private String statusText() {
        // Robolectric's getNotification returns null when no notification has that id, and this
        // line would then throw.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(15342)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
