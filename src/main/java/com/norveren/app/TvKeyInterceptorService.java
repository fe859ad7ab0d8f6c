/*
 * Watches remote-control key presses for a 9 followed within two seconds by a 1 or a 3, and starts
 * or stops FloatingMultiCameraService in response. onServiceConnected adds the key-filter flag so
 * the system calls onKeyEvent at all. onKeyEvent remembers the last 9 press in two fields and, on
 * a match, posts a toast and the start or stop to the main thread. No key is consumed: a match
 * returns false and every other path returns the superclass result.
 */
package com.norveren.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

/**
 * Erişilebilirlik servisi: sistem seviyesindeki KeyEvent akışını filter_key_events ile yakalar
 * ve kumandadan girilen 91/93 kısayollarıyla 4'lü yüzer paneli açar/kapatır.
 */
public class TvKeyInterceptorService extends AccessibilityService {

    private static final String TAG = "TvKeyInterceptor";
    /**
     * Time and key code of the latest 9 press; both go back to 0 when any other key arrives or a
     * shortcut fires, so each shortcut needs a fresh 9.
     */
    private long lastKeyTime = 0;
    private int lastKeyCode = 0;
    /**
     * Toasts and service calls are posted through this main-looper handler so they run on the main
     * thread after onKeyEvent has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Yalnızca tuş basışlarını yakalıyoruz
    }

    @Override
    public void onInterrupt() {
        Log.w(TAG, "TvKeyInterceptorService onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            // getServiceInfo can return null, so a fresh info object is used and the flag can
            // still be set.
            if (info == null) info = new AccessibilityServiceInfo();
            
            // FLAG_REQUEST_FILTER_KEY_EVENTS bayrağını (0x20 / 32) ekleyerek kumanda tuşlarını aktif ediyoruz
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            setServiceInfo(info);
        } catch (Throwable t) {
            Log.w(TAG, "setServiceInfo error", t);
        }
        Log.i(TAG, "TvKeyInterceptorService bağlandı! Kumanda 91/93 kısayolları aktif.");
    }

    /**
     * Each digit is matched by both its top-row and its numpad key code.
     */
    private boolean isKey9(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_9 || keyCode == KeyEvent.KEYCODE_NUMPAD_9;
    }

    private boolean isKey1(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_NUMPAD_1;
    }

    private boolean isKey3(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_NUMPAD_3;
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Only key-down events are analysed, so one press counts once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        // Example: 9 at t=1000 and 1 at t=2500 gives 1500 < 2000, so the panel opens; 1 at t=3000
        // gives 2000, which fails the check and clears the state.
        long now = System.currentTimeMillis();
        Log.d(TAG, "onKeyEvent DOWN: " + keyCode);

        // Arka arkaya basılan tuşları analiz et (2 saniye içerisinde 9 ve sonra 1/3)
        if ((now - lastKeyTime) < 2000) {
            if (isKey9(lastKeyCode) && isKey1(keyCode)) {
                // Kumandadan 91 kısayolu algılandı -> 4'lü Floating Panel Aç
                lastKeyTime = 0;
                lastKeyCode = 0;
                Log.i(TAG, "Kumandadan 91 tuşlandı -> 4'lü yüzer panel açılıyor...");
                
                mainHandler.post(() -> {
                    Toast.makeText(getApplicationContext(), "🪟 NorveRen 4'lü Panel Açılıyor (91)", Toast.LENGTH_SHORT).show();
                    openMultiFloatingPanel();
                });
                // Returning false lets the digit still reach the foreground app.
                return false;
            }
            else if (isKey9(lastKeyCode) && isKey3(keyCode)) {
                // Kumandadan 93 kısayolu algılandı -> 4'lü Floating Panel Kapat
                lastKeyTime = 0;
                lastKeyCode = 0;
                Log.i(TAG, "Kumandadan 93 tuşlandı -> 4'lü yüzer panel kapatılıyor...");
                
                mainHandler.post(() -> {
                    Toast.makeText(getApplicationContext(), "⏹️ NorveRen 4'lü Panel Kapatıldı (93)", Toast.LENGTH_SHORT).show();
                    closeMultiFloatingPanel();
                });
                return false;
            }
        }

        // A 9 arms or restarts the two-second window; any other key disarms it, so 9, 5, 1 opens
        // nothing.
        if (isKey9(keyCode)) {
            lastKeyTime = now;
            lastKeyCode = keyCode;
        } else {
            lastKeyTime = 0;
            lastKeyCode = 0;
        }

        return super.onKeyEvent(event);
    }

    private void openMultiFloatingPanel() {
        try {
            Intent intent = new Intent(this, FloatingMultiCameraService.class);
            // Any exception from the start is logged and dropped, so the panel simply stays
            // closed.
            startForegroundService(intent);
        } catch (Throwable t) {
            Log.e(TAG, "openMultiFloatingPanel error", t);
        }
    }

    private void closeMultiFloatingPanel() {
        try {
            Intent intent = new Intent(this, FloatingMultiCameraService.class);
            // Stopping a service that is not running has no effect.
            stopService(intent);
        } catch (Throwable t) {
            Log.e(TAG, "closeMultiFloatingPanel error", t);
        }
    }
}
