/*
 * Draws a mouse-arrow cursor in its own small overlay window and moves it anywhere on the screen.
 * Public calls post their work to a main-looper Handler, where the shared position fields are
 * clamped to the display size, the window is added on first use if overlay permission is granted,
 * and its layout is shifted so the arrow tip sits on the cursor point. Each move or click pulse
 * restarts a 15-second timer whose expiry removes the window, and the next move adds a fresh one.
 * The getters read the fields directly without posting.
 */
package com.norveren.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Sistem genelinde görünür bir sanal fare imleci gösterir. WindowManager üzerinde
 * TYPE_APPLICATION_OVERLAY ile eklenir, böylece uygulamalar arası gezinirken bile
 * imleç ekranda kalır.
 *
 * Tüm public metodlar her iş parçacığından çağrılabilir; içeride UI thread'ine
 * iletilir.
 *
 * Kullanıcı "Diğer uygulamaların üzerinde göster" izni vermemişse imleç gösterilmez,
 * yalnızca uyarı loglanır.
 */
public class TvMouseOverlay {

    private static final String TAG = "TvMouseOverlay";

    /** Otomatik gizlenme süresi (ms). Bu süre boyunca hareket yoksa imleç gizlenir. */
    private static final long AUTO_HIDE_MS = 15_000L;

    private final Context appContext;
    private final WindowManager windowManager;
    /**
     * Every mutation of the cursor and window state runs in a runnable posted here, so those
     * fields are only written on the main thread after construction.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CursorView cursorView;
    private WindowManager.LayoutParams params;
    /**
     * Together with a non-null cursorView, this decides whether ensureAttached reuses the window
     * or builds a new one.
     */
    private boolean attached = false;

    // Sanal ekran / piksel boyutları
    private float screenW = 1920f;
    /**
     * These defaults remain only when display metrics cannot be read, since the constructor and
     * every move refresh them.
     */
    private float screenH = 1080f;
    private float cursorX = 960f;
    private float cursorY = 540f;

    /**
     * Side of the square overlay window in pixels, recomputed from density in refreshScreenSize.
     */
    private int cursorSizePx = 56;
    /** Overlay köşesinden imlecin ucuna (sıcak nokta) olan uzaklık (px). */
    private int tipOffsetPx = 6;

    /**
     * A single instance is kept so removeCallbacks can cancel the pending auto-hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override public void run() { hideInternal(); }
    };

    public TvMouseOverlay(Context context) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // Size is refreshed before centering, so on a 3840x2160 display the cursor starts at
        // 1920,1080.
        refreshScreenSize();
        cursorX = screenW / 2f;
        cursorY = screenH / 2f;
    }

    /**
     * Reads real metrics, which include system bars, and derives sizes from density: at density
     * 2.0 the window is 72 px with a tip offset of 8, while at 1.0 the 36 px result is raised to
     * the 40 px floor and the offset is 4.
     */
    private void refreshScreenSize() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // Leaves the previous values in place when no display is available.
            if (windowManager == null || windowManager.getDefaultDisplay() == null) return;
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            if (dm.widthPixels > 0 && dm.heightPixels > 0) {
                screenW = dm.widthPixels;
                screenH = dm.heightPixels;
                cursorSizePx = Math.max(40, Math.round(36 * dm.density));
                tipOffsetPx = Math.max(4, Math.round(4 * dm.density));
            }
        } catch (Throwable t) {
            Log.w(TAG, "refreshScreenSize error", t);
        }
    }

    public float getCursorX() { return cursorX; }
    public float getCursorY() { return cursorY; }
    public float getScreenW() { return screenW; }
    public float getScreenH() { return screenH; }

    /** Sanal imleci göreceli (dx, dy) kadar oynat (px). */
    public void moveBy(final float dx, final float dy) {
        mainHandler.post(() -> {
            refreshScreenSize();
            // Clamps to the range 0 to size minus 2: with width 1920, x 1900 and dx 50, the sum
            // 1950 becomes 1918.
            cursorX = Math.max(0f, Math.min(screenW - 2f, cursorX + dx));
            cursorY = Math.max(0f, Math.min(screenH - 2f, cursorY + dy));
            // Attaching first matters because updatePosition does nothing until the window exists.
            ensureAttached();
            updatePosition();
            resetAutoHide();
        });
    }

    /** Sanal imleci mutlak (x, y) konumuna taşı (px). */
    public void moveTo(final float x, final float y) {
        mainHandler.post(() -> {
            refreshScreenSize();
            cursorX = Math.max(0f, Math.min(screenW - 2f, x));
            cursorY = Math.max(0f, Math.min(screenH - 2f, y));
            ensureAttached();
            updatePosition();
            resetAutoHide();
        });
    }

    /** Tıklama animasyonu (kısa pulse) göster. */
    public void showClickPulse() {
        mainHandler.post(() -> {
            ensureAttached();
            // The pulse is skipped when attaching failed, for example without overlay permission.
            if (cursorView != null) cursorView.triggerPulse();
            resetAutoHide();
        });
    }

    /** İmleci gizle. */
    public void hide() {
        mainHandler.post(this::hideInternal);
    }

    /**
     * Removing before posting keeps at most one hide pending, so the 15 s always counts from the
     * latest activity.
     */
    private void resetAutoHide() {
        mainHandler.removeCallbacks(hideRunnable);
        mainHandler.postDelayed(hideRunnable, AUTO_HIDE_MS);
    }

    private void ensureAttached() {
        if (attached && cursorView != null) {
            // A window that is already attached only needs to be made visible again.
            if (cursorView.getVisibility() != View.VISIBLE) cursorView.setVisibility(View.VISIBLE);
            return;
        }
        if (windowManager == null) return;
        if (!Settings.canDrawOverlays(appContext)) {
            Log.w(TAG, "Overlay izni yok, sanal imleç gösterilemiyor");
            return;
        }
        try {
            cursorView = new CursorView(appContext);
            int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // The window cannot be touched or focused, so touches and key events go to the apps
            // beneath, and the layout flags let it be placed anywhere, including partly past the
            // screen edge.
            int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params = new WindowManager.LayoutParams(
                    cursorSizePx, cursorSizePx, type, flags, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            // The arrow tip is drawn tipOffsetPx inside the window, so the window is shifted back
            // by that amount: a cursor at 960 with offset 8 gives x 952.
            params.x = Math.round(cursorX) - tipOffsetPx;
            params.y = Math.round(cursorY) - tipOffsetPx;
            windowManager.addView(cursorView, params);
            attached = true;
        } catch (Throwable t) {
            Log.e(TAG, "addView error", t);
            // State is reset so the next call tries a fresh add.
            attached = false;
            cursorView = null;
        }
    }

    private void updatePosition() {
        if (!attached || cursorView == null || params == null || windowManager == null) return;
        try {
            params.x = Math.round(cursorX) - tipOffsetPx;
            params.y = Math.round(cursorY) - tipOffsetPx;
            windowManager.updateViewLayout(cursorView, params);
        } catch (Throwable t) {
            Log.w(TAG, "updateViewLayout error", t);
        }
    }

    /**
     * The pending hide is cancelled first, any error from removeView is ignored, and the fields
     * are always cleared so the next show builds a new view.
     */
    private void hideInternal() {
        mainHandler.removeCallbacks(hideRunnable);
        if (attached && cursorView != null && windowManager != null) {
            try { windowManager.removeView(cursorView); } catch (Throwable ignored) {}
        }
        attached = false;
        cursorView = null;
    }

    /** Çizim yapan iç içe View. */
    private class CursorView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrowPath = new Path();
        private boolean pulsing = false;

        CursorView(Context ctx) {
            super(ctx);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#38BDF8")); // sky-400
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(3.2f);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            pulsePaint.setStyle(Paint.Style.STROKE);
            pulsePaint.setColor(Color.parseColor("#FACC15")); // yellow-400
            pulsePaint.setStrokeWidth(4f);
        }

        /**
         * Shows the yellow ring, and each call schedules its own reset and redraw 220 ms later.
         */
        void triggerPulse() {
            pulsing = true;
            invalidate();
            postDelayed(() -> { pulsing = false; invalidate(); }, 220);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final float w = getWidth();
            final float h = getHeight();
            final float ox = tipOffsetPx;
            final float oy = tipOffsetPx;
            // The arrow scale is 68% of the shorter side: in a 72 px window s is about 48.96, and
            // the lowest point at 1.05 s plus 8 lands near 59 px, inside the window.
            final float s = Math.min(w, h) * 0.68f;
            if (pulsing) {
                // The ring is centred 2 px inside the tip with a radius of 0.34 s.
                canvas.drawCircle(ox + 2, oy + 2, s * 0.34f, pulsePaint);
            }
            // Klasik ok şekli (mavi dolu, beyaz kenarlık)
            arrowPath.reset();
            arrowPath.moveTo(ox, oy);
            arrowPath.lineTo(ox, oy + s);
            arrowPath.lineTo(ox + s * 0.28f, oy + s * 0.74f);
            arrowPath.lineTo(ox + s * 0.48f, oy + s * 1.05f);
            arrowPath.lineTo(ox + s * 0.62f, oy + s * 0.98f);
            arrowPath.lineTo(ox + s * 0.43f, oy + s * 0.67f);
            arrowPath.lineTo(ox + s * 0.76f, oy + s * 0.66f);
            arrowPath.close();
            // Fill is drawn before stroke so the white outline stays on top.
            canvas.drawPath(arrowPath, fillPaint);
            canvas.drawPath(arrowPath, strokePaint);
        }
    }
}
