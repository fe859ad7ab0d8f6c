/*
 * Checks that the manifest registers the key interceptor as an accessibility service, and that
 * two-key sequences sent to onKeyEvent start or stop the floating camera service. Each press sends
 * a down and an up event, then idles the main looper. The tests then read Robolectric's record of
 * started and stopped services.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TvKeyInterceptorServiceTest {

    private Application app;
    private TvKeyInterceptorService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(TvKeyInterceptorService.class).create().get();
    }

    private void press(int keyCode) {
        // Sends both halves of a press, as real keys do; idling afterwards runs anything the
        // service posted to the main looper.
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manifestDeclaresItAsKeyFilteringAccessibilityService() {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Reads only the first resolved service, so the interceptor must be the first
        // accessibility service the query returns.
        assertEquals(TvKeyInterceptorService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.get(0).serviceInfo.permission);
        assertEquals(R.xml.accessibility_service_config,
                found.get(0).serviceInfo.metaData.getInt(AccessibilityService.SERVICE_META_DATA));
    }

    @Test
    public void nineThenOneOpensAndNineThenThreeClosesThePanel() {
        press(KeyEvent.KEYCODE_9);
        press(KeyEvent.KEYCODE_1);
        assertEquals(FloatingMultiCameraService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The numpad 9 counts the same as the top-row 9 when closing.
        press(KeyEvent.KEYCODE_NUMPAD_9);
        press(KeyEvent.KEYCODE_3);
        assertEquals(FloatingMultiCameraService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherKeyBetweenOrLateSecondKeyDoesNothing() throws InterruptedException {
        press(KeyEvent.KEYCODE_9);
        // A different key between 9 and 1 breaks the pair, so no service starts.
        press(KeyEvent.KEYCODE_5);
        press(KeyEvent.KEYCODE_1);
        assertNull(shadowOf(app).getNextStartedService());

        press(KeyEvent.KEYCODE_9);
        // The service times the pair with the wall clock.
        Thread.sleep(2050);
        press(KeyEvent.KEYCODE_1);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
