/*
 * Exercises the login screen's options menu under Robolectric. The server settings screen adds,
 * refuses, edits and deletes server entries while the login spinner follows each change. The
 * Information screen fills with the server's data, and the About, voice toggle, log collection and
 * exit entries are also covered. The settings test runs two servers, the second with a renamed
 * unit, so a changed port shows up as different unit names; the @After method stops both. UI
 * actions go through Robolectric shadows and are followed by AppHost.idle, so the main looper has
 * run before each assertion.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.ui.about.AboutActivity;
import com.philips.guardian.ui.about.InformationActivity;
import com.philips.guardian.ui.login.LoginActivity;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;
import com.philips.guardian.ui.settings.PreferencesParser;
import com.philips.guardian.ui.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store;

/**
 * The login screen's options menu: server settings, Information (with the server's rows and the
 * licence page), About, the voice toggle, collect logs and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {

    private final AppHost host = new AppHost();
    /**
     * Set only by the settings test; it stays null elsewhere, hence the check before stopping it.
     */
    private StandInServer second;

    @After
    public void stopServers() {
        host.stopServer();
        if (second != null) {
            second.stop();
        }
    }

    private LoginActivity openLoginWithoutServers() throws Exception {
        // Launches the main activity with the launcher intent and follows to the activity it
        // starts, typed as a LoginActivity; nothing here saves a server, and the first test sees
        // the spinner empty.
        host.createSession();
        return host.follow(host.launch(NavigationDrawerActivity.class, host.launcherIntent()));
    }

    /** Unit names the login spinner lists for connected servers. */
    private static List<String> listedUnits(Spinner spinner) {
        List<String> units = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Builds each row fresh with no view to reuse; rows whose unit text is missing, hidden
            // or empty are skipped, so only unit names are returned.
            View row = spinner.getAdapter().getView(i, null, spinner);
            TextView unit = row.findViewById(R.id.server_selection_unit_text);
            if (unit != null && unit.getVisibility() == View.VISIBLE && unit.getText().length() > 0) {
                units.add(unit.getText().toString());
            }
        }
        return units;
    }

    private static void fillServerDialog(String address, String port) {
        // The latest dialog is the one just opened by the add button or the card menu.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.server_address)).setText(address);
        ((EditText) dialog.findViewById(R.id.server_port)).setText(port);
        // Confirming may leave the dialog open when validation fails, which the add step relies
        // on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Taps the card and picks an entry of its popup menu. */
    private static void cardMenu(RecyclerView list, int entry) {
        // Only the first card is tapped; the tests never hold more than one.
        list.getChildAt(0).performClick();
        AppHost.idle();
        // The card's popup is read from the application shadow's most recent popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = (ListView) popup.getContentView();
        // Position and id are both the entry index; the tests use entry 0 to edit and entry 1 to
        // delete.
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        AppHost.idle();
    }

    private static List<String> cards(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.server_label)).getText().toString());
        }
        return shown;
    }

    @Test
    public void serverSettingsAddEditAndDeleteAServerAndTheLoginScreenFollows() throws Exception {
        // start(0) returns the port the server listens on, used below in "localhost:" + port.
        host.server = new StandInServer(Store.load());
        int first = host.server.start(0);
        Store renamed = Store.load();
        // The rename lets the spinner tell the servers apart: "ICU East" on the first, "ICU West"
        // on the second.
        renamed.units.get("icu").name = "ICU West";
        second = new StandInServer(renamed);
        int other = second.start(0);

        LoginActivity login = openLoginWithoutServers();
        Spinner spinner = login.findViewById(R.id.login_server_selection);
        // The spinner starts with no entries.
        assertEquals(0, spinner.getCount());

        shadowOf(login).clickMenuItem(R.id.server_settings);
        SettingsActivity settings = host.follow(login);
        RecyclerView list = settings.findViewById(R.id.server_settings_list);

        // add: an empty address is refused with its error and the dialog stays open
        settings.findViewById(R.id.server_settings_fab).performClick();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An empty address puts an error on the address field instead of closing the dialog.
        fillServerDialog("", String.valueOf(first));
        assertEquals(login.getString(R.string.incomplete_server_address),
                ((EditText) dialog.findViewById(R.id.server_address)).getError().toString());
        assertTrue(dialog.isShowing());
        fillServerDialog("localhost", String.valueOf(first));
        assertFalse(dialog.isShowing());
        // A card is labelled address:port, for example "localhost:" + first.
        assertEquals(List.of("localhost:" + first), cards(list));
        // The spinner updates asynchronously, so this waits for the server's units to appear.
        AppHost.waitFor("the added server's units on the login screen", () -> listedUnits(spinner).contains("ICU East"));

        // the same server again is refused
        settings.findViewById(R.id.server_settings_fab).performClick();
        AppHost.idle();
        // The same address and port again is refused with a toast, and the card count stays at
        // one.
        fillServerDialog("localhost", String.valueOf(first));
        assertEquals(login.getString(R.string.server_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());

        // edit: the dialog comes filled in; the new port points at the other server
        cardMenu(list, 0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("localhost", ((EditText) dialog.findViewById(R.id.server_address)).getText().toString());
        assertEquals(String.valueOf(first), ((EditText) dialog.findViewById(R.id.server_port)).getText().toString());
        fillServerDialog("localhost", String.valueOf(other));
        assertEquals(List.of("localhost:" + other), cards(list));
        // Both conditions must hold, so the edit replaced the entry instead of adding a second
        // one.
        AppHost.waitFor("the edited server's units on the login screen",
                () -> listedUnits(spinner).contains("ICU West") && !listedUnits(spinner).contains("ICU East"));

        // delete, after confirming
        cardMenu(list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed deletion run before checking the list.
        AppHost.idle();
        assertEquals(0, list.getChildCount());
        // The saved server list in the default shared preferences is empty as well, not just the
        // view.
        assertTrue(PreferencesParser.getServerList(PreferenceManager.getDefaultSharedPreferences(host.app)).isEmpty());
        AppHost.waitFor("an empty login spinner", () -> spinner.getCount() == 0);

        settings.onBackPressed();
        // Back on the settings screen finishes it.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void informationListsTheServersRowsAndOpensTheLicences() throws Exception {
        Store store = host.startServer().getStore();
        LoginActivity login = host.openLogin();
        AppHost.enter(login, "ahart", "Harbor#1");
        // Waits until login starts the main screen, then follows so the started intent is
        // consumed.
        AppHost.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        host.follow(login);

        // the login screen stays below the main screen, its session logged in; the screen is up,
        // its spinner turning, while the server has not yet answered
        InformationActivity information;
        // The Store's monitor is held only while opening the screen and checking the spinner; the
        // rows are awaited after the block releases it.
        synchronized (store) {
            shadowOf(login).clickMenuItem(R.id.information);
            information = host.follow(login);
            assertEquals(View.VISIBLE, information.findViewById(R.id.spinner_about).getVisibility());
        }
        View rows = information.findViewById(R.id.two_column_container);
        // The server name serves as the sign that the rows arrived; the remaining values are
        // checked once.
        AppHost.waitFor("the server's rows", () -> LoginTest.texts(rows, new ArrayList<>()).contains(store.serverName));
        List<String> shown = LoginTest.texts(rows, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains(store.serverVersion));
        assertTrue(shown.toString(), shown.contains(String.valueOf(store.units.size())));
        // The client id shown is the one MessageFactory holds.
        assertTrue(shown.toString(), shown.contains(MessageFactory.clientId));
        assertTrue(shown.toString(), shown.contains(information.getString(R.string.about_licenses_manual)));
        assertEquals(store.alarmingDisclaimer,
                ((TextView) information.findViewById(R.id.not_an_alarming_system)).getText().toString());
        // The spinner is hidden once the rows are shown.
        assertEquals(View.GONE, information.findViewById(R.id.spinner_about).getVisibility());

        information.findViewById(R.id.open_source_licenses_button).performClick();
        AppHost.idle();
        WebView page = information.findViewById(R.id.openSourceLicensesWebView);
        // The page is loaded from the app's assets.
        assertEquals("file:///android_asset/opensourcelicenses/openSourceLicenses.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset proves the page is packaged; the stream is closed at once.
        information.getAssets().open("opensourcelicenses/openSourceLicenses.html").close();
        // While the page is shown, the licence button is gone from the layout.
        assertNull(information.findViewById(R.id.open_source_licenses_button));

        // Back leaves the licence page for the information view and does not finish the activity.
        information.onBackPressed();
        AppHost.idle();
        assertNull(information.findViewById(R.id.openSourceLicensesWebView));
        assertNotNull(information.findViewById(R.id.open_source_licenses_button));
        assertFalse(information.isFinishing());
    }

    @Test
    public void aboutVoiceToggleCollectLogsAndExit() throws Exception {
        LoginActivity login = openLoginWithoutServers();

        shadowOf(login).clickMenuItem(R.id.about);
        AboutActivity about = host.follow(login);
        List<String> shown = LoginTest.texts(about.findViewById(R.id.scrollViewAbout), new ArrayList<>());
        String release = about.getString(R.string.about_release);
        assertTrue(shown.toString(), shown.contains(release));
        // The release is also listed without its last dot-separated part, for example "1.2.3" as
        // "1.2".
        assertTrue(shown.toString(), shown.contains(release.substring(0, release.lastIndexOf('.'))));
        assertTrue(shown.toString(), shown.contains(about.getString(R.string.about_brand_name)));
        // The version code is read from the package manager, so it matches the installed package.
        assertTrue(shown.toString(), shown.contains(String.valueOf(
                about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionCode)));
        assertTrue(shown.toString(), shown.contains(about.getString(R.string.about_build_date, "2021-06-15")));

        // the title names what a tap does
        MenuItem voice = shadowOf(login).getOptionsMenu().findItem(R.id.options_activatevoicenotifications);
        // Two taps return the title to where it started, showing the setting toggles back and
        // forth.
        assertEquals(login.getString(R.string.options_activatevoicenotifications_off), voice.getTitle().toString());
        // Calls the handler directly with the menu's own item, so the title change is seen on this
        // object.
        login.onOptionsItemSelected(voice);
        assertEquals(login.getString(R.string.options_activatevoicenotifications_on), voice.getTitle().toString());
        login.onOptionsItemSelected(voice);
        assertEquals(login.getString(R.string.options_activatevoicenotifications_off), voice.getTitle().toString());

        shadowOf(login).clickMenuItem(R.id.support_collectlogs);
        AppHost.idle();
        String snackbar = LoginTest.snackbarText(login.findViewById(R.id.activity_login));
        // The snackbar starts with the logs-collected message and ends with the log file's name.
        assertTrue(snackbar, snackbar.startsWith(login.getString(R.string.support_logscollected))
                && snackbar.endsWith("mobile_client.log"));

        shadowOf(login).clickMenuItem(R.id.exit);
        // Exit finishes the login activity.
        assertTrue(login.isFinishing());
    }
}
