/*
 * Robolectric tests that log in, open the Vitals tab of a seeded patient and check the trend chart
 * and the vital-signs table against the test server's Store. Chart checks parse the window out of
 * each broadcast image key, draw that window locally with TrendJob and compare its pixels with the
 * bitmap the view shows; drawn bitmaps are cached in charts. Table checks read one row by
 * scrolling the TableFixHeaders across its width and keying each cell by its absolute left edge.
 * Each test starts the server through openVitals, and the @After method stops it.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.philips.guardian.helper.BitmapHelper;
import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.Store;
import standin.TrendJob;

/**
 * The Vitals tab of a selected patient: the graphic trend drawn by the server and the vital-signs
 * table.
 */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {

    private final AppHost host = new AppHost();
    /**
     * Set by openVitals, so patient, drawn and the zoom lookup only work after it has run.
     */
    private Store store;

    @After
    public void stopServer() {
        // Runs after each test, failed ones included, so the server started in openVitals does not
        // outlive the test.
        host.stopServer();
    }

    /** Logs in, taps the patient's row in the drawer and opens the Vitals tab. */
    private NavigationDrawerActivity openVitals(String patientKey) throws Exception {
        store = host.startServer().getStore();
        NavigationDrawerActivity main = host.logIn("ahart", "Harbor#1");
        String bed = patient(patientKey).bed.name;
        // The drawer rows are found by bed name, so the wait ends only once the patient's row is
        // listed.
        AppHost.waitFor("the patient list", () -> EquipmentTest.row(main, bed) != null);
        EquipmentTest.row(main, bed).performClick();
        // Lets the click be handled before the tab switch, so the tab belongs to the newly
        // selected patient.
        AppHost.idle();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        AppHost.idle();
        return main;
    }

    private Store.Patient patient(String key) {
        // Reads under the store's monitor, the same lock that drawn and the zoom lookup take.
        synchronized (store) {
            return store.patients.get(key);
        }
    }

    private static Bitmap shown(ImageView view) {
        // Null when nothing or a non-bitmap drawable is shown, which samePixels counts as no
        // match.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static boolean samePixels(Bitmap a, Bitmap b) {
        // A missing bitmap or a size mismatch counts as different, so getPixels is only called on
        // equal sizes.
        if (a == null || b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        // Both arrays are filled row by row with a stride of the width, so equal arrays mean equal
        // pixels.
        int[] pa = new int[a.getWidth() * a.getHeight()];
        int[] pb = new int[pa.length];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return java.util.Arrays.equals(pa, pb);
    }

    /**
     * Groups are width, height, from and to; for "ImageWidth: 720 ImageHeight: 300 Zoom: 1 From: A
     * To: B", window returns {720, 300, millis of A, millis of B}, and the times must be ISO-8601
     * for DateTime.parse.
     */
    private static final Pattern WINDOW = Pattern.compile("ImageWidth: (\\d+) ImageHeight: (\\d+) .* From: (\\S+) To: (\\S+)");

    /** Width, height, from and to (ms) of a trend answer's image key (TrendParameterSet text). */
    private static long[] window(String key) {
        Matcher m = WINDOW.matcher(key);
        // The key is the failure message, so a key the pattern misses shows up in the report.
        assertTrue(key, m.find());
        return new long[]{Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
                DateTime.parse(m.group(3)).getMillis(), DateTime.parse(m.group(4)).getMillis()};
    }

    /**
     * Keyed by the window's array text plus x, e.g. "[720, 300, 0, 86400000]null", so repeated
     * waitFor polls draw each chart once.
     */
    private final Map<String, Bitmap> charts = new HashMap<>();

    /** The chart the server draws for a window (and a long press at x, or null). */
    private Bitmap drawn(Store.Patient patient, long[] window, Float x) {
        return charts.computeIfAbsent(java.util.Arrays.toString(window) + x, key -> {
            synchronized (store) {
                // Window indexes are taken as [2] from, [3] to, [0] width and [1] height, matching
                // the order window returns.
                return BitmapHelper.loadBitmap(TrendJob.draw(store, patient, new DateTime(window[2]),
                        new DateTime(window[3]), (int) window[0], (int) window[1], x), null, 4096);
            }
        });
    }

    @Test
    public void trendShowsTheServersChartForTheWindowAndPagesBack() throws Exception {
        // image keys of the trend answers, as the app broadcasts them
        List<String> answered = new ArrayList<>();
        // Registered before openVitals, so the first trend answers after login are recorded too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("com.philips.guardian.extra.TREND_IMAGE_HASH")) {
                    answered.add(intent.getStringExtra("com.philips.guardian.extra.TREND_IMAGE_HASH"));
                }
            }
        }, new IntentFilter("com.philips.guardian.action.TREND_IMAGE"));
        NavigationDrawerActivity main = openVitals("marquez");
        Store.Patient marquez = patient("marquez");
        ImageView image = main.findViewById(R.id.trend_bitmap);

        // the newest window of the default zoom (24 h), ending at the next full hour or later
        AppHost.waitFor("the chart of the newest window", () -> answered.stream().anyMatch(
                key -> window(key)[3] > System.currentTimeMillis() && samePixels(shown(image), drawn(marquez, window(key), null))));
        // The newest window is the first answered key whose drawn chart matches the shown image.
        long[] newest = window(answered.stream().filter(key -> samePixels(shown(image), drawn(marquez, window(key), null))).findFirst().get());
        long zoom;
        synchronized (store) {
            // The default zoom shortcut's seconds in milliseconds; 24 h is 86,400 s, i.e.
            // 86,400,000 ms.
            zoom = store.zoomShortcuts.get(store.defaultZoomShortcut).seconds * 1000L;
        }
        assertEquals(zoom, newest[3] - newest[2]);
        // The server was asked for an image exactly as wide as the view.
        assertEquals(image.getWidth(), newest[0]);

        // previous: half a zoom back, answered by the server and shown
        Bitmap before = shown(image);
        main.findViewById(R.id.trend_previous_image).performClick();
        // Both ends move back half a zoom; with 24 h that is 43,200,000 ms, so the windows overlap
        // by 12 h.
        long[] previous = {newest[0], newest[1], newest[2] - zoom / 2, newest[3] - zoom / 2};
        Bitmap expected = drawn(marquez, previous, null);
        // Without this, the wait below could pass on the unchanged old image.
        assertFalse(samePixels(before, expected));
        AppHost.waitFor("the chart of the previous window", () -> samePixels(shown(image), expected));
        assertTrue(answered.stream().anyMatch(key -> java.util.Arrays.equals(window(key), previous)));

        // a long press asks for the same window with the pressed point, which the server marks
        long time = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200f, 50f, 0));
        // Advancing the main looper one second lets the long-press timeout fire before the finger
        // lifts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 200f, 50f, 0));
        // The pressed x of 200 is passed to the server's drawing, which marks that point.
        Bitmap marked = drawn(marquez, previous, 200f);
        AppHost.waitFor("the chart with the pressed point", () -> samePixels(shown(image), marked));
    }

    /** Picks the entry of the options menu with the given title. */
    private static void menu(NavigationDrawerActivity main, int title) throws Exception {
        // Entries are matched by visible title, and performItemAction is reached by reflection
        // because the Menu interface does not declare it; flags are 0.
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (main.getString(title).contentEquals(item.getTitle()) && item.isVisible()) {
                menu.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(menu, item, 0);
                AppHost.idle();
                return;
            }
        }
        // Reached only when no visible entry carries the title.
        throw new AssertionError("no menu entry " + main.getString(title));
    }

    /** The values in one row of the table, oldest column first, read by scrolling through it. */
    private static List<String> tableRow(TableFixHeaders table, String label) {
        // Ordered by absolute x, so the leftmost (oldest) column comes first and a cell seen in
        // two scroll steps is stored once.
        TreeMap<Integer, String> byColumn = new TreeMap<>();
        int start = table.getActualScrollX();
        // Steps of half a width make consecutive views overlap, so no column falls between two
        // steps.
        for (int x = 0; ; x += table.getWidth() / 2) {
            table.scrollTo(x, 0);
            AppHost.idle();
            // The row's top comes from its label cell; a step where the label is not laid out adds
            // no values.
            Integer top = null;
            for (int i = 0; i < table.getChildCount(); i++) {
                TextView name = table.getChildAt(i).findViewById(R.id.table_desc_value);
                if (name != null && label.contentEquals(name.getText())) {
                    top = table.getChildAt(i).getTop();
                }
            }
            for (int i = 0; i < table.getChildCount(); i++) {
                View cell = table.getChildAt(i);
                TextView value = cell.findViewById(R.id.table_item_value);
                if (value != null && top != null && cell.getTop() == top) {
                    // A hidden value is stored as an empty string, so its column still counts in
                    // size checks.
                    byColumn.put(cell.getLeft() + table.getActualScrollX(),
                            value.getVisibility() == View.VISIBLE ? value.getText().toString() : "");
                }
            }
            // The table stopped short of x, so its right end is reached; e.g. width 1000 and
            // maximum scroll 1200 give steps 0, 500, 1000, 1500 and stop at the last.
            if (table.getActualScrollX() < x) {
                break;
            }
        }
        table.scrollTo(start, 0);
        return new ArrayList<>(byColumn.values());
    }

    /** Drags the table towards its oldest column, as far as it goes or until it starts loading. */
    private static void dragToOldest(TableFixHeaders table, View progress) {
        // At most 30 drags; the loop ends early once the progress view shows, meaning older
        // records are being loaded.
        for (int gesture = 0; gesture < 30 && progress.getVisibility() != View.VISIBLE; gesture++) {
            long time = SystemClock.uptimeMillis();
            table.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 40, 0));
            // A left-to-right drag in 20 px moves, 100 ms apart, pulls earlier columns into view
            // and lowers the scroll.
            for (int x = 10; x < table.getWidth() - 10; x += 20) {
                time += 100;
                table.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 40, 0));
            }
            table.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, table.getWidth() - 10, 40, 0));
            AppHost.idle();
            // At scroll 0 nothing older can come into view.
            if (table.getActualScrollX() == 0) {
                break;
            }
        }
    }

    @Test
    public void tableShowsTheNewestRecordsLoadsOlderOnesAndAddsAPushedRecord() throws Exception {
        NavigationDrawerActivity main = openVitals("marquez");
        menu(main, R.string.vitals_show_vitalsigns);
        TableFixHeaders table = main.findViewById(R.id.vs_table);
        View progress = main.findViewById(R.id.vs_progress);

        // the newest five records; the spot check among them is hidden by the Aperiodic filter
        AppHost.waitFor("the newest records", () -> tableRow(table, "Pulse").size() == 4);
        // Four of the five newest pulses; the fifth, the spot check, is filtered out.
        assertEquals(List.of("104", "108", "101", "94"), tableRow(table, "Pulse"));
        menu(main, R.string.vitals_add_frequent);
        // After the menu entry the spot check's 112 appears third, between the records around it.
        assertEquals(List.of("104", "108", "112", "101", "94"), tableRow(table, "Pulse"));
        assertEquals(List.of("37.9", "38.2", "38.4", "37.8", "37.4"), tableRow(table, "Temp"));

        // scrolling to the oldest end loads the rest, after which nothing more is asked for
        dragToOldest(table, progress);
        AppHost.waitFor("the older records", () -> tableRow(table, "Pulse").size() == 8);
        // Three older records are prepended to the five.
        assertEquals(List.of("88", "92", "97", "104", "108", "112", "101", "94"), tableRow(table, "Pulse"));
        assertEquals(View.GONE, progress.getVisibility());
        dragToOldest(table, progress);
        // A second drag at the oldest end must not start another load.
        assertEquals(View.GONE, progress.getVisibility());

        // a record typed at the server is pushed and added as the newest column, with its score
        host.type("vitals marquez Pulse:131, SpO₂:90, FiO₂:21, BP:95/60, RR:26, LOC:Alert, Temp:39.3");
        AppHost.waitFor("the pushed record", () -> tableRow(table, "Pulse").size() == 9);
        // Index 8 is the rightmost, newest column.
        assertEquals("131", tableRow(table, "Pulse").get(8));
        assertEquals("95/60", tableRow(table, "BP").get(8));
        assertEquals("13", tableRow(table, "NEWS").get(8));
    }
}
