/*
 * Serves each test's JSON bodies from a MockWebServer by matching the request path's prefix, and
 * records every request. A test can make any path prefix fail with 500 by setting failing. Tests
 * set the volatile fields from the test thread while the server's threads read them, then inspect
 * traffic with count and last.
 */
package com.norveren.app;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A local server that answers the app's /api calls with the bodies a test sets. */
class TestServer extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write, so the server's threads can append while a test thread iterates.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    volatile String notifications = "{\"notifications\":[]}";
    volatile String cameras = "{\"cameras\":[{\"id\":\"kamera10\",\"name\":\"Kapı\"},{\"id\":\"kameraev\",\"name\":\"Ev\"}]}";
    volatile String telemetry = "{\"updated_at\":\"12:00:00\"}";
    volatile String config = "{\"config\":{}}";
    /** Calls whose path starts with this are answered with HTTP 500. */
    volatile String failing;

    /**
     * The dispatcher is set before start, so every request goes through dispatch.
     */
    TestServer() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    /** Saves a login for this server, as LoginActivity does. */
    void login() {
        TestUtil.prefs().edit()
                .putString("token", "tok")
                .putString("server_url", url())
                .putString("username", "ali")
                .commit();
    }

    String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath();
        // Checked before the body lookup, so a failing prefix wins over any body; failing =
        // "/api/cameras" makes "/api/cameras?x=1" answer 500.
        if (failing != null && path.startsWith(failing)) return new MockResponse().setResponseCode(500).setBody("{}");
        String body = "{}";
        // Prefix matching lets query strings through; any other path, and non-GET calls to the
        // config path, get "{}".
        if (path.startsWith("/api/notifications")) body = notifications;
        else if (path.startsWith("/api/cameras")) body = cameras;
        else if (path.startsWith("/api/telemetry_summary")) body = telemetry;
        else if (path.startsWith("/api/norveren_config") && request.getMethod().equals("GET")) body = config;
        return new MockResponse().setBody(body);
    }

    long count(String method, String path) {
        // Matches the exact path with its query string, unlike the prefix match in dispatch.
        return requests.stream().filter(r -> r.getMethod().equals(method) && r.getPath().equals(path)).count();
    }

    /**
     * Returns the most recent match, or null if there is none.
     */
    RecordedRequest last(String method, String path) {
        RecordedRequest found = null;
        for (RecordedRequest r : requests) {
            if (r.getMethod().equals(method) && r.getPath().equals(path)) found = r;
        }
        return found;
    }

    void close() throws IOException {
        server.shutdown();
    }
}
