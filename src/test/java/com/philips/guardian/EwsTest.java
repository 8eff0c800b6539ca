/*
 * Tests the EWS data-entry tab of a selected patient. The last tab shows one tile per protocol
 * parameter plus a total-score tile. The tab switches between list and grid layouts and keeps the
 * choice in the default shared preferences. Values are checked in a dialog, while ticks and a
 * change of protocol go to the server and are read back from the Store. A second test calls the
 * demo scoring directly to check NEWS temperatures that sit on band limits. Tiles are found by
 * their label text, trying both the EWS and the numeric tile layouts.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.philips.guardian.comm.server.demo.DemoProtocolUtils;
import com.philips.guardian.infoobjects.ProtocolElementEwsNumeric;
import com.philips.guardian.ui.ewsProcedure.SpannedGridLayoutManager;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/**
 * The EWS data-entry tab of a selected patient, filled from the patient's protocol by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EwsTest {

    /** Item id of the tab's "View" menu entry (EwsProcedureFragment). */
    private static final int VIEW_ITEM = -1208211871;

    private final AppHost host = new AppHost();

    @After
    public void stopServer() {
        host.stopServer();
    }

    /** The tile whose label (title) is the given text. */
    private static View tile(RecyclerView tiles, String title) {
        // Only attached children are checked. A tile uses either the EWS label id or the numeric
        // one, so both are tried, and null means no tile has that label yet.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            TextView label = tile.findViewById(R.id.pe_ews_label);
            if (label == null) {
                label = tile.findViewById(R.id.pe_num_label);
            }
            if (label != null && title.contentEquals(label.getText())) {
                return tile;
            }
        }
        return null;
    }

    private static String value(RecyclerView tiles, String title) {
        // Uses the same two layouts for the value text and assumes the tile exists; a missing tile
        // makes the findViewById call throw.
        View tile = tile(tiles, title);
        TextView value = tile.findViewById(R.id.pe_ews_text);
        return (value != null ? value : (TextView) tile.findViewById(R.id.pe_num_text)).getText().toString();
    }

    private static EditText field(View view) {
        // Depth-first search that returns the first EditText, counting the view itself, or null
        // when there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ewsTabShowsTheProtocolTakesValuesAndTogglesGridAndList() throws Exception {
        Store store = host.startServer().getStore();
        Store.Patient marquez;
        // The patient is read from the store while its monitor is held.
        synchronized (store) {
            marquez = store.patients.get("marquez");
        }
        NavigationDrawerActivity main = host.logIn("ahart", "Harbor#1");
        AppHost.waitFor("the patient list", () -> EquipmentTest.row(main, marquez.bed.name) != null);
        EquipmentTest.row(main, marquez.bed.name).performClick();
        AppHost.idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select(); // EWS, the last tab
        RecyclerView tiles = main.findViewById(R.id.data_recycler_view);

        // The expected titles are the protocol's parameters followed by the protocol name, which
        // labels the total-score tile.
        List<String> expected = new ArrayList<>(marquez.protocol.parameters);
        expected.add(marquez.protocol.name);

        // list first (the preference's default); the grid shows the whole frame at once
        AppHost.waitFor("the tiles", () -> tiles.getChildCount() > 0);
        assertTrue(tiles.getLayoutManager() instanceof LinearLayoutManager);
        // Clicking the tab's View menu item switches to the grid, and the choice is saved as 1
        // under DATAENTRY_VIEW; the default of 0 passed to getInt would show if nothing had been
        // saved.
        shadowOf(main).clickMenuItem(VIEW_ITEM);
        AppHost.idle();
        assertTrue(tiles.getLayoutManager() instanceof SpannedGridLayoutManager);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("DATAENTRY_VIEW", 0));

        // one tile per parameter of the patient's protocol with its latest value, then the total
        AppHost.waitFor("the protocol's tiles", () -> expected.stream().allMatch(title -> tile(tiles, title) != null));
        // In the grid, Pulse and FiO₂ share a row: they have the same top and a different left.
        assertEquals(tile(tiles, "Pulse").getTop(), tile(tiles, "FiO₂").getTop());
        assertNotEquals(tile(tiles, "Pulse").getLeft(), tile(tiles, "FiO₂").getLeft());
        assertEquals("18", value(tiles, "RR"));
        assertEquals("118 / 76", value(tiles, "BP"));
        String score = value(tiles, marquez.protocol.name);
        assertEquals(String.valueOf(marquez.score), score);
        // The selected patient's first additional icon is kept so the test can see it change after
        // the score is recomputed.
        String icon = host.service.get().getSelectedPatient().additionalIcons.get(0);

        // a respiration rate out of range is refused in the dialog, one in range is stored and scored
        tile(tiles, "RR").performClick();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText rate = field(dialog.getWindow().getDecorView());
        // 75 lies outside the 0 to 60 range named in the error, so the field shows an error as
        // soon as the text is set, and the positive button leaves the dialog open.
        rate.setText("75");
        assertEquals(main.getString(R.string.invalid_range, 0.0, 60.0), rate.getError().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(dialog.isShowing());
        // "3." is refused as invalid input, not as out of range.
        rate.setText("3.");
        assertEquals(main.getString(R.string.invalid_input), rate.getError().toString());
        rate.setText("35");
        assertEquals(null, rate.getError());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the stored rate", () -> "35".equals(value(tiles, "RR")));
        AppHost.waitFor("the new score", () -> !score.equals(value(tiles, marquez.protocol.name)));
        // Both are read under the store's monitor, so the latest vitals entry and the score come
        // from one state; the total on the tile must equal the score the server computed.
        synchronized (store) {
            assertEquals("35", store.vitalsOf(marquez).get(store.vitalsOf(marquez).size() - 1).values.get("RR"));
            assertEquals(String.valueOf(marquez.score), value(tiles, marquez.protocol.name));
        }
        AppHost.waitFor("the patient's new score icon",
                () -> !icon.equals(host.service.get().getSelectedPatient().additionalIcons.get(0)));

        // a check mark toggles without a dialog
        tile(tiles, "Concern").performClick();
        // The Concern tile changes to Yes directly, and no dialog is shown first.
        AppHost.waitFor("the ticked concern", () -> "Yes".equals(value(tiles, "Concern")));

        // the age comes from the patient's data: tapping it leads to the information tab
        tile(tiles, "Age").performClick();
        AppHost.idle();
        // The age cannot be edited here: the tap shows the error snackbar and selects tab 0.
        assertEquals(main.getString(R.string.ews_adt_error), LoginTest.snackbarText(tiles));
        assertEquals(0, tabs.getSelectedTabPosition());

        // another protocol chosen on the tab is stored by the server, and the tab reloads with its tiles
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        AppHost.idle();
        View tab = tiles;
        // Walks up the parents from the tile list until it reaches a view that holds the protocol
        // spinner.
        while (tab.findViewById(R.id.spinner_patient_edit_primary_protocol) == null) {
            tab = (View) tab.getParent();
        }
        Spinner protocols = tab.findViewById(R.id.spinner_patient_edit_primary_protocol);
        AppHost.waitFor("the protocols", () -> protocols.getCount() > 1);
        // The MEWS entry is chosen by the text it shows, not by its position.
        for (int i = 0; i < protocols.getCount(); i++) {
            if ("MEWS".equals(protocols.getItemAtPosition(i).toString())) {
                protocols.setSelection(i);
            }
        }
        // The GCS and MEWS tiles show that the tab has reloaded with the new protocol.
        AppHost.waitFor("the MEWS tiles", () -> tile(tiles, "GCS") != null && tile(tiles, "MEWS") != null);
        synchronized (store) {
            assertEquals("MEWS", marquez.protocol.name);
        }

        // back to the list, kept in the preferences too
        shadowOf(main).clickMenuItem(VIEW_ITEM);
        AppHost.idle();
        assertTrue(tiles.getLayoutManager() instanceof LinearLayoutManager);
        // The default here is 1, so reading 0 proves that 0 was written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("DATAENTRY_VIEW", 1));
    }

    /** NEWS scores a temperature entered as a band's lower limit in that band (the server's rules). */
    @Test
    public void newsTemperatureOnABandsLimitScoresInThatBand() {
        List<Short> scores = new ArrayList<>();
        // Each value is the lower limit of a band, and the expected scores 0, 1 and 2 show that
        // 36.1, 38.1 and 39.1 each score in the band they open.
        for (String value : new String[] {"36.1", "38.1", "39.1"}) {
            ProtocolElementEwsNumeric temperature = new ProtocolElementEwsNumeric();
            temperature.title = "Temp";
            temperature.value = value;
            // evaluateScore sets scoreValue on the element it is given, using the NEWS rules.
            DemoProtocolUtils.evaluateScore(temperature, "NEWS");
            scores.add(temperature.scoreValue);
        }
        assertEquals(List.of((short) 0, (short) 1, (short) 2), scores);
    }
}
