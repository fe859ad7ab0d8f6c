/*
 * Drives LoginActivity against a MockWebServer that is started fresh for each test and shut down
 * afterwards. login() builds the activity, fills in the server address, the user name and the
 * password, and clicks the login button. The tests then check the POST to /api/login and what
 * follows from its JSON answer. On success the token, address and user name are saved and
 * MainActivity and NorveRenNotificationService are started; on refusal the server's error text is
 * shown; an empty password is rejected before any request is made.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private LoginActivity login(String user, String password) {
        // setup() runs the activity through create, start and resume so that its views exist
        // before they are filled in.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etServerUrl)).setText(server.url("/").toString());
        ((EditText) activity.findViewById(R.id.etUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void goodLoginSavesTokenAndOpensMain() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"token\":\"tok123\"}"));
        LoginActivity activity = login("ali", "sifre");
        // takeRequest blocks until the login request arrives, so the request is checked even
        // though login runs asynchronously.
        RecordedRequest req = server.takeRequest();
        assertEquals("/api/login", req.getPath());
        assertTrue(req.getBody().readUtf8().contains("\"username\":\"ali\""));
        // The answer is handled asynchronously, so the test waits until the activity finishes
        // before reading the saved values.
        TestUtil.waitFor(() -> activity.isFinishing());

        SharedPreferences sp = TestUtil.prefs();
        assertEquals("tok123", sp.getString("token", ""));
        // The address is saved exactly as it was typed, including its trailing slash.
        assertEquals(server.url("/").toString(), sp.getString("server_url", ""));
        assertEquals("ali", sp.getString("username", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After a successful login the notification service is started alongside MainActivity.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(NorveRenNotificationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void refusedLoginShowsServerError() {
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"error\":\"Hatalı şifre\"}"));
        LoginActivity activity = login("ali", "yanlis");
        TextView tvError = activity.findViewById(R.id.tvError);
        TestUtil.waitFor(() -> tvError.getVisibility() == View.VISIBLE);
        // The text of the server's "error" field is shown as it is, and no next screen is opened.
        assertEquals("Hatalı şifre", tvError.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordIsRefusedLocally() {
        LoginActivity activity = login("ali", "");
        assertEquals("Lütfen şifrenizi giriniz", ((TextView) activity.findViewById(R.id.tvError)).getText().toString());
        // A request count of zero shows that the empty password was caught locally, before any
        // network call.
        assertEquals(0, server.getRequestCount());
    }
}
