/*
 * Drives a selected patient's audio/video tab against a Camera that serves the test server.
 * openTab runs first in every test. It starts the server and the camera, logs in, selects the
 * patient, opens the tab, grants the microphone and gives the video view a surface. It also fills
 * store, camera, main and tab, which the helpers read afterwards. The tests then check the stream,
 * the error shown when the camera stops, privacy mode, push-to-talk and a voice message. Each
 * check is confirmed against the camera and against the audit entries in the server's Store, which
 * are read while holding its monitor.
 */
package com.philips.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.philips.guardian.ui.navigation.NavigationDrawerActivity;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.Camera;
import standin.Store;

/** The A/V tab of a Visica patient against the stand-in camera (J6.5, J3.18). */
@RunWith(RobolectricTestRunner.class)
public class AudioVideoTest {

    private final AppHost host = new AppHost();
    private Store store;
    private Camera camera;
    private NavigationDrawerActivity main;
    private View tab;

    @After
    public void stop() {
        // first the app (its screens closed end its stream, which would otherwise reconnect to a
        // later test's camera), then the camera
        host.stopServer();
        if (camera != null) {
            camera.stop();
        }
    }

    /**
     * Runs read with the store's monitor held and returns its result; store is null until openTab
     * has run, and synchronizing on null throws.
     */
    private <T> T locked(Callable<T> read) throws Exception {
        synchronized (store) {
            return read.call();
        }
    }

    /**
     * label_empty acts as the tab's message line: it stays empty while the stream plays and shows
     * the error text after the camera stops.
     */
    private TextView message() {
        return tab.findViewById(R.id.label_empty);
    }

    /**
     * Starts the camera, logs ahart in, selects the Visica patient and opens the A/V tab; grants
     * the microphone when the tab asks and gives the video view its surface, as Android would.
     */
    private void openTab(boolean fromEquipmentTab) throws Exception {
        store = host.startServer().getStore();
        camera = Camera.of(host.server);
        camera.start(Camera.DEFAULT_PORT);
        main = host.logIn("ahart", "Harbor#1");
        AppHost.waitFor("the patient list", () -> EquipmentTest.row(main, "4B-13") != null);
        EquipmentTest.row(main, "4B-13").performClick();
        AppHost.waitFor("the patient selected", () -> host.service.get().getSelectedPatient() != null);
        ViewPager pager = main.findViewById(R.id.tabContainer);
        // Six pages are expected, and the indexes used below rely on that: 3 is the Equipment tab
        // and 4 is the A/V tab.
        assertEquals(6, pager.getAdapter().getCount());
        if (fromEquipmentTab) {
            // the camera's row on the Equipment tab offers the patient video
            pager.setCurrentItem(3);
            androidx.recyclerview.widget.RecyclerView devices = main.findViewById(R.id.eq_as_RecyclerView);
            AppHost.waitFor("the devices", () -> devices.getChildCount() == 3);
            EquipmentTest.item(devices, R.id.equipment_label, "Camera 4B-13").performClick();
            EquipmentTest.popupItem("Patient video");
            assertEquals(4, pager.getCurrentItem());
        } else {
            // The switch to the A/V page is not animated, so the idle that follows settles it.
            pager.setCurrentItem(4, false);
        }
        AppHost.idle();
        SurfaceView display = main.findViewById(R.id.suface_view);
        // The tab's root is looked up through the video view's root view.
        tab = display.getRootView().findViewById(R.id.coordinator_layout_video_tab);

        // the tab asks for the microphone through the main screen, which relays the answer
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The main screen receives the permission result and relays it to the tab, just as the
        // system would call it.
        main.onRequestPermissionsResult(200, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.waitFor("the video view", () -> display.getVisibility() == View.VISIBLE);
        // Robolectric provides no real surface, so a Surface built on a SurfaceTexture is passed
        // to every registered callback. Each callback first gets created, then changed to 640x480
        // RGBA, matching the order the system uses.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(display).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        }
    }

    /**
     * Matches an audit entry by its target, by exact operation and by a substring of its detail;
     * an empty detail matches any entry with that operation.
     */
    private boolean audited(String operation, String detail) {
        synchronized (store) {
            return store.audit.stream().anyMatch(entry -> "VisicaAudit".equals(entry.target)
                    && operation.equals(entry.operation) && entry.detail.contains(detail));
        }
    }

    /**
     * Playing means one camera stream, the voice button enabled, no message text and the message
     * background gone; after that, the videoShown=true update must appear in the audit.
     */
    private void waitConnected() throws Exception {
        View voice = tab.findViewById(R.id.video_button_voiceMsg);
        AppHost.waitFor("the stream playing", () -> camera.streams() == 1 && voice.isEnabled()
                && message().getText().length() == 0
                && tab.findViewById(R.id.label_empty_background).getVisibility() == View.GONE);
        AppHost.waitFor("the video audited", () -> audited("Update", "videoShown=true"));
    }

    @Test
    public void tabStreamsFromTheCameraAndShowsTheErrorWhenTheCameraStops() throws Exception {
        openTab(false);
        waitConnected();
        // An empty detail means any Add entry on the audit target counts.
        assertTrue(audited("Add", ""));

        // Stopping the camera in the middle of a stream must bring up the error text and disable
        // the voice button.
        camera.stop();
        AppHost.waitFor("the error", () -> message().getText().toString().equals(main.getString(R.string.audio_video_error)));
        assertTrue(!tab.findViewById(R.id.video_button_voiceMsg).isEnabled());
    }

    @Test
    public void privacyModeIsSentAndTheTabShowsThePrivacyView() throws Exception {
        // The tab is opened through the camera's popup on the Equipment tab, so that route is
        // covered as well.
        openTab(true);
        waitConnected();
        tab.findViewById(R.id.video_icon_privacy).performClick();
        ImageView privacy = tab.findViewById(R.id.privacy_view);
        AppHost.waitFor("the privacy view", () -> privacy.getVisibility() == View.VISIBLE);
        // The privacy flag is read from the server's store, which proves the click reached the
        // server and was not only shown.
        assertTrue(locked(() -> store.equipment.get("cam-4b13").privacyModeOn));
        // the camera's realtime bed state: the patient in bed, nobody near
        AppHost.waitFor("the bed state", () -> privacy.getDrawable() != null
                && shadowOf(privacy.getDrawable()).getCreatedFromResId() == R.drawable.argus_patient_in_bed);
        assertEquals(R.drawable.ic_incognition_24dp, shadowOf(((ImageView) tab.findViewById(R.id.video_icon_privacy))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pushToTalkAndTheVoiceMessageReachTheCamera() throws Exception {
        openTab(false);
        waitConnected();
        View mic = tab.findViewById(R.id.video_button_mic);
        // Push-to-talk: the camera's microphone is open only while the touch is held down.
        AppHost.touch(mic, MotionEvent.ACTION_DOWN);
        AppHost.waitFor("the microphone open", camera::isMicrophoneOpen);
        AppHost.touch(mic, MotionEvent.ACTION_UP);
        AppHost.waitFor("the microphone muted", () -> !camera.isMicrophoneOpen());

        tab.findViewById(R.id.video_button_voiceMsg).performClick();
        AppHost.waitFor("the voice message", () -> camera.voiceMessages().size() == 1);
        byte[] wav;
        try (InputStream in = main.getAssets().open("waves/NLS_CAMERA_VOICE_STAY_IN_BED_HELP_ON_THE_WAY_MALE.wav")) {
            wav = in.readAllBytes();
        }
        // The bytes the camera received must match the bundled wav asset byte for byte.
        assertTrue(java.util.Arrays.equals(wav, camera.voiceMessages().get(0)));
        AppHost.waitFor("the voice message audited", () -> audited("Acknowledge", "Please stay in bed"));
    }
}
