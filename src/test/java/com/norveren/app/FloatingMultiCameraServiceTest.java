/*
 * Exercises FloatingMultiCameraService, the four-camera panel with a sensor card, under
 * Robolectric on a 1280 by 720 dp screen. setUp logs in to a fresh TestServer, gives it a solar
 * reading and switches slot 3 off with "none", so each test starts with three streams and the
 * third container hidden. The tests check stream URLs, sensor text, window size and position,
 * full-screen mode, move mode, corner placement and CONFIG_UPDATED handling, mostly through the
 * window's layout params. dp() turns dp sizes into pixels at the current density for comparison
 * with those params.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class FloatingMultiCameraServiceTest {

    private TestServer server;
    private Application app;
    private ServiceController<FloatingMultiCameraService> controller;
    private View window;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        server.login();
        server.telemetry = "{\"pv_voltage\":310.2,\"pv_power\":1500}";
        // "none" switches slot 3 off for every test unless a test overrides it later.
        TestUtil.prefs().edit().putString("pref_multi_cam3_id", "none").commit();
    }

    @After
    public void tearDown() throws Exception {
        // A test that has already destroyed the service sets controller to null so it is not
        // destroyed twice.
        if (controller != null) controller.destroy();
        server.close();
    }

    private void start() {
        controller = Robolectric.buildService(FloatingMultiCameraService.class).create();
        window = TestUtil.windows().get(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private int dp(int value) {
        return Math.round(value * app.getResources().getDisplayMetrics().density);
    }

    private String url(int id) {
        return shadowOf((WebView) window.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void windowShowsStreamsAndPolledSensors() {
        start();
        assertTrue(window instanceof MoveLinearLayout);
        assertTrue(FloatingMultiCameraService.isMultiFloatingRunning());
        // Panel streams add background=false and width=100% to the single window's stream query.
        assertEquals("http://127.0.0.1/go2rtc/stream.html?src=kamera10&mode=webrtc,mse,mp4,mjpeg&media=video&background=false&width=100%",
                url(R.id.wvCamera1));
        assertTrue(url(R.id.wvCamera4).contains("src=kameraarka"));
        // Slot 3 is off, so its WebView holds a blank page and its container is gone.
        assertEquals("about:blank", url(R.id.wvCamera3));
        assertEquals(View.GONE, window.findViewById(R.id.containerCam3).getVisibility());
        // 208 dp is the panel width in the default size mode.
        assertEquals(dp(208), params().width);

        TextView pv = window.findViewById(R.id.tvMultiPv);
        TestUtil.waitFor(() -> pv.getText().toString().equals("☀️ 310V • 1500W"));
        // The reading is now wrapped in a "data" object and is still shown, so the panel reads
        // both the flat and the wrapped shape.
        server.telemetry = "{\"data\":{\"pv_voltage\":280,\"pv_power\":900}}";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        TestUtil.waitFor(() -> pv.getText().toString().equals("☀️ 280V • 900W"));

        // A text reading ends that update without taking the panel down.
        server.telemetry = "{\"pv_voltage\":250,\"pv_power\":700,\"battery_soc\":\"yok\"}";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        TestUtil.waitFor(() -> pv.getText().toString().equals("☀️ 250V • 700W"));

        // Camera and microphone go only to the stream page.
        MainActivityTest.FakePermissionRequest fromStream = new MainActivityTest.FakePermissionRequest("http://127.0.0.1");
        MainActivityTest.FakePermissionRequest fromElsewhere = new MainActivityTest.FakePermissionRequest("http://example.com");
        WebChromeClient chrome = shadowOf((WebView) window.findViewById(R.id.wvCamera1)).getWebChromeClient();
        chrome.onPermissionRequest(fromStream);
        chrome.onPermissionRequest(fromElsewhere);
        assertTrue(fromStream.granted);
        assertTrue(fromElsewhere.denied);
        assertFalse(fromElsewhere.granted);
    }

    @Test
    public void tapOnSensorCardCyclesWidth() {
        start();
        View card = window.findViewById(R.id.cardMultiSensors);
        Touch.tap(card);
        // One tap on the sensor card moves the size mode from 1 to 2 and widens the panel to 260
        // dp.
        assertEquals(dp(260), params().width);
        assertEquals(2, TestUtil.prefs().getInt("pref_multi_size_mode", 1));
        Touch.tap(card);
        Touch.tap(card);
        Touch.tap(card);
        // After four taps in all, the width is 160 dp.
        assertEquals(dp(160), params().width);
    }

    @Test
    public void doubleTapOnCameraTogglesFullScreen() {
        start();
        View overlay2 = window.findViewById(R.id.overlayCam2);
        Touch.tap(overlay2);
        Touch.tap(overlay2);
        // A double tap on camera 2's overlay gives the window the full width and hides the other
        // cameras and the sensor card, leaving only an exit button.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().width);
        assertEquals(View.GONE, window.findViewById(R.id.containerCam1).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.cardMultiSensors).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.btnMultiExitFullscreen).getVisibility());

        // The exit button restores the 208 dp layout. Slot 3 stays hidden because it is still
        // switched off.
        window.findViewById(R.id.btnMultiExitFullscreen).performClick();
        assertEquals(dp(208), params().width);
        assertEquals(View.VISIBLE, window.findViewById(R.id.containerCam1).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.containerCam3).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.btnMultiExitFullscreen).getVisibility());

        Touch.tap(overlay2);
        Touch.tap(overlay2);
        Touch.tap(overlay2);
        Touch.tap(overlay2);
        // These four taps make two double taps, into full screen and back out, and the panel ends
        // at 208 dp again.
        assertEquals(dp(208), params().width);
    }

    @Test
    public void dragMovesWindowAndSavesPosition() {
        start();
        TestUtil.prefs().edit().putString("pref_multi_floating_pos", "top_left").commit();
        // ACTION_SET_POSITION with top_left places the panel at the origin, and idle() runs the
        // posted layout change.
        controller.withIntent(new Intent(FloatingMultiCameraService.ACTION_SET_POSITION).putExtra("position", "top_left"))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting from the top-left corner, a drag of 100 by 60 leaves the window at x 100, y 60,
        // and both values are saved.
        Touch.drag(window.findViewById(R.id.overlayCam1), 100, 60);
        assertEquals(100, params().x);
        assertEquals(60, params().y);
        assertEquals(100, TestUtil.prefs().getInt("pref_multi_floating_x", -1));
        assertEquals(60, TestUtil.prefs().getInt("pref_multi_floating_y", -1));
    }

    @Test
    public void moveModeMovesWithDpadUntilOk() {
        start();
        window.findViewById(R.id.btnMultiMove).performClick();
        // Move mode clears FLAG_NOT_FOCUSABLE so that the window can receive D-pad keys.
        assertEquals(0, params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int x = params().x;
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // One LEFT press moves the panel 24 dp to the left.
        assertEquals(x - dp(24), params().x);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // DPAD_CENTER ends move mode: the flag returns and the new x is saved.
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(x - dp(24), TestUtil.prefs().getInt("pref_multi_floating_x", -1));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Once move mode has ended, further D-pad presses no longer move the panel.
        assertEquals(x - dp(24), params().x);
    }

    @Test
    public void positionOverlayAndConfigUpdatesApply() {
        start();
        controller.withIntent(new Intent(FloatingMultiCameraService.ACTION_SET_POSITION).putExtra("position", "bottom_left"))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, params().x);
        // bottom_left puts the panel at x 0, with its bottom edge on the bottom of the 720-high
        // screen.
        assertEquals(720 - params().height, params().y);
        assertEquals("bottom_left", TestUtil.prefs().getString("pref_multi_floating_pos", ""));

        // A saved address with a trailing slash gives the same stream base.
        TestUtil.prefs().edit().putBoolean("pref_multi_sensor_overlay", true).putString("pref_multi_cam3_id", "kameraotopark")
                .putString("server_url", server.url() + "/").commit();
        app.sendBroadcast(new Intent("com.norveren.app.CONFIG_UPDATED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // With pref_multi_sensor_overlay on, the sensor card is moved inside camera 1's container.
        assertSame(window.findViewById(R.id.containerCam1), window.findViewById(R.id.cardMultiSensors).getParent());
        assertEquals("http://127.0.0.1/go2rtc/stream.html?src=kameraotopark&mode=webrtc,mse,mp4,mjpeg&media=video&background=false&width=100%",
                url(R.id.wvCamera3));
        assertEquals(View.VISIBLE, window.findViewById(R.id.containerCam3).getVisibility());
    }

    @Test
    public void settingsReopensAppAndCloseStopsPanel() {
        start();
        window.findViewById(R.id.btnMultiSettings).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_settings_button", false));

        window.findViewById(R.id.btnMultiClose).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        controller = null;
        // Destroying the service clears the running flag and removes its window.
        assertFalse(FloatingMultiCameraService.isMultiFloatingRunning());
        assertTrue(TestUtil.windows().isEmpty());
    }
}
