/*
 * Holds static helpers shared by the tests: a polling wait that keeps draining the main looper, a
 * list of views added to the window manager, and the preference file that tests seed with a login.
 */
package com.norveren.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import java.util.function.BooleanSupplier;

/** Waits for work that OkHttp's threads post to the main looper. */
final class TestUtil {
    private TestUtil() {}

    /**
     * Polls every 20 ms for up to 5 s of wall time, idling the main looper before each check so
     * posted callbacks run; fails the test on timeout.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in 5 s");
    }

    /** The views added to the window manager, as the overlay services add them. */
    static List<View> windows() {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Shadow.extract returns Robolectric's shadow of the window manager, which records the
        // views currently added.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static SharedPreferences prefs() {
        // Tests write token and server_url here with commit, so the values are stored before the
        // code under test runs.
        return RuntimeEnvironment.getApplication().getSharedPreferences("norveren_prefs", Context.MODE_PRIVATE);
    }
}
