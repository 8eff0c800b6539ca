/*
 * Checks login flows against the in-process server. The spinner lists every unit, with a heading
 * row per institution. A wrong password brings a denial snackbar and starts no activity. A
 * successful login lists the unit's patients, and logout returns to the login screen with no
 * caregiver and no logged-in session on the server. texts and snackbarText are shared with the
 * other screen tests.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;

import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AppHost host = new AppHost();

    @After
    public void stopServer() {
        host.stopServer();
    }

    /**
     * Collects texts depth-first in layout order into the given list and returns it. A hidden
     * TextView is skipped, but a ViewGroup's own visibility isn't checked, so its visible children
     * still count. Buttons and EditTexts are TextViews and are included.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    static String snackbarText(View root) {
        // Searches from the root view, so any view in the window will do; with no snackbar on
        // screen, findViewById gives null and getText throws NullPointerException.
        return ((TextView) root.getRootView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void loginScreenListsTheServersUnits() throws Exception {
        Store store = host.startServer().getStore();
        LoginActivity login = host.openLogin();

        Spinner spinner = login.findViewById(R.id.login_server_selection);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Heading rows are built with the same layout, so each row yields "institution/unit"
            // whatever its kind.
            View row = spinner.getAdapter().getView(i, null, spinner);
            listed.add(((TextView) row.findViewById(R.id.server_selection_institution_text)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.server_selection_unit_text)).getText());
        }
        List<String> seeded = new ArrayList<>();
        for (Store.Unit unit : store.units.values()) {
            seeded.add(unit.institution + "/" + unit.name);
        }
        // a heading row for each institution, then its units
        assertEquals(listed.toString(), seeded.size() + store.institutions.size(), listed.size());
        // containsAll checks only the unit rows; heading rows are counted above but not matched.
        assertTrue(listed.containsAll(seeded));
    }

    @Test
    public void wrongPasswordIsDenied() throws Exception {
        host.startServer();
        LoginActivity login = host.openLogin();

        AppHost.enter(login, "ahart", "wrong");
        // The snackbar view must exist before its text is read, or the poll would throw instead of
        // waiting.
        AppHost.waitFor("the denial", () -> login.findViewById(com.google.android.material.R.id.snackbar_text) != null
                && snackbarText(login.findViewById(R.id.activity_login)).equals(login.getString(R.string.login_denied)));
        // getNextStartedActivity returns null when the denied login started no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginShowsTheUnitsPatientsAndLogoutReturnsToLogin() throws Exception {
        Store store = host.startServer().getStore();
        NavigationDrawerActivity main = host.logIn("ahart", "Harbor#1");
        // The unit id is read from the service, which knows the caregiver only after login.
        String unitId = host.service.get().getCaregiver().getUnit().getId();

        // More than two texts is taken as the sign that the patient list has filled.
        AppHost.waitFor("the patient list", () -> texts(main.findViewById(R.id.patient_list), new ArrayList<>()).size() > 2);
        List<String> shown = texts(main.findViewById(R.id.patient_list), new ArrayList<>());
        for (Store.Patient patient : store.patientsOf(store.unitById(unitId))) {
            // Each patient's last name must appear within some shown text, not necessarily as the
            // whole text.
            assertTrue(patient.lastName + " in " + shown, shown.stream().anyMatch(text -> text.contains(patient.lastName)));
        }

        main.findViewById(R.id.drawer_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the logout dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until logout starts an activity, then follows it and requires the login screen.
        AppHost.waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(host.follow(main) instanceof LoginActivity);
        assertNull(host.service.get().getCaregiver());
        // The server must report no logged-in session after logout.
        assertEquals(0, host.server.getSessions().stream().filter(s -> s.isLoggedIn()).count());
    }
}
