/*
 * Exercises MainActivity under Robolectric against a TestServer that is logged in before each test
 * and closed after it. start() sets up the activity and waits until its first config and camera
 * requests have reached the server, so each test begins after the initial loads. The helpers read
 * the shadow application's recorded broadcasts and started services, open and pick items in list
 * dialogs, and reach private MainActivity fields by reflection. The tests cover the notification
 * list, the status card, the live camera and its switches, telemetry, camera and metric choices,
 * config sync, the floating panels, logout and the permission prompts.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        server.login();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private MainActivity open() {
        return start().get();
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both requests must have been counted, since tests then read the camera list and values
        // taken from the config.
        TestUtil.waitFor(() -> server.count("GET", "/api/norveren_config") > 0
                && server.count("GET", "/api/cameras") > 0);
        return controller;
    }

    private List<String> broadcasts(String action) {
        // Every broadcast the application has sent so far is filtered down to one action; earlier
        // ones are not cleared.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(action::equals).collect(Collectors.toList());
    }

    /** Class names of the services started since the last call. */
    private List<String> startedServices() {
        List<String> names = new java.util.ArrayList<>();
        // getNextStartedService removes each intent it returns, so a call with its result ignored
        // is used to empty the queue before the step under test.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private AlertDialog dialogAfterClick(View button) {
        button.performClick();
        // The click may post the dialog, so the looper is run before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(AlertDialog dialog, int index) {
        ListView list = dialog.getListView();
        // performItemClick works like a user tap on that row, and idle() then lets the click's
        // work run.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationListShowsBadgesAndEmptyView() {
        // One camera item and one vehicle item, so each badge kind appears once.
        server.notifications = "{\"notifications\":[{\"id\":\"1\",\"title\":\"Hareket\",\"message\":\"Kapı\",\"category\":\"camera\",\"timestamp\":\"10:00\"},"
                + "{\"id\":\"2\",\"title\":\"Plaka\",\"message\":\"34 AB 12\",\"category\":\"vehicle\",\"timestamp\":\"09:00\"}]}";
        MainActivity activity = open();
        RecyclerView rv = activity.findViewById(R.id.rvNotifications);
        TestUtil.waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Without a measure and a layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, 2000);
        TextView badge = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCategoryBadge);
        assertEquals("KAMERA", badge.getText().toString());
        assertEquals(Color.parseColor("#C084FC"), badge.getCurrentTextColor());
        TextView badge2 = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvCategoryBadge);
        assertEquals("ARAÇ / PLAKA", badge2.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        // Requests carry the saved token, "tok" here, as a Bearer header.
        assertEquals("Bearer tok", server.last("GET", "/api/notifications").getHeader("Authorization"));

        server.notifications = "{\"notifications\":[]}";
        activity.findViewById(R.id.btnRefresh).performClick();
        // An empty list shows the empty view and hides the RecyclerView.
        TestUtil.waitFor(() -> activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void testNotificationShowsLocalAlertPostsAndReloads() {
        MainActivity activity = open();
        // One fetch from onCreate, one from onResume.
        TestUtil.waitFor(() -> server.count("GET", "/api/notifications") == 2);
        activity.findViewById(R.id.btnSendTest).performClick();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The local alert is already posted when the click returns, before the server is reached.
        assertEquals("🔔 NorveRen Canlı Test Bildirimi",
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        // After the test POST the list is fetched a third time.
        TestUtil.waitFor(() -> server.count("GET", "/api/notifications") == 3);
        RecordedRequest post = server.last("POST", "/api/test_notification");
        assertEquals("Bearer tok", post.getHeader("Authorization"));
    }

    @Test
    public void statusCardFollowsPermissionAndServiceStatus() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are disabled before the activity starts, so the card opens on the
        // permission warning.
        shadowOf(nm).setNotificationsEnabled(false);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.tvStatusTitle);
        assertEquals("⚠️ Bildirim İzni Gerekli!", title.getText().toString());
        assertEquals("İZİN YOK", ((TextView) activity.findViewById(R.id.tvBadge)).getText().toString());

        shadowOf(nm).setNotificationsEnabled(true);
        // The same intent is sent again with its extra replaced each time; the send after resume
        // still carries true from the send made while paused.
        Intent status = new Intent("com.norveren.app.SERVICE_STATUS").setPackage(app.getPackageName());
        app.sendBroadcast(status.putExtra("extra_connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canlı Bildirim Servisi Aktif", title.getText().toString());
        assertEquals("BAĞLI", ((TextView) activity.findViewById(R.id.tvBadge)).getText().toString());

        // Permission granted but the socket down shows the connecting state.
        app.sendBroadcast(status.putExtra("extra_connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sunucuya Bağlanılıyor...", title.getText().toString());

        // Paused, the screen takes no broadcasts; resumed, it takes them again and fetches the
        // alerts it may have missed.
        controller.pause();
        app.sendBroadcast(status.putExtra("extra_connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sunucuya Bağlanılıyor...", title.getText().toString());
        long fetched = server.count("GET", "/api/notifications");
        controller.resume();
        TestUtil.waitFor(() -> server.count("GET", "/api/notifications") > fetched);
        app.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canlı Bildirim Servisi Aktif", title.getText().toString());
    }

    @Test
    public void liveCameraLoadsStreamAndSwitchesStopIt() {
        MainActivity activity = open();
        WebView wv = activity.findViewById(R.id.wvLiveCamera);
        // The in-app stream URL is the server address with any ":8080" removed and without the
        // panel's extra query parameters.
        assertEquals(server.url().replace(":8080", "") + "/go2rtc/stream.html?src=kamera10&mode=webrtc,mse,mp4,mjpeg",
                shadowOf(wv).getLastLoadedUrl());

        ((SwitchCompat) activity.findViewById(R.id.switchShowVideo)).setChecked(false);
        // Switching video off loads a blank page, hides the WebView and saves the choice.
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.GONE, wv.getVisibility());
        assertFalse(TestUtil.prefs().getBoolean("pref_show_camera_video", true));

        ((SwitchCompat) activity.findViewById(R.id.switchShowVideo)).setChecked(true);
        activity.findViewById(R.id.btnCameraReload).performClick();
        // Once video is back on, the reload button loads the stream again.
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("src=kamera10"));

        ((SwitchCompat) activity.findViewById(R.id.switchLiveCamera)).setChecked(false);
        // Switching the live camera off hides the whole container and also blanks the page.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutCameraContainer).getVisibility());
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        assertFalse(TestUtil.prefs().getBoolean("pref_camera_enabled", true));
    }

    @Test
    public void webViewPermissionIsGrantedOnlyToStreamOrigin() {
        MainActivity activity = open();
        WebView wv = activity.findViewById(R.id.wvLiveCamera);
        // The origin matches the server address the stream is served from; the other origin is
        // denied.
        FakePermissionRequest fromStream = new FakePermissionRequest(server.url());
        FakePermissionRequest fromElsewhere = new FakePermissionRequest("http://example.com");
        shadowOf(wv).getWebChromeClient().onPermissionRequest(fromStream);
        shadowOf(wv).getWebChromeClient().onPermissionRequest(fromElsewhere);
        assertTrue(fromStream.granted);
        assertFalse(fromElsewhere.granted);
        assertTrue(fromElsewhere.denied);
    }

    @Test
    public void cameraChoiceSavesSyncsAndReloadsStream() {
        MainActivity activity = open();
        // A running floating camera is created so that the choice has to restart it; the following
        // call drops any start records made so far.
        ServiceController<FloatingCameraService> floating = Robolectric.buildService(FloatingCameraService.class).create();
        startedServices();
        AlertDialog dialog = dialogAfterClick(activity.findViewById(R.id.btnSelectCamera));
        // The camera list from the server holds two entries, and index 1 is kameraev.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // POSTs are counted before the choice, so the wait below detects the one the choice
        // causes.
        long posts = server.count("POST", "/api/norveren_config");
        choose(dialog, 1);

        assertEquals("kameraev", TestUtil.prefs().getString("pref_selected_cam_id", ""));
        assertEquals("Kamera: Ev ▾", ((Button) activity.findViewById(R.id.btnSelectCamera)).getText().toString());
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.wvLiveCamera)).getLastLoadedUrl().contains("src=kameraev"));
        TestUtil.waitFor(() -> server.count("POST", "/api/norveren_config") > posts);
        assertTrue(server.last("POST", "/api/norveren_config").getBody().readUtf8().contains("\"selected_camera_id\":\"kameraev\""));

        // A running floating camera is restarted on the new camera.
        assertEquals(FloatingCameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The restart happens after a delay, covered by advancing the looper 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(FloatingCameraService.class.getName()), startedServices());
        floating.destroy();
    }

    @Test
    public void telemetryHudShowsSummaryWithCorrectedBattery() throws Exception {
        // Discharging at 53.0 V: the voltage curve says 100 %, so a BMS value of 10 % is raised to 90 %.
        server.telemetry = "{\"pv_voltage\":310.2,\"pv_power\":1500,\"battery_soc\":10,\"battery_voltage\":53.0,"
                + "\"battery_net_power\":-500,\"battery_state\":\"Deşarj\",\"grid_voltage\":0,\"ac_output_voltage\":229.6,"
                + "\"ac_output_power\":800,\"updated_at\":\"12:34:56\"}";
        MainActivity activity = open();
        TextView time = activity.findViewById(R.id.tvHudTime);
        // Once the time row shows the reading's updated_at, the whole reading has been applied.
        TestUtil.waitFor(() -> time.getText().toString().equals("🕒 Canlı: 12:34:56"));
        // String.format uses the default locale, so the expected decimal separator matches that
        // locale; %% gives the literal percent sign before 90.
        assertEquals(String.format("🔋 Akü: %%%.0f • %.1f V • -500 W (Deşarj)", 90.0, 53.0),
                ((TextView) activity.findViewById(R.id.tvHudBattery)).getText().toString());
        // 229.6 V is shown rounded as 230 V.
        assertEquals("⚡ Çıkış: 230 V • 800 W", ((TextView) activity.findViewById(R.id.tvHudInverter)).getText().toString());

        long polls = server.count("GET", "/api/telemetry_summary");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // Advancing 3.5 seconds lets the periodic telemetry poll run again.
        TestUtil.waitFor(() -> server.count("GET", "/api/telemetry_summary") > polls);

        // An error answer is closed, so its connection goes back to the pool.
        server.failing = "/api/telemetry_summary";
        long before = server.count("GET", "/api/telemetry_summary");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        TestUtil.waitFor(() -> server.count("GET", "/api/telemetry_summary") > before);
        // Reflection reads the activity's private OkHttp client so that its connection pool can be
        // inspected.
        ConnectionPool pool = ((OkHttpClient) field("httpClient").get(activity)).connectionPool();
        // When every connection is idle, the failed response was closed and its connection
        // returned to the pool.
        TestUtil.waitFor(() -> pool.idleConnectionCount() == pool.connectionCount());
    }

    @Test
    public void metricChoiceHidesRowsAndSaves() {
        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHudPv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvHudEv).getVisibility());
        AlertDialog dialog = dialogAfterClick(activity.findViewById(R.id.btnSelectMetrics));
        // Thirteen metrics are offered. Index 0 is PV and index 7 is EV, and each click toggles
        // that row's check.
        assertEquals(13, dialog.getListView().getAdapter().getCount());
        choose(dialog, 0);
        choose(dialog, 7);
        // Nothing is applied until the positive button is pressed; then the rows and preferences
        // change together.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.tvHudPv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHudEv).getVisibility());
        assertFalse(TestUtil.prefs().getBoolean("pref_metric_pv", true));
        assertTrue(TestUtil.prefs().getBoolean("pref_metric_ev", false));
    }

    @Test
    public void multiCameraSlotCanBeSwitchedOff() {
        MainActivity activity = open();
        Button slot2 = activity.findViewById(R.id.btnSelectMultiCam2);
        // The slot button starts with the name of the camera set for slot 2.
        assertEquals("2: Ev Kamerası ▾", slot2.getText().toString());
        AlertDialog dialog = dialogAfterClick(slot2);
        // The slot list holds an "off" entry followed by the two cameras.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        choose(dialog, 0);

        assertEquals("none", TestUtil.prefs().getString("pref_multi_cam2_id", ""));
        assertEquals("2: 🚫 Kapalı ▾", slot2.getText().toString());
        // Switching the slot off sends exactly one CONFIG_UPDATED, which open floating panels can
        // react to.
        assertEquals(1, broadcasts("com.norveren.app.CONFIG_UPDATED").size());

        choose(dialogAfterClick(slot2), 2);
        assertEquals("kameraev", TestUtil.prefs().getString("pref_multi_cam2_id", ""));
        // Index 2 is the second camera, kameraev, and the label takes its short name "Ev".
        assertEquals("2: Ev ▾", slot2.getText().toString());
    }

    @Test
    public void saveButtonPostsConfigAndResumeReadsItBack() {
        MainActivity activity = open();
        activity.findViewById(R.id.btnSaveConfigToCloud).performClick();
        // The first toast appears at once, before the POST completes.
        assertEquals("Ayarlar sunucuya gönderiliyor...", ShadowToast.getTextOfLatestToast());
        // The silent sync of savePreferences and the one with toasts both post.
        TestUtil.waitFor(() -> server.count("POST", "/api/norveren_config") == 2
                && "✅ Ayarlar kaydedildi! Açık yüzer ekranlar senkronize edilecek.".equals(ShadowToast.getTextOfLatestToast()));
        RecordedRequest post = server.last("POST", "/api/norveren_config");
        assertEquals("Bearer tok", post.getHeader("Authorization"));
        assertTrue(post.getBody().readUtf8().contains("\"multi_cam4_id\":\"kameraarka\""));

        server.config = "{\"config\":{\"selected_camera_id\":\"kameraotopark\",\"selected_camera_name\":\"Otopark\",\"show_ev\":true}}";
        // A second activity starts against the new server config; its camera, EV row and saved
        // preference all come from that config.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button select = controller.get().findViewById(R.id.btnSelectCamera);
        TestUtil.waitFor(() -> select.getText().toString().equals("Kamera: Otopark ▾"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tvHudEv).getVisibility());
        assertEquals("kameraotopark", TestUtil.prefs().getString("pref_selected_cam_id", ""));
        // Values that came from the server are not posted back.
        assertEquals(2, server.count("POST", "/api/norveren_config"));

        long reads = server.count("GET", "/api/norveren_config");
        // A new intent carrying from_settings_button makes the activity read the config from the
        // server again.
        controller.newIntent(new Intent().putExtra("from_settings_button", true));
        TestUtil.waitFor(() -> server.count("GET", "/api/norveren_config") > reads);

        server.failing = "/api/norveren_config";
        controller.get().findViewById(R.id.btnSaveConfigToCloud).performClick();
        // An HTTP 500 from the config endpoint ends in a failure toast that shows the status code.
        TestUtil.waitFor(() -> "Kaydetme başarısız: HTTP 500".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void floatingPanelButtonAsksForPermissionThenStartsPanel() {
        // Without overlay permission the toggle shows a dialog and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open();
        Button toggle = activity.findViewById(R.id.btnToggleMultiFloating);
        assertEquals("🪟 4'lü Canlı Kamera & Sensör Panelini Aç", toggle.getText().toString());
        startedServices();
        toggle.performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(startedServices().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        toggle.performClick();
        // With permission, one click starts the multi-camera panel service.
        assertEquals(List.of(FloatingMultiCameraService.class.getName()), startedServices());

        // The label follows the panel's own broadcasts, without a click or a resume.
        ServiceController<FloatingMultiCameraService> panel = Robolectric.buildService(FloatingMultiCameraService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⏹️ 4'lü Yüzen Paneli Kapat", toggle.getText().toString());
        panel.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("🪟 4'lü Canlı Kamera & Sensör Panelini Aç", toggle.getText().toString());
    }

    @Test
    public void floatingPanelStartsAutomaticallyWithPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The automatic start happens once per process; this test stands for a new one.
        field("sAutoStartedMultiFloating").setBoolean(null, false);
        open();
        assertTrue(startedServices().contains(FloatingMultiCameraService.class.getName()));
    }

    @Test
    public void cornerButtonSavesPositionAndMovesRunningPanel() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        ServiceController<FloatingMultiCameraService> panel = Robolectric.buildService(FloatingMultiCameraService.class).create();
        startedServices();
        activity.findViewById(R.id.btnPosBottomLeft).performClick();

        assertEquals("bottom_left", TestUtil.prefs().getString("pref_multi_floating_pos", ""));
        // The first CONFIG_UPDATED carries the chosen corner as its position extra.
        Intent config = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.norveren.app.CONFIG_UPDATED".equals(i.getAction())).findFirst().get();
        assertEquals("bottom_left", config.getStringExtra("position"));
        // The running panel also receives an ACTION_SET_POSITION start command with the same
        // corner.
        Intent move = shadowOf(app).getNextStartedService();
        assertEquals("com.norveren.app.ACTION_SET_POSITION", move.getAction());
        assertEquals("bottom_left", move.getStringExtra("position"));

        ((SwitchCompat) activity.findViewById(R.id.switchMultiSensorOverlay)).setChecked(true);
        assertTrue(TestUtil.prefs().getBoolean("pref_multi_sensor_overlay", false));
        // Turning on the sensor overlay sends a second CONFIG_UPDATED.
        assertEquals(2, broadcasts("com.norveren.app.CONFIG_UPDATED").size());
        panel.destroy();
    }

    @Test
    public void logoutStopsServicesAndReturnsToLogin() {
        MainActivity activity = open();
        activity.findViewById(R.id.btnLogout).performClick();
        // Logout deletes the token but keeps the user name for the next login.
        assertFalse(TestUtil.prefs().contains("token"));
        assertEquals("ali", TestUtil.prefs().getString("username", ""));
        // Activity intents started only by action have no component; they are skipped until the
        // explicit intent for the login screen appears.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK makes the login screen the only task entry, and the notification service is
        // stopped as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(NorveRenNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForNotificationPermissionAndBatteryExemption() {
        MainActivity activity = open();
        // Opening the screen asks for POST_NOTIFICATIONS and also starts the battery-optimization
        // exemption request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());

        // A denied result for request code 101 produces the warning toast.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Bildirim izni reddedildi! Bildirimler ekrana düşmeyebilir.", ShadowToast.getTextOfLatestToast());
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField reaches private MainActivity fields, and setAccessible lets the tests
        // read and write them.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A permission request from a page origin, recording the answer. */
    static class FakePermissionRequest extends PermissionRequest {
        /**
         * The origin is parsed once, and the chrome client checks it against the stream origin.
         */
        private final Uri origin;
        boolean granted;
        boolean denied;

        FakePermissionRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        /**
         * Only video capture is requested, so the test shows the origin decision rather than any
         * filtering by resource.
         */
        @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        /**
         * grant and deny only set flags, which both test classes assert on afterwards.
         */
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { denied = true; }
    }
}
