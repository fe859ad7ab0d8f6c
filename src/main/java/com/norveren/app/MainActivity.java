/*
 * Main screen of the app. It shows the logged-in user and server, a list of alerts fetched from
 * the server, a camera stream in a WebView with a telemetry overlay, and controls for a four-slot
 * floating camera panel run by a separate service. The fields mirror the "norveren_prefs"
 * SharedPreferences file: loadPreferences fills them, and savePreferences writes them back and
 * posts them to the server's config endpoint. fetchRemoteConfigFromCloud pulls that config into
 * the prefs and reloads the fields through onRemoteConfigReceived. All HTTP calls share one
 * OkHttpClient and run asynchronously, returning to the UI thread through runOnUiThread. While the
 * activity is resumed, a receiver and a 3.5-second telemetry poll keep the screen current.
 */
package com.norveren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the POST_NOTIFICATIONS runtime request; onRequestPermissionsResult acts
     * only when it sees this value.
     */
    private static final int PERMISSION_REQ_CODE = 101;
    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches it to
     * retry opening the floating panel.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 102;

    /**
     * Static, so it outlives a re-created activity in the same process. It is set before
     * startMultiFloatingCameraAuto runs, even when that call returns early for lack of overlay
     * permission. So a permission granted later never triggers another automatic start in this
     * process; only the toggle button starts the panel then.
     */
    private static boolean sAutoStartedMultiFloating = false;
    private TextView tvUserHeader, tvStatusTitle, tvStatusSub, tvBadge;
    private View viewStatusDot;
    private View emptyView;
    private Button btnSendTest;
    private Button btnRefresh;
    private ImageButton btnLogout;
    private RecyclerView rvNotifications;

    // WebRTC Canlı Kamera / Telemetri Bileşenleri
    private SwitchCompat switchLiveCamera;
    private Button btnSelectCamera;
    private ImageButton btnSelectMetrics, btnCameraReload;
    private Button btnToggleMultiFloating;
    private Button btnPosTopLeft, btnPosTopRight, btnPosBottomLeft, btnPosBottomRight;
    private SwitchCompat switchMultiSensorOverlay;
    private FrameLayout layoutCameraContainer;
    private WebView wvLiveCamera;
    private ProgressBar pbCameraLoading;

    // 4 Kamera Seçim Butonları Değişkenleri
    private Button btnSelectMultiCam1, btnSelectMultiCam2, btnSelectMultiCam3, btnSelectMultiCam4;
    /**
     * Default camera slots for the floating panel, used until loadPreferences replaces them with
     * stored values (which use the same defaults). A slot id of "none", compared
     * case-insensitively, marks the slot as switched off.
     */
    private String multiCam1Id = "kamera10";
    private String multiCam1Name = "Kamera 10 (Plaka Giriş)";
    private String multiCam2Id = "kameraev";
    private String multiCam2Name = "Ev Kamerası";
    private String multiCam3Id = "kameraotopark";
    private String multiCam3Name = "Otopark";
    private String multiCam4Id = "kameraarka";
    private String multiCam4Name = "Arka Bahçe";
    private Button btnSaveConfigToCloud;

    // Telemetri HUD Bileşenleri
    private LinearLayout layoutTelemetryHud;
    private TextView tvHudPv, tvHudBattery, tvHudInverter, tvHudTemp, tvHudClimate, tvHudNetBe230, tvHudNet72, tvHudEv, tvHudTime;
    private TextView tvHudSrv72, tvHudSrv79, tvHudSrv165, tvHudSrv147, tvHudWifi;
    private SwitchCompat switchShowVideo;
    private View dotLiveStream;
    private TextView tvLiveLabel;

    // Seçili Tercihler
    private boolean isCameraEnabled = true;
    private boolean showCameraVideo = true;
    private String selectedCameraId = "kamera10";
    private String selectedCameraName = "Kamera 10 (Plaka Giriş)";
    
    // HUD Görünüm Ayarları
    private boolean showPv = true;
    private boolean showBattery = true;
    private boolean showInverter = true;
    private boolean showTemp = true;
    private boolean showClimate = true;
    private boolean showNetBe230 = false;
    private boolean showNet72 = false;
    private boolean showEv = false;
    private boolean showSrv72 = false;
    private boolean showSrv79 = false;
    private boolean showSrv165 = false;
    private boolean showSrv147 = false;
    private boolean showWifi = true;

    /**
     * Filled only on the main thread by fetchAvailableCameras and read by both selection dialogs.
     * It stays empty until the first successful camera fetch.
     */
    private final List<CameraModel> availableCameras = new ArrayList<>();

    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread. The network work
     * itself is handed to OkHttp by fetchTelemetrySummary.
     */
    private final Handler telemetryHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable currently scheduled, kept so stopTelemetryPolling can remove it; null whenever
     * polling is stopped.
     */
    private Runnable telemetryRunnable;

    private OkHttpClient httpClient;
    private final Gson gson = new Gson();
    private NotificationAdapter adapter;

    /**
     * True only while onRemoteConfigReceived reapplies stored values. Calling setChecked on
     * switchShowVideo fires its listener, which calls savePreferences. This flag makes
     * syncConfigToCloud skip, so a config just pulled from the server is not posted straight back.
     */
    private boolean isUpdatingFromRemote = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        // Only an intent carrying "from_settings_button" triggers a refresh of the panel button
        // and a config pull; other new intents are just stored.
        if (intent != null && intent.getBooleanExtra("from_settings_button", false)) {
            updateFloatingButtonState();
            fetchRemoteConfigFromCloud();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        startNotificationService();
        // First of three automatic-start paths for the floating panel. It runs before the layout
        // is set because startMultiFloatingCameraAuto touches no views until its delayed button
        // update, which runs 300 ms later.
        if (!sAutoStartedMultiFloating) {
            sAutoStartedMultiFloating = true;
            startMultiFloatingCameraAuto();
        }
        
        // The layout must be inflated before initViews, because every findViewById there would
        // otherwise return null.
        setContentView(R.layout.activity_main);

        // The order matters. The client must exist before any request is queued. Prefs load before
        // initViews, which copies the fields into the switches and labels. initViews binds
        // wvLiveCamera and layoutCameraContainer before setupCameraWebView uses them. The adapter
        // must exist before fetchNotifications' callback calls setItems.
        initHttpClient();
        loadPreferences();
        initViews();
        setupCameraWebView();
        setupRecyclerView();
        checkPermissions();
        checkBatteryOptimization();
        
        // Servisi Başlat
        startNotificationService();
        fetchNotifications();
        fetchAvailableCameras();
    }

    private void initHttpClient() {
        // One client serves every request on this screen, so its connection pool and dispatcher
        // are shared by all the endpoints.
        httpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Reads every mirrored setting. Each default equals the matching field initializer, so missing
     * keys give the same state as a fresh install. It runs at startup and again after a remote
     * config has been written into the prefs.
     */
    private void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        isCameraEnabled = sp.getBoolean("pref_camera_enabled", true);
        showCameraVideo = sp.getBoolean("pref_show_camera_video", true);
        selectedCameraId = sp.getString("pref_selected_cam_id", "kamera10");
        selectedCameraName = sp.getString("pref_selected_cam_name", "Kamera 10 (Plaka Giriş)");
        multiCam1Id = sp.getString("pref_multi_cam1_id", "kamera10");
        multiCam1Name = sp.getString("pref_multi_cam1_name", "Kamera 10 (Plaka Giriş)");
        multiCam2Id = sp.getString("pref_multi_cam2_id", "kameraev");
        multiCam2Name = sp.getString("pref_multi_cam2_name", "Ev Kamerası");
        multiCam3Id = sp.getString("pref_multi_cam3_id", "kameraotopark");
        multiCam3Name = sp.getString("pref_multi_cam3_name", "Otopark");
        multiCam4Id = sp.getString("pref_multi_cam4_id", "kameraarka");
        multiCam4Name = sp.getString("pref_multi_cam4_name", "Arka Bahçe");
        showPv = sp.getBoolean("pref_metric_pv", true);
        showBattery = sp.getBoolean("pref_metric_battery", true);
        showInverter = sp.getBoolean("pref_metric_inverter", true);
        showTemp = sp.getBoolean("pref_metric_temp", true);
        showClimate = sp.getBoolean("pref_metric_climate", true);
        showNetBe230 = sp.getBoolean("pref_metric_net_be230", false);
        showNet72 = sp.getBoolean("pref_metric_net_72", false);
        showEv = sp.getBoolean("pref_metric_ev", false);
        showSrv72 = sp.getBoolean("pref_metric_srv_72", false);
        showSrv79 = sp.getBoolean("pref_metric_srv_79", false);
        showSrv165 = sp.getBoolean("pref_metric_srv_165", false);
        showSrv147 = sp.getBoolean("pref_metric_srv_147", false);
        showWifi = sp.getBoolean("pref_metric_wifi", true);
    }

    /**
     * apply updates the in-memory prefs at once and writes to disk in the background, so reads
     * right after this see the new values. The floating-panel position and the multi-sensor
     * overlay flag are not part of this set; their listeners write them directly.
     */
    private void savePreferences() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        sp.edit()
                .putBoolean("pref_camera_enabled", isCameraEnabled)
                .putBoolean("pref_show_camera_video", showCameraVideo)
                .putString("pref_selected_cam_id", selectedCameraId)
                .putString("pref_selected_cam_name", selectedCameraName)
                .putString("pref_multi_cam1_id", multiCam1Id)
                .putString("pref_multi_cam1_name", multiCam1Name)
                .putString("pref_multi_cam2_id", multiCam2Id)
                .putString("pref_multi_cam2_name", multiCam2Name)
                .putString("pref_multi_cam3_id", multiCam3Id)
                .putString("pref_multi_cam3_name", multiCam3Name)
                .putString("pref_multi_cam4_id", multiCam4Id)
                .putString("pref_multi_cam4_name", multiCam4Name)
                .putBoolean("pref_metric_pv", showPv)
                .putBoolean("pref_metric_battery", showBattery)
                .putBoolean("pref_metric_inverter", showInverter)
                .putBoolean("pref_metric_temp", showTemp)
                .putBoolean("pref_metric_climate", showClimate)
                .putBoolean("pref_metric_net_be230", showNetBe230)
                .putBoolean("pref_metric_net_72", showNet72)
                .putBoolean("pref_metric_ev", showEv)
                .putBoolean("pref_metric_srv_72", showSrv72)
                .putBoolean("pref_metric_srv_79", showSrv79)
                .putBoolean("pref_metric_srv_165", showSrv165)
                .putBoolean("pref_metric_srv_147", showSrv147)
                .putBoolean("pref_metric_wifi", showWifi)
                .apply();
                
        // Every local save also triggers an upload, unless a remote update is being applied (see
        // isUpdatingFromRemote).
        syncConfigToCloud();
    }

    /**
     * Fire-and-forget POST of the same keys that fetchRemoteConfigFromCloud reads back.
     * isCameraEnabled is stored only locally and is not sent. A network failure is only logged,
     * and the HTTP status is ignored.
     */
    private void syncConfigToCloud() {
        if (isUpdatingFromRemote) return;
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String token = sp.getString("token", "");

        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/norveren_config" : serverUrl + "/api/norveren_config";

        JsonObject json = new JsonObject();
        json.addProperty("selected_camera_id", selectedCameraId);
        json.addProperty("selected_camera_name", selectedCameraName);
        json.addProperty("show_camera_video", showCameraVideo);
        json.addProperty("show_pv", showPv);
        json.addProperty("show_battery", showBattery);
        json.addProperty("show_inverter", showInverter);
        json.addProperty("show_temp", showTemp);
        json.addProperty("show_climate", showClimate);
        json.addProperty("show_net_be230", showNetBe230);
        json.addProperty("show_net_72", showNet72);
        json.addProperty("show_ev", showEv);
        json.addProperty("show_srv_72", showSrv72);
        json.addProperty("show_srv_79", showSrv79);
        json.addProperty("show_srv_165", showSrv165);
        json.addProperty("show_srv_147", showSrv147);
        json.addProperty("show_wifi", showWifi);
        json.addProperty("multi_cam1_id", multiCam1Id);
        json.addProperty("multi_cam1_name", multiCam1Name);
        json.addProperty("multi_cam2_id", multiCam2Id);
        json.addProperty("multi_cam2_name", multiCam2Name);
        json.addProperty("multi_cam3_id", multiCam3Id);
        json.addProperty("multi_cam3_name", multiCam3Name);
        json.addProperty("multi_cam4_id", multiCam4Id);
        json.addProperty("multi_cam4_name", multiCam4Name);

        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request.Builder rb = new Request.Builder().url(endpoint).post(body);
        // With no stored token, the request goes out without an Authorization header rather than
        // with an empty bearer value.
        if (!token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        httpClient.newCall(rb.build()).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w("MainActivity", "Bulut ayar senkronizasyon hatası: " + e.getMessage());
            }
            // Closing the response returns its connection to the pool; nothing from the body is
            // used.
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.body() != null) {
                    response.close();
                }
            }
        });
    }

    /**
     * Sends the same payload as syncConfigToCloud but ignores isUpdatingFromRemote and reports the
     * result to the user. OkHttp callbacks run on a background thread, so each Toast is posted
     * through runOnUiThread.
     */
    private void syncConfigToCloudWithFeedback() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String token = sp.getString("token", "");

        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/norveren_config" : serverUrl + "/api/norveren_config";

        JsonObject json = new JsonObject();
        json.addProperty("selected_camera_id", selectedCameraId);
        json.addProperty("selected_camera_name", selectedCameraName);
        json.addProperty("show_camera_video", showCameraVideo);
        json.addProperty("show_pv", showPv);
        json.addProperty("show_battery", showBattery);
        json.addProperty("show_inverter", showInverter);
        json.addProperty("show_temp", showTemp);
        json.addProperty("show_climate", showClimate);
        json.addProperty("show_net_be230", showNetBe230);
        json.addProperty("show_net_72", showNet72);
        json.addProperty("show_ev", showEv);
        json.addProperty("show_srv_72", showSrv72);
        json.addProperty("show_srv_79", showSrv79);
        json.addProperty("show_srv_165", showSrv165);
        json.addProperty("show_srv_147", showSrv147);
        json.addProperty("show_wifi", showWifi);
        json.addProperty("multi_cam1_id", multiCam1Id);
        json.addProperty("multi_cam1_name", multiCam1Name);
        json.addProperty("multi_cam2_id", multiCam2Id);
        json.addProperty("multi_cam2_name", multiCam2Name);
        json.addProperty("multi_cam3_id", multiCam3Id);
        json.addProperty("multi_cam3_name", multiCam3Name);
        json.addProperty("multi_cam4_id", multiCam4Id);
        json.addProperty("multi_cam4_name", multiCam4Name);

        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request.Builder rb = new Request.Builder().url(endpoint).post(body);
        if (!token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        // Shown as soon as the request is queued, before any answer arrives.
        Toast.makeText(this, "Ayarlar sunucuya gönderiliyor...", Toast.LENGTH_SHORT).show();

        httpClient.newCall(rb.build()).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Kaydetme başarısız: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is closed first, but the status code stays readable afterwards, so the
                // success check and the HTTP code in the message still work.
                if (response.body() != null) response.close();
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Kaydetme başarısız: HTTP " + response.code(), Toast.LENGTH_LONG).show());
                    return;
                }
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "✅ Ayarlar kaydedildi! Açık yüzer ekranlar senkronize edilecek.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Silent variant of the panel start, used by the automatic paths. Without overlay permission
     * it returns without prompting; only toggleMultiFloatingCamera asks the user. The start is
     * wrapped in a catch-all because Android can refuse to start a foreground service, for example
     * when the app is not in the foreground.
     */
    private void startMultiFloatingCameraAuto() {
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        if (!FloatingMultiCameraService.isMultiFloatingRunning()) {
            Intent multiFloatingIntent = new Intent(this, FloatingMultiCameraService.class);
            try {
                startForegroundService(multiFloatingIntent);
            } catch (Throwable t) {
                Log.e("MainActivity", "startMultiFloatingCameraAuto error", t);
            }
            // The label refresh waits 300 ms, so it reads the running state after the service has
            // had a moment to start.
            new Handler(Looper.getMainLooper()).postDelayed(this::updateFloatingButtonState, 300);
        }
    }

    /**
     * Hiding the video also loads about:blank, which ends the stream and its network use instead
     * of just hiding it. Showing reloads the stream only when the camera is enabled. The camera
     * picker button is made visible here but never hidden.
     */
    private void updateVideoVisibility() {
        if (showCameraVideo) {
            wvLiveCamera.setVisibility(View.VISIBLE);
            btnSelectCamera.setVisibility(View.VISIBLE);
            if (isCameraEnabled) {
                loadCameraStream();
            }
        } else {
            wvLiveCamera.setVisibility(View.GONE);
            wvLiveCamera.loadUrl("about:blank");
            pbCameraLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread, from the config fetch callback or the CONFIG_UPDATED broadcast. It
     * reloads every field from the prefs, then redraws the label, switch, video, HUD and slot
     * buttons. The finally block makes sure the echo-suppression flag is cleared even if a view
     * update throws.
     */
    private void onRemoteConfigReceived() {
        isUpdatingFromRemote = true;
        try {
            loadPreferences();
            btnSelectCamera.setText("Kamera: " + selectedCameraName + " ▾");
            if (switchShowVideo != null) {
                switchShowVideo.setChecked(showCameraVideo);
            }
            updateVideoVisibility();
            updateHudVisibility();
            updateMultiCamButtons();

            // The static flag is shared with onCreate and the delayed start in initViews, so
            // whichever path runs first in the process does the one automatic start of the panel.
            if (!sAutoStartedMultiFloating) {
                sAutoStartedMultiFloating = true;
                startMultiFloatingCameraAuto();
            }
        } finally {
            isUpdatingFromRemote = false;
        }
    }

    /**
     * GET of the stored config, expecting a body shaped like {"config": {...}}. Network failures
     * are ignored, and so are non-success responses and bodies that don't match.
     */
    private void fetchRemoteConfigFromCloud() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String token = sp.getString("token", "");

        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/norveren_config" : serverUrl + "/api/norveren_config";

        Request.Builder rb = new Request.Builder().url(endpoint);
        if (!token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        httpClient.newCall(rb.build()).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-success response is skipped, but it still reaches the close below.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String resStr = response.body().string();
                        JsonObject root = gson.fromJson(resStr, JsonObject.class);
                        if (root != null && root.has("config") && root.get("config").isJsonObject()) {
                            JsonObject cfg = root.getAsJsonObject("config");
                            // Only keys that are present and not JSON null are copied, so a
                            // partial config leaves the other local settings unchanged. The same
                            // prefs file is used, captured from the enclosing method.
                            SharedPreferences.Editor ed = sp.edit();
                            
                            // A wrongly typed value, for example a string where a boolean is
                            // expected, throws into the catch below. That happens before apply, so
                            // none of the values from that response are stored.
                            if (cfg.has("selected_camera_id") && !cfg.get("selected_camera_id").isJsonNull()) ed.putString("pref_selected_cam_id", cfg.get("selected_camera_id").getAsString());
                            if (cfg.has("selected_camera_name") && !cfg.get("selected_camera_name").isJsonNull()) ed.putString("pref_selected_cam_name", cfg.get("selected_camera_name").getAsString());
                            if (cfg.has("show_camera_video") && !cfg.get("show_camera_video").isJsonNull()) ed.putBoolean("pref_show_camera_video", cfg.get("show_camera_video").getAsBoolean());
                            if (cfg.has("show_pv") && !cfg.get("show_pv").isJsonNull()) ed.putBoolean("pref_metric_pv", cfg.get("show_pv").getAsBoolean());
                            if (cfg.has("show_battery") && !cfg.get("show_battery").isJsonNull()) ed.putBoolean("pref_metric_battery", cfg.get("show_battery").getAsBoolean());
                            if (cfg.has("show_inverter") && !cfg.get("show_inverter").isJsonNull()) ed.putBoolean("pref_metric_inverter", cfg.get("show_inverter").getAsBoolean());
                            if (cfg.has("show_temp") && !cfg.get("show_temp").isJsonNull()) ed.putBoolean("pref_metric_temp", cfg.get("show_temp").getAsBoolean());
                            if (cfg.has("show_climate") && !cfg.get("show_climate").isJsonNull()) ed.putBoolean("pref_metric_climate", cfg.get("show_climate").getAsBoolean());
                            if (cfg.has("show_net_be230") && !cfg.get("show_net_be230").isJsonNull()) ed.putBoolean("pref_metric_net_be230", cfg.get("show_net_be230").getAsBoolean());
                            if (cfg.has("show_net_72") && !cfg.get("show_net_72").isJsonNull()) ed.putBoolean("pref_metric_net_72", cfg.get("show_net_72").getAsBoolean());
                            if (cfg.has("show_ev") && !cfg.get("show_ev").isJsonNull()) ed.putBoolean("pref_metric_ev", cfg.get("show_ev").getAsBoolean());
                            if (cfg.has("show_srv_72") && !cfg.get("show_srv_72").isJsonNull()) ed.putBoolean("pref_metric_srv_72", cfg.get("show_srv_72").getAsBoolean());
                            if (cfg.has("show_srv_79") && !cfg.get("show_srv_79").isJsonNull()) ed.putBoolean("pref_metric_srv_79", cfg.get("show_srv_79").getAsBoolean());
                            if (cfg.has("show_srv_165") && !cfg.get("show_srv_165").isJsonNull()) ed.putBoolean("pref_metric_srv_165", cfg.get("show_srv_165").getAsBoolean());
                            if (cfg.has("show_srv_147") && !cfg.get("show_srv_147").isJsonNull()) ed.putBoolean("pref_metric_srv_147", cfg.get("show_srv_147").getAsBoolean());
                            if (cfg.has("show_wifi") && !cfg.get("show_wifi").isJsonNull()) ed.putBoolean("pref_metric_wifi", cfg.get("show_wifi").getAsBoolean());

                            if (cfg.has("multi_cam1_id") && !cfg.get("multi_cam1_id").isJsonNull()) ed.putString("pref_multi_cam1_id", cfg.get("multi_cam1_id").getAsString());
                            if (cfg.has("multi_cam1_name") && !cfg.get("multi_cam1_name").isJsonNull()) ed.putString("pref_multi_cam1_name", cfg.get("multi_cam1_name").getAsString());
                            if (cfg.has("multi_cam2_id") && !cfg.get("multi_cam2_id").isJsonNull()) ed.putString("pref_multi_cam2_id", cfg.get("multi_cam2_id").getAsString());
                            if (cfg.has("multi_cam2_name") && !cfg.get("multi_cam2_name").isJsonNull()) ed.putString("pref_multi_cam2_name", cfg.get("multi_cam2_name").getAsString());
                            if (cfg.has("multi_cam3_id") && !cfg.get("multi_cam3_id").isJsonNull()) ed.putString("pref_multi_cam3_id", cfg.get("multi_cam3_id").getAsString());
                            if (cfg.has("multi_cam3_name") && !cfg.get("multi_cam3_name").isJsonNull()) ed.putString("pref_multi_cam3_name", cfg.get("multi_cam3_name").getAsString());
                            if (cfg.has("multi_cam4_id") && !cfg.get("multi_cam4_id").isJsonNull()) ed.putString("pref_multi_cam4_id", cfg.get("multi_cam4_id").getAsString());
                            if (cfg.has("multi_cam4_name") && !cfg.get("multi_cam4_name").isJsonNull()) ed.putString("pref_multi_cam4_name", cfg.get("multi_cam4_name").getAsString());
                            
                            // Applied before switching to the UI thread, so loadPreferences in
                            // onRemoteConfigReceived already sees the new in-memory values.
                            ed.apply();
                            runOnUiThread(() -> onRemoteConfigReceived());
                        }
                    } catch (Exception e) {
                    }
                }
                // Closes the response on every path that returns normally, whether or not it was
                // successful or parsed.
                response.close();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The receiver handles four actions: a new alert, a service connection status, a config
        // change and a floating-panel state change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norveren.app.NEW_NOTIFICATION");
        filter.addAction("com.norveren.app.SERVICE_STATUS");
        filter.addAction("com.norveren.app.CONFIG_UPDATED");
        filter.addAction(FloatingMultiCameraService.ACTION_FLOATING_STATE_CHANGED);
        // From Android 13 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from the system and from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
        
        // Runs on every return to the screen, so the badge reflects a notification permission the
        // user changed in system settings meanwhile.
        checkNotificationPermissionState();
        updateFloatingButtonState();
        // The receiver was off while paused, so alerts that came meanwhile are fetched here.
        fetchNotifications();
        fetchRemoteConfigFromCloud();

        // Telemetry polling starts only when the camera is enabled, but onPause always stops it.
        // The WebView's onResume pairs with its onPause below.
        if (isCameraEnabled) {
            wvLiveCamera.onResume();
            startTelemetryPolling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, because every resume registers the receiver
        // again.
        unregisterReceiver(notificationReceiver);
        stopTelemetryPolling();
        if (wvLiveCamera != null) {
            wvLiveCamera.onPause();
        }
    }

    /**
     * A missing notification permission takes priority over connection state. Only when
     * notifications are allowed does the badge show the service's current socket state.
     */
    private void checkNotificationPermissionState() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean isEnabled = notificationManager.areNotificationsEnabled();

        if (!isEnabled) {
            tvStatusTitle.setText("⚠️ Bildirim İzni Gerekli!");
            tvStatusTitle.setTextColor(ContextCompat.getColor(this, R.color.warning));
            tvStatusSub.setText("Uygulamanın ekran kapalıyken uyarı vermesi için bildirim iznini açın.");
            tvBadge.setText("İZİN YOK");
            tvBadge.setBackgroundColor(0xFF78350F);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.warning));
            viewStatusDot.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.warning));
        } else {
            updateConnectionBadge(NorveRenNotificationService.isWsConnected());
        }
    }

    /**
     * Returns early while notifications are disabled, so a SERVICE_STATUS broadcast cannot
     * overwrite the permission warning drawn by checkNotificationPermissionState.
     */
    private void updateConnectionBadge(boolean connected) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (!notificationManager.areNotificationsEnabled()) return;

        if (connected) {
            tvStatusTitle.setText("Canlı Bildirim Servisi Aktif");
            tvStatusTitle.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            tvStatusSub.setText("Telefon arka planda ve kilitliyken bildirimler anında ekrana düşer.");
            tvBadge.setText("BAĞLI");
            tvBadge.setBackgroundColor(0xFF064E3B);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.primary));
            viewStatusDot.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.primary));
        } else {
            tvStatusTitle.setText("Sunucuya Bağlanılıyor...");
            tvStatusTitle.setTextColor(ContextCompat.getColor(this, R.color.warning));
            tvStatusSub.setText("Bağlantı koptu, otomatik yeniden bağlanma deneniyor.");
            tvBadge.setText("BEKLENİYOR");
            tvBadge.setBackgroundColor(0xFF78350F);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.warning));
            viewStatusDot.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.warning));
        }
    }

    private void startNotificationService() {
        // The catch-all covers the system refusing a foreground-service start; the failure is only
        // logged and the screen keeps working without the service.
        try {
            Intent intent = new Intent(this, NorveRenNotificationService.class);
            startForegroundService(intent);
        } catch (Throwable t) {
            Log.e("MainActivity", "startNotificationService error", t);
        }
    }

    private void checkPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. On older versions this
        // method asks for nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            }
        }
    }

    /**
     * Its only caller, checkPermissions, runs it on Android 13 or later, so the settings-screen
     * branch is not reached from this class. If the app notification settings screen can't be
     * opened, that branch falls back to the app details screen.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQ_CODE);
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Prompts on every launch while the app is not exempt from battery optimization. The system
     * screen's answer is not read back, and devices that lack the screen are skipped without a
     * message.
     */
    private void checkBatteryOptimization() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                // Cihaz/Sürüm desteklemiyor
            }
        }
    }

    private void initViews() {
        // Views used without a null check below (for example tvUserHeader, switchLiveCamera and
        // btnSelectCamera) must exist in the layout. The checked ones may be absent.
        tvUserHeader = findViewById(R.id.tvUserHeader);
        tvStatusTitle = findViewById(R.id.tvStatusTitle);
        tvStatusSub = findViewById(R.id.tvStatusSub);
        tvBadge = findViewById(R.id.tvBadge);
        viewStatusDot = findViewById(R.id.viewStatusDot);
        emptyView = findViewById(R.id.emptyView);
        btnSendTest = findViewById(R.id.btnSendTest);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnLogout = findViewById(R.id.btnLogout);
        rvNotifications = findViewById(R.id.rvNotifications);

        // Kamera & Telemetri View Bağlamaları
        switchLiveCamera = findViewById(R.id.switchLiveCamera);
        btnSelectCamera = findViewById(R.id.btnSelectCamera);
        btnSelectMetrics = findViewById(R.id.btnSelectMetrics);
        btnCameraReload = findViewById(R.id.btnCameraReload);
        btnToggleMultiFloating = findViewById(R.id.btnToggleMultiFloating);
        switchMultiSensorOverlay = findViewById(R.id.switchMultiSensorOverlay);
        btnPosTopLeft = findViewById(R.id.btnPosTopLeft);
        btnPosTopRight = findViewById(R.id.btnPosTopRight);
        btnPosBottomLeft = findViewById(R.id.btnPosBottomLeft);
        btnPosBottomRight = findViewById(R.id.btnPosBottomRight);
        
        btnSelectMultiCam1 = findViewById(R.id.btnSelectMultiCam1);
        btnSelectMultiCam2 = findViewById(R.id.btnSelectMultiCam2);
        btnSelectMultiCam3 = findViewById(R.id.btnSelectMultiCam3);
        btnSelectMultiCam4 = findViewById(R.id.btnSelectMultiCam4);
        // Each button passes its own slot number, which openMultiCameraSelectionDialog uses both
        // to preselect and to write the matching field pair.
        if (btnSelectMultiCam1 != null) btnSelectMultiCam1.setOnClickListener(v -> openMultiCameraSelectionDialog(1));
        if (btnSelectMultiCam2 != null) btnSelectMultiCam2.setOnClickListener(v -> openMultiCameraSelectionDialog(2));
        if (btnSelectMultiCam3 != null) btnSelectMultiCam3.setOnClickListener(v -> openMultiCameraSelectionDialog(3));
        if (btnSelectMultiCam4 != null) btnSelectMultiCam4.setOnClickListener(v -> openMultiCameraSelectionDialog(4));
        // Runs before the rest of the setup; it relies on loadPreferences having already filled
        // the slot fields.
        updateMultiCamButtons();

        btnSaveConfigToCloud = findViewById(R.id.btnSaveConfigToCloud);
        layoutCameraContainer = findViewById(R.id.layoutCameraContainer);
        wvLiveCamera = findViewById(R.id.wvLiveCamera);
        pbCameraLoading = findViewById(R.id.pbCameraLoading);
        
        layoutTelemetryHud = findViewById(R.id.layoutTelemetryHud);
        tvHudPv = findViewById(R.id.tvHudPv);
        tvHudBattery = findViewById(R.id.tvHudBattery);
        tvHudInverter = findViewById(R.id.tvHudInverter);
        tvHudTemp = findViewById(R.id.tvHudTemp);
        tvHudClimate = findViewById(R.id.tvHudClimate);
        tvHudNetBe230 = findViewById(R.id.tvHudNetBe230);
        tvHudNet72 = findViewById(R.id.tvHudNet72);
        tvHudEv = findViewById(R.id.tvHudEv);
        tvHudSrv72 = findViewById(R.id.tvHudSrv72);
        tvHudSrv79 = findViewById(R.id.tvHudSrv79);
        tvHudSrv165 = findViewById(R.id.tvHudSrv165);
        tvHudSrv147 = findViewById(R.id.tvHudSrv147);
        tvHudWifi = findViewById(R.id.tvHudWifi);
        tvHudTime = findViewById(R.id.tvHudTime);
        
        dotLiveStream = findViewById(R.id.dotLiveStream);
        tvLiveLabel = findViewById(R.id.tvLiveLabel);
        switchShowVideo = findViewById(R.id.switchShowVideo);

        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String user = sp.getString("username", "norveren");
        String server = sp.getString("server_url", "http://203.0.113.10:8080");
        tvUserHeader.setText("Kullanıcı: " + user + " • " + server.replace("http://", "").replace("https://", ""));

        // Başlangıç Durumları
        switchLiveCamera.setChecked(isCameraEnabled);
        // The initial checked states are set before any listener is attached, so opening the
        // screen does not trigger savePreferences and its upload.
        if (switchShowVideo != null) {
            switchShowVideo.setChecked(showCameraVideo);
        }
        btnSelectCamera.setText("Kamera: " + selectedCameraName + " ▾");
        updateHudVisibility();
        updateVideoVisibility();
        updateFloatingButtonState();

        if (switchShowVideo != null) {
            // Changing this switch saves and uploads the config, then shows or blanks the video
            // without touching telemetry polling.
            switchShowVideo.setOnCheckedChangeListener((buttonView, isChecked) -> {
                showCameraVideo = isChecked;
                savePreferences();
                updateVideoVisibility();
            });
        }

        // Switching the camera off hides the whole container, stops polling and blanks the
        // WebView. Switching it on reverses all three.
        switchLiveCamera.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isCameraEnabled = isChecked;
            savePreferences();
            if (isChecked) {
                layoutCameraContainer.setVisibility(View.VISIBLE);
                loadCameraStream();
                startTelemetryPolling();
            } else {
                layoutCameraContainer.setVisibility(View.GONE);
                stopTelemetryPolling();
                wvLiveCamera.loadUrl("about:blank");
            }
        });

        btnSelectCamera.setOnClickListener(v -> openCameraSelectionDialog());
        btnSelectMetrics.setOnClickListener(v -> openMetricsSelectionDialog());
        btnCameraReload.setOnClickListener(v -> loadCameraStream());

        if (switchMultiSensorOverlay != null) {
            // The overlay flag is kept only in local prefs and is not part of savePreferences or
            // the cloud payload. The package-limited CONFIG_UPDATED broadcast also reaches this
            // activity's own receiver, which then runs onRemoteConfigReceived.
            SharedPreferences sps = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
            switchMultiSensorOverlay.setChecked(sps.getBoolean("pref_multi_sensor_overlay", false));
            switchMultiSensorOverlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("pref_multi_sensor_overlay", isChecked).apply();
                Intent intent = new Intent("com.norveren.app.CONFIG_UPDATED");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            });
        }

        // Yüzen pencere konum ayarı (tıklanır)
        View.OnClickListener posListener = v -> {
            // Any view that matches none of the four ids falls back to "top_right", the same
            // default used when reading the stored position.
            String pos = "top_right";
            if (v.getId() == R.id.btnPosTopLeft) pos = "top_left";
            else if (v.getId() == R.id.btnPosTopRight) pos = "top_right";
            else if (v.getId() == R.id.btnPosBottomLeft) pos = "bottom_left";
            else if (v.getId() == R.id.btnPosBottomRight) pos = "bottom_right";
            
            // The position is stored before it is broadcast, so a listener that reads the prefs on
            // CONFIG_UPDATED sees the new value.
            getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE).edit().putString("pref_multi_floating_pos", pos).apply();
            updatePositionButtons(pos);
            
            Intent intent = new Intent("com.norveren.app.CONFIG_UPDATED");
            intent.putExtra("position", pos);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            
            // When the panel is running, it also gets a direct ACTION_SET_POSITION intent.
            // startService on a running service delivers the intent to it without restarting it.
            if (FloatingMultiCameraService.isMultiFloatingRunning()) {
                Intent floatingIntent = new Intent(this, FloatingMultiCameraService.class);
                floatingIntent.setAction("com.norveren.app.ACTION_SET_POSITION");
                floatingIntent.putExtra("position", pos);
                startService(floatingIntent);
            }
        };

        if (btnPosTopLeft != null) btnPosTopLeft.setOnClickListener(posListener);
        if (btnPosTopRight != null) btnPosTopRight.setOnClickListener(posListener);
        if (btnPosBottomLeft != null) btnPosBottomLeft.setOnClickListener(posListener);
        if (btnPosBottomRight != null) btnPosBottomRight.setOnClickListener(posListener);
        
        // Highlights the stored position when the screen opens, before the user has pressed any
        // position button.
        String savedPos = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE).getString("pref_multi_floating_pos", "top_right");
        updatePositionButtons(savedPos);

        // Yüzen 4'lü Panel Butonu
        if (btnToggleMultiFloating != null) {
            btnToggleMultiFloating.setOnClickListener(v -> toggleMultiFloatingCamera());
        }

        // Seçimleri Buluta Kaydet Butonu
        if (btnSaveConfigToCloud != null) {
            // savePreferences stores locally and starts its own silent upload. The second call
            // sends the payload again and reports the outcome with toasts.
            btnSaveConfigToCloud.setOnClickListener(v -> {
                savePreferences();
                syncConfigToCloudWithFeedback();
            });
        }

        btnSendTest.setOnClickListener(v -> sendTestNotification());
        // Telemetry is refreshed only when the camera is enabled, matching the condition that
        // gates polling.
        btnRefresh.setOnClickListener(v -> {
            fetchNotifications();
            if (isCameraEnabled) {
                fetchTelemetrySummary();
            }
        });
        btnLogout.setOnClickListener(v -> performLogout());

        // Second automatic-start path, one second after the views are set up. The static flag lets
        // only the first of onCreate, this and onRemoteConfigReceived proceed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs one second after the views are set up, on the main thread, so it sees any
            // change to the flag made by the other two paths.
            if (!sAutoStartedMultiFloating) {
                sAutoStartedMultiFloating = true;
                startMultiFloatingCameraAuto();
            }
        }, 1000);
    }

    /**
     * A null position is treated as "top_right". When the position matches one of the four known
     * values, only that button gets the active tint; an unknown string leaves all four inactive.
     */
    private void updatePositionButtons(String currentPos) {
        if (currentPos == null) currentPos = "top_right";
        int activeColor = Color.parseColor("#0D9488");
        int inactiveColor = Color.parseColor("#1E293B");
        
        if (btnPosTopLeft != null) btnPosTopLeft.setBackgroundTintList(ColorStateList.valueOf("top_left".equals(currentPos) ? activeColor : inactiveColor));
        if (btnPosTopRight != null) btnPosTopRight.setBackgroundTintList(ColorStateList.valueOf("top_right".equals(currentPos) ? activeColor : inactiveColor));
        if (btnPosBottomLeft != null) btnPosBottomLeft.setBackgroundTintList(ColorStateList.valueOf("bottom_left".equals(currentPos) ? activeColor : inactiveColor));
        if (btnPosBottomRight != null) btnPosBottomRight.setBackgroundTintList(ColorStateList.valueOf("bottom_right".equals(currentPos) ? activeColor : inactiveColor));
    }

    /**
     * The label and colour follow the floating service's static running flag, so callers refresh
     * this after starting or stopping the service and on its state-change broadcast.
     */
    private void updateFloatingButtonState() {
        if (btnToggleMultiFloating != null) {
            if (FloatingMultiCameraService.isMultiFloatingRunning()) {
                btnToggleMultiFloating.setText("⏹️ 4'lü Yüzen Paneli Kapat");
                btnToggleMultiFloating.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.danger));
            } else {
                btnToggleMultiFloating.setText("🪟 4'lü Canlı Kamera & Sensör Panelini Aç");
                btnToggleMultiFloating.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0D9488")));
            }
        }
    }

    /**
     * Without overlay permission, this shows an explanation whose button opens the system
     * permission screen for a result. onActivityResult then calls this method again. Otherwise it
     * stops the panel if it is running, or starts it if not.
     */
    private void toggleMultiFloatingCamera() {
        if (!Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Yüzen Pencere İzni Gerekli")
                    .setMessage("Diğer uygulamaların üzerinde 4 kamera ve canlı sensör paneli için 'Diğer uygulamaların üzerinde görüntüleme' iznini açmanız gerekmektedir.")
                    .setPositiveButton("İzni Aç", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    })
                    .setNegativeButton("İptal", null)
                    .show();
            return;
        }

        Intent multiFloatingIntent = new Intent(this, FloatingMultiCameraService.class);
        if (FloatingMultiCameraService.isMultiFloatingRunning()) {
            stopService(multiFloatingIntent);
            Toast.makeText(this, "4'lü yüzen panel kapatıldı", Toast.LENGTH_SHORT).show();
        } else {
            startForegroundService(multiFloatingIntent);
            Toast.makeText(this, "4'lü Yüzen Panel Açıldı! Tivibu Go veya başka uygulamaya geçebilirsiniz.", Toast.LENGTH_LONG).show();
        }
        // The button is relabelled 300 ms later rather than at once, so it reflects the service
        // state after the start or stop has taken effect.
        new Handler(Looper.getMainLooper()).postDelayed(this::updateFloatingButtonState, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used; the permission is checked again directly. If it is granted, the
        // toggle is retried, which then opens the panel.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "İzin verildi! 4'lü yüzen paneli başlatabilirsiniz.", Toast.LENGTH_SHORT).show();
                toggleMultiFloatingCamera();
            } else {
                Toast.makeText(this, "Yüzen pencere izni verilmedi.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupCameraWebView() {
        // Hardware layering suits video. Autoplay without a user gesture lets the stream start as
        // soon as the page loads. LOAD_NO_CACHE makes every reload fetch the stream page fresh.
        wvLiveCamera.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings ws = wvLiveCamera.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The spinner is shown when a page load starts and hidden when it finishes or fails. A
        // certificate error cancels the load outright.
        wvLiveCamera.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbCameraLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbCameraLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pbCameraLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // Camera and microphone requests from the stream page are granted only when the page's
        // origin matches the server address (see isCameraStreamOrigin); every other origin is
        // denied.
        wvLiveCamera.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (isCameraStreamOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        // Applies the stored enabled state once the WebView is configured: load and poll, or keep
        // the container hidden.
        if (isCameraEnabled) {
            layoutCameraContainer.setVisibility(View.VISIBLE);
            loadCameraStream();
            startTelemetryPolling();
        } else {
            layoutCameraContainer.setVisibility(View.GONE);
        }
    }

    private boolean isCameraStreamOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null) return false;
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        Uri base = Uri.parse(sp.getString("server_url", "http://203.0.113.10:8080")
                .replace(":8080", ""));
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getPort() == origin.getPort();
    }

    private void loadCameraStream() {
        if (!isCameraEnabled) return;
        pbCameraLoading.setVisibility(View.VISIBLE);
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String baseHost = sp.getString("server_url", "http://203.0.113.10:8080")
                .replace(":8080", "");
        if (baseHost.endsWith("/")) {
            baseHost = baseHost.substring(0, baseHost.length() - 1);
        }
        String streamUrl = baseHost + "/go2rtc/stream.html?src=" + selectedCameraId + "&mode=webrtc,mse,mp4,mjpeg";
        wvLiveCamera.loadUrl(streamUrl);
    }

    /**
     * Unauthenticated GET expecting {"cameras":[{"id":...,"name":...}]}. A missing id becomes ""
     * and a missing name falls back to the id. The new list is built on the OkHttp thread and
     * swapped in on the UI thread, so dialogs never see a half-filled list. Failures keep the
     * previous list.
     */
    private void fetchAvailableCameras() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/cameras" : serverUrl + "/api/cameras";

        Request request = new Request.Builder().url(endpoint).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String resStr = response.body().string();
                        JsonObject root = gson.fromJson(resStr, JsonObject.class);
                        if (root != null && root.has("cameras")) {
                            JsonArray arr = root.getAsJsonArray("cameras");
                            List<CameraModel> list = new ArrayList<>();
                            for (JsonElement el : arr) {
                                JsonObject obj = el.getAsJsonObject();
                                String id = obj.has("id") ? obj.get("id").getAsString() : "";
                                String name = obj.has("name") ? obj.get("name").getAsString() : id;
                                list.add(new CameraModel(id, name));
                            }
                            runOnUiThread(() -> {
                                availableCameras.clear();
                                availableCameras.addAll(list);
                            });
                        }
                    } catch (Exception e) {}
                }
                response.close();
            }
        });
    }

    private void openCameraSelectionDialog() {
        // With no cameras loaded yet, this starts a fetch and returns; the user has to tap again
        // once the list arrives.
        if (availableCameras.isEmpty()) {
            Toast.makeText(this, "Kameralar yükleniyor, lütfen bekleyin...", Toast.LENGTH_SHORT).show();
            fetchAvailableCameras();
            return;
        }

        String[] cameraNames = new String[availableCameras.size()];
        // Stays 0 when the saved id is not in the list, so the first camera is preselected.
        // Nothing changes until the user taps an item.
        int selectedIndex = 0;
        for (int i = 0; i < availableCameras.size(); i++) {
            CameraModel c = availableCameras.get(i);
            cameraNames[i] = c.name;
            if (c.id.equals(selectedCameraId)) {
                selectedIndex = i;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("Gösterilecek Kamerayı Seçin")
                .setSingleChoiceItems(cameraNames, selectedIndex, (dialog, which) -> {
                    // A tap applies the choice at once (single-choice list with no confirm
                    // button): label, prefs, upload and stream reload all happen before the dialog
                    // closes.
                    CameraModel chosen = availableCameras.get(which);
                    selectedCameraId = chosen.id;
                    selectedCameraName = chosen.name;
                    btnSelectCamera.setText("Kamera: " + selectedCameraName + " ▾");
                    savePreferences();
                    loadCameraStream();

                    // Eğer yüzen kamera çalışıyorsa onu da yeni kameraya yönlendir
                    if (FloatingCameraService.isFloatingRunning()) {
                        // If the single floating camera is running, it is stopped and started
                        // again 500 ms later, so a fresh start happens after the new selection has
                        // been saved.
                        stopService(new Intent(this, FloatingCameraService.class));
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            startService(new Intent(this, FloatingCameraService.class));
                        }, 500);
                    }
                    dialog.dismiss();
                    Toast.makeText(this, selectedCameraName + " yayınına geçildi", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    /**
     * A slot whose id is "none", in any letter case, shows the "off" text regardless of its stored
     * name.
     */
    private void updateMultiCamButtons() {
        if (btnSelectMultiCam1 != null) {
            btnSelectMultiCam1.setText("1: " + ("none".equalsIgnoreCase(multiCam1Id) ? "🚫 Kapalı" : multiCam1Name) + " ▾");
        }
        if (btnSelectMultiCam2 != null) {
            btnSelectMultiCam2.setText("2: " + ("none".equalsIgnoreCase(multiCam2Id) ? "🚫 Kapalı" : multiCam2Name) + " ▾");
        }
        if (btnSelectMultiCam3 != null) {
            btnSelectMultiCam3.setText("3: " + ("none".equalsIgnoreCase(multiCam3Id) ? "🚫 Kapalı" : multiCam3Name) + " ▾");
        }
        if (btnSelectMultiCam4 != null) {
            btnSelectMultiCam4.setText("4: " + ("none".equalsIgnoreCase(multiCam4Id) ? "🚫 Kapalı" : multiCam4Name) + " ▾");
        }
    }

    /**
     * Unlike the single-camera dialog, this one still opens while the camera list is empty,
     * offering only the "none" entry; the fetch it starts benefits later opens.
     */
    private void openMultiCameraSelectionDialog(int slot) {
        if (availableCameras.isEmpty()) {
            Toast.makeText(this, "Kameralar yükleniyor...", Toast.LENGTH_SHORT).show();
            fetchAvailableCameras();
        }
        
        List<CameraModel> dialogList = new ArrayList<>();
        // The "none" entry is always first, and any server camera with the id "none" is skipped,
        // so the list never shows two "off" entries.
        dialogList.add(new CameraModel("none", "🚫 Yok / Kapalı (Kamerayı Kapat)"));
        for (CameraModel c : availableCameras) {
            if (!"none".equalsIgnoreCase(c.id)) {
                dialogList.add(c);
            }
        }

        String currentId = "";
        // A slot value other than 1 to 3 reads slot 4's id here. The tap handler below writes only
        // for slots 1 to 4.
        if (slot == 1) currentId = multiCam1Id;
        else if (slot == 2) currentId = multiCam2Id;
        else if (slot == 3) currentId = multiCam3Id;
        else currentId = multiCam4Id;

        int selectedIndex = 0;
        String[] displayNames = new String[dialogList.size()];
        for (int i = 0; i < dialogList.size(); i++) {
            CameraModel c = dialogList.get(i);
            displayNames[i] = c.name;
            // Ids compare case-insensitively. With no match the index stays 0, so the "none" entry
            // is preselected.
            if (c.id.equalsIgnoreCase(currentId)) {
                selectedIndex = i;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(slot + ". Kamera Yuvası Seçimi")
                .setSingleChoiceItems(displayNames, selectedIndex, (dialog, which) -> {
                    CameraModel chosen = dialogList.get(which);
                    if (slot == 1) {
                        multiCam1Id = chosen.id;
                        multiCam1Name = chosen.name;
                    } else if (slot == 2) {
                        multiCam2Id = chosen.id;
                        multiCam2Name = chosen.name;
                    } else if (slot == 3) {
                        multiCam3Id = chosen.id;
                        multiCam3Name = chosen.name;
                    } else if (slot == 4) {
                        multiCam4Id = chosen.id;
                        multiCam4Name = chosen.name;
                    }
                    // The buttons are relabelled and the config saved before the broadcast, so a
                    // receiver that reloads from the prefs sees the new slot.
                    updateMultiCamButtons();
                    savePreferences();

                    // Yüzen servise kamera seçimlerinin değiştiğini bildir
                    Intent configIntent = new Intent("com.norveren.app.CONFIG_UPDATED");
                    configIntent.setPackage(getPackageName());
                    sendBroadcast(configIntent);

                    dialog.dismiss();
                    Toast.makeText(this, slot + ". yuva: " + chosen.name + " yapıldı", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    /**
     * Prints whole numbers when the value is within 0.05 of an integer. For example, 21.97 and
     * 21.04 give "22" and "21", 21.5 gives "21.5" and 21.06 gives "21.1". Locale.US keeps a dot as
     * the decimal separator.
     */
    private String formatTemperatureValue(double val) {
        if (Math.abs(val - Math.round(val)) < 0.05) {
            return String.valueOf(Math.round(val));
        }
        return String.format(Locale.US, "%.1f", val);
    }

    private void openMetricsSelectionDialog() {
        String[] metricItems = {
                "☀️ Panel Voltajı & Gücü (PV)",
                "🔋 Tommatech Doluluk & Voltaj (Akü)",
                "⚡ İnvertör Çıkış Voltajı & Güç (Grid)",
                "🌡️ Sıcaklık Sensörleri (Salon & İnvertör)",
                "🌡️ İklimlendirme (Kombi, Salon, Tower, Dış)",
                "🌐 BE230 İnternet Trafiği (İndirme / Yükleme)",
                "📹 72 DVR / Dahua Ağ Trafiği",
                "🚗 EV Şarj Durumu (Batarya %)",
                "GO Sunucusu (go2rtc)",
                "HA Sunucusu (Home Assistant)",
                "EX Sunucusu (Exelon)",
                "GT Sunucusu (GTS Uydu)",
                "📶 Wi-Fi Çekim Güçleri (72 & Exelon)"
        };
        // Seeded from the current flags in the same order as metricItems. The multi-choice
        // callback edits only this array.
        boolean[] checkedItems = {showPv, showBattery, showInverter, showTemp, showClimate, showNetBe230, showNet72, showEv, showSrv72, showSrv79, showSrv165, showSrv147, showWifi};

        new AlertDialog.Builder(this)
                .setTitle("Kamera Üzerinde Gösterilecek Veriler")
                .setMultiChoiceItems(metricItems, checkedItems, (dialog, which, isChecked) -> {
                    checkedItems[which] = isChecked;
                })
                .setPositiveButton("Kaydet", (dialog, which) -> {
                    // The fields change only when the user confirms; cancelling drops the array
                    // edits. Indices 0 to 12 must stay in step with metricItems and the field
                    // order.
                    showPv = checkedItems[0];
                    showBattery = checkedItems[1];
                    showInverter = checkedItems[2];
                    showTemp = checkedItems[3];
                    showClimate = checkedItems[4];
                    showNetBe230 = checkedItems[5];
                    showNet72 = checkedItems[6];
                    showEv = checkedItems[7];
                    showSrv72 = checkedItems[8];
                    showSrv79 = checkedItems[9];
                    showSrv165 = checkedItems[10];
                    showSrv147 = checkedItems[11];
                    showWifi = checkedItems[12];
                    savePreferences();
                    updateHudVisibility();
                    // A one-off fetch fills newly shown lines at once instead of leaving them
                    // blank until the next poll.
                    fetchTelemetrySummary();
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    private void updateHudVisibility() {
        // The PV, battery, inverter and EV lines and the HUD container are used without null
        // checks; the others may be missing from the layout.
        tvHudPv.setVisibility(showPv ? View.VISIBLE : View.GONE);
        tvHudBattery.setVisibility(showBattery ? View.VISIBLE : View.GONE);
        tvHudInverter.setVisibility(showInverter ? View.VISIBLE : View.GONE);
        if (tvHudTemp != null) tvHudTemp.setVisibility(showTemp ? View.VISIBLE : View.GONE);
        if (tvHudClimate != null) tvHudClimate.setVisibility(showClimate ? View.VISIBLE : View.GONE);
        if (tvHudNetBe230 != null) tvHudNetBe230.setVisibility(showNetBe230 ? View.VISIBLE : View.GONE);
        if (tvHudNet72 != null) tvHudNet72.setVisibility(showNet72 ? View.VISIBLE : View.GONE);
        tvHudEv.setVisibility(showEv ? View.VISIBLE : View.GONE);
        if (tvHudSrv72 != null) tvHudSrv72.setVisibility(showSrv72 ? View.VISIBLE : View.GONE);
        if (tvHudSrv79 != null) tvHudSrv79.setVisibility(showSrv79 ? View.VISIBLE : View.GONE);
        if (tvHudSrv165 != null) tvHudSrv165.setVisibility(showSrv165 ? View.VISIBLE : View.GONE);
        if (tvHudSrv147 != null) tvHudSrv147.setVisibility(showSrv147 ? View.VISIBLE : View.GONE);
        if (tvHudWifi != null) tvHudWifi.setVisibility(showWifi ? View.VISIBLE : View.GONE);

        // The HUD container is hidden only when all thirteen flags are off.
        boolean hasAny = showPv || showBattery || showInverter || showTemp || showClimate || showNetBe230 || showNet72 || showEv || showWifi || showSrv72 || showSrv79 || showSrv165 || showSrv147;
        layoutTelemetryHud.setVisibility(hasAny ? View.VISIBLE : View.GONE);
    }

    private void startTelemetryPolling() {
        // Stops any earlier runnable first, so repeated calls from onResume, the camera switch and
        // setupCameraWebView never leave two polling loops running.
        stopTelemetryPolling();
        telemetryRunnable = new Runnable() {
            @Override
            public void run() {
                // The first fetch runs at once, then every 3500 ms. When the camera gets disabled,
                // the loop stops rescheduling itself, even without a call to stopTelemetryPolling.
                if (isCameraEnabled) {
                    fetchTelemetrySummary();
                    telemetryHandler.postDelayed(this, 3500);
                }
            }
        };
        telemetryHandler.post(telemetryRunnable);
    }

    private void stopTelemetryPolling() {
        if (telemetryRunnable != null) {
            telemetryHandler.removeCallbacks(telemetryRunnable);
            telemetryRunnable = null;
        }
    }

    /**
     * Unauthenticated GET of a flat JSON object whose fields updateHudUI reads. A body that isn't
     * a JSON object throws into the empty catch, and the HUD keeps its previous text.
     */
    private void fetchTelemetrySummary() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/telemetry_summary" : serverUrl + "/api/telemetry_summary";

        Request request = new Request.Builder().url(endpoint).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String resStr = response.body().string();
                        JsonObject d = gson.fromJson(resStr, JsonObject.class);
                        if (d != null) {
                            runOnUiThread(() -> updateHudUI(d));
                        }
                    } catch (Exception e) {}
                }
                response.close();
            }
        });
    }

    private void updateHudUI(JsonObject d) {
        try {
            // 1. Panel (PV)
            double pvV = d.has("pv_voltage") ? d.get("pv_voltage").getAsDouble() : 0.0;
            // Missing keys read as 0. A key present with a JSON null throws, and because the whole
            // method sits in one try, the rest of this tick's lines, including the time, stay
            // unchanged.
            int pvW = d.has("pv_power") ? d.get("pv_power").getAsInt() : 0;
            tvHudPv.setText(String.format("☀️ PV: %.1f V • %d W", pvV, pvW));

            // 2. Akü (Tommatech)
            double soc = d.has("battery_soc") ? d.get("battery_soc").getAsDouble() : 0.0;
            double batV = d.has("battery_voltage") ? d.get("battery_voltage").getAsDouble() : 0.0;
            int netW = d.has("battery_net_power") ? d.get("battery_net_power").getAsInt() : 0;
            // The raw state of charge, voltage and net power go to
            // BatteryHelper.evaluateRealisticSoc, and its result is shown instead of the raw state
            // of charge.
            double evaluatedSoc = BatteryHelper.evaluateRealisticSoc(soc, batV, netW);
            String batState = d.has("battery_state") ? d.get("battery_state").getAsString() : "Beklemede";
            // The net power appears only when nonzero, always with a sign: 350 gives " • +350 W"
            // and -120 gives " • -120 W".
            String netStr = netW != 0 ? String.format(" • %+d W", netW) : "";
            // "%%" prints a literal percent sign before the number, so 78.4 gives "%78". Without
            // an explicit Locale, the default locale decides the decimal separator in the voltage.
            tvHudBattery.setText(String.format("🔋 Akü: %%%.0f • %.1f V%s (%s)", evaluatedSoc, batV, netStr, batState));

            // 3. Grid (Invert)
            double gridV = d.has("grid_voltage") ? d.get("grid_voltage").getAsDouble() : 0.0;
            // AC output voltage defaults to 220 when the key is absent, unlike the other fields,
            // which default to 0.
            double acV = d.has("ac_output_voltage") ? d.get("ac_output_voltage").getAsDouble() : 220.0;
            int acW = d.has("ac_output_power") ? d.get("ac_output_power").getAsInt() : 0;
            // Grid voltage wins when positive, else the AC output voltage, else 220. For example,
            // grid 0 and AC 229.5 show "230 V".
            double dispV = gridV > 0 ? gridV : (acV > 0 ? acV : 220.0);
            tvHudInverter.setText(String.format("⚡ Çıkış: %.0f V • %d W", dispV, acW));

            // 4. Sıcaklık
            if (showTemp && tvHudTemp != null) {
                // The PV, battery and inverter lines above are written on every tick, but from
                // here on each line is computed only while its flag is on and its view exists.
                double salonT = d.has("salon_temp") ? d.get("salon_temp").getAsDouble() : 0.0;
                int invT = d.has("inverter_temp") ? d.get("inverter_temp").getAsInt() : 0;
                tvHudTemp.setText(String.format("🌡️ Salon: %.1f °C • İnv: %d °C", salonT, invT));
            }

            // 5. İklimlendirme
            if (showClimate && tvHudClimate != null) {
                double kmbT = d.has("termostat_kombi") ? d.get("termostat_kombi").getAsDouble() : 0.0;
                double slnT = d.has("termostat_salon") ? d.get("termostat_salon").getAsDouble() : 0.0;
                double twrT = d.has("xiaomi_tower") ? d.get("xiaomi_tower").getAsDouble() : 0.0;
                double kocT = d.has("kocaali_temp") ? d.get("kocaali_temp").getAsDouble() : 0.0;
                tvHudClimate.setText(String.format(Locale.US,
                        "🌡️ K:%s° S:%s° T:%s° D:%s°",
                        formatTemperatureValue(kmbT), formatTemperatureValue(slnT),
                        formatTemperatureValue(twrT), formatTemperatureValue(kocT)));
            }

            // 6. BE230 İnternet WAN Trafiği
            if (showNetBe230 && tvHudNetBe230 != null) {
                double downKbs = d.has("be230_down_kbs") ? d.get("be230_down_kbs").getAsDouble() : 0.0;
                double upKbs = d.has("be230_up_kbs") ? d.get("be230_up_kbs").getAsDouble() : 0.0;

                // Values of 1024 KB/s or more switch units: 1536 gives "1.5 MB/s", while 800 gives
                // "800 KB/s".
                String downStr = downKbs >= 1024 ? String.format("%.1f MB/s", downKbs / 1024.0) : String.format("%.0f KB/s", downKbs);
                String upStr = upKbs >= 1024 ? String.format("%.1f MB/s", upKbs / 1024.0) : String.format("%.0f KB/s", upKbs);

                tvHudNetBe230.setText(String.format("🌐 WAN Trafiği: ↓ %s • ↑ %s", downStr, upStr));
            }

            // 7. 72 Ağ (Yerel DVR/Router)
            if (showNet72 && tvHudNet72 != null) {
                double s72Rx = d.has("s72_rx_kbs") ? d.get("s72_rx_kbs").getAsDouble() : 0.0;
                double s72Tx = d.has("s72_tx_kbs") ? d.get("s72_tx_kbs").getAsDouble() : 0.0;
                double dhSpeed = d.has("dahua_speed_kbps") ? d.get("dahua_speed_kbps").getAsDouble() : 0.0;
                // The DVR part is appended only for a positive speed.
                String dhStr = dhSpeed > 0 ? String.format(" • DVR: %.0f KB/s", dhSpeed) : "";
                tvHudNet72.setText(String.format("🖥️ 72 Net: ↓ %.0f KB/s • ↑ %.0f KB/s%s", s72Rx, s72Tx, dhStr));
            }

            // 8. EV Şarj
            if (showEv && tvHudEv != null) {
                double evSoc = d.has("ev_soc") ? d.get("ev_soc").getAsDouble() : 0.0;
                double evKw = d.has("ev_power") ? d.get("ev_power").getAsDouble() : 0.0;
                tvHudEv.setText(String.format("🚗 EV: %%%.0f • %.2f kW", evSoc, evKw));
            }

            // 9. Sunucu Satırları
            if (showSrv72 && tvHudSrv72 != null) {
                double cpu = d.has("srv_72_cpu") ? d.get("srv_72_cpu").getAsDouble() : 0.0;
                double ram = d.has("srv_72_ram") ? d.get("srv_72_ram").getAsDouble() : 0.0;
                double net = d.has("srv_72_net_kbs") ? d.get("srv_72_net_kbs").getAsDouble() : 0.0;
                tvHudSrv72.setText(formatSrvLine("GO", cpu, ram, net));
            }
            if (showSrv79 && tvHudSrv79 != null) {
                double cpu = d.has("srv_79_cpu") ? d.get("srv_79_cpu").getAsDouble() : 0.0;
                double ram = d.has("srv_79_ram") ? d.get("srv_79_ram").getAsDouble() : 0.0;
                double net = d.has("srv_79_net_kbs") ? d.get("srv_79_net_kbs").getAsDouble() : 0.0;
                tvHudSrv79.setText(formatSrvLine("HA", cpu, ram, net));
            }
            if (showSrv165 && tvHudSrv165 != null) {
                double cpu = d.has("srv_165_cpu") ? d.get("srv_165_cpu").getAsDouble() : 0.0;
                double ram = d.has("srv_165_ram") ? d.get("srv_165_ram").getAsDouble() : 0.0;
                double net = d.has("srv_165_net_kbs") ? d.get("srv_165_net_kbs").getAsDouble() : 0.0;
                tvHudSrv165.setText(formatSrvLine("EX", cpu, ram, net));
            }
            if (showSrv147 && tvHudSrv147 != null) {
                double cpu = d.has("srv_147_cpu") ? d.get("srv_147_cpu").getAsDouble() : 0.0;
                double ram = d.has("srv_147_ram") ? d.get("srv_147_ram").getAsDouble() : 0.0;
                double net = d.has("srv_147_net_kbs") ? d.get("srv_147_net_kbs").getAsDouble() : 0.0;
                tvHudSrv147.setText(formatSrvLine("GT", cpu, ram, net));
            }

            // 10. Wi-Fi Çekim Gücü (72 Home Router & Kamera Modem & Exelon)
            if (showWifi && tvHudWifi != null) {
                int w72Home = d.has("wifi_72_home") ? d.get("wifi_72_home").getAsInt() : 0;
                int w72Cam = d.has("wifi_72_cam") ? d.get("wifi_72_cam").getAsInt() : 0;
                int w165 = d.has("wifi_165") ? d.get("wifi_165").getAsInt() : 0;

                // Signal values are shown without their sign, so -67 gives "67". A 0 or missing
                // value shows "--".
                String s72H = w72Home != 0 ? String.valueOf(Math.abs(w72Home)) : "--";
                String s72C = w72Cam != 0 ? String.valueOf(Math.abs(w72Cam)) : "--";
                String s165 = w165 != 0 ? String.valueOf(Math.abs(w165)) : "--";

                tvHudWifi.setText(String.format("📶 WiFi: 72(Ev:%s • Kam:%s) • EX:%s", s72H, s72C, s165));
            }

            // 11. Güncelleme Saati
            String updatedTime = d.has("updated_at") ? d.get("updated_at").getAsString() : "--:--:--";
            // The server's timestamp string is shown as received; "--:--:--" marks a summary
            // without one.
            tvHudTime.setText("🕒 Canlı: " + updatedTime);
        } catch (Exception e) {}
    }

    /**
     * The network figure switches units at 1024: for example, ("GO", 12.4, 55.6, 2048) gives
     * "GO=CPU:12% RAM:56% AĞ:2.0m", and 300 gives "300k". The default locale may print a comma as
     * the decimal separator.
     */
    private String formatSrvLine(String code, double cpu, double ram, double netKbs) {
        String netStr = netKbs >= 1024 
            ? String.format(Locale.getDefault(), "%.1fm", netKbs / 1024.0) 
            : String.format(Locale.getDefault(), "%.0fk", netKbs);
        return String.format(Locale.getDefault(), "%s=CPU:%.0f%% RAM:%.0f%% AĞ:%s", code, cpu, ram, netStr);
    }

    private void setupRecyclerView() {
        // The adapter starts empty; fetchNotifications fills it through setItems.
        adapter = new NotificationAdapter();
        rvNotifications.setLayoutManager(new LinearLayoutManager(this));
        rvNotifications.setAdapter(adapter);
    }

    private void fetchNotifications() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String token = sp.getString("token", "");
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/notifications" : serverUrl + "/api/notifications";

        // The Authorization header is always added here, even when the stored token is empty.
        Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() reads and closes the body on the OkHttp thread; only parsing and view
                // updates move to the UI thread. A non-success response is parsed too. If it lacks
                // "notifications", the current list stays unchanged, and so it does on network
                // failure.
                String resStr = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    try {
                        JsonObject root = gson.fromJson(resStr, JsonObject.class);
                        if (root != null && root.has("notifications")) {
                            JsonArray arr = root.getAsJsonArray("notifications");
                            List<NotificationModel> list = new ArrayList<>();
                            for (JsonElement el : arr) {
                                // Each array element is mapped to NotificationModel by Gson, and
                                // elements that map to null are dropped.
                                NotificationModel item = gson.fromJson(el, NotificationModel.class);
                                if (item != null) list.add(item);
                            }
                            // Replaces the whole list and then toggles between the list and the
                            // empty placeholder.
                            adapter.setItems(list);
                            checkEmptyState();
                        }
                    } catch (Exception e) {}
                });
            }
        });
    }

    private void sendTestNotification() {
        // The local notification is shown immediately and does not depend on the server request
        // below.
        NotificationHelper.showAlertNotification(this,
                "🔔 NorveRen Canlı Test Bildirimi",
                "Android bildirim sistemi ve canlı kamera/telemetri paneli başarıyla devrede!",
                "test");

        Toast.makeText(this, "Test bildirimi gönderildi! Ekranın üstünü kontrol ediniz.", Toast.LENGTH_LONG).show();

        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.10:8080");
        String token = sp.getString("token", "");
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/test_notification" : serverUrl + "/api/test_notification";

        RequestBody body = RequestBody.create("{}", MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

        // A network failure is silent and triggers no refresh. Any response, successful or not,
        // closes the body and then reloads the alert list.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
                response.close();
                runOnUiThread(() -> fetchNotifications());
            }
        });
    }

    private void checkEmptyState() {
        // Exactly one of the empty placeholder and the list is visible, depending on whether the
        // adapter holds any items.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            rvNotifications.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            rvNotifications.setVisibility(View.VISIBLE);
        }
    }

    private void performLogout() {
        // Stops all three services before clearing the login, so none keeps using the old token.
        stopService(new Intent(this, NorveRenNotificationService.class));
        stopService(new Intent(this, FloatingCameraService.class));
        stopService(new Intent(this, FloatingMultiCameraService.class));

        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        // Only the token is removed; the server address, username and camera and HUD settings stay
        // for the next login.
        sp.edit().remove("token").apply();

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this task's activities, so Back from the login screen
        // does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            // Both outcomes redraw the badge through checkNotificationPermissionState; they differ
            // only in the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bildirim izni verildi!", Toast.LENGTH_SHORT).show();
                checkNotificationPermissionState();
            } else {
                Toast.makeText(this, "Bildirim izni reddedildi! Bildirimler ekrana düşmeyebilir.", Toast.LENGTH_LONG).show();
                checkNotificationPermissionState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling is stopped before the WebView is destroyed; after destroy, wvLiveCamera must not
        // be used again.
        stopTelemetryPolling();
        if (wvLiveCamera != null) {
            wvLiveCamera.destroy();
        }
        // onPause has already unregistered the receiver, so unregisterReceiver normally throws
        // IllegalArgumentException here.
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {}
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch views
     * directly. A new-alert broadcast triggers a full refetch rather than reading any payload. A
     * status broadcast without "extra_connected" is treated as disconnected.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.norveren.app.NEW_NOTIFICATION".equals(action)) {
                fetchNotifications();
            } else if ("com.norveren.app.SERVICE_STATUS".equals(action)) {
                boolean connected = intent.getBooleanExtra("extra_connected", false);
                updateConnectionBadge(connected);
            } else if ("com.norveren.app.CONFIG_UPDATED".equals(action)) {
                onRemoteConfigReceived();
            } else if (FloatingMultiCameraService.ACTION_FLOATING_STATE_CHANGED.equals(action)) {
                updateFloatingButtonState();
            }
        }
    };
}
