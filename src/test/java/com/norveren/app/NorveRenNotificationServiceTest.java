/*
 * Runs the notification service under Robolectric against a local MockWebServer that upgrades its
 * requests to WebSockets. setUp commits a token and a server URL pointing at that server before
 * any service starts. Each test queues an upgrade with acceptSocket, starts the service, takes the
 * server side of the socket from serverSockets, and then checks system notifications, status
 * broadcasts and reconnects. tearDown destroys any service still held in controller, then shuts
 * the server down.
 */
package com.norveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class NorveRenNotificationServiceTest {

    private final MockWebServer server = new MockWebServer();
    /** The server side of each socket the service opens. */
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
    private Application app;
    /**
     * Set to null once a test destroys the service itself, so tearDown does not destroy it a
     * second time.
     */
    private ServiceController<NorveRenNotificationService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.start();
        TestUtil.prefs().edit()
                .putString("token", "tok")
                .putString("server_url", "http://127.0.0.1:" + server.getPort())
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    /**
     * Each call answers exactly one upcoming request with an upgrade, so a test that expects a
     * reconnect must call this again before the first socket drops.
     */
    private void acceptSocket() {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSockets.add(webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close frame so the close handshake finishes on both sides.
                webSocket.close(1000, null);
            }
        }));
    }

    /**
     * Lists the connected flag of each status broadcast in send order, with false when the extra
     * is missing; connect, drop, reconnect gives [true, false, true].
     */
    private List<Boolean> statuses() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.norveren.app.SERVICE_STATUS".equals(i.getAction()))
                .map(i -> i.getBooleanExtra("extra_connected", false))
                .collect(Collectors.toList());
    }

    @Test
    public void pushedFrameBecomesSystemNotificationAndBroadcast() throws Exception {
        acceptSocket();
        controller = Robolectric.buildService(NorveRenNotificationService.class).create().startCommand(0, 1);
        // Blocks up to 5 s for onOpen on the server's thread, and returns null if no socket opened
        // in that time.
        WebSocket socket = serverSockets.poll(5, TimeUnit.SECONDS);
        // Idles the main looper repeatedly until the service's static connected flag turns true.
        TestUtil.waitFor(NorveRenNotificationService::isWsConnected);
        // The upgrade is the first request the server recorded.
        assertEquals("/ws", server.takeRequest().getPath());
        assertEquals(List.of(true), statuses());

        // A JSON frame with id, title, message, category and timestamp fields, pushed from the
        // server side; the title is what the notification check below looks for.
        socket.send("{\"id\":\"7\",\"title\":\"Kapı Hareketi\",\"message\":\"Giriş kamerası\",\"category\":\"camera\",\"timestamp\":\"10:00\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestUtil.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "Kapı Hareketi".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        TestUtil.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.norveren.app.NEW_NOTIFICATION".equals(i.getAction())));
    }

    @Test
    public void socketSendsTokenAndReconnectsAfterServerDropsIt() throws Exception {
        acceptSocket();
        controller = Robolectric.buildService(NorveRenNotificationService.class).create().startCommand(0, 1);
        assertEquals("Bearer tok", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        WebSocket first = serverSockets.poll(5, TimeUnit.SECONDS);
        TestUtil.waitFor(NorveRenNotificationService::isWsConnected);

        // The second upgrade is queued before the drop, so the service's next connection attempt
        // finds a response waiting.
        acceptSocket();
        first.close(1001, "bye");
        TestUtil.waitFor(() -> !NorveRenNotificationService.isWsConnected());
        assertEquals(List.of(true, false), statuses());

        // Advances the main looper's clock by 5 s so that a delayed reconnect posted there can
        // run; the test passes only if that delay is at most 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestUtil.waitFor(NorveRenNotificationService::isWsConnected);
        assertEquals(List.of(true, false, true), statuses());
        // Two upgrade requests in total: the first connection and one reconnect.
        assertEquals(2, server.getRequestCount());

        // Destroying the service must clear the static connected flag; controller is set to null
        // so tearDown skips a second destroy.
        controller.destroy();
        controller = null;
        assertFalse(NorveRenNotificationService.isWsConnected());
    }
}
