/*
 * Exercises FloatingCameraService under Robolectric on a 1280 by 720 dp screen. Each test logs in
 * to a fresh TestServer with a solar telemetry reading, creates the service through start(), and
 * inspects the first window it added. The tests drive that window's layout params, the WebView's
 * last loaded URL and the HUD text through taps, key events, buttons, server polls and the
 * CONFIG_UPDATED broadcast. tearDown destroys the service and closes the server after every test.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
public class FloatingCameraServiceTest {

    private TestServer server;
    private Application app;
    private ServiceController<FloatingCameraService> controller;
    private View window;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        server.login();
        // The HUD shows this reading with the voltage rounded to a whole number, so 310.2 appears
        // as "310V".
        server.telemetry = "{\"pv_voltage\":310.2,\"pv_power\":1500}";
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.close();
    }

    private void start() {
        controller = Robolectric.buildService(FloatingCameraService.class).create();
        // The service adds its window on create, so the first window listed is the floating
        // camera.
        window = TestUtil.windows().get(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private String streamUrl() {
        return shadowOf((WebView) window.findViewById(R.id.wvFloatingCamera)).getLastLoadedUrl();
    }

    @Test
    public void windowShowsStreamAndHud() {
        start();
        assertTrue(window instanceof MoveFrameLayout);
        assertTrue(FloatingCameraService.isFloatingRunning());
        // The default camera is kamera10; the page is asked to try webrtc, mse, mp4 and mjpeg for
        // video only.
        assertEquals(server.url() + "/go2rtc/stream.html?src=kamera10&mode=webrtc,mse,mp4,mjpeg&media=video", streamUrl());
        // 272 is the starting width of the window in its default size mode.
        assertEquals(272, params().width);
        TextView pv = window.findViewById(R.id.tvFloatingPv);
        TestUtil.waitFor(() -> pv.getText().toString().equals("☀️ 310V • 1500W"));

        // A null reading ends that update without taking the window down.
        server.telemetry = "{\"pv_voltage\":280,\"pv_power\":900,\"battery_soc\":null}";
        // Advancing the paused main looper by 3.5 seconds lets the next telemetry poll run, which
        // picks up the changed reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        TestUtil.waitFor(() -> pv.getText().toString().equals("☀️ 280V • 900W"));
    }

    @Test
    public void tapCyclesVideoSizes() {
        start();
        Touch.tap(window);
        assertEquals(336, params().width);
        assertEquals(189, params().height);
        // One tap moves the size mode from the default 1 to 2 and saves it, and the window grows
        // to 336 by 189.
        assertEquals(2, TestUtil.prefs().getInt("pref_floating_size_mode", 1));
    }

    @Test
    public void tapCyclesSensorOnlySizesWhenVideoIsOff() {
        // Committed before start() so the service reads it while it is being created.
        TestUtil.prefs().edit().putBoolean("pref_show_camera_video", false).commit();
        start();
        assertEquals(180, params().width);
        // With video off, the stream page is never loaded and the window starts at the narrower
        // 180 width.
        assertEquals("about:blank", streamUrl());
        Touch.tap(window);
        assertEquals(210, params().width);
        // The sensor-only size cycle goes from 180 to 210, and the WebView stays hidden.
        assertEquals(View.GONE, window.findViewById(R.id.wvFloatingCamera).getVisibility());
    }

    @Test
    public void doubleTapOnVideoTogglesFullScreen() {
        start();
        View video = window.findViewById(R.id.wvFloatingCamera);
        Touch.tap(video);
        Touch.tap(video);
        // A double tap on the video centers the window and stretches it over the whole 1280 by 720
        // screen, hiding the HUD.
        assertEquals(Gravity.CENTER, params().gravity);
        assertEquals(720, params().height);
        assertEquals(1280, params().width);
        assertEquals(View.GONE, window.findViewById(R.id.layoutFloatingHud).getVisibility());

        Touch.tap(video);
        Touch.tap(video);
        // A second double tap returns the window to the top-left anchor and shows the HUD again.
        assertEquals(Gravity.TOP | Gravity.START, params().gravity);
        // The first tap of the pair also cycles the size once, to 336 dp.
        assertEquals(336, params().width);
        assertEquals(View.VISIBLE, window.findViewById(R.id.layoutFloatingHud).getVisibility());
    }

    @Test
    public void moveModeMovesWithDpadUntilBack() {
        start();
        // The move button puts the window into move mode, where D-pad keys reach it.
        window.findViewById(R.id.btnFloatingMove).performClick();
        int y = params().y;
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Each D-pad step moves the window by 24, so one UP press lowers y by 24.
        assertEquals(y - 24, params().y);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BACK leaves move mode, saves the new y under pref_floating_y, and makes the window
        // unfocusable again, so keys go back to the app underneath.
        assertEquals(y - 24, TestUtil.prefs().getInt("pref_floating_y", -1));
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    }

    @Test
    public void settingsReopensAppAndCloseStopsWindow() {
        start();
        window.findViewById(R.id.btnFloatingSettings).performClick();
        // The settings button opens an activity with from_settings_button set.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("from_settings_button", false));
        window.findViewById(R.id.btnFloatingClose).performClick();
        // The close button makes the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void configPollAndConfigUpdatedChangeTheCamera() {
        // Set before start() so that the service's first config poll already selects kameraev.
        server.config = "{\"config\":{\"selected_camera_id\":\"kameraev\",\"selected_camera_name\":\"Ev\"}}";
        start();
        TestUtil.waitFor(() -> streamUrl().contains("src=kameraev"));

        server.config = "{\"config\":{\"selected_camera_id\":\"kameraotopark\",\"selected_camera_name\":\"Otopark\"}}";
        // Thirty seconds of looper time lets the config poll run again and see the new camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestUtil.waitFor(() -> streamUrl().contains("src=kameraotopark"));

        TestUtil.prefs().edit().putString("pref_selected_cam_id", "kameraarka").commit();
        // The service rereads pref_selected_cam_id when it receives this package-scoped broadcast.
        // Since its receiver runs on the main looper, idle() is enough without a wait.
        app.sendBroadcast(new Intent("com.norveren.app.CONFIG_UPDATED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(streamUrl().contains("src=kameraarka"));
    }
}
