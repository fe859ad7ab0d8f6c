/*
 * Checks the mouse cursor overlay on a 1280x720 dp screen. Moving it adds one window offset from
 * the cursor, moves are clamped to the screen, and hide removes the window. Without overlay
 * permission, no window is added.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class TvMouseOverlayTest {

    @Test
    public void cursorIsClampedToScreenAndHidden() {
        ShadowSettings.setCanDrawOverlays(true);
        TvMouseOverlay overlay = new TvMouseOverlay(RuntimeEnvironment.getApplication());
        overlay.moveTo(100, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestUtil.windows().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) TestUtil.windows().get(0).getLayoutParams();
        // The window sits 4 up and left of the cursor point; cursor (100, 200) gives window (96,
        // 196).
        assertEquals(100 - 4, params.x);
        assertEquals(200 - 4, params.y);

        // moveBy is relative to the last point: (100 + 5000, 200 - 5000) is clamped to x = 1280 -
        // 2 and y = 0.
        overlay.moveBy(5000, -5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1280 - 2, overlay.getCursorX(), 0.001);
        assertEquals(0, overlay.getCursorY(), 0.001);
        // The params fetched earlier are checked again, so the overlay must update that same
        // object: 1278 - 4 = 1274.
        assertEquals(1280 - 2 - 4, params.x);

        overlay.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestUtil.windows().isEmpty());
    }

    @Test
    public void nothingIsShownWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        TvMouseOverlay overlay = new TvMouseOverlay(RuntimeEnvironment.getApplication());
        overlay.moveBy(10, 10);
        // Neither a move nor a click pulse adds a window when drawing over other apps is not
        // allowed.
        overlay.showClickPulse();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestUtil.windows().isEmpty());
    }
}
