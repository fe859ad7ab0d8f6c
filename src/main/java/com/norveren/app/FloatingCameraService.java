/*
 * Runs a foreground service that draws a draggable window above other apps, holding a WebView that
 * plays a live camera stream and a panel of telemetry text rows. onCreate loads saved options,
 * registers a receiver for config-updated broadcasts, starts the foreground notification and
 * builds and adds the window. It then starts two self-rescheduling polls on one main-thread
 * Handler: telemetry every 3.5 s and remote config every 30 s. Fetched config is written into the
 * "norveren_prefs" file and re-read by onRemoteConfigUpdated, so that file is the state the poll,
 * the broadcast and the window share. The single LayoutParams object is changed in place by drag,
 * resize, full screen and key-driven move mode, and each change is pushed with updateViewLayout.
 */
package com.norveren.app;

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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Özel sistem izni (WindowManager) kullanarak diğer uygulamaların üzerinde yüzen
 * pencereli kamera ve telemetri servisi.
 */
public class FloatingCameraService extends Service {
    /**
     * Notification channel id and the notification id passed to startForeground; the same id must
     * be reused to update or replace that ongoing notification.
     */
    private static final String CHANNEL_ID = "norveren_floating_channel";
    private static final int NOTIF_ID = 9002;

    /**
     * Running flag for the whole process, set at the start of onCreate and cleared in onDestroy;
     * volatile so a read from another thread sees the latest write.
     */
    private static volatile boolean sIsFloatingRunning = false;

    /**
     * Static read of the running flag; it needs no instance, so callers can check it before
     * starting the service.
     */
    public static boolean isFloatingRunning() {
        return sIsFloatingRunning;
    }

    /**
     * params is the one LayoutParams object that every move, resize and full-screen change edits
     * before calling updateViewLayout.
     */
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams params;

    private FrameLayout rootFloatingView;
    private WebView wvFloatingCamera;
    private ProgressBar pbFloatingLoading;
    private ImageButton btnFloatingClose;
    private ImageButton btnFloatingMove;
    private ImageButton btnFloatingSettings;
    
    /**
     * isMoveMode is true while key-driven move mode makes the window focusable; isFullScreen is
     * true while the window is centred at up to 768 px high, which also blocks size cycling, drag
     * saving and the HUD.
     */
    private boolean isMoveMode = false;
    private boolean isFullScreen = false;
    
    // Tam ekran geçişi için önceki konum ve boyut değerleri
    private int savedBeforeFullX = 0;
    private int savedBeforeFullY = 0;
    private int savedBeforeFullWidth = 0;
    private int savedBeforeFullHeight = 0;
    /**
     * Flags and gravity are saved too, because full screen replaces both, and the normal window
     * relies on FLAG_NOT_FOCUSABLE and top-start gravity for its x/y meaning.
     */
    private int savedBeforeFlags = 0;
    private int savedBeforeGravity = 0;
    
    // Pencere Boyutlandırma Ayarları (Dinamik Dp Boyutları: Genişlik, Yükseklik)
    private int currentSizeMode = 1; // Varsayılan: Orta (1: 272*153, 2: 336*189, 3: 416*234)
    /**
     * Width and height in dp for each size mode with video, all 16:9 (for example 272 × 9 / 16 =
     * 153). currentSizeMode indexes this table, so it must stay within 0..3, and this table must
     * keep the same length as SENSOR_ONLY_SIZES_DP because both are indexed by one mode.
     */
    private final int[][] SIZES_DP = {
        {208, 117},
        {272, 153},
        {336, 189},
        {416, 234}
    };
    /**
     * Smaller sizes used when the video is hidden and only telemetry rows are shown; indexed by
     * the same mode as SIZES_DP.
     */
    private final int[][] SENSOR_ONLY_SIZES_DP = {
        {150, 85},
        {180, 100},
        {210, 115},
        {250, 135}
    };

    /**
     * Telemetry panel and its rows; updateHudVisibility shows or hides each row by its matching
     * show flag, and fetchTelemetry fills the text.
     */
    private LinearLayout layoutFloatingHud;
    private TextView tvFloatingPv, tvFloatingBattery, tvFloatingInverter;
    private TextView tvFloatingTemp, tvFloatingClimate;
    private TextView tvFloatingNetBe230, tvFloatingNet72, tvFloatingEv;
    private TextView tvFloatingSrv72, tvFloatingSrv79, tvFloatingSrv165, tvFloatingSrv147, tvFloatingWifi;
    /**
     * Camera name label, set to GONE in every place that touches it.
     */
    private TextView tvFloatingCamName;
    
    // Dashboard options
    private boolean showCameraVideo = true;
    /**
     * These defaults match the ones passed in loadPreferences, which overwrites all of them in
     * onCreate before any view is built.
     */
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
     * The camera id is placed in the stream URL as the src parameter; the name appears only in the
     * notification title and toasts.
     */
    private String selectedCameraId = "kamera10";
    private String selectedCameraName = "Kamera 10";

    /**
     * Shared OkHttp client for the telemetry, config and size-sync calls; retryOnConnectionFailure
     * lets OkHttp silently retry certain connection-level failures.
     */
    private OkHttpClient httpClient;
    /**
     * Main-thread handler that runs both polling loops and the posted config refresh, so the view
     * work they trigger happens on the UI thread.
     */
    private final Handler telemetryHandler = new Handler(Looper.getMainLooper());
    private Runnable telemetryRunnable;
    private Runnable configSyncRunnable;
    /**
     * Parses both JSON endpoints into JsonObject trees; it is called from OkHttp callback threads.
     */
    private final Gson gson = new Gson();

    /**
     * Receives the app-internal CONFIG_UPDATED broadcast and reapplies preferences; a registered
     * receiver runs onReceive on the main thread, so it can touch views directly.
     */
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already limits it; the check also
            // guards against a null intent.
            if (intent != null && "com.norveren.app.CONFIG_UPDATED".equals(intent.getAction())) {
                onRemoteConfigUpdated();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is raised before anything that can fail, so the service reports itself as
        // running while it is still starting.
        sIsFloatingRunning = true;
        
        httpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();

        // Preferences must be read before the notification and the window are built: the title
        // uses selectedCameraName, and the initial size uses showCameraVideo and currentSizeMode.
        loadPreferences();

        // Register broadcast receiver for configuration updates
        IntentFilter configFilter = new IntentFilter("com.norveren.app.CONFIG_UPDATED");
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(configReceiver, configFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(configReceiver, configFilter);
        }

        // Foreground bildirim başlat
        try {
            // On API 29 and up the service declares the media-playback type, and both upper
            // branches pass the same type. A failure is logged instead of thrown, so the window
            // setup below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, createNotification());
            }
        } catch (Throwable t) {
            Log.e("FloatingCameraService", "startForeground error", t);
        }

        // Floating window setup
        try {
            // Errors while building the window are logged here; a failure in addView itself is
            // handled inside setupFloatingWindow by stopping the service.
            setupFloatingWindow();
        } catch (Throwable t) {
            Log.e("FloatingCameraService", "setupFloatingWindow error", t);
        }
        
        // Both polls post their first run at once, so the first telemetry and config requests go
        // out right after creation.
        startTelemetryPolling();
        startConfigSyncPolling();
    }

    /**
     * Copies every overlay option from norveren_prefs into fields. It runs at start and again in
     * onRemoteConfigUpdated after the file has changed. pref_floating_size_mode is read here, but
     * fetchRemoteConfig never writes it, so remote config leaves the size alone.
     */
    private void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        selectedCameraId = sp.getString("pref_selected_cam_id", "kamera10");
        selectedCameraName = sp.getString("pref_selected_cam_name", "Kamera 10");
        showCameraVideo = sp.getBoolean("pref_show_camera_video", true);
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
        currentSizeMode = sp.getInt("pref_floating_size_mode", 1);
    }

    /**
     * Creates or refreshes the low-importance channel, then builds an ongoing notification whose
     * tap opens MainActivity. Creating a channel that already exists only updates its name and
     * description.
     */
    private Notification createNotification() {
        NotificationChannel chan = new NotificationChannel(
                CHANNEL_ID, "NorveRen Yüzen Kamera", NotificationManager.IMPORTANCE_LOW);
        chan.setDescription("Diğer uygulamaların üzerinde canlı kamera ve telemetri yayını");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(chan);

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and up; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("📹 Yüzen Kamera Devrede (" + selectedCameraName + ")")
                .setContentText("Kamera ve telemetri diğer uygulamaların üzerinde gösteriliyor.")
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    /**
     * Inflates the overlay, wires touch, click and key handling, configures the WebView and adds
     * the window last. Views are looked up before sizing because updateVideoVisibility and
     * updateHudVisibility touch them, and addView comes last so params already hold the resized,
     * clamped bounds.
     */
    private void setupFloatingWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        floatingView = inflater.inflate(R.layout.layout_floating_camera, null);

        rootFloatingView = floatingView.findViewById(R.id.rootFloatingView);
        wvFloatingCamera = floatingView.findViewById(R.id.wvFloatingCamera);
        pbFloatingLoading = floatingView.findViewById(R.id.pbFloatingLoading);
        layoutFloatingHud = floatingView.findViewById(R.id.layoutFloatingHud);
        tvFloatingPv = floatingView.findViewById(R.id.tvFloatingPv);
        tvFloatingBattery = floatingView.findViewById(R.id.tvFloatingBattery);
        tvFloatingInverter = floatingView.findViewById(R.id.tvFloatingInverter);
        tvFloatingTemp = floatingView.findViewById(R.id.tvFloatingTemp);
        tvFloatingClimate = floatingView.findViewById(R.id.tvFloatingClimate);
        tvFloatingNetBe230 = floatingView.findViewById(R.id.tvFloatingNetBe230);
        tvFloatingNet72 = floatingView.findViewById(R.id.tvFloatingNet72);
        tvFloatingEv = floatingView.findViewById(R.id.tvFloatingEv);
        tvFloatingSrv72 = floatingView.findViewById(R.id.tvFloatingSrv72);
        tvFloatingSrv79 = floatingView.findViewById(R.id.tvFloatingSrv79);
        tvFloatingSrv165 = floatingView.findViewById(R.id.tvFloatingSrv165);
        tvFloatingSrv147 = floatingView.findViewById(R.id.tvFloatingSrv147);
        tvFloatingWifi = floatingView.findViewById(R.id.tvFloatingWifi);
        tvFloatingCamName = floatingView.findViewById(R.id.tvFloatingCamName);
        btnFloatingClose = floatingView.findViewById(R.id.btnFloatingClose);
        btnFloatingMove = floatingView.findViewById(R.id.btnFloatingMove);
        btnFloatingSettings = floatingView.findViewById(R.id.btnFloatingSettings);

        // Picks the dp size from the video table or the sensor-only table. Example: mode 1 with
        // video gives 272 × 153 dp, which is 544 × 306 px at density 2.0.
        int initWdp = showCameraVideo ? SIZES_DP[currentSizeMode][0] : SENSOR_ONLY_SIZES_DP[currentSizeMode][0];
        int initHdp = showCameraVideo ? SIZES_DP[currentSizeMode][1] : SENSOR_ONLY_SIZES_DP[currentSizeMode][1];

        int widthPx = dpToPx(initWdp);
        int heightPx = dpToPx(initHdp);

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // lets key input keep going to the app underneath until move mode clears it.
        params = new WindowManager.LayoutParams(
                widthPx, // Başlangıç genişlik
                heightPx, // Başlangıç yükseklik
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );

        // Top-start gravity makes x and y plain pixel offsets from the top-left corner, which the
        // drag maths, the clamping and the saved position all assume.
        params.gravity = Gravity.TOP | Gravity.START;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        // The default position sits against the right edge with a 16 dp margin. Example at density
        // 2.0: a 1080 px wide screen and a 544 px window give x = 1080 − 544 − 32 = 504 and y =
        // 120.
        int defaultX = dm.widthPixels - widthPx - dpToPx(16);
        int defaultY = dpToPx(60);
        params.x = sp.getInt("pref_floating_x", defaultX);
        params.y = sp.getInt("pref_floating_y", defaultY);

        // Setup visibility and boundaries
        if (tvFloatingCamName != null) {
            tvFloatingCamName.setVisibility(View.GONE); // Always hidden
        }
        // These run before addView. updateVideoVisibility ends in applyWindowSize, whose
        // updateViewLayout fails on a view not yet added and is swallowed, but the width, height
        // and clamped x/y it wrote into params are what addView then uses.
        updateHudVisibility();
        updateVideoVisibility();

        // Sürüklama (Touch Moving) Dinleyicisi & Tıklayıcı Ayırıcı
        View.OnTouchListener floatingTouchListener = new View.OnTouchListener() {
            // Drag state: the window position and the raw pointer position at ACTION_DOWN. Each
            // MOVE places the window at its start position plus the total finger offset instead of
            // adding up small deltas.
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the view moves under the finger;
                // view-relative coordinates would shift with every updateViewLayout.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        float diffX = Math.abs(event.getRawX() - initialTouchX);
                        float diffY = Math.abs(event.getRawY() - initialTouchY);
                        long duration = System.currentTimeMillis() - touchStartTime;
                        
                        // Kısa dokunuşsa ve çok hareket etmemişse boyutu döndür/küçült
                        if (diffX < dpToPx(15) && diffY < dpToPx(15) && duration < 350) {
                            // A tap moves under 15 dp on each axis and lasts under 350 ms. Example
                            // at density 2.0: a 20 px wobble in 200 ms is a tap (limit 30 px),
                            // while a 40 px slide is a drag and saves the position.
                            cycleWindowSize();
                        } else if (!isFullScreen) {
                            // Sürüklemeyse son pozisyonu diske kaydet (tam ekranda x/y merkeze
                            // göredir, kaydedilmez)
                            SharedPreferences prefs = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
                            // commit writes synchronously on the UI thread, so the position is on
                            // disk before this event returns.
                            prefs.edit()
                                    .putInt("pref_floating_x", params.x)
                                    .putInt("pref_floating_y", params.y)
                                    .commit();
                        }
                        return true;
                    // The position is not clamped here; clamping happens only in applyWindowSize
                    // and in key-driven moves.
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                // Other actions, such as CANCEL, are not consumed.
                return false;
            }
        };

        // The same listener is set on the root and on the HUD so the whole window drags, and the
        // WebView listener below forwards to it.
        floatingView.setOnTouchListener(floatingTouchListener);
        
        if (layoutFloatingHud != null) {
            layoutFloatingHud.setOnTouchListener(floatingTouchListener);
        }

        // Kamera video penceresine gelen dokunuşları takip eden ve özel çift tıklama (Double Tap) yapan bir Listener
        if (wvFloatingCamera != null) {
            wvFloatingCamera.setOnTouchListener(new View.OnTouchListener() {
                // Where the last finger went down and when the last tap ended; a lastTapTime of 0
                // means no first tap is pending.
                private float downX, downY;
                private long lastTapTime = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        float diffX = Math.abs(event.getRawX() - downX);
                        float diffY = Math.abs(event.getRawY() - downY);
                        long now = System.currentTimeMillis();

                        // Çok hareket etmemişse tıklamadır. İki tıklama arası 350ms altındaysa çift tıklamadır.
                        if (diffX < dpToPx(15) && diffY < dpToPx(15)) {
                            // A second tap within 350 ms toggles full screen and returns early, so
                            // that UP never reaches the shared listener. The first tap was already
                            // forwarded, so outside full screen it also cycles the size once.
                            // Resetting lastTapTime makes a third quick tap start a new pair.
                            if (now - lastTapTime < 350) {
                                toggleFullScreenCamera();
                                lastTapTime = 0;
                                return true;
                            }
                            lastTapTime = now;
                        }
                    }
                    // Every event the double tap does not consume, including DOWN and MOVE, goes
                    // on to the shared listener, so dragging works over the video too; returning
                    // its true result keeps the WebView from handling the touch itself.
                    return floatingTouchListener.onTouch(v, event);
                }
            });
        }

        // Kapat butonu
        btnFloatingClose.setOnClickListener(v -> {
            Toast.makeText(this, "Yüzen kamera kapatıldı", Toast.LENGTH_SHORT).show();
            // stopSelf leads to onDestroy, which removes the window and stops polling.
            stopSelf();
        });

        // Ayarlar butonu
        if (btnFloatingSettings != null) {
            btnFloatingSettings.setOnClickListener(v -> {
                openMainActivity();
            });
        }

        // Taşıma butonları
        if (btnFloatingMove != null) {
            btnFloatingMove.setOnClickListener(v -> toggleMoveMode());
        }

        // Taşıma modunda uzaktan kumanda tuşlarını yakalamak için
        if (floatingView instanceof MoveFrameLayout) {
            ((MoveFrameLayout) floatingView).setKeyInterceptListener(this::handleKeyEvent);
        }

        // WebView Ayarları
        wvFloatingCamera.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // JavaScript is needed by the stream page and by injectMediaControlsRemover; LOAD_NO_CACHE
        // makes each load fetch the page again.
        WebSettings ws = wvFloatingCamera.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false); // Canlı yayının otomatik oynatılması
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The progress bar shows while a page loads and hides when it finishes; SSL errors cancel
        // the load.
        wvFloatingCamera.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbFloatingLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbFloatingLoading.setVisibility(View.GONE);
                // Injection waits for onPageFinished because the script needs document.head; each
                // call appends another style element.
                injectMediaControlsRemover();
                
                // Biraz geciktirerek tekrar uygulayalım ki dinamik olarak video render olunca hepsi ölsün
                view.postDelayed(() -> injectMediaControlsRemover(), 500);
                view.postDelayed(() -> injectMediaControlsRemover(), 1500);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel stops the load on any certificate error, so an https stream must present
                // a certificate the WebView accepts.
                handler.cancel();
            }
        });

        wvFloatingCamera.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Media permission requests are granted, with exactly the resources asked for,
                // only when the page origin matches the configured server; anything else is
                // denied.
                if (isStreamOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        // Loads the stream URL, or about:blank in sensor-only mode; updateVideoVisibility above
        // has already started the same load once.
        loadStreamUrl();

        try {
            // addView throws if the overlay permission is missing or the window is refused; the
            // service then shows the error and stops itself.
            windowManager.addView(floatingView, params);
        } catch (Exception e) {
            Toast.makeText(this, "Yüzen pencere izni hatası: " + e.getMessage(), Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    /**
     * Hides the native video controls and elements of class info, stretches video to fill the
     * window, and mutes and plays every video found. The per-element loop only reaches videos
     * present at that moment, which is why onPageFinished repeats the call; the CSS part also
     * covers videos added later.
     */
    private void injectMediaControlsRemover() {
        if (wvFloatingCamera == null) return;
        String js = "javascript:(function() { " +
                "  var style = document.createElement('style'); " +
                "  style.innerHTML = 'video::-webkit-media-controls { display:none !important; } " +
                "                     video::-webkit-media-controls-enclosure { display:none !important; } " +
                "                     video::-webkit-media-controls-panel { display:none !important; } " +
                "                     video::-webkit-media-controls-play-button { display:none !important; } " +
                "                     video::-webkit-media-controls-start-playback-button { display:none !important; } " +
                "                     .info { display:none !important; } " +
                "                     video, video-stream { width:100% !important; height:100% !important; object-fit:fill !important; margin:0 !important; padding:0 !important; background:transparent !important; border:none !important; }'; " +
                "  document.head.appendChild(style); " +
                "  var vids = document.querySelectorAll('video'); " +
                "  for(var i=0; i<vids.length; i++) { " +
                "    vids[i].muted = true; " +
                "    vids[i].volume = 0; " +
                "    vids[i].controls = false; " +
                "    vids[i].setAttribute('playsinline', ''); " +
                "    vids[i].setAttribute('webkit-playsinline', ''); " +
                "    vids[i].setAttribute('autoplay', ''); " +
                "    vids[i].removeAttribute('controls'); " +
                "    try { vids[i].play(); } catch(e) {} " +
                "  } " +
                "})()";
        // evaluateJavascript runs the script in the loaded page; the null callback discards its
        // result.
        wvFloatingCamera.evaluateJavascript(js, null);
    }

    /**
     * Applies showCameraVideo to the window. With video it sets the framed background and loads
     * the stream; without it, a transparent background and a blank page. Both paths end by
     * resizing from the matching size table.
     */
    private void updateVideoVisibility() {
        if (showCameraVideo) {
            if (rootFloatingView != null) {
                rootFloatingView.setBackgroundResource(R.drawable.bg_floating_window);
            }
            wvFloatingCamera.setVisibility(View.VISIBLE);
            if (tvFloatingCamName != null) tvFloatingCamName.setVisibility(View.GONE);
            loadStreamUrl();
        } else {
            if (rootFloatingView != null) {
                rootFloatingView.setBackgroundColor(Color.TRANSPARENT);
            }
            wvFloatingCamera.setVisibility(View.GONE);
            // Loading about:blank tears down the stream page, so no video keeps playing behind the
            // hidden view.
            wvFloatingCamera.loadUrl("about:blank");
            if (tvFloatingCamName != null) tvFloatingCamName.setVisibility(View.GONE);
            pbFloatingLoading.setVisibility(View.GONE);
        }
        
        // Görünürlük değiştiği anda boyutlarımızı güncelleyelim
        applyWindowSize(currentSizeMode, false);
    }

    private void loadStreamUrl() {
        if (!showCameraVideo) {
            wvFloatingCamera.loadUrl("about:blank");
            return;
        }
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        // replace removes every ':8080' in the string, not only the port, so the result uses the
        // scheme's default port.
        String baseHost = sp.getString("server_url", "http://203.0.113.5:8080").replace(":8080", "");
        if (baseHost.endsWith("/")) {
            baseHost = baseHost.substring(0, baseHost.length() - 1);
        }
        String streamUrl = baseHost + "/go2rtc/stream.html?src=" + selectedCameraId + "&mode=webrtc,mse,mp4,mjpeg&media=video";
        wvFloatingCamera.loadUrl(streamUrl);
    }

    private boolean isStreamOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null || origin.getScheme() == null) return false;
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        String baseHost = sp.getString("server_url", "http://203.0.113.5:8080").replace(":8080", "");
        Uri base = Uri.parse(baseHost);
        return base.getHost() != null && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    /**
     * Reloads preferences and applies only what changed: the HUD rows every time, the video mode
     * when showCameraVideo flipped, and otherwise the stream when the camera id changed. Old
     * values are captured before loadPreferences overwrites the fields. It runs on the main thread
     * whether the receiver calls it or fetchRemoteConfig posts it.
     */
    private void onRemoteConfigUpdated() {
        String oldCamId = selectedCameraId;
        boolean oldShowVideo = showCameraVideo;

        loadPreferences(); // Güncel ayarları al

        if (tvFloatingCamName != null) tvFloatingCamName.setVisibility(View.GONE);
        updateHudVisibility();

        if (showCameraVideo != oldShowVideo) {
            // updateVideoVisibility already reloads or blanks the stream, so the camera-id check
            // is only needed in the branch below.
            updateVideoVisibility();
            Toast.makeText(this, showCameraVideo ? "Kamera Akışı Açıldı" : "Sadece Sensör Moduna Geçildi", Toast.LENGTH_SHORT).show();
        } else if (showCameraVideo && (oldCamId == null || !oldCamId.equals(selectedCameraId))) {
            loadStreamUrl();
            Toast.makeText(this, "Canlı Kamera Değişti: " + selectedCameraName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches between the normal overlay and a centred 16:9 window. It saves the normal gravity,
     * position, size and flags first and restores them exactly on the way back.
     */
    private void toggleFullScreenCamera() {
        if (isFullScreen) {
            // Normal boyuta dön
            isFullScreen = false;
            params.gravity = savedBeforeGravity;
            params.x = savedBeforeFullX;
            params.y = savedBeforeFullY;
            params.width = savedBeforeFullWidth;
            params.height = savedBeforeFullHeight;
            params.flags = savedBeforeFlags;
            
            // isFullScreen is cleared before this call because updateHudVisibility hides the panel
            // while full screen is set.
            updateHudVisibility();
            Toast.makeText(this, "Normal yüzer ekrana dönüldü", Toast.LENGTH_SHORT).show();
        } else {
            // Tam ekran moduna geç
            savedBeforeFullX = params.x;
            savedBeforeFullY = params.y;
            savedBeforeFullWidth = params.width;
            savedBeforeFullHeight = params.height;
            savedBeforeFlags = params.flags;
            savedBeforeGravity = params.gravity;
            
            isFullScreen = true;
            
            // Paneli gizle
            if (layoutFloatingHud != null) layoutFloatingHud.setVisibility(View.GONE);
            
            // En fazla 768 piksel yükseklikte, ekrana sığan 16:9 pencere
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Height is capped at 768 px and at the screen height; width follows 16:9 and is
            // capped at the screen width. Example: a 1920 × 1080 screen gives 768 px high and 768
            // × 16 / 9 = 1365 px wide after integer division.
            int targetHeightPx = Math.min(768, dm.heightPixels);
            int targetWidthPx = Math.min((targetHeightPx * 16) / 9, dm.widthPixels);
            
            // With CENTER gravity, x and y become offsets from the centre, which is why drag
            // saving is skipped in full screen.
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            params.width = targetWidthPx;
            params.height = targetHeightPx;
            // The flags are replaced, not added, so FLAG_NOT_FOCUSABLE is dropped while in full
            // screen; savedBeforeFlags brings it back. FLAG_NOT_TOUCH_MODAL passes touches outside
            // the window to windows behind.
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | 
                           WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | 
                           WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
                           WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                           
            Toast.makeText(this, "Tam Ekran (768p) - Çıkmak için çift tıklayın", Toast.LENGTH_SHORT).show();
        }
        
        try {
            // One updateViewLayout applies either branch; errors, such as the view no longer being
            // attached, are ignored.
            windowManager.updateViewLayout(floatingView, params);
        } catch (Exception ignored) {}
    }

    // Pencere boyutlarını döngüsel değiştiren fonksiyon
    private void cycleWindowSize() {
        // Cycling is off in full screen so that a tap on the large window does not shrink it to a
        // floating size.
        if (isFullScreen) return;
        
        // Wraps after the last mode: 3 + 1 = 4 and 4 % 4 = 0, so the largest size goes back to the
        // smallest.
        currentSizeMode = (currentSizeMode + 1) % SIZES_DP.length;
        
        // Tercihi diske yaz
        getSharedPreferences("norveren_prefs", MODE_PRIVATE).edit()
                .putInt("pref_floating_size_mode", currentSizeMode)
                .apply();

        // applyWindowSize also stores the adjusted position; the size mode itself is saved with
        // apply just above.
        applyWindowSize(currentSizeMode, false);
        
        // The toast labels follow the index order of the size tables.
        String[] modeNames = {"Küçük Boyut", "Orta Boyut", "Büyük Boyut", "Ekstra Büyük Boyut"};
        Toast.makeText(this, modeNames[currentSizeMode], Toast.LENGTH_SHORT).show();
    }

    // Belirli bir boyuta hızlı geçiş yapmak için
    private void applyWindowSize(int modeIndex, boolean syncToCloud) {
        // Out-of-range modes and calls before the window is built are ignored, so a bad mode never
        // reaches the table lookups below.
        if (modeIndex < 0 || modeIndex >= SIZES_DP.length || params == null || floatingView == null) return;
        currentSizeMode = modeIndex;

        // Sağ alt köşe koordinatını sabitleyerek büyütüp küçültme (Yer kaplayış sabit kalır)
        int currentBottomX = params.x + params.width;
        // The right and bottom edges are kept, so resizing grows or shrinks toward the top-left.
        // Example: x = 504 with width 544 gives a right edge at 1048; a new width of 672 puts x at
        // 376.
        int currentBottomY = params.y + params.height;

        int targetWdp, targetHdp;
        if (showCameraVideo) {
            targetWdp = SIZES_DP[currentSizeMode][0];
            targetHdp = SIZES_DP[currentSizeMode][1];
        } else {
            targetWdp = SENSOR_ONLY_SIZES_DP[currentSizeMode][0];
            targetHdp = SENSOR_ONLY_SIZES_DP[currentSizeMode][1];
        }

        int newW = dpToPx(targetWdp);
        int newH = dpToPx(targetHdp);

        params.width = newW;
        params.height = newH;
        params.x = currentBottomX - newW;
        params.y = currentBottomY - newH;

        // Pencereyi ekran sınırları içinde tut
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Left and top are clamped first, then right and bottom. A window larger than the screen
        // therefore ends with a negative x or y. Example: on a 1080 px wide screen, x = 700 with
        // width 544 becomes 536.
        if (params.x < 0) params.x = 0;
        if (params.y < 0) params.y = 0;
        if (params.x + params.width > dm.widthPixels) params.x = dm.widthPixels - params.width;
        if (params.y + params.height > dm.heightPixels) params.y = dm.heightPixels - params.height;

        // Konumu local kaydet
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        // commit blocks until written, so the stored position matches the window once this
        // returns.
        sp.edit()
                .putInt("pref_floating_x", params.x)
                .putInt("pref_floating_y", params.y)
                .commit();

        try {
            // This fails quietly before addView, while the view is not attached; params still keep
            // the new bounds.
            windowManager.updateViewLayout(floatingView, params);
        } catch (Exception ignored) {}

        // syncToCloud decides whether the new mode is also sent to the server.
        if (syncToCloud) {
            syncWindowSizeToServer(currentSizeMode);
        }
    }

    /**
     * POSTs {"size_mode": n} to api/norveren_config, with the bearer token when one is stored. The
     * result is ignored: a failure does nothing and a response is only closed.
     */
    private void syncWindowSizeToServer(int newMode) {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.5:8080");
        String token = sp.getString("token", "");

        // Adds the path with exactly one slash whether or not server_url ends in '/'.
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/norveren_config" : serverUrl + "/api/norveren_config";

        JsonObject json = new JsonObject();
        json.addProperty("size_mode", newMode);

        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request.Builder rb = new Request.Builder().url(endpoint).post(body);
        if (!token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        httpClient.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection back to OkHttp's pool.
                if (response.body() != null) response.close();
            }
        });
    }

    /**
     * Shows whole degrees when the value is within 0.05 of an integer, otherwise one decimal with
     * a dot. Example: 21.97 gives '22', 21.5 gives '21.5' and −0.02 gives '0'.
     */
    private String formatTemperatureValue(double val) {
        if (Math.abs(val - Math.round(val)) < 0.05) {
            return String.valueOf(Math.round(val));
        }
        return String.format(Locale.US, "%.1f", val);
    }

    /**
     * In full screen this only hides the panel. Otherwise each row follows its flag, and the panel
     * itself is hidden when every flag is off.
     */
    private void updateHudVisibility() {
        if (isFullScreen) {
            if (layoutFloatingHud != null) layoutFloatingHud.setVisibility(View.GONE);
            return;
        }
        
        tvFloatingPv.setVisibility(showPv ? View.VISIBLE : View.GONE);
        tvFloatingBattery.setVisibility(showBattery ? View.VISIBLE : View.GONE);
        tvFloatingInverter.setVisibility(showInverter ? View.VISIBLE : View.GONE);
        if (tvFloatingTemp != null) tvFloatingTemp.setVisibility(showTemp ? View.VISIBLE : View.GONE);
        if (tvFloatingClimate != null) tvFloatingClimate.setVisibility(showClimate ? View.VISIBLE : View.GONE);
        if (tvFloatingNetBe230 != null) tvFloatingNetBe230.setVisibility(showNetBe230 ? View.VISIBLE : View.GONE);
        if (tvFloatingNet72 != null) tvFloatingNet72.setVisibility(showNet72 ? View.VISIBLE : View.GONE);
        tvFloatingEv.setVisibility(showEv ? View.VISIBLE : View.GONE);
        if (tvFloatingSrv72 != null) tvFloatingSrv72.setVisibility(showSrv72 ? View.VISIBLE : View.GONE);
        if (tvFloatingSrv79 != null) tvFloatingSrv79.setVisibility(showSrv79 ? View.VISIBLE : View.GONE);
        if (tvFloatingSrv165 != null) tvFloatingSrv165.setVisibility(showSrv165 ? View.VISIBLE : View.GONE);
        if (tvFloatingSrv147 != null) tvFloatingSrv147.setVisibility(showSrv147 ? View.VISIBLE : View.GONE);
        if (tvFloatingWifi != null) tvFloatingWifi.setVisibility(showWifi ? View.VISIBLE : View.GONE);

        // These are the same thirteen flags as the rows above; a new row needs its flag added both
        // there and here.
        boolean hasAny = showPv || showBattery || showInverter || showTemp || showClimate || showNetBe230 || showNet72 || showEv || showSrv72 || showSrv79 || showSrv165 || showSrv147 || showWifi;
        layoutFloatingHud.setVisibility(hasAny ? View.VISIBLE : View.GONE);
    }

    /**
     * Config poll: fetch now, then again every 30 s on the main handler until onDestroy removes
     * the runnable.
     */
    private void startConfigSyncPolling() {
        configSyncRunnable = new Runnable() {
            @Override
            public void run() {
                fetchRemoteConfig();
                telemetryHandler.postDelayed(this, 30000); // 30 saniyede bir ayar kontrolü
            }
        };
        telemetryHandler.post(configSyncRunnable);
    }

    /**
     * Reads server_url and token on the main thread, then GETs api/norveren_config asynchronously.
     * On a 2xx response with a 'config' object, each key that is present and not null is copied to
     * its preference, and the main thread is told to reapply.
     */
    private void fetchRemoteConfig() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.5:8080");
        String token = sp.getString("token", "");
        String endpoint = (serverUrl.endsWith("/") ? serverUrl + "api/norveren_config" : serverUrl + "/api/norveren_config");

        Request.Builder rb = new Request.Builder().url(endpoint);
        if (!token.isEmpty()) {
            rb.addHeader("Authorization", "Bearer " + token);
        }

        // The callback runs on an OkHttp thread and touches only SharedPreferences; view work is
        // posted to telemetryHandler.
        httpClient.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String resStr = response.body().string();
                        JsonObject root = gson.fromJson(resStr, JsonObject.class);
                        // A missing key leaves its stored preference as it is, so a partial config
                        // updates only the keys it contains.
                        if (root != null && root.has("config") && root.get("config").isJsonObject()) {
                            JsonObject cfg = root.getAsJsonObject("config");
                            SharedPreferences.Editor ed = sp.edit();
                            // A value of the wrong type throws from getAs*, the catch skips
                            // commit, and none of this response's changes are stored.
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
                            // commit finishes before the post below, so onRemoteConfigUpdated
                            // reads the new values.
                            ed.commit();
                            
                            // This is posted after every successful parse, even when nothing
                            // changed; onRemoteConfigUpdated only reloads and toasts on a real
                            // change.
                            telemetryHandler.post(() -> onRemoteConfigUpdated());
                        }
                    } catch (Exception ignored) {}
                }
                // Reached on every normal return, including after an exception caught above, so
                // the response is closed in each case.
                response.close();
            }
        });
    }

    /**
     * Telemetry poll: fetch now, then again every 3.5 s on the main handler until onDestroy
     * removes the runnable.
     */
    private void startTelemetryPolling() {
        telemetryRunnable = new Runnable() {
            @Override
            public void run() {
                fetchTelemetry();
                // The next run is scheduled right after enqueueing, not after the response
                // arrives, so the interval stays fixed however long the server takes.
                telemetryHandler.postDelayed(this, 3500);
            }
        };
        telemetryHandler.post(telemetryRunnable);
    }

    /**
     * GETs api/telemetry_summary without an Authorization header and, on success, rebuilds the row
     * texts from the flat JSON object.
     */
    private void fetchTelemetry() {
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "http://203.0.113.5:8080");
        String endpoint = (serverUrl.endsWith("/") ? serverUrl + "api/telemetry_summary" : serverUrl + "/api/telemetry_summary");

        Request req = new Request.Builder().url(endpoint).build();
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String resStr = response.body().string();
                        JsonObject d = gson.fromJson(resStr, JsonObject.class);
                        if (d != null) {
                            // OkHttp callbacks run on a background thread, so all view updates are
                            // posted to the main looper. A JSON null or a text reading throws
                            // there, and the rows after it keep their old text.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // updateHudVisibility runs first, so rows follow the latest flags
                                // before their text changes.
                                try {
                                    updateHudVisibility();
                                
                                    // PV
                                    double pvV = d.has("pv_voltage") ? d.get("pv_voltage").getAsDouble() : 0.0;
                                    int pvW = d.has("pv_power") ? d.get("pv_power").getAsInt() : 0;
                                    tvFloatingPv.setText(String.format("☀️ %.0fV • %dW", pvV, pvW));

                                    // Battery SOC ve hesaplama format katmanı
                                    double soc = d.has("battery_soc") ? d.get("battery_soc").getAsDouble() : 0.0;
                                    double batV = d.has("battery_voltage") ? d.get("battery_voltage").getAsDouble() : 0.0;
                                    int netW = d.has("battery_net_power") ? d.get("battery_net_power").getAsInt() : 0;
                                
                                    // The displayed SOC is whatever
                                    // BatteryHelper.evaluateRealisticSoc returns for the reported
                                    // SOC, voltage and net power.
                                    soc = BatteryHelper.evaluateRealisticSoc(soc, batV, netW);
                                    // Net power is shown, with its sign, only when not zero.
                                    // Example: SOC 87.6, 52.34 V and −350 W give '🔋 %88 • 52.3V
                                    // (-350W)'. The %% prints a literal percent sign, and without
                                    // a Locale the decimal mark follows the device.
                                    String netStr = netW != 0 ? String.format(" (%+dW)", netW) : "";
                                    tvFloatingBattery.setText(String.format("🔋 %%%.0f • %.1fV%s", soc, batV, netStr));

                                    // Inverter / Grid
                                    double gridV = d.has("grid_voltage") ? d.get("grid_voltage").getAsDouble() : 0.0;
                                    double acV = d.has("ac_output_voltage") ? d.get("ac_output_voltage").getAsDouble() : 220.0;
                                    int acW = d.has("ac_output_power") ? d.get("ac_output_power").getAsInt() : 0;
                                    // Grid voltage wins when positive, then AC output voltage,
                                    // then 220. Example: grid 0 and AC 231.4 show '231V'; a
                                    // missing AC key also counts as 220.
                                    double dispV = gridV > 0 ? gridV : (acV > 0 ? acV : 220.0);
                                    tvFloatingInverter.setText(String.format("⚡ %.0fV • %dW", dispV, acW));

                                    // Temperature (Salon & Inverter)
                                    if (showTemp && tvFloatingTemp != null) {
                                        double salonT = d.has("salon_temp") ? d.get("salon_temp").getAsDouble() : 0.0;
                                        int invT = d.has("inverter_temp") ? d.get("inverter_temp").getAsInt() : 0;
                                        tvFloatingTemp.setText(String.format("🌡️ %.1f°C • İnv: %d°C", salonT, invT));
                                    }

                                    // Climate (K:Kombi S:Salon T:Tower D:Dış)
                                    if (showClimate && tvFloatingClimate != null) {
                                        double kmbT = d.has("termostat_kombi") ? d.get("termostat_kombi").getAsDouble() : 0.0;
                                        double slnT = d.has("termostat_salon") ? d.get("termostat_salon").getAsDouble() : 0.0;
                                        double twrT = d.has("xiaomi_tower") ? d.get("xiaomi_tower").getAsDouble() : 0.0;
                                        double kocT = d.has("kocaali_temp") ? d.get("kocaali_temp").getAsDouble() : 0.0;
                                        tvFloatingClimate.setText(String.format(Locale.US, "🌡️ K:%s° S:%s° T:%s° D:%s°", 
                                                formatTemperatureValue(kmbT), 
                                                formatTemperatureValue(slnT), 
                                                formatTemperatureValue(twrT), 
                                                formatTemperatureValue(kocT)));
                                    }

                                    // Network BE230
                                    if (showNetBe230 && tvFloatingNetBe230 != null) {
                                        double downKbs = d.has("be230_down_kbs") ? d.get("be230_down_kbs").getAsDouble() : 0.0;
                                        double upKbs = d.has("be230_up_kbs") ? d.get("be230_up_kbs").getAsDouble() : 0.0;
                                        // Rates of 1024 KB/s or more switch to MB/s with one
                                        // decimal. Example: 1536 gives '1.5 MB/s' and 800 gives
                                        // '800 KB/s'.
                                        String downStr = downKbs >= 1024.0 ? String.format("%.1f MB/s", downKbs / 1024.0) : String.format("%.0f KB/s", downKbs);
                                        String upStr = upKbs >= 1024.0 ? String.format("%.1f MB/s", upKbs / 1024.0) : String.format("%.0f KB/s", upKbs);
                                        tvFloatingNetBe230.setText(String.format("🌐 WAN: ↓%s • ↑%s", downStr, upStr));
                                    }

                                    // Network 72 (Server + DVR bağlantı hızları)
                                    if (showNet72 && tvFloatingNet72 != null) {
                                        double s72Rx = d.has("s72_rx_kbs") ? d.get("s72_rx_kbs").getAsDouble() : 0.0;
                                        double s72Tx = d.has("s72_tx_kbs") ? d.get("s72_tx_kbs").getAsDouble() : 0.0;
                                        double dhSpeed = d.has("dahua_speed_kbps") ? d.get("dahua_speed_kbps").getAsDouble() : 0.0;
                                        // The DVR speed is appended only when it is positive.
                                        String dhStr = dhSpeed > 0 ? String.format(" • DVR: %.0f K", dhSpeed) : "";
                                        tvFloatingNet72.setText(String.format("🖥️ 72 Net: ↓%.0f • ↑%.0f K%s", s72Rx, s72Tx, dhStr));
                                    }

                                    // EV SOC (Elektrikli Araç Şarj Doluluğu)
                                    if (showEv && tvFloatingEv != null) {
                                        double evSoc = d.has("ev_soc") ? d.get("ev_soc").getAsDouble() : 0.0;
                                        tvFloatingEv.setText(String.format("🚗 %%%.0f", evSoc));
                                    }

                                    // SRV-72
                                    if (showSrv72 && tvFloatingSrv72 != null) {
                                        // Each server row reads three keys with its srv_ prefix
                                        // and is formatted by formatSrvLine under a short code.
                                        double cpu = d.has("srv_72_cpu") ? d.get("srv_72_cpu").getAsDouble() : 0.0;
                                        double ram = d.has("srv_72_ram") ? d.get("srv_72_ram").getAsDouble() : 0.0;
                                        double net = d.has("srv_72_net_kbs") ? d.get("srv_72_net_kbs").getAsDouble() : 0.0;
                                        tvFloatingSrv72.setText(formatSrvLine("GO", cpu, ram, net));
                                    }

                                    // SRV-79
                                    if (showSrv79 && tvFloatingSrv79 != null) {
                                        double cpu = d.has("srv_79_cpu") ? d.get("srv_79_cpu").getAsDouble() : 0.0;
                                        double ram = d.has("srv_79_ram") ? d.get("srv_79_ram").getAsDouble() : 0.0;
                                        double net = d.has("srv_79_net_kbs") ? d.get("srv_79_net_kbs").getAsDouble() : 0.0;
                                        tvFloatingSrv79.setText(formatSrvLine("HA", cpu, ram, net));
                                    }

                                    // SRV-165
                                    if (showSrv165 && tvFloatingSrv165 != null) {
                                        double cpu = d.has("srv_165_cpu") ? d.get("srv_165_cpu").getAsDouble() : 0.0;
                                        double ram = d.has("srv_165_ram") ? d.get("srv_165_ram").getAsDouble() : 0.0;
                                        double net = d.has("srv_165_net_kbs") ? d.get("srv_165_net_kbs").getAsDouble() : 0.0;
                                        tvFloatingSrv165.setText(formatSrvLine("EX", cpu, ram, net));
                                    }

                                    // SRV-147
                                    if (showSrv147 && tvFloatingSrv147 != null) {
                                        double cpu = d.has("srv_147_cpu") ? d.get("srv_147_cpu").getAsDouble() : 0.0;
                                        double ram = d.has("srv_147_ram") ? d.get("srv_147_ram").getAsDouble() : 0.0;
                                        double net = d.has("srv_147_net_kbs") ? d.get("srv_147_net_kbs").getAsDouble() : 0.0;
                                        tvFloatingSrv147.setText(formatSrvLine("GT", cpu, ram, net));
                                    }

                                    // Wifi 72 & 165 RSSI (Dual Signal Format: Ev & Kam)
                                    if (showWifi && tvFloatingWifi != null) {
                                        int w72Home = d.has("wifi_72_home") ? d.get("wifi_72_home").getAsInt() : 0;
                                        int w72Cam = d.has("wifi_72_cam") ? d.get("wifi_72_cam").getAsInt() : 0;
                                        int w165 = d.has("wifi_165") ? d.get("wifi_165").getAsInt() : 0;
                                    
                                        // Signal values are shown as absolute numbers, and 0 or a
                                        // missing key as '--'. Example: −67 gives '67'.
                                        String s72H = w72Home != 0 ? String.valueOf(Math.abs(w72Home)) : "--";
                                        String s72C = w72Cam != 0 ? String.valueOf(Math.abs(w72Cam)) : "--";
                                        String sEx = w165 != 0 ? String.valueOf(Math.abs(w165)) : "--";
                                    
                                        tvFloatingWifi.setText(String.format(Locale.getDefault(), "📶 72(Ev:%s • Kam:%s) • EX:%s", 
                                                s72H, s72C, sEx));
                                    }
                                } catch (Exception ignored) {}
                            });
                        }
                    } catch (Exception ignored) {}
                }
                // The response is closed after the UI task is queued; that task only reads the
                // parsed JsonObject, not the response.
                response.close();
            }
        });
    }

    /**
     * Sunucu telemetri satırını anlık yoğunluk hızı (k/m) formatlayan yardımcı metot
     */
    private String formatSrvLine(String code, double cpu, double ram, double netKbs) {
        String netStr;
        // Example: CPU 12.4, RAM 63.8 and 2048 KB/s give 'GO=CPU:12% RAM:64% AĞ:2.0m', while 300
        // KB/s gives '300k'. Locale.getDefault may print a comma instead of the dot.
        if (netKbs >= 1024.0) {
            netStr = String.format(Locale.getDefault(), "%.1fm", netKbs / 1024.0);
        } else {
            netStr = String.format(Locale.getDefault(), "%.0fk", netKbs);
        }
        return String.format(Locale.getDefault(), "%s=CPU:%.0f%% RAM:%.0f%% AĞ:%s", code, cpu, ram, netStr);
    }

    private int dpToPx(int dp) {
        // Rounds dp × density to the nearest pixel. Example: 15 dp at density 2.625 is 39.375,
        // giving 39 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void openMainActivity() {
        try {
            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // brings an existing MainActivity forward and hands it this intent instead of stacking
            // a new one. The extra marks that the settings button opened it.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("from_settings_button", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("FloatingCameraService", "openMainActivity error", e);
        }
    }

    private void toggleMoveMode() {
        if (isMoveMode) {
            exitMoveMode();
        } else {
            enterMoveMode();
        }
    }

    private void enterMoveMode() {
        // The guards make repeated calls harmless. Clearing FLAG_NOT_FOCUSABLE lets the window
        // take key focus, so D-pad keys reach it.
        if (isMoveMode || floatingView == null || params == null) return;
        isMoveMode = true;
        
        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        
        try {
            windowManager.updateViewLayout(floatingView, params);
        } catch (Throwable ignored) {}
        
        // Focus is requested after updateViewLayout, once the window itself can be focused.
        floatingView.setFocusable(true);
        floatingView.setFocusableInTouchMode(true);
        floatingView.requestFocus();
        
        if (btnFloatingMove != null) {
            // The button colours show that move mode is active; exitMoveMode sets them back.
            btnFloatingMove.setColorFilter(Color.parseColor("#10B981"));
            btnFloatingMove.setBackgroundColor(Color.parseColor("#1E3A8A"));
        }
        
        Toast.makeText(this, "Taşıma modu aktif:\nOk tuşlarıyla taşıyın, OK tuşu ile sabitleyin.", Toast.LENGTH_LONG).show();
    }

    private void exitMoveMode() {
        // Restores FLAG_NOT_FOCUSABLE so keys go back to the app underneath, resets the button and
        // saves the position with apply, which writes in the background.
        if (!isMoveMode || floatingView == null || params == null) return;
        isMoveMode = false;
        
        // Pencereyi yeniden odaklanamaz yap
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        
        try {
            windowManager.updateViewLayout(floatingView, params);
        } catch (Throwable ignored) {}
        
        if (btnFloatingMove != null) {
            btnFloatingMove.setColorFilter(Color.parseColor("#38BDF8")); // Varsayılan renk
            btnFloatingMove.setBackgroundColor(Color.parseColor("#B31E293B"));
        }
        
        // Son yeri kaydet
        SharedPreferences prefs = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        prefs.edit()
                .putInt("pref_floating_x", params.x)
                .putInt("pref_floating_y", params.y)
                .apply();
        
        Toast.makeText(this, "Konum sabitlendi", Toast.LENGTH_SHORT).show();
    }

    private boolean handleKeyEvent(KeyEvent event) {
        // Keys are consumed only in move mode and only on ACTION_DOWN, so each press or
        // auto-repeat moves the window once and ACTION_UP is passed on.
        if (!isMoveMode || floatingView == null || params == null) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        // Each step is 24 dp and is clamped to the screen; the measured view size is preferred
        // over params once the view is laid out. Example: on a 1920 px wide screen, a 544 px
        // window at x = 1350 with a 48 px step gets min(1376, 1398), so x becomes 1376.
        int step = dpToPx(24); // 24dp taşıma adımı
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        int curW = floatingView.getWidth() > 0 ? floatingView.getWidth() : params.width;
        int curH = floatingView.getHeight() > 0 ? floatingView.getHeight() : params.height;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Example: x = 30 minus 48 would be −18, so it stops at 0.
                params.x = Math.max(0, params.x - step);
                windowManager.updateViewLayout(floatingView, params);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // max(0, …) keeps the limit at 0 when the window is wider than the screen.
                params.x = Math.min(Math.max(0, screenW - curW), params.x + step);
                windowManager.updateViewLayout(floatingView, params);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                params.y = Math.max(0, params.y - step);
                windowManager.updateViewLayout(floatingView, params);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                params.y = Math.min(Math.max(0, screenH - curH), params.y + step);
                windowManager.updateViewLayout(floatingView, params);
                return true;
            // Back, centre, enter, A, escape and numpad enter all confirm the position; any other
            // key returns false and is not consumed.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                exitMoveMode();
                return true;
        }
        return false;
    }

    /**
     * Tears down in reverse order of setup: the flag, the receiver, both polls, the window and
     * then the WebView. The receiver call is wrapped because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsFloatingRunning = false;
        try {
            unregisterReceiver(configReceiver);
        } catch (Exception ignored) {}
        
        if (telemetryRunnable != null) {
            // Removing the runnables stops both loops, since each continues only by re-posting
            // itself.
            telemetryHandler.removeCallbacks(telemetryRunnable);
        }
        if (configSyncRunnable != null) {
            telemetryHandler.removeCallbacks(configSyncRunnable);
        }
        if (floatingView != null && windowManager != null) {
            try {
                // removeView throws if the view was never added, for example when addView failed;
                // the error is ignored.
                windowManager.removeView(floatingView);
            } catch (Exception ignored) {}
        }
        if (wvFloatingCamera != null) {
            // destroy releases the WebView and the page playing in it; the field is not used
            // afterwards.
            wvFloatingCamera.destroy();
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
