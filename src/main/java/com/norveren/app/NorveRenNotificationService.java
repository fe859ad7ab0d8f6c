/*
 * Keeps one authenticated WebSocket to the saved server open from a foreground service and turns
 * each JSON text frame into an alert notification plus an in-app NEW_NOTIFICATION broadcast.
 * connect() reads server_url and token from norveren_prefs, rewrites the address into a ws or wss
 * URL ending in /ws, and opens the socket. OkHttp runs the listener callbacks on its own threads,
 * so open and disconnect handling is posted to the main looper. There the webSocket field, the
 * static connected flag and the SERVICE_STATUS broadcast are updated. After a close or failure, a
 * new connect() is scheduled five seconds later unless onDestroy has set isStopped and cleared the
 * pending callbacks.
 */
package com.norveren.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Sunucuya açık tutulan WebSocket üzerinden gelen kamera ve ev alarmlarını sistem bildirimi
 * olarak gösteren ön plan servisi. Bağlantı koparsa kendiliğinden yeniden bağlanır.
 */
public class NorveRenNotificationService extends Service {

    private static final String TAG = "NorveRenNotifService";
    /**
     * One id serves both startForeground branches, so the same ongoing notification is shown
     * whichever overload runs.
     */
    private static final int NOTIF_ID = 9001;
    /**
     * Wait between a disconnect being handled on the main looper and the next connect() attempt.
     */
    private static final long RECONNECT_DELAY_MS = 5000;

    /**
     * Volatile so MainActivity reads the state set from the main looper.
     */
    private static volatile boolean sIsWsConnected = false;

    /**
     * Returns the last state set on the main looper: false until the posted onOpen work runs, and
     * false again after a handled disconnect or onDestroy.
     */
    public static boolean isWsConnected() {
        return sIsWsConnected;
    }

    /**
     * Built in onCreate and used for every socket this service instance opens.
     */
    private OkHttpClient httpClient;
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper, so the socket field, the reconnect and the broadcasts are only
     * touched from the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The socket that is open or opening, or null when there is none; the posted callbacks compare
     * against it so that events from an older socket change nothing.
     */
    private WebSocket webSocket;
    /**
     * Set only in onDestroy; once true, connect() and the reconnect scheduling both do nothing.
     */
    private boolean isStopped = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The 30-second ping makes OkHttp notice a silent dead connection and report it through
        // onFailure, which leads to the reconnect path.
        httpClient = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, the overload that declares the dataSync foreground type is used;
                // older releases take the two-argument form.
                startForeground(NOTIF_ID, NotificationHelper.buildServiceNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, NotificationHelper.buildServiceNotification(this));
            }
        } catch (Throwable t) {
            // Any throwable from startForeground is only logged, so onCreate still completes and
            // the socket can still be opened later.
            Log.e(TAG, "startForeground error", t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // LoginActivity and MainActivity both start the service; a socket that is open or
        // opening is kept.
        connect();
        // START_STICKY lets the system recreate the service after it is killed; connect() does not
        // read the intent, so a null redelivery is harmless.
        return START_STICKY;
    }

    private void connect() {
        // This guard keeps at most one socket per service; repeated start commands while a socket
        // is open or opening change nothing.
        if (isStopped || webSocket != null) return;
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        String serverUrl = sp.getString("server_url", "");
        String token = sp.getString("token", "");
        // Without a saved address and token no socket is opened and no retry is scheduled; only a
        // later start command tries again.
        if (serverUrl.isEmpty() || token.isEmpty()) return;

        // http -> ws, https -> wss
        String wsUrl = serverUrl.replaceFirst("^http", "ws");
        wsUrl = wsUrl.endsWith("/") ? wsUrl + "ws" : wsUrl + "/ws";

        Request request = new Request.Builder()
                .url(wsUrl)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        // newWebSocket returns at once and the field is assigned while the main thread is still
        // inside connect(). Any callback's posted work therefore runs only after the field holds
        // this socket.
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                mainHandler.post(() -> {
                    // A late open from a socket that has already been replaced or cleared is
                    // ignored, so it cannot report "connected" for a dead socket.
                    if (ws != webSocket) return;
                    sIsWsConnected = true;
                    sendStatus(true);
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    // Malformed JSON throws and is caught below, and a null result is skipped; in
                    // both cases no notification or broadcast is sent and the socket stays open.
                    NotificationModel item = gson.fromJson(text, NotificationModel.class);
                    if (item == null) return;
                    // Runs directly on OkHttp's callback thread rather than being posted, since it
                    // touches no service field.
                    NotificationHelper.showAlertNotification(NorveRenNotificationService.this,
                            item.getTitle(), item.getMessage(), item.getCategory());
                    Intent intent = new Intent("com.norveren.app.NEW_NOTIFICATION");
                    // Limiting the broadcast to this package keeps it inside the app.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } catch (Exception e) {
                    Log.w(TAG, "Bildirim çözümlenemedi: " + e.getMessage());
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // The server's close is answered with the normal close code 1000 before the socket
                // is treated as gone.
                ws.close(1000, null);
                onDisconnected(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.w(TAG, "WebSocket hatası: " + t.getMessage());
                onDisconnected(ws);
            }
        });
    }

    /**
     * Posted to the main looper and acted on only for the current socket. A second report for the
     * same socket finds the field already null and returns, so only one reconnect is scheduled per
     * socket.
     */
    private void onDisconnected(WebSocket ws) {
        mainHandler.post(() -> {
            if (ws != webSocket) return;
            webSocket = null;
            sIsWsConnected = false;
            sendStatus(false);
            if (!isStopped) {
                // Inside the lambda, this::connect still refers to the service; the delayed call
                // goes through the same guards as a fresh start.
                mainHandler.postDelayed(this::connect, RECONNECT_DELAY_MS);
            }
        });
    }

    /**
     * Carries the connection state in extra_connected; MainActivity's status card reacts to this
     * broadcast, as MainActivityTest shows.
     */
    private void sendStatus(boolean connected) {
        Intent intent = new Intent("com.norveren.app.SERVICE_STATUS");
        intent.putExtra("extra_connected", connected);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isStopped is set first, so no posted work that runs later can schedule another connect.
        isStopped = true;
        // A null token removes every pending message on this handler: the delayed reconnect as
        // well as queued open and disconnect work.
        mainHandler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            webSocket.close(1000, null);
            // Clearing the field makes callbacks from the closing socket fail the identity check
            // in the posted work.
            webSocket = null;
        }
        sIsWsConnected = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }
}
