/*
 * Runs a foreground service that keeps an always-on-top overlay window showing up to four live
 * camera pages in WebViews, plus a panel of telemetry readings. On creation it loads settings from
 * the "norveren_prefs" preferences, registers a receiver for config-update broadcasts, starts in
 * the foreground with a notification, builds the window, and starts a 3.5 s poll of a telemetry
 * endpoint whose JSON replies are posted to the main thread and written into the sensor rows.
 * Transparent overlays on each camera and the sensor card take touches: a drag moves the window, a
 * tap on the card cycles its width, and a double tap on a camera toggles it full screen; a move
 * mode instead lets D-pad keys nudge the window. Sizing, positioning, dragging and full screen all
 * edit one shared LayoutParams and push it with updateViewLayout, and most of these steps return
 * early while a camera is full screen.
 */
package com.norveren.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every field below is read and written from the main thread, apart from the static running flag.
 * Network callbacks reach the views only through posts to telemetryHandler.
 */
public class FloatingMultiCameraService extends Service {

    /**
     * Id shared by startForeground and the ongoing notification. The channel id is registered in
     * createNotification before the notification is built.
     */
    private static final int NOTIF_ID = 9003;
    private static final String CHANNEL_ID = "norveren_floating_multi_channel";

    /**
     * Sent by notifyStateChanged, restricted to this app's package. The extra is true after
     * onCreate and false in onDestroy.
     */
    public static final String ACTION_FLOATING_STATE_CHANGED = "com.norveren.app.FLOATING_STATE_CHANGED";
    public static final String EXTRA_IS_FLOATING_OPEN = "is_floating_open";

    /**
     * onStartCommand moves the window for this action, and also for any intent that carries a
     * non-empty "position" extra, whatever its action.
     */
    public static final String ACTION_SET_POSITION = "com.norveren.app.ACTION_SET_POSITION";

    /**
     * Volatile so other components can read the running state from any thread without binding.
     * onCreate sets it and onDestroy clears it.
     */
    private static volatile boolean sIsMultiFloatingRunning = false;

    public static boolean isMultiFloatingRunning() {
        return sIsMultiFloatingRunning;
    }

    /**
     * Routes start intents. The position test comes first, so a CONFIG_UPDATED intent that carries
     * a position only moves the window and does not reload the other settings. Intents matching
     * neither branch are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String pos = intent.getStringExtra("position");
            if (ACTION_SET_POSITION.equals(action) || (pos != null && !pos.isEmpty())) {
                // Posting defers the move to a later main-thread message instead of running it
                // inside the start callback.
                new Handler(Looper.getMainLooper()).post(() -> applyPosition(pos));
            } else if ("com.norveren.app.CONFIG_UPDATED".equals(action)) {
                new Handler(Looper.getMainLooper()).post(() -> onRemoteConfigUpdated(pos));
            }
        }
        // START_STICKY makes the system recreate a killed service and call this method with a null
        // intent, which the null check above handles.
        return START_STICKY;
    }

    /**
     * Set once in setupFloatingWindow. The many null checks elsewhere cover calls made before
     * setup, or after setup failed.
     */
    private WindowManager windowManager;
    private View floatingView;
    /**
     * The single window LayoutParams for the overlay. Sizing, corner placement, dragging, key
     * nudging and full-screen mode all mutate this object in place and then pass it to
     * updateViewLayout.
     */
    private WindowManager.LayoutParams params;

    // Komponentler
    private LinearLayout rootMultiFloatingView;
    /**
     * Holds the sensor rows. In normal mode it is child 0 of rootMultiFloatingView; in overlay
     * mode it is moved inside containerCam1 by applySensorOverlay.
     */
    private LinearLayout cardMultiSensors;
    private LinearLayout layoutMultiSensorsList;
    private LinearLayout layoutMultiCamerasList;
    private ImageButton btnMultiMove;
    private ImageButton btnMultiClose;
    private ImageButton btnMultiSettings;
    private ImageButton btnMultiExitFullscreen;

    // TextView donanımları
    private TextView tvMultiPv;
    /**
     * Each text view is nullable: every use checks it, so a layout without that row just skips it.
     */
    private TextView tvMultiBattery;
    private TextView tvMultiInverter;
    private TextView tvMultiTemp;
    private TextView tvMultiClimate;
    private TextView tvMultiNetBe230;
    private TextView tvMultiNet72;
    private TextView tvMultiEv;
    private TextView tvMultiSrv72;
    private TextView tvMultiSrv79;
    private TextView tvMultiSrv165;
    private TextView tvMultiSrv147;
    private TextView tvMultiWifi;

    // 4 Kamera Slotları Containerları
    private FrameLayout containerCam1;
    /**
     * Each slot is a container, a WebView, a progress bar and a transparent touch overlay; the
     * four families are picked by index 1 to 4 through chained ternaries.
     */
    private FrameLayout containerCam2;
    private FrameLayout containerCam3;
    private FrameLayout containerCam4;

    // WebView Slots
    private WebView wvCamera1;
    private WebView wvCamera2;
    private WebView wvCamera3;
    private WebView wvCamera4;

    // ProgressBar'lar (Yükleniyor göstergeleri)
    private ProgressBar pbCamera1;
    private ProgressBar pbCamera2;
    private ProgressBar pbCamera3;
    private ProgressBar pbCamera4;

    // Şeffaf Dokunma/Sürükleme Sensörleri (Taşıma sensörleri)
    private View overlayCam1;
    private View overlayCam2;
    private View overlayCam3;
    private View overlayCam4;

    /**
     * One of four corner names. applyPosition also stores unknown strings, but with those it
     * leaves x and y unchanged.
     */
    private String currentPosition = "top_right";
    /**
     * When true, the sensor card sits over the first camera and adds no height to the window.
     */
    private boolean isSensorOverlay = false;

    /**
     * Toggled by the move button. While true the window is focusable and handleKeyEvent moves it
     * with arrow keys.
     */
    private boolean isMoveMode = false;

    // Kamera Kimlikleri ve İsimleri (Konfigürasyonel)
    private String cam1Id = "kamera10";
    /**
     * These defaults match those in loadPreferences, which overwrites them before the window is
     * built. An id that isNone accepts hides its slot and loads a blank page.
     */
    private String cam1Name = "Kamera 10";
    private String cam2Id = "kameraev";
    private String cam2Name = "Ev Kamerası";
    private String cam3Id = "kameraotopark";
    private String cam3Name = "Otopark";
    private String cam4Id = "kameraarka";
    private String cam4Name = "Arka Bahçe";

    // Sensör Görünürlükleri
    private boolean showPv = true;
    /**
     * Row visibility flags, read by updateSensorsVisibility and, per row, by updateTelemetryHud,
     * which only fills rows that are shown.
     */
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

    // Pencere Boyut Modları
    private int currentSizeMode = 1; // Varsayılan: Küçük (208dp)
    /**
     * Window widths in dp, indexed by currentSizeMode. Each camera's height is derived from them
     * as width × 9 / 16, for example 208 dp gives 117 dp.
     */
    private final int[] SIZES_DP = {160, 208, 260, 310, 380}; // 5'li Genişlik seçenekleri

    // --- Çift Tıklama ile Tam Ekran Değişkenleri ---
    private int fullScreenSlot = -1; // -1: normal mod, 1 / 2 / 3 / 4: tam ekran modunda olan kamera slotu
    /**
     * Geometry snapshot restored when leaving full screen. Entering full screen overwrites these
     * first, and a finished drag updates x and y, so the restore uses the last normal position.
     * The initial 208 and 117 are the 208 dp width and its 16:9 height.
     */
    private int savedBeforeFullX = 0;
    private int savedBeforeFullY = 0;
    private int savedBeforeFullWidth = 208;
    private int savedBeforeFullHeight = 117;
    private int savedBeforeFlags = 0;
    private int savedBeforeGravity = Gravity.TOP | Gravity.START;

    /**
     * Main-looper handler that drives the polling loop and receives view updates posted from
     * OkHttp's background threads. stopTelemetryPolling removes only the loop runnable.
     */
    private final Handler telemetryHandler = new Handler(Looper.getMainLooper());
    private Runnable telemetryRunnable;
    private OkHttpClient httpClient;
    private final Gson gson = new Gson();

    /**
     * Registered in onCreate and unregistered in onDestroy. An optional "position" extra is passed
     * on as a forced corner.
     */
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.norveren.app.CONFIG_UPDATED".equals(intent.getAction())) {
                String forcePos = intent.getStringExtra("position");
                // onReceive already runs on the main thread; the post only defers the reload to
                // the next message.
                new Handler(Looper.getMainLooper()).post(() -> onRemoteConfigUpdated(forcePos));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsMultiFloatingRunning = true;
        // OkHttp retries silently on connection failures. Failures that remain reach onFailure in
        // fetchTelemetrySummary.
        httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
        // Must run before setupFloatingWindow, which reads the size index, camera ids and row
        // flags loaded here.
        loadPreferences();

        IntentFilter filter = new IntentFilter("com.norveren.app.CONFIG_UPDATED");
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts sent by this
        // app. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(configReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(configReceiver, filter);
        }

        try {
            // The three-argument startForeground with a service type exists from API 29; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, createNotification());
            }
        } catch (Throwable e) {
            // A failed foreground start is only logged, and window setup continues.
            Log.e("FloatingMultiCamera", "startForeground error", e);
        }

        // Setup comes first because applyPosition and applySensorOverlay both return early until
        // params, windowManager and the views exist. Any failure here is logged, and polling still
        // starts.
        try {
            setupFloatingWindow();
            applyPosition(currentPosition);
            applySensorOverlay(isSensorOverlay);
        } catch (Throwable e) {
            Log.e("FloatingMultiCamera", "setupFloatingWindow error", e);
        }
        
        startTelemetryPolling();
        notifyStateChanged(true);
    }

    /**
     * setPackage limits the broadcast to receivers inside this app.
     */
    private void notifyStateChanged(boolean isOpen) {
        Intent intent = new Intent(ACTION_FLOATING_STATE_CHANGED);
        intent.putExtra(EXTRA_IS_FLOATING_OPEN, isOpen);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Loads every setting from "norveren_prefs" into fields and leaves the views untouched.
     * Callers apply the values afterwards.
     */
    private void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        currentPosition = sp.getString("pref_multi_floating_pos", "top_right");
        isSensorOverlay = sp.getBoolean("pref_multi_sensor_overlay", false);

        // Konfigürasyonel Kamera ID'leri
        cam1Id = sp.getString("pref_multi_cam1_id", "kamera10");
        cam1Name = sp.getString("pref_multi_cam1_name", "Kamera 10");
        cam2Id = sp.getString("pref_multi_cam2_id", "kameraev");
        cam2Name = sp.getString("pref_multi_cam2_name", "Ev Kamerası");
        cam3Id = sp.getString("pref_multi_cam3_id", "kameraotopark");
        cam3Name = sp.getString("pref_multi_cam3_name", "Otopark");
        cam4Id = sp.getString("pref_multi_cam4_id", "kameraarka");
        cam4Name = sp.getString("pref_multi_cam4_name", "Arka Bahçe");

        currentSizeMode = sp.getInt("pref_multi_size_mode", 1);
        // Only indexes at or above the array length are reset here; for example, a stored 7
        // becomes 1. Negative values are handled in applyLayoutDimensions.
        if (currentSizeMode >= SIZES_DP.length) currentSizeMode = 1;

        // Sensörler (Dinamik Konfigürasyon)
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

    private void onRemoteConfigUpdated() {
        onRemoteConfigUpdated(null);
    }

    /**
     * Snapshots the corner, size and camera ids, reloads preferences, then reapplies only what
     * changed. A forced position wins. Otherwise the corner is reapplied when the corner or the
     * width changed, because right- and bottom-anchored corners depend on the window size.
     */
    private void onRemoteConfigUpdated(String forcePos) {
        String oldPos = currentPosition;
        int oldSize = currentSizeMode;
        String old1 = cam1Id;
        String old2 = cam2Id;
        String old3 = cam3Id;
        String old4 = cam4Id;

        loadPreferences();

        // Visibility must be set before the layout pass, because applyLayoutDimensions measures
        // the sensor card only when it is VISIBLE. applySensorOverlay also runs
        // applyLayoutDimensions, so the window is sized twice here.
        updateSensorsVisibility();
        applySensorOverlay(isSensorOverlay);
        applyLayoutDimensions();

        if (forcePos != null && !forcePos.isEmpty()) {
            applyPosition(forcePos);
        } else if (!currentPosition.equals(oldPos) || currentSizeMode != oldSize) {
            applyPosition(currentPosition);
        }

        // Kamera yayınları değiştiyse yeniden yükle
        if (!cam1Id.equals(old1)) loadStreamUrl(1);
        // Only slots whose id changed are reloaded, so unchanged streams keep playing. This
        // comparison also covers slot 1, checked just above.
        if (!cam2Id.equals(old2)) loadStreamUrl(2);
        if (!cam3Id.equals(old3)) loadStreamUrl(3);
        if (!cam4Id.equals(old4)) loadStreamUrl(4);
    }

    private Notification createNotification() {
        // The channel is created again on every call. Recreating an existing id is allowed and
        // only updates its name and description.
        NotificationChannel chan = new NotificationChannel(
            CHANNEL_ID, "NorveRen 4'lü Canlı Kamera & Sensör", NotificationManager.IMPORTANCE_LOW);
        chan.setDescription("Diğer uygulamaların üzerinde 4 kamera ve canlı sensör paneli");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(chan);

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and later. Tapping
        // the notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("📹 4'lü Canlı Kamera & Sensör Devrede")
            .setContentText("Kamera görüntüleri diğer uygulamaların üzerinde gösteriliyor.")
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build();
    }

    /**
     * Inflates the overlay layout, binds every view, wires the touch, click and key handlers,
     * configures the four WebViews, sizes the window, starts the streams, and finally adds the
     * window. Because most steps run before addView, their updateViewLayout calls fail and are
     * caught; the params they set are still used by addView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void setupFloatingWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // A null root is used because the view is attached directly to WindowManager with its own
        // LayoutParams, not to a parent.
        floatingView = inflater.inflate(R.layout.layout_floating_multi_camera, null);

        // Görünüm bağlantıları
        rootMultiFloatingView = floatingView.findViewById(R.id.rootMultiFloatingView);
        // findViewById returns null for ids absent from the layout; later code checks most of
        // these before use.
        cardMultiSensors = floatingView.findViewById(R.id.cardMultiSensors);
        layoutMultiSensorsList = floatingView.findViewById(R.id.layoutMultiSensorsList);
        layoutMultiCamerasList = floatingView.findViewById(R.id.layoutMultiCamerasList);
        btnMultiClose = floatingView.findViewById(R.id.btnMultiClose);
        btnMultiMove = floatingView.findViewById(R.id.btnMultiMove);
        btnMultiSettings = floatingView.findViewById(R.id.btnMultiSettings);

        // Donanımları Bağla
        tvMultiPv = floatingView.findViewById(R.id.tvMultiPv);
        tvMultiBattery = floatingView.findViewById(R.id.tvMultiBattery);
        tvMultiInverter = floatingView.findViewById(R.id.tvMultiInverter);
        tvMultiTemp = floatingView.findViewById(R.id.tvMultiTemp);
        tvMultiClimate = floatingView.findViewById(R.id.tvMultiClimate);
        tvMultiNetBe230 = floatingView.findViewById(R.id.tvMultiNetBe230);
        tvMultiNet72 = floatingView.findViewById(R.id.tvMultiNet72);
        tvMultiEv = floatingView.findViewById(R.id.tvMultiEv);
        tvMultiSrv72 = floatingView.findViewById(R.id.tvMultiSrv72);
        tvMultiSrv79 = floatingView.findViewById(R.id.tvMultiSrv79);
        tvMultiSrv165 = floatingView.findViewById(R.id.tvMultiSrv165);
        tvMultiSrv147 = floatingView.findViewById(R.id.tvMultiSrv147);
        tvMultiWifi = floatingView.findViewById(R.id.tvMultiWifi);

        containerCam1 = floatingView.findViewById(R.id.containerCam1);
        wvCamera1 = floatingView.findViewById(R.id.wvCamera1);
        pbCamera1 = floatingView.findViewById(R.id.pbCamera1);

        containerCam2 = floatingView.findViewById(R.id.containerCam2);
        wvCamera2 = floatingView.findViewById(R.id.wvCamera2);
        pbCamera2 = floatingView.findViewById(R.id.pbCamera2);

        containerCam3 = floatingView.findViewById(R.id.containerCam3);
        wvCamera3 = floatingView.findViewById(R.id.wvCamera3);
        pbCamera3 = floatingView.findViewById(R.id.pbCamera3);

        containerCam4 = floatingView.findViewById(R.id.containerCam4);
        wvCamera4 = floatingView.findViewById(R.id.wvCamera4);
        pbCamera4 = floatingView.findViewById(R.id.pbCamera4);

        overlayCam1 = floatingView.findViewById(R.id.overlayCam1);
        overlayCam2 = floatingView.findViewById(R.id.overlayCam2);
        overlayCam3 = floatingView.findViewById(R.id.overlayCam3);
        overlayCam4 = floatingView.findViewById(R.id.overlayCam4);

        btnMultiExitFullscreen = floatingView.findViewById(R.id.btnMultiExitFullscreen);
        // The exit button simply toggles the current full-screen slot, which takes the restore
        // branch of toggleFullScreenCamera.
        if (btnMultiExitFullscreen != null) {
            btnMultiExitFullscreen.setOnClickListener(v -> {
                if (fullScreenSlot != -1) {
                    toggleFullScreenCamera(fullScreenSlot);
                }
            });
        }

        // Row visibility must be final before applyLayoutDimensions measures the card height.
        updateSensorsVisibility();

        // TYPE_APPLICATION_OVERLAY draws above other apps and needs the draw-over-apps permission.
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and the WRAP_CONTENT height
        // is replaced by an exact height in applyLayoutDimensions.
        int initWidth = dpToPx(SIZES_DP[currentSizeMode]);
        params = new WindowManager.LayoutParams(
            initWidth,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        // The default x puts the window against the right edge. For example, a 1080 px screen with
        // 208 dp at density 2.75 (572 px) gives x = 508.
        int defaultX = Math.max(0, screenW - initWidth);
        // Saved drag coordinates override the default. onCreate then calls applyPosition, which
        // overwrites x and y again for any of the four known corners.
        params.x = sp.getInt("pref_multi_floating_x", defaultX);
        params.y = sp.getInt("pref_multi_floating_y", 0);

        // Slot index 0 marks the sensor card: a tap there cycles the window width instead of
        // toggling full screen.
        if (cardMultiSensors != null) {
            // Sensör kartı sürüklenerek taşınabilir, tek dokunuş pencere boyutunu değiştirir
            cardMultiSensors.setOnTouchListener(new FloatingTouchDragListener(0));
        }

        // stopSelf leads to onDestroy, which removes the window and destroys the WebViews.
        btnMultiClose.setOnClickListener(v -> {
            Toast.makeText(FloatingMultiCameraService.this, "4'lü yüzen panel kapatıldı", Toast.LENGTH_SHORT).show();
            stopSelf();
        });

        if (btnMultiSettings != null) {
            btnMultiSettings.setOnClickListener(v -> openMainActivity());
        }

        if (btnMultiMove != null) {
            btnMultiMove.setOnClickListener(v -> toggleMoveMode());
        }

        // Key events reach handleKeyEvent only when the inflated root is a MoveLinearLayout; with
        // any other root, move mode changes focus but the arrow keys do nothing.
        if (floatingView instanceof MoveLinearLayout) {
            ((MoveLinearLayout) floatingView).setKeyInterceptListener(this::handleKeyEvent);
        }

        // WebView Kurulumları
        setupSingleWebView(wvCamera1, pbCamera1, 1);
        setupSingleWebView(wvCamera2, pbCamera2, 2);
        setupSingleWebView(wvCamera3, pbCamera3, 3);
        setupSingleWebView(wvCamera4, pbCamera4, 4);

        // Sürükleme ve çift tıklama şeffaf overlay'ler üzerinden alınır
        if (overlayCam1 != null) overlayCam1.setOnTouchListener(new FloatingTouchDragListener(1));
        // Touches are taken from the transparent overlays, one listener per slot, each with its
        // own double-tap timer.
        if (overlayCam2 != null) overlayCam2.setOnTouchListener(new FloatingTouchDragListener(2));
        if (overlayCam3 != null) overlayCam3.setOnTouchListener(new FloatingTouchDragListener(3));
        if (overlayCam4 != null) overlayCam4.setOnTouchListener(new FloatingTouchDragListener(4));

        // Sizing runs before the streams load and before addView. The WebView settings and clients
        // configured above are in place before the first loadUrl.
        applyLayoutDimensions();

        // Kamera URL'lerini yükle
        loadStreamUrl(1);
        loadStreamUrl(2);
        loadStreamUrl(3);
        loadStreamUrl(4);

        // addView fails, for example, without the overlay permission; the service then shows the
        // message and stops itself.
        try {
            windowManager.addView(floatingView, params);
        } catch (Exception e) {
            Toast.makeText(this, "Yüzen pencere başlatılamadı: " + e.getMessage(), Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }   
    
    /**
     * A slot counts as empty for null, an empty string, or "none"/"yok" in any letter case; for
     * example, "NONE" hides the slot.
     */
    private boolean isNone(String camId) {
        return camId == null || camId.isEmpty() || "none".equalsIgnoreCase(camId) || "yok".equalsIgnoreCase(camId);
    }

    private void updateSensorsVisibility() {
        // Tam ekran modundaysa gereksiz görsel garmaşaları gizle
        if (fullScreenSlot != -1) {
            if (cardMultiSensors != null) cardMultiSensors.setVisibility(View.GONE);
            return;
        }

        // Each row follows its own flag. The whole card is hidden when every flag is false, so an
        // empty card takes no height.
        if (tvMultiPv != null) tvMultiPv.setVisibility(showPv ? View.VISIBLE : View.GONE);
        if (tvMultiBattery != null) tvMultiBattery.setVisibility(showBattery ? View.VISIBLE : View.GONE);
        if (tvMultiInverter != null) tvMultiInverter.setVisibility(showInverter ? View.VISIBLE : View.GONE);
        if (tvMultiTemp != null) tvMultiTemp.setVisibility(showTemp ? View.VISIBLE : View.GONE);
        if (tvMultiClimate != null) tvMultiClimate.setVisibility(showClimate ? View.VISIBLE : View.GONE);
        if (tvMultiNetBe230 != null) tvMultiNetBe230.setVisibility(showNetBe230 ? View.VISIBLE : View.GONE);
        if (tvMultiNet72 != null) tvMultiNet72.setVisibility(showNet72 ? View.VISIBLE : View.GONE);
        if (tvMultiEv != null) tvMultiEv.setVisibility(showEv ? View.VISIBLE : View.GONE);
        if (tvMultiSrv72 != null) tvMultiSrv72.setVisibility(showSrv72 ? View.VISIBLE : View.GONE);
        if (tvMultiSrv79 != null) tvMultiSrv79.setVisibility(showSrv79 ? View.VISIBLE : View.GONE);
        if (tvMultiSrv165 != null) tvMultiSrv165.setVisibility(showSrv165 ? View.VISIBLE : View.GONE);
        if (tvMultiSrv147 != null) tvMultiSrv147.setVisibility(showSrv147 ? View.VISIBLE : View.GONE);
        if (tvMultiWifi != null) tvMultiWifi.setVisibility(showWifi ? View.VISIBLE : View.GONE);

        // CardMultiSensors tamamen gizlenmişse (hiçbir satır yoksa)
        boolean hasAny = showPv || showBattery || showInverter || showTemp || showClimate || 
                         showNetBe230 || showNet72 || showEv || showSrv72 || showSrv79 || 
                         showSrv165 || showSrv147 || showWifi;
        if (cardMultiSensors != null) {
            cardMultiSensors.setVisibility(hasAny ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the four slot containers from their ids and clears the root background. In
     * full screen it returns without changes.
     */
    private void updateSlotsVisibility() {
        if (fullScreenSlot != -1) {
            return; // Tam ekran modundaysa dokunulmaz
        }

        applySlotVisibility(containerCam1, cam1Id);
        applySlotVisibility(containerCam2, cam2Id);
        applySlotVisibility(containerCam3, cam3Id);
        applySlotVisibility(containerCam4, cam4Id);

        // Root background'u şeffaflaştır
        if (rootMultiFloatingView != null) {
            rootMultiFloatingView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void applySlotVisibility(View slotLayout, String camId) {
        if (slotLayout == null) return;
        if (isNone(camId)) {
            slotLayout.setVisibility(View.GONE);
        } else {
            slotLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configures one camera WebView for silent autoplay in a fixed-size box. It also sets the page
     * and permission callbacks and leaves all touches to the overlay drawn above it. A null
     * WebView is skipped.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void setupSingleWebView(WebView wv, ProgressBar pb, int slotIndex) {
        if (wv == null) return;

        // Donanım hızlandırmasını ZORLA
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Autoplay without a user gesture is needed because the page itself never receives taps.
        // Mixed content lets a page load resources over plain http, and LOAD_NO_CACHE sends every
        // load to the network.
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // With overview mode and wide viewport off and a fixed scale of 100, the page is laid out
        // at the container's own width and is not zoomed out.
        ws.setLoadWithOverviewMode(false);
        ws.setUseWideViewPort(false);
        wv.setInitialScale(100);

        // A transparent background with no scrollbars or overscroll lets the video fill the slot
        // without extra visual elements.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pb != null) pb.setVisibility(View.VISIBLE);
            }

            // Shows the spinner when a load starts and hides it when the load ends. The page
            // script is injected once and again after 500 ms and 1500 ms, so video elements added
            // after the load event are also styled. Each run appends another style element.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pb != null) pb.setVisibility(View.GONE);
                injectMediaControlsRemover(view);
                view.postDelayed(() -> injectMediaControlsRemover(view), 500);
                view.postDelayed(() -> injectMediaControlsRemover(view), 1500);
            }

            // Cancelling means a page with any certificate error does not load.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Granted only for the stream origin; any other page is denied.
                if (isStreamOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        // Dokunmoları overlay'lere (overlayCam1 vb.) bırakıyoruz
        wv.setClickable(false);
        // With the page not clickable or focusable, the overlay listeners handle all input for the
        // slot.
        wv.setFocusable(false);
        wv.setFocusableInTouchMode(false);
    }

    /**
     * The listeners call this with the current full-screen slot to leave, and only from normal
     * mode to enter, so the else branch always starts from the normal layout. Both branches end
     * with an updateViewLayout of the shared params.
     */
    private void toggleFullScreenCamera(int slot) {
        Log.i("FloatingMultiCamera", "toggleFullScreenCamera ÇAĞRILDI: slot=" + slot + ", fullScreenSlot=" + fullScreenSlot + ", savedX=" + savedBeforeFullX + ", savedY=" + savedBeforeFullY);

        if (fullScreenSlot == slot) {
            // Normal görünüme dön
            fullScreenSlot = -1;

            // fullScreenSlot is reset before anything else, because updateSensorsVisibility and
            // applyLayoutDimensions return early while it is set.
            if (btnMultiExitFullscreen != null) {
                btnMultiExitFullscreen.setVisibility(View.GONE);
            }

            updateSensorsVisibility();

            // 1. Kamera konteynerlerinin yüksekliklerini 16:9 oranına göre ayarla
            int widthDp = SIZES_DP[currentSizeMode];
            int widthPx = dpToPx(widthDp);
            // Restores the 16:9 slot height, for example 208 dp at density 2: 416 px wide,
            // round(416 × 9 / 16) = 234 px tall.
            int camHeightPx = Math.round(widthPx * 9f / 16f);

            setSpecificContainerDimensions(1, widthPx, camHeightPx);
            setSpecificContainerDimensions(2, widthPx, camHeightPx);
            setSpecificContainerDimensions(3, widthPx, camHeightPx);
            setSpecificContainerDimensions(4, widthPx, camHeightPx);

            // 2. Her bir konteynerin görünürlüğünü güncelle
            if (containerCam1 != null) containerCam1.setVisibility(isNone(cam1Id) ? View.GONE : View.VISIBLE);
            // Slots that were hidden on entry are shown again unless their id marks them empty.
            if (containerCam2 != null) containerCam2.setVisibility(isNone(cam2Id) ? View.GONE : View.VISIBLE);
            if (containerCam3 != null) containerCam3.setVisibility(isNone(cam3Id) ? View.GONE : View.VISIBLE);
            if (containerCam4 != null) containerCam4.setVisibility(isNone(cam4Id) ? View.GONE : View.VISIBLE);

            // 3. Kamera listesini normal boyuta çek (MATCH_PARENT x WRAP_CONTENT)
            if (layoutMultiCamerasList != null) {
                ViewGroup.LayoutParams lclp = layoutMultiCamerasList.getLayoutParams();
                lclp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lclp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutMultiCamerasList.setLayoutParams(lclp);
            }

            // 4. Kaydedilen eski konum, boyut ve flagları geri yükle
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = savedBeforeFullX;
            params.y = savedBeforeFullY;
            // Non-positive saved sizes such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) fall back to
            // the mode width and WRAP_CONTENT. For example, a height saved before the first sizing
            // pass comes back as WRAP_CONTENT.
            params.width = savedBeforeFullWidth > 0 ? savedBeforeFullWidth : widthPx;
            params.height = savedBeforeFullHeight > 0 ? savedBeforeFullHeight : WindowManager.LayoutParams.WRAP_CONTENT;
            // The flags restored are the fixed normal set stored on entry, which includes
            // FLAG_NOT_FOCUSABLE.
            params.flags = savedBeforeFlags;

            // 5. WindowManager güncelle
            try {
                windowManager.updateViewLayout(floatingView, params);
            } catch (Exception ignored) {}

            // 6. Sınırlandırma fonksiyonunu da çalıştır (ekran dışına atmayı garanti etsin)
            applyLayoutDimensions();

            // 7. Kaydedilen X/Y koordinatlarını tekrar params'a yaz ve güncelle
            params.x = savedBeforeFullX;
            // applyLayoutDimensions clamps x and y into the screen; writing the saved values back
            // afterwards returns the window to its exact pre-full-screen spot, even where the
            // clamp had moved it.
            params.y = savedBeforeFullY;
            try {
                windowManager.updateViewLayout(floatingView, params);
            } catch (Exception ignored) {}

            // 8. WebView video refresh
            WebView wvOut = (slot == 1) ? wvCamera1 : (slot == 2) ? wvCamera2 : (slot == 3) ? wvCamera3 : wvCamera4;
            if (wvOut != null) {
                // The 150 ms delay re-applies the page's fill styles and play call after the
                // window has been resized.
                wvOut.postDelayed(() -> injectMediaControlsRemover(wvOut), 150);
            }
            Toast.makeText(FloatingMultiCameraService.this, "Normal 4'lü görünüme dönüldü", Toast.LENGTH_SHORT).show();
        } else {
            // Tam ekrana geç - Mevcut özelliklerini kaydet
            savedBeforeFullX = params.x;
            // The snapshot is taken from the live params before any full-screen change touches
            // them.
            savedBeforeFullY = params.y;
            savedBeforeFullWidth = params.width;
            savedBeforeFullHeight = params.height;
            // A fixed normal flag set is stored instead of a copy of params.flags, so the
            // focusable state of move mode is not carried back on exit.
            savedBeforeFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED; // Normal moddaki flaglar
            savedBeforeGravity = Gravity.TOP | Gravity.START;

            // Set before the view changes so that the touch listeners and the layout methods
            // switch to their full-screen behavior.
            fullScreenSlot = slot;

            if (btnMultiExitFullscreen != null) {
                btnMultiExitFullscreen.setVisibility(View.VISIBLE);
            }

            // Sensörleri aşağıdaki satırda tamamen gizle
            if (cardMultiSensors != null) {
                cardMultiSensors.setVisibility(View.GONE);
            }

            // Sadece tıklanan kamera slotunu göster, diğerlerini gizle
            if (containerCam1 != null) containerCam1.setVisibility(slot == 1 ? View.VISIBLE : View.GONE);
            // Only the chosen slot stays visible; the sensor card is already hidden above.
            if (containerCam2 != null) containerCam2.setVisibility(slot == 2 ? View.VISIBLE : View.GONE);
            if (containerCam3 != null) containerCam3.setVisibility(slot == 3 ? View.VISIBLE : View.GONE);
            if (containerCam4 != null) containerCam4.setVisibility(slot == 4 ? View.VISIBLE : View.GONE);

            // Tam Ekran Boyutları
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The screen size here appears only in the toast text; the window itself is sized with
            // MATCH_PARENT.
            int screenW = dm.widthPixels;
            int screenH = dm.heightPixels;

            // 1. Ana containerCamerasList'i dolgun ekrana yay (LayoutParams olarak)
            if (layoutMultiCamerasList != null) {
                // The camera list and the chosen container both become MATCH_PARENT, so the single
                // visible camera fills the full-screen window.
                ViewGroup.LayoutParams lclp = layoutMultiCamerasList.getLayoutParams();
                lclp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lclp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutMultiCamerasList.setLayoutParams(lclp);
            }

            // 2. Tıklanan kamera konteynerini dolgun ekrana yay
            setSpecificContainerDimensions(slot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 3. Pencereyi sol üst köşeden tüm ekrana yay ve tam ekran flaglarını ayarla
            params.gravity = Gravity.TOP | Gravity.START;
            // x and y are zeroed so the MATCH_PARENT window starts at the top-left corner.
            params.x = 0;
            params.y = 0;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // FLAG_NOT_FOCUSABLE is absent here, so the window can take focus while full screen.
            // LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS let it extend over the system bar areas, and
            // FLAG_FULLSCREEN hides the status bar.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;

            // 4. WebView video refresh
            WebView wvIn = (slot == 1) ? wvCamera1 : (slot == 2) ? wvCamera2 : (slot == 3) ? wvCamera3 : wvCamera4;
            if (wvIn != null) {
                wvIn.postDelayed(() -> injectMediaControlsRemover(wvIn), 150);
            }

            Toast.makeText(FloatingMultiCameraService.this, "Tam Ekran (" + screenW + "x" + screenH + ") - Çıkmak için çift tıklayın", Toast.LENGTH_SHORT).show();
        }

        // Güncellemeyi WindowManager'a bas
        try {
            // In the restore branch this is the third update with the same values; in the enter
            // branch it is the only one.
            windowManager.updateViewLayout(floatingView, params);
        } catch (Exception ignored) {}
    }

    /**
     * Sets one slot container's size; width and height are either pixels or
     * MATCH_PARENT/WRAP_CONTENT. Slots outside 1 to 3 map to container 4, and a null container is
     * skipped.
     */
    private void setSpecificContainerDimensions(int slot, int width, int height) {
        FrameLayout container = (slot == 1) ? containerCam1 : (slot == 2) ? containerCam2 : (slot == 3) ? containerCam3 : containerCam4;
        if (container != null) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = width;
            lp.height = height;
            container.setLayoutParams(lp);
        }
    }

    /**
     * Keeps the slot at full width and sets only its pixel height.
     */
    private void setSpecificContainerHeight(int slot, int heightPx) {
        setSpecificContainerDimensions(slot, ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
    }

    /**
     * Sizes the normal window. The width comes from the size mode; the height is the number of
     * active cameras times the 16:9 camera height, plus the measured sensor card when it sits
     * above them. For example, 260 dp at density 3 is 780 px wide, each camera is round(438.75) =
     * 439 px, and three cameras plus a 120 px card give 1437 px.
     */
    public void applyLayoutDimensions() {
        if (fullScreenSlot != -1) {
            return; // Tam ekran modunda iken sensör veya kamera height gürültüleri oluşmasın!
        }
        if (floatingView == null || params == null || windowManager == null) return;
        // Resets both negative and too-large indexes to 1, so the array lookup below stays in
        // range.
        if (currentSizeMode < 0 || currentSizeMode >= SIZES_DP.length) {
            currentSizeMode = 1; // varsayılan güvenli indexe çek
        }

        int widthDp = SIZES_DP[currentSizeMode];
        int widthPx = dpToPx(widthDp);

        // Her bir kamera için sabit ve 16:9 uyumlu yükseklik
        int camHeightPx = Math.round(widthPx * 9f / 16f);

        if (layoutMultiCamerasList != null) {
            ViewGroup.LayoutParams lclp = layoutMultiCamerasList.getLayoutParams();

            // 1. Ana LinearLayout'u (4'lü kapsayıcı) MATCH_PARENT x WRAP_CONTENT yap
            lclp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lclp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutMultiCamerasList.setLayoutParams(lclp);
        }

        // 2. Görünür olan kamera konteynerlerini say ve boyutlarını ayarla
        int activeCamCount = 0;
        // A slot is active when its id is not empty. Hidden slots are not counted and keep their
        // previous size.
        if (containerCam1 != null) {
            boolean active = !isNone(cam1Id);
            containerCam1.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
                activeCamCount++;
                ViewGroup.LayoutParams lp = containerCam1.getLayoutParams();
                lp.width = widthPx;
                lp.height = camHeightPx;
                containerCam1.setLayoutParams(lp);
            }
        }
        if (containerCam2 != null) {
            boolean active = !isNone(cam2Id);
            containerCam2.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
                activeCamCount++;
                ViewGroup.LayoutParams lp = containerCam2.getLayoutParams();
                lp.width = widthPx;
                lp.height = camHeightPx;
                containerCam2.setLayoutParams(lp);
            }
        }
        if (containerCam3 != null) {
            boolean active = !isNone(cam3Id);
            containerCam3.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
                activeCamCount++;
                ViewGroup.LayoutParams lp = containerCam3.getLayoutParams();
                lp.width = widthPx;
                lp.height = camHeightPx;
                containerCam3.setLayoutParams(lp);
            }
        }
        if (containerCam4 != null) {
            boolean active = !isNone(cam4Id);
            containerCam4.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
                activeCamCount++;
                ViewGroup.LayoutParams lp = containerCam4.getLayoutParams();
                lp.width = widthPx;
                lp.height = camHeightPx;
                containerCam4.setLayoutParams(lp);
            }
        }

        // 3. Toplam Yükseklik Hesaplaması
        int sensorHeightPx = 0;
        // The card is measured by hand because its new height is needed before the layout pass:
        // the exact window width and an unspecified height give its natural height at that width.
        if (cardMultiSensors != null && cardMultiSensors.getVisibility() == View.VISIBLE && !isSensorOverlay) {
            // Sensör kartının yüksekliğini manuel ölç
            cardMultiSensors.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            sensorHeightPx = cardMultiSensors.getMeasuredHeight();
        }

        // Plain sum: with no active cameras and no card the window height is 0.
        int totalCamerasHeightPx = activeCamCount * camHeightPx;
        int totalHeightPx = (isSensorOverlay ? 0 : sensorHeightPx) + totalCamerasHeightPx;

        // 4. Pencere LayoutParams güncelle
        params.width = widthPx;
        params.height = totalHeightPx;

        // 5. Ekran Sınırlandırması
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        params.x = Math.max(0, Math.min(screenW - widthPx, params.x));
        // Clamps into the screen. For example, with a 2000 px screen and a 1437 px window, y = 900
        // becomes min(563, 900) = 563. A window taller than the screen gives a negative limit,
        // which max turns into 0.
        params.y = Math.max(0, Math.min(screenH - totalHeightPx, params.y));

        try {
            windowManager.updateViewLayout(floatingView, params);
        } catch (Exception ignored) {}

        Log.i("FloatingMultiCamera", "applyLayoutDimensions: width=" + widthPx + "px (" + widthDp + "dp), camHeight=" + camHeightPx + "px, activeCams=" + activeCamCount + ", sensorH=" + sensorHeightPx + "px, totalH=" + totalHeightPx + "px (x=" + params.x + ", y=" + params.y + ")");
    }

    /**
     * Advances the size index with wraparound, resizes, and saves the new index. Nothing happens
     * in full screen.
     */
    private void cycleWindowSize() {
        if (fullScreenSlot != -1) {
            return; // Tam ekran modunda iken boyut değiştirme engellensin
        }
        // For example, index 4 becomes (4 + 1) % 5 = 0, the smallest width.
        currentSizeMode = (currentSizeMode + 1) % SIZES_DP.length;

        // Yükseklikleri ve boyutları dinamik hesapla
        applyLayoutDimensions();

        // Tercihi kaydet
        getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE)
                .edit().putInt("pref_multi_size_mode", currentSizeMode).apply();

        // The labels are indexed by the same value as SIZES_DP, so both arrays must keep the same
        // length and order.
        String[] modeNames = {"En Küçük (160dp)", "Küçük (208dp)", "Orta (260dp)", "Büyük (310dp)", "Çok Büyük (380dp)"};
        Toast.makeText(this, "Boyut: " + modeNames[currentSizeMode], Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives all four slots full width and the same dp height, converted to pixels once.
     */
    private void applyCameraHeights(int camHeightDp) {
        int heightPx = dpToPx(camHeightDp);
        setSpecificContainerHeight(1, heightPx);
        setSpecificContainerHeight(2, heightPx);
        setSpecificContainerHeight(3, heightPx);
        setSpecificContainerHeight(4, heightPx);
    }

    /**
     * Picks the slot's id, WebView and spinner, then either blanks the page for an empty id or
     * loads the stream page. The stream page is built from the "server_url" setting, with the port
     * removed, plus a query carrying the camera id.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadStreamUrl(int slot) {
        String camId = (slot == 1) ? cam1Id : (slot == 2) ? cam2Id : (slot == 3) ? cam3Id : cam4Id;
        WebView wv = (slot == 1) ? wvCamera1 : (slot == 2) ? wvCamera2 : (slot == 3) ? wvCamera3 : wvCamera4;
        ProgressBar pb = (slot == 1) ? pbCamera1 : (slot == 2) ? pbCamera2 : (slot == 3) ? pbCamera3 : pbCamera4;

        // Without a WebView for the slot nothing is loaded.
        if (wv == null) return;

        // An empty slot loads about:blank, which stops any stream that was playing, and hides its
        // spinner.
        if (isNone(camId)) {
            wv.loadUrl("about:blank");
            if (pb != null) pb.setVisibility(View.GONE);
            return;
        }

        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        // The port and a trailing slash are dropped; isStreamOrigin builds the same base.
        String baseHost = sp.getString("server_url", "http://203.0.113.5:8080").replaceAll("(:\\d+)?/?$", "");
        String streamUrl = baseHost + "/go2rtc/stream.html?src=" + camId + 
                "&mode=webrtc,mse,mp4,mjpeg&media=video&background=false&width=100%";
        wv.loadUrl(streamUrl);
    }

    /** Scheme, host and port must equal those of the stream base that loadStreamUrl builds. */
    private boolean isStreamOrigin(Uri origin) {
        // Requests with no scheme or host are denied. Since the base has its port removed,
        // base.getPort() is -1, so only an origin whose Uri carries no explicit port can match.
        if (origin == null || origin.getHost() == null || origin.getScheme() == null) return false;
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        Uri base = Uri.parse(sp.getString("server_url", "http://203.0.113.5:8080").replaceAll("(:\\d+)?/?$", ""));
        return base.getHost() != null && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    /**
     * Builds a script that adds a style element making the page and its video elements fill the
     * view and hiding the info box and media controls. It then sizes each video-stream element,
     * mutes each video, marks it inline and autoplay, and calls play. Errors thrown by play are
     * swallowed inside the script.
     */
    private void injectMediaControlsRemover(WebView view) {
        String js =
            "javascript:(function() {" +
            "  var css = 'html, body { margin:0 !important; padding:0 !important; width:100% !important; height:100% !important; background:transparent !important; overflow:hidden !important; display:block !important; } ' +" +
            "            'video-stream { display:block !important; width:100% !important; height:100% !important; max-width:100% !important; max-height:100% !important; margin:0 !important; padding:0 !important; background:transparent !important; border:none !important; } ' +" +
            "            'video { display:block !important; width:100% !important; height:100% !important; max-width:100% !important; max-height:100% !important; object-fit:fill !important; margin:0 !important; padding:0 !important; background:transparent !important; border:none !important; } ' +" +
            "            '.info, video::-webkit-media-controls { display:none !important; }';" +
            "  var style = document.createElement('style');" +
            "  style.innerHTML = css;" +
            "  document.head.appendChild(style);" +
            "  var vsList = document.querySelectorAll('video-stream');" +
            "  for (var i = 0; i < vsList.length; i++) {" +
            "    vsList[i].style.width = '100%';" +
            "    vsList[i].style.height = '100%';" +
            "    vsList[i].style.maxWidth = '100%';" +
            "    vsList[i].style.maxHeight = '100%';" +
            "    vsList[i].style.flex = '1 0 100%';" +
            "  }" +
            "  var vids = document.querySelectorAll('video');" +
            "  for (var i = 0; i < vids.length; i++) {" +
            "    vids[i].muted = true;" +
            "    vids[i].volume = 0;" +
            "    vids[i].style.width = '100%';" +
            "    vids[i].style.height = '100%';" +
            "    vids[i].style.objectFit = 'fill';" +
            "    vids[i].setAttribute('playsinline', '');" +
            "    vids[i].setAttribute('webkit-playsinline', '');" +
            "    vids[i].setAttribute('autoplay', '');" +
            "    try { vids[i].play(); } catch(e) {}" +
            "  }" +
            "})()";
        // evaluateJavascript runs the script in the page currently loaded in the view, and the
        // result is discarded. Calls made before a page exists have no effect on later loads,
        // which is why onPageFinished injects again.
        view.evaluateJavascript(js, null);
    }

    /**
     * Stopping first means a repeated call replaces the loop instead of adding a second one. Each
     * tick issues an asynchronous request and reschedules itself 3500 ms later, so a slow reply
     * does not delay the next request, and replies can overlap.
     */
    private void startTelemetryPolling() {
        stopTelemetryPolling();
        telemetryRunnable = new Runnable() {
            @Override
            public void run() {
                fetchTelemetrySummary();
                telemetryHandler.postDelayed(this, 3500);
            }
        };
        telemetryHandler.post(telemetryRunnable);
    }

    /**
     * Removing the runnable stops future ticks. Requests already in flight still complete and post
     * their updates.
     */
    private void stopTelemetryPolling() {
        if (telemetryRunnable != null) {
            telemetryHandler.removeCallbacks(telemetryRunnable);
            telemetryRunnable = null;
        }
    }

    /**
     * Whole-looking values drop the decimal: 21.02 gives "21" and 21.96 gives "22", while 21.5
     * gives "21.5". Locale.US keeps the decimal point as a dot.
     */
    private String formatTemperatureValue(double val) {
        if (Math.abs(val - Math.round(val)) < 0.05) return String.valueOf(Math.round(val));
        return String.format(Locale.US, "%.1f", val);
    }

    private void fetchTelemetrySummary() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.5:8080");
        // Unlike the stream page, the endpoint keeps the configured port. The slash test avoids a
        // double slash: "…/" and "…" both end in "/api/telemetry_summary".
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/telemetry_summary" : serverUrl + "/api/telemetry_summary";

        Request request = new Request.Builder().url(endpoint).build();
        httpClient.newCall(request).enqueue(new Callback() {
            // A failed request is ignored; the rows keep their last values until a later tick
            // succeeds.
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An unsuccessful or bodiless response is closed here; on the success path,
                // reading the body with string() consumes and closes it.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    return;
                }
                try {
                    String resStr = response.body().string();
                    JsonObject d = gson.fromJson(resStr, JsonObject.class);
                    // Gson returns null for an empty body, and that poll is dropped.
                    if (d == null) return;
                    // Accepts both a wrapped {"data": {...}} reply and a flat object of readings.
                    JsonObject data = d.has("data") && d.get("data").isJsonObject() ? d.getAsJsonObject("data") : d;
                    // OkHttp callbacks run off the main thread, so view updates are posted to the
                    // main-thread handler. A reading of the wrong type, such as text, throws there
                    // and ends that update.
                    telemetryHandler.post(() -> {
                        try {
                            updateTelemetryHud(data);
                        } catch (Exception ignored) {}
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Refreshes the visibility of every row, then fills each shown row from the JSON. A missing or
     * JSON-null key falls back to a default value, so a partial reply still updates every row.
     */
    private void updateTelemetryHud(JsonObject d) {
        if (d == null) return;
        updateSensorsVisibility();

        // 1. PV
        if (showPv && tvMultiPv != null) {
            // %.0f rounds for display. For example, 231.6 V and 540 W appear as "☀️ 232V • 540W".
            double pvV = d.has("pv_voltage") && !d.get("pv_voltage").isJsonNull() ? d.get("pv_voltage").getAsDouble() : 0.0;
            int pvW = d.has("pv_power") && !d.get("pv_power").isJsonNull() ? d.get("pv_power").getAsInt() : 0;
            tvMultiPv.setText(String.format(Locale.getDefault(), "☀️ %.0fV • %dW", pvV, pvW));
        }

        // 2. Batarya
        if (showBattery && tvMultiBattery != null) {
            double soc = d.has("battery_soc") && !d.get("battery_soc").isJsonNull() ? d.get("battery_soc").getAsDouble() : 0.0;
            double batV = d.has("battery_voltage") && !d.get("battery_voltage").isJsonNull() ? d.get("battery_voltage").getAsDouble() : 0.0;
            int netW = d.has("battery_net_power") && !d.get("battery_net_power").isJsonNull() ? d.get("battery_net_power").getAsInt() : 0;

            // The state of charge shown is the value returned by
            // BatteryHelper.evaluateRealisticSoc for the raw percentage, voltage and net power,
            // not the raw reading.
            soc = BatteryHelper.evaluateRealisticSoc(soc, batV, netW);
            // %+d adds an explicit sign, so -350 gives " (-350W)", while a net power of 0 leaves
            // the part out.
            String netStr = netW != 0 ? String.format(Locale.getDefault(), " (%+dW)", netW) : "";
            // %% prints a literal percent sign before the value. For example, 76.4 and 52.3 V give
            // "🔋 %76 • 52.3V" plus any power part.
            tvMultiBattery.setText(String.format(Locale.getDefault(), "🔋 %%%.0f • %.1fV%s", soc, batV, netStr));
        }

        // 3. İnverter & Şebeke
        if (showInverter && tvMultiInverter != null) {
            // The grid voltage falls back to ac_voltage, then to 0. Output power likewise falls
            // back from ac_output_power to ac_power, then 0.
            double gridV = d.has("grid_voltage") && !d.get("grid_voltage").isJsonNull() ? d.get("grid_voltage").getAsDouble() :
                           (d.has("ac_voltage") && !d.get("ac_voltage").isJsonNull() ? d.get("ac_voltage").getAsDouble() : 0.0);
            double acV = d.has("ac_output_voltage") && !d.get("ac_output_voltage").isJsonNull() ? d.get("ac_output_voltage").getAsDouble() : 220.0;
            int acW = d.has("ac_output_power") && !d.get("ac_output_power").isJsonNull() ? d.get("ac_output_power").getAsInt() :
                      (d.has("ac_power") && !d.get("ac_power").isJsonNull() ? d.get("ac_power").getAsInt() : 0);

            // The first positive value wins. For example, a grid voltage of 0 with an output of
            // 229.4 V shows "229V". The output default of 220 means a reply with neither voltage
            // still shows 220.
            double dispV = (gridV > 0) ? gridV : (acV > 0 ? acV : 220.0);
            tvMultiInverter.setText(String.format(Locale.getDefault(), "⚡ %.0fV • %dW", dispV, acW));
        }

        // 4. Isı & Sıcaklıklar
        if (showTemp && tvMultiTemp != null) {
            // The room temperature falls back from salon_temp to room_temp, then to 0.
            double salonT = d.has("salon_temp") && !d.get("salon_temp").isJsonNull() ? d.get("salon_temp").getAsDouble() :
                            (d.has("room_temp") && !d.get("room_temp").isJsonNull() ? d.get("room_temp").getAsDouble() : 0.0);
            int invT = d.has("inverter_temp") && !d.get("inverter_temp").isJsonNull() ? d.get("inverter_temp").getAsInt() : 0;
            tvMultiTemp.setText(String.format(Locale.getDefault(), "🌡️ %.1f°C • İnv: %d°C", salonT, invT));
        }

        // 5. İklim
        if (showClimate && tvMultiClimate != null) {
            double kmbT = d.has("termostat_kombi") && !d.get("termostat_kombi").isJsonNull() ? d.get("termostat_kombi").getAsDouble() : 0.0;
            double slnT = d.has("termostat_salon") && !d.get("termostat_salon").isJsonNull() ? d.get("termostat_salon").getAsDouble() : 0.0;
            double twrT = d.has("xiaomi_tower") && !d.get("xiaomi_tower").isJsonNull() ? d.get("xiaomi_tower").getAsDouble() : 0.0;
            double kocT = d.has("kocaali_temp") && !d.get("kocaali_temp").isJsonNull() ? d.get("kocaali_temp").getAsDouble() : 0.0;
            // Locale.US only affects the %s template; the four values are already formatted by
            // formatTemperatureValue.
            tvMultiClimate.setText(String.format(Locale.US, "🌡️ K:%s° S:%s° T:%s° D:%s°", 
                formatTemperatureValue(kmbT), formatTemperatureValue(slnT), formatTemperatureValue(twrT), formatTemperatureValue(kocT)));
        }

        // 6. Ağ Be230
        if (showNetBe230 && tvMultiNetBe230 != null) {
            double downKbs = d.has("be230_down_kbs") && !d.get("be230_down_kbs").isJsonNull() ? d.get("be230_down_kbs").getAsDouble() :
                             (d.has("net_be230_down_kbps") && !d.get("net_be230_down_kbps").isJsonNull() ? d.get("net_be230_down_kbps").getAsDouble() : 0.0);
            double upKbs = d.has("be230_up_kbs") && !d.get("be230_up_kbs").isJsonNull() ? d.get("be230_up_kbs").getAsDouble() :
                           (d.has("net_be230_up_kbps") && !d.get("net_be230_up_kbps").isJsonNull() ? d.get("net_be230_up_kbps").getAsDouble() : 0.0);
            // Rates below 1024 are shown in K, and higher ones in M with one decimal. For example,
            // 800 gives "800K" and 2560 gives "2.5M".
            String downStr = downKbs >= 1024 ? String.format(Locale.getDefault(), "%.1fM", downKbs / 1024) : String.format(Locale.getDefault(), "%.0fK", downKbs);
            String upStr = upKbs >= 1024 ? String.format(Locale.getDefault(), "%.1fM", upKbs / 1024) : String.format(Locale.getDefault(), "%.0fK", upKbs);
            tvMultiNetBe230.setText(String.format(Locale.getDefault(), "🌐 WAN: ↓%s • ↑%s", downStr, upStr));
        }

        // 7. Ağ 72
        if (showNet72 && tvMultiNet72 != null) {
            // Receive falls back from s72_rx_kbs to net_72_down_kbps; transmit has no fallback
            // key.
            double s72Rx = d.has("s72_rx_kbs") && !d.get("s72_rx_kbs").isJsonNull() ? d.get("s72_rx_kbs").getAsDouble() :
                           (d.has("net_72_down_kbps") && !d.get("net_72_down_kbps").isJsonNull() ? d.get("net_72_down_kbps").getAsDouble() : 0.0);
            double s72Tx = d.has("s72_tx_kbs") && !d.get("s72_tx_kbs").isJsonNull() ? d.get("s72_tx_kbs").getAsDouble() : 0.0;
            double dhSpeed = d.has("dahua_speed_kbps") && !d.get("dahua_speed_kbps").isJsonNull() ? d.get("dahua_speed_kbps").getAsDouble() : 0.0;
            // The DVR part is appended only for a positive speed.
            String dhStr = dhSpeed > 0 ? String.format(Locale.getDefault(), " • DVR: %.0f K", dhSpeed) : "";
            tvMultiNet72.setText(String.format(Locale.getDefault(), "🖥️ 72: ↓%.0f • ↑%.0f K%s", s72Rx, s72Tx, dhStr));
        }

        // 8. EV
        if (showEv && tvMultiEv != null) {
            double evSoc = d.has("ev_soc") && !d.get("ev_soc").isJsonNull() ? d.get("ev_soc").getAsDouble() : 0.0;
            tvMultiEv.setText(String.format(Locale.getDefault(), "🚗 EV: %%%.0f", evSoc));
        }

        // 9. Sunucular (GO, HA, EX, GT)
        if (showSrv72 && tvMultiSrv72 != null) {
            // Each server row reads its own key prefix and is formatted by formatSrvLine under a
            // fixed two-letter label.
            double cpu = d.has("srv_72_cpu") && !d.get("srv_72_cpu").isJsonNull() ? d.get("srv_72_cpu").getAsDouble() : 0.0;
            double ram = d.has("srv_72_ram") && !d.get("srv_72_ram").isJsonNull() ? d.get("srv_72_ram").getAsDouble() : 0.0;
            double net = d.has("srv_72_net_kbs") && !d.get("srv_72_net_kbs").isJsonNull() ? d.get("srv_72_net_kbs").getAsDouble() : 0.0;
            tvMultiSrv72.setText(formatSrvLine("GO", cpu, ram, net));
        }

        if (showSrv79 && tvMultiSrv79 != null) {
            double cpu = d.has("srv_79_cpu") && !d.get("srv_79_cpu").isJsonNull() ? d.get("srv_79_cpu").getAsDouble() : 0.0;
            double ram = d.has("srv_79_ram") && !d.get("srv_79_ram").isJsonNull() ? d.get("srv_79_ram").getAsDouble() : 0.0;
            double net = d.has("srv_79_net_kbs") && !d.get("srv_79_net_kbs").isJsonNull() ? d.get("srv_79_net_kbs").getAsDouble() : 0.0;
            tvMultiSrv79.setText(formatSrvLine("HA", cpu, ram, net));
        }

        if (showSrv165 && tvMultiSrv165 != null) {
            double cpu = d.has("srv_165_cpu") && !d.get("srv_165_cpu").isJsonNull() ? d.get("srv_165_cpu").getAsDouble() : 0.0;
            double ram = d.has("srv_165_ram") && !d.get("srv_165_ram").isJsonNull() ? d.get("srv_165_ram").getAsDouble() : 0.0;
            double net = d.has("srv_165_net_kbs") && !d.get("srv_165_net_kbs").isJsonNull() ? d.get("srv_165_net_kbs").getAsDouble() : 0.0;
            tvMultiSrv165.setText(formatSrvLine("EX", cpu, ram, net));
        }

        if (showSrv147 && tvMultiSrv147 != null) {
            double cpu = d.has("srv_147_cpu") && !d.get("srv_147_cpu").isJsonNull() ? d.get("srv_147_cpu").getAsDouble() : 0.0;
            double ram = d.has("srv_147_ram") && !d.get("srv_147_ram").isJsonNull() ? d.get("srv_147_ram").getAsDouble() : 0.0;
            double net = d.has("srv_147_net_kbs") && !d.get("srv_147_net_kbs").isJsonNull() ? d.get("srv_147_net_kbs").getAsDouble() : 0.0;
            tvMultiSrv147.setText(formatSrvLine("GT", cpu, ram, net));
        }

        // 10. WiFi Birleştirilmiş Hali
        if (showWifi && tvMultiWifi != null) {
            int w72Home = d.has("wifi_72_home") && !d.get("wifi_72_home").isJsonNull() ? d.get("wifi_72_home").getAsInt() : 0;
            int w72Cam = d.has("wifi_72_cam") && !d.get("wifi_72_cam").isJsonNull() ? d.get("wifi_72_cam").getAsInt() : 0;
            int w165 = d.has("wifi_165") && !d.get("wifi_165").isJsonNull() ? d.get("wifi_165").getAsInt() : 0;

            // Zero is shown as "--" and any other value as its absolute value. For example, -67
            // shows "67".
            String s72H = w72Home != 0 ? String.valueOf(Math.abs(w72Home)) : "--";
            String s72C = w72Cam != 0 ? String.valueOf(Math.abs(w72Cam)) : "--";
            String sEx = w165 != 0 ? String.valueOf(Math.abs(w165)) : "--";

            tvMultiWifi.setText(String.format(Locale.getDefault(), "📶 72(Ev:%s • Kam:%s) • EX:%s", s72H, s72C, sEx));
        }
    }

    /**
     * Example: ("GO", 12.4, 55.6, 1536) gives "GO=CPU:12% RAM:56% AĞ:1.5m", since 1536 / 1024 =
     * 1.5. Rates below 1024 use a k suffix with no decimals.
     */
    private String formatSrvLine(String code, double cpu, double ram, double netKbs) {
        String netStr = netKbs >= 1024 ? String.format(Locale.getDefault(), "%.1fm", netKbs / 1024) : String.format(Locale.getDefault(), "%.0fk", netKbs);
        return String.format(Locale.getDefault(), "%s=CPU:%.0f%% RAM:%.0f%% AĞ:%s", code, cpu, ram, netStr);
    }

    /**
     * Rounds to the nearest pixel; for example, 24 dp at density 2.625 gives 63 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void openMainActivity() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("from_settings_button", true);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
            // SINGLE_TOP reuses an existing MainActivity at the top and delivers the intent
            // through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("FloatingMultiCameraService", "openMainActivity error", e);
        }
    }

    /**
     * One listener per touch surface. Slot 0 is the sensor card, where a tap cycles the window
     * size; slots 1 to 4 are camera overlays, where a double tap toggles full screen. Each
     * instance keeps its own tap time, so taps on two different slots never combine into a double
     * tap.
     */
    private class FloatingTouchDragListener implements View.OnTouchListener {
        private final int slotIndex;
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private boolean isMoving = false;
        private long lastClickTime = 0;
        /**
         * The threshold is in raw screen pixels, not dp, so it covers a smaller physical distance
         * on denser screens.
         */
        private final int MOVE_THRESHOLD = 45; // Harekete geçme toleransı (piksel)

        public FloatingTouchDragListener(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("FloatingMultiCamera", "onTouch: slot=" + slotIndex + ", action=" + event.getActionMasked() + ", rawX=" + event.getRawX() + ", rawY=" + event.getRawY());
            // In full screen every event is consumed and dragging is disabled; only two ACTION_UP
            // events within 550 ms on this surface leave full screen.
            if (fullScreenSlot != -1) {
                // Tam ekran modundayken sadece çift tıklama (çıkış) algılansın
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long now = System.currentTimeMillis();
                    if (now - lastClickTime < 550) {
                        Log.i("FloatingMultiCamera", "Tam ekrandan çıkış çift tıklama ile tetiklendi");
                        toggleFullScreenCamera(fullScreenSlot);
                        // Resetting the time stops a third quick tap from counting as another
                        // double tap.
                        lastClickTime = 0;
                        return true;
                    }
                    lastClickTime = now;
                }
                return true;
            }

            switch (event.getActionMasked()) {
                // Records where the window and the finger started. Returning true here is what
                // makes the view deliver the following MOVE and UP events to this listener.
                case MotionEvent.ACTION_DOWN:
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    isMoving = false;
                    return true;

                case MotionEvent.ACTION_UP:
                    // After a drag, the new spot becomes the restore point for full screen and is
                    // saved as the persisted position. currentPosition keeps its old corner name.
                    if (isMoving) {
                        // Pencere yeni konuma taşındıktan sonra yeni konumu kaydet
                        savedBeforeFullX = params.x;
                        savedBeforeFullY = params.y;
                        getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("pref_multi_floating_x", params.x)
                                .putInt("pref_multi_floating_y", params.y)
                                .apply();
                    } else {
                        long now = System.currentTimeMillis();
                        if (slotIndex > 0) {
                            // Example: taps at 1000 ms and 1400 ms are 400 ms apart, under 550 ms,
                            // so the second tap toggles full screen; taps 600 ms apart only record
                            // the later time.
                            if (now - lastClickTime < 550) {
                                Log.i("FloatingMultiCamera", "Kameraya çift tıklandı, tam ekrana geçiliyor: slot=" + slotIndex);
                                toggleFullScreenCamera(slotIndex);
                                lastClickTime = 0;
                            } else {
                                lastClickTime = now;
                            }
                        } else {
                            // Sürükleme algılanmamış ve slotIndex slot başlık alanıysa: Pencereyi büyüt/küçült (cycle)
                            cycleWindowSize();
                        }
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float diffX = event.getRawX() - initialTouchX;
                    float diffY = event.getRawY() - initialTouchY;
                    // Once the threshold is crossed, the gesture stays a drag until the next
                    // ACTION_DOWN. The window follows the total offset from the start, so the
                    // first 45 px are not lost: a finger 60 px to the right puts x at initialX +
                    // 60.
                    if (!isMoving && (Math.abs(diffX) > MOVE_THRESHOLD || Math.abs(diffY) > MOVE_THRESHOLD)) {
                        isMoving = true;
                    }

                    if (isMoving) {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        // Uses the measured size when the view has been laid out; otherwise it
                        // falls back to params.width and a 300 dp height.
                        int curW = floatingView.getWidth() > 0 ? floatingView.getWidth() : params.width;
                        int curH = floatingView.getHeight() > 0 ? floatingView.getHeight() : dpToPx(300); // güvenli yükseklik

                        params.x = initialX + (int) diffX;
                        params.y = initialY + (int) diffY;

                        // Ekran sınırlarından taşmayı önle
                        params.x = Math.max(0, Math.min(dm.widthPixels - curW, params.x));
                        // If the window is larger than the screen, the upper limit is negative,
                        // and max pins the coordinate to 0.
                        params.y = Math.max(0, Math.min(dm.heightPixels - curH, params.y));

                        try {
                            windowManager.updateViewLayout(floatingView, params);
                        } catch (Exception ignored) {}
                    }
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed.
            return false;
        }
    }

    private void toggleMoveMode() {
        if (isMoveMode) {
            exitMoveMode();
        } else {
            enterMoveMode();
        }
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the overlay window receive key events, and requestFocus
     * directs them to the root view, whose key listener forwards them to handleKeyEvent.
     */
    private void enterMoveMode() {
        if (isMoveMode || floatingView == null || params == null) return;
        isMoveMode = true;

        // FLAG_NOT_FOCUSABLE bayrağını kaldırarak klavye odağını almasını sağla
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Donanım hızlandırma bayrağını koru
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        
        try {
            windowManager.updateViewLayout(floatingView, params);
        } catch (Throwable ignored) {}

        floatingView.setFocusable(true);
        floatingView.setFocusableInTouchMode(true);
        floatingView.requestFocus();

        if (btnMultiMove != null) {
            btnMultiMove.setColorFilter(Color.parseColor("#10B981"));
            btnMultiMove.setBackgroundColor(Color.parseColor("#1E3A8A"));
        }
        Toast.makeText(this, "Taşıma modu aktif:\nOk tuşlarıyla taşıyın, OK tuşu ile sabitleyin.", Toast.LENGTH_LONG).show();
    }

    /**
     * Restores non-focusable input so keys go back to the app underneath, and persists the final x
     * and y. The corner name in currentPosition is not changed.
     */
    private void exitMoveMode() {
        if (!isMoveMode || floatingView == null || params == null) return;
        isMoveMode = false;

        // FLAG_NOT_FOCUSABLE bayrağını geri ekleyerek odaklanmayı tekrar önle
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Donanım hızlandırma bayrağını koru
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        
        try {
            windowManager.updateViewLayout(floatingView, params);
        } catch (Throwable ignored) {}

        if (btnMultiMove != null) {
            btnMultiMove.setColorFilter(Color.parseColor("#38BDF8"));
            btnMultiMove.setBackgroundColor(Color.TRANSPARENT);
        }

        // Yeni konumu kaydet
        getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("pref_multi_floating_x", params.x)
                .putInt("pref_multi_floating_y", params.y)
                .apply();

        Toast.makeText(this, "Konum sabitlendi", Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts only in move mode and only on ACTION_DOWN; key-up and unhandled keys return false so
     * other handlers can use them.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        if (!isMoveMode || floatingView == null || params == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Each press moves the window by 24 dp, clamped between 0 and screen size minus window
            // size. For example, a 1080 px screen, a 572 px window, x = 480 and a 63 px step give
            // min(508, 543) = 508.
            int step = dpToPx(24); // Her tuş basışında 24dp kaydır
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenW = dm.widthPixels;
            int screenH = dm.heightPixels;
            int curW = floatingView.getWidth() > 0 ? floatingView.getWidth() : params.width;
            int curH = floatingView.getHeight() > 0 ? floatingView.getHeight() : dpToPx(300);

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    params.y = Math.max(0, params.y - step);
                    windowManager.updateViewLayout(floatingView, params);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    params.y = Math.min(Math.max(0, screenH - curH), params.y + step);
                    windowManager.updateViewLayout(floatingView, params);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    params.x = Math.max(0, params.x - step);
                    windowManager.updateViewLayout(floatingView, params);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    params.x = Math.min(Math.max(0, screenW - curW), params.x + step);
                    windowManager.updateViewLayout(floatingView, params);
                    return true;
                // Any of these confirm or back keys ends move mode and is consumed, so BACK does
                // not reach the app below.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_BACK:
                    exitMoveMode();
                    return true;
            }
        }
        return false;
    }

    /**
     * Places the window in one of four screen corners and saves the result. An unknown name leaves
     * x and y unchanged, but is still saved as the current position.
     */
    public void applyPosition(String pos) {
        if (pos == null || pos.isEmpty()) {
            pos = "top_right";
        }
        // The name is stored before the full-screen check, but in full screen nothing is moved or
        // written to preferences.
        currentPosition = pos;

        if (fullScreenSlot != -1) {
            // Tam ekran modundayken otomatik köşe kaydırma/konumlandırmayı engelle
            return;
        }

        final String targetPos = pos;

        if (params == null || windowManager == null || floatingView == null) return;

        // Calls from other threads re-post themselves to the main looper, because the window must
        // be updated on the thread that added it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> applyPosition(targetPos));
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        try {
            // Real metrics include the system bar areas; if the call fails, the resource metrics
            // are used instead.
            windowManager.getDefaultDisplay().getRealMetrics(dm);
        } catch (Throwable th) {
            dm = getResources().getDisplayMetrics();
        }
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        // View henüz ölçülmemişse fallback boyutlar kullan
        int curW = floatingView.getWidth() > 0 ? floatingView.getWidth() : (params.width > 0 ? params.width : dpToPx(SIZES_DP[currentSizeMode]));
        int curH = floatingView.getHeight() > 0 ? floatingView.getHeight() : (params.height > 0 ? params.height : dpToPx(300));

        params.gravity = Gravity.TOP | Gravity.START;
        if ("top_left".equalsIgnoreCase(pos)) {
            params.x = 0;
            params.y = 0;
        } else if ("top_right".equalsIgnoreCase(pos)) {
            // Right-hand corners subtract the window width, for example 1080 − 572 = 508, and
            // never go below 0.
            params.x = Math.max(0, screenW - curW);
            params.y = 0;
        } else if ("bottom_left".equalsIgnoreCase(pos)) {
            params.x = 0;
            params.y = Math.max(0, screenH - curH);
        } else if ("bottom_right".equalsIgnoreCase(pos)) {
            params.x = Math.max(0, screenW - curW);
            params.y = Math.max(0, screenH - curH);
        }

        try {
            windowManager.updateViewLayout(floatingView, params);
            // Preferences are written only after updateViewLayout succeeds, so a failed move
            // leaves the saved position as it was.
            getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("pref_multi_floating_x", params.x)
                    .putInt("pref_multi_floating_y", params.y)
                    .putString("pref_multi_floating_pos", pos)
                    .apply();
            Log.i("FloatingMultiCamera", "applyPosition köşeye uygulandı: " + pos + " (x=" + params.x + ", y=" + params.y + ", w=" + curW + ", h=" + curH + ")");
        } catch (Exception e) {
            Log.e("FloatingMultiCamera", "applyPosition error: " + e.getMessage());
        }
    }

    /**
     * Moves the sensor card between two parents: first child of the root, above the cameras, or a
     * top-aligned child of containerCam1, over the first camera. The choice is stored in the field
     * before the null check, so a call made before the views exist still records it.
     */
    public void applySensorOverlay(boolean overlay) {
        isSensorOverlay = overlay;
        if (cardMultiSensors == null || rootMultiFloatingView == null || containerCam1 == null) return;

        try {
            ViewGroup parent = (ViewGroup) cardMultiSensors.getParent();
            if (overlay) {
                // Kameraların üstüne (containerCam1 içerisine) gömülü bindir, layout'u bozmadan
                if (parent != containerCam1) {
                    // The card must leave its old parent first, because addView throws for a child
                    // that already has a parent.
                    if (parent != null) parent.removeView(cardMultiSensors);
                    cardMultiSensors.setBackgroundColor(Color.parseColor("#80000000")); // Internal Card Background
                    
                    // Sol üst köşeye yerleştir
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
                    containerCam1.addView(cardMultiSensors, lp);
                }
            } else {
                // Sensörler kameraların üstünde, geleneksel üst kısımda normal LinearLayout olarak
                if (parent != rootMultiFloatingView) {
                    if (parent != null) parent.removeView(cardMultiSensors);
                    cardMultiSensors.setBackgroundColor(Color.parseColor("#400B1329")); // Internal Card Normal BG
                    
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Index 0 puts the card above the camera list in the root column.
                    rootMultiFloatingView.addView(cardMultiSensors, 0, lp);
                }
            }

            getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("pref_multi_sensor_overlay", overlay)
                    .apply();
                    
            // The window height is recomputed because the card now adds height, in normal mode, or
            // none, in overlay mode.
            applyLayoutDimensions();
        } catch (Exception e) {
            Log.e("FloatingMultiCamera", "applySensorOverlay error: " + e.getMessage());
        }
    }

    /**
     * Tears down in dependency order: the running flag and closed broadcast, then the polling
     * loop, the receiver, the window, and finally the four WebViews. Each removal step tolerates
     * failure.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsMultiFloatingRunning = false;
        notifyStateChanged(false);
        stopTelemetryPolling();
        try {
            unregisterReceiver(configReceiver);
        } catch (Exception ignored) {}
        if (windowManager != null && floatingView != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Exception ignored) {}
        }
        // The WebViews are destroyed after the window is removed, so no destroyed view stays
        // attached on screen.
        if (wvCamera1 != null) wvCamera1.destroy();
        if (wvCamera2 != null) wvCamera2.destroy();
        if (wvCamera3 != null) wvCamera3.destroy();
        if (wvCamera4 != null) wvCamera4.destroy();
    }
}
